/*
 * Renders one brush stroke along a given bezier curve into a bitmap for a brush preview list. Each
 * render call resizes or recreates its cached bitmaps, pixel buffer and two GL textures to the
 * requested size, then lets a brush engine stroke the curve into the primary texture. It can then
 * composite a grain texture into the secondary one, reads the pixels back and draws them flipped
 * into the preview bitmap. The returned bitmap is reused and overwritten by the next call, and
 * release frees only the textures, which the next render recreates.
 */
package garteto.brush;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.opengl.GLES20;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.renlenex.draw.engine.BlendMode;
import com.renlenex.draw.engine.FloatColor;
import com.renlenex.draw.util.Size;
import com.renlenex.draw.util.math.bezier.BezierCurve;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import garteto.bf.GlWrapper;
import garteto.bf.ThreadContexts;
import garteto.resources.AppResources;
import garteto.texture.GlTexture;
import garteto.texture.TextureHelper;

public class BrushPreviewRenderer {

    private Matrix transformMatrix;

    /**
     * Kept between calls and rebuilt only under the conditions checked in render.
     */
    private Brush brushEngine;

    private GlTexture primaryBuffer;

    private GlTexture secondaryBuffer;

    /**
     * The bitmap handed back to callers, shared across calls.
     */
    private Bitmap previewBitmap;

    /**
     * Direct buffer receiving the GL read-back at 4 bytes per pixel.
     */
    private ByteBuffer pixelBuffer;

    /**
     * Holds the raw, upside-down read-back before it is drawn onto previewBitmap.
     */
    private Bitmap outputBitmap;

    private FloatColor background;

    private Context context;

    public BrushPreviewRenderer(Context context) {
        this.context = context;
        // Passed to each newly created primary texture.
        this.background = new FloatColor(ContextCompat.getColor(context, AppResources.color.brush_previews_list_background));
    }

