/*
 * Stand-in, for Robolectric, of what the device's renderer does for a TextureView: once the view
 * is laid out at a size, it gets a SurfaceTexture of that size and its listener is told it is
 * available (later sizes as size changes); when it leaves the window, the listener is told it is
 * destroyed. So the app's TextureViews start and stop their render threads. Registered in
 * src/test/resources/robolectric.properties.
 */
package gl;

import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(TextureView.class)
public class ShadowTextureViewWithSurface extends ShadowTextureView {
    @RealObject
    private TextureView view;

    @Implementation
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        Shadow.directlyOn(view, View.class, "onSizeChanged", ClassParameter.from(int.class, w),
                ClassParameter.from(int.class, h), ClassParameter.from(int.class, oldw), ClassParameter.from(int.class, oldh));
        if (w <= 0 || h <= 0) {
            return;
        }
        TextureView.SurfaceTextureListener listener = view.getSurfaceTextureListener();
        SurfaceTexture surface = ReflectionHelpers.getField(view, "mSurface");
        boolean created = surface == null;
        if (created) {
            surface = new SurfaceTexture(false);
            ReflectionHelpers.setField(view, "mSurface", surface);
        }
        synchronized (StubEgl10.textureSizes) {
            StubEgl10.textureSizes.put(surface, new int[] {w, h});
        }
        if (listener != null) {
            if (created) {
                listener.onSurfaceTextureAvailable(surface, w, h);
            } else {
                listener.onSurfaceTextureSizeChanged(surface, w, h);
            }
        }
    }

    @Implementation
    protected void onDetachedFromWindowInternal() {
        SurfaceTexture surface = ReflectionHelpers.getField(view, "mSurface");
        TextureView.SurfaceTextureListener listener = view.getSurfaceTextureListener();
        if (surface != null) {
            ReflectionHelpers.setField(view, "mSurface", null);
            if (listener == null || listener.onSurfaceTextureDestroyed(surface)) {
                surface.release();
            }
        }
        Shadow.directlyOn(view, TextureView.class, "onDetachedFromWindowInternal");
    }
}
