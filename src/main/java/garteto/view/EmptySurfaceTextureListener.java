/*
 * Implements every TextureView surface callback as a no-op, so an instance or subclass overrides
 * only the ones it needs.
 */
package garteto.view;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

public class EmptySurfaceTextureListener implements TextureView.SurfaceTextureListener {
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {}

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {}

    /**
     * Returning false leaves releasing the SurfaceTexture to the app.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {}
}