    public Bitmap render(Brush2 brush, BezierCurve bezierCurve, int color, boolean resetBrush, Size requestedSize) {

        if (previewBitmap == null
                || previewBitmap.getWidth() != requestedSize.width
                || previewBitmap.getHeight() != requestedSize.height) {
            previewBitmap = Bitmap.createBitmap(requestedSize.width, requestedSize.height, Bitmap.Config.ARGB_8888);
        }

        // Only grows: any buffer of at least width*height*4 bytes is kept, e.g. 200x100 needs
        // 80000, so a smaller request reuses a larger buffer.
        if (pixelBuffer == null || pixelBuffer.capacity() < requestedSize.width * requestedSize.height * 4) {
            pixelBuffer = ByteBuffer.allocateDirect(requestedSize.width * requestedSize.height * 4).order(ByteOrder.LITTLE_ENDIAN);
        }

        // previewBitmap already has the requested size here, so checking against its height
        // matches the requested height.
        if (outputBitmap == null
                || outputBitmap.getWidth() != requestedSize.width
                || outputBitmap.getHeight() != previewBitmap.getHeight()) {
            outputBitmap = Bitmap.createBitmap(requestedSize.width, requestedSize.height, Bitmap.Config.ARGB_8888);
        }

        if (transformMatrix == null) {
            transformMatrix = new Matrix();
        }

        // A texture that reports itself invalid is replaced without release; one of the wrong size
        // is released first.
        if (primaryBuffer == null || !primaryBuffer.isValid()) {
            primaryBuffer = GlTexture.create(requestedSize.width, requestedSize.height, background);
        } else if (primaryBuffer.width != requestedSize.width
                || primaryBuffer.height != requestedSize.height) {
            primaryBuffer.release();
            primaryBuffer = GlTexture.create(requestedSize.width, requestedSize.height, background);

        }

        if (secondaryBuffer == null || !secondaryBuffer.isValid()) {
            secondaryBuffer = GlTexture.createEmpty(previewBitmap.getWidth(), previewBitmap.getHeight());
        } else if (secondaryBuffer.width != requestedSize.width
                || secondaryBuffer.height != requestedSize.height) {
            secondaryBuffer.release();
            secondaryBuffer = GlTexture.createEmpty(requestedSize.width, requestedSize.height);
        }

        // The engine is rebuilt when there is none, when the brush name differs, or whenever
        // resetBrush is false; only a true resetBrush with the same name reuses it.
        if (brushEngine == null || !TextUtils.equals(brushEngine.settings.name, brush.name) || !resetBrush) {
            brushEngine = Brush.create(context, brush, true);
        }

        // With no engine, previewBitmap is returned as left by the last render.
        if (brushEngine != null) {
            brushEngine.setColor(color);
            brushEngine.prepare(context);
            GlTexture result = primaryBuffer;
            // The first target is primaryBuffer, cleared to transparent so nothing from the
            // previous preview remains.
            ThreadContexts.getFramebufferState().attachTexture(result);
            GlWrapper.clearColor(0.0f, 0.0f, 0.0f, 0.0f);
            GlWrapper.clear(GLES20.GL_COLOR_BUFFER_BIT);
            bezierCurve.setOffset(0.0f);
            // The whole curve, from offset 0 to its full length, goes to the engine while
            // primaryBuffer is attached, with the preview size as bounds.
            brushEngine.computeBounds(primaryBuffer, null, bezierCurve, 0.0f, bezierCurve.getLength(), previewBitmap.getWidth(), previewBitmap.getHeight(), 0.0f, null);
            // Only texture brushes with a non-empty texture name and a grain texture switch result
            // to secondaryBuffer; all others read back primaryBuffer.
            if (brushEngine instanceof TextureBrush2 && !TextUtils.isEmpty(brushEngine.settings.getTextureName())) {
                TextureBrush2 textureBrush = (TextureBrush2) brushEngine;
                if (textureBrush.getGrainTexture() != null) {
                    result = secondaryBuffer;
                    ThreadContexts.getFramebufferState().attachTexture(result);
                    GlWrapper.clearColor(0.0f, 0.0f, 0.0f, 0.0f);
                    GlWrapper.clear(GLES20.GL_COLOR_BUFFER_BIT);
                    // Composites primaryBuffer with the grain into the cleared secondaryBuffer,
                    // using the grain_depth extra parameter mapped to 0..1.
                    ThreadContexts.getStateHolder().drawGrainedLayer(primaryBuffer, 1.0f, BlendMode.NORMAL, result, textureBrush.getGrainTexture(), textureBrush.getTangent(), textureBrush.getPosition(), textureBrush.getSettings().findExtraFloatParam("grain_depth").interpolate(0.0f, 1.0f));

                }
            }
            ThreadContexts.getFramebufferState().unbind();

            TextureHelper.readPixels(result, pixelBuffer);
            outputBitmap.copyPixelsFromBuffer(pixelBuffer);
            // Opacity comes from the float parameter named opacity mapped to 0..255, or 255 when
            // the brush lacks it, and becomes the paint alpha.
            int dynamicsOpacity = (int) brush.getFloatInRange("opacity", 0f, 255f,
                    255f);

            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            paint.setColor(0xffffffff);
            paint.setAlpha(dynamicsOpacity);
            // flip vertically, the GL read-back is upside down
            transformMatrix.setScale(1.0f, -1.0f, previewBitmap.getWidth() / 2.0f, previewBitmap.getHeight() / 2.0f);
            Canvas c = new Canvas(previewBitmap);
            // Clears to transparent first, so drawing with partial alpha does not blend over the
            // previous preview.
            c.drawColor(0xff000000, PorterDuff.Mode.CLEAR);
            c.drawBitmap(outputBitmap, transformMatrix, paint);
        }
        return previewBitmap;

    }

    /**
     * Frees only the GL textures; the bitmaps and pixel buffer stay cached, and render recreates
     * both textures on its next call.
     */
    public void release() {
        if (primaryBuffer != null) {
            primaryBuffer.release();
            primaryBuffer = null;
        }

        if (secondaryBuffer != null) {
            secondaryBuffer.release();
            secondaryBuffer = null;
        }
    }
}
