/*
 * Renders one Bezier path with a text brush into a private offscreen texture and composites it
 * onto a target texture through a CanvasRenderer. It can draw in one pass or in slices with
 * progress callbacks. setBrush must come before drawing, since renderer is created only there and
 * the draw methods don't check it for null. After each composite the brush state is reset and
 * buffer is cleared to transparent.
 */
package garteto.renderer;

import android.content.Context;

import com.renlenex.draw.engine.BlendMode;
import com.renlenex.draw.engine.FloatColor;
import com.renlenex.draw.util.FloatList;
import com.renlenex.draw.util.math.bezier.BezierCurve;

import garteto.brush.TextBrush;
import garteto.text.FontFamily;
import garteto.bf.ThreadContexts;
import garteto.history.OperationRunner;
import garteto.snapshot.TextureLayer;
import garteto.texture.GlTexture;
import garteto.texture.TextureHelper;

public class PathRenderer extends LayerRenderer {

    private final int bitmapWidth;

    private final int bitmapHeight;

    private GlTexture buffer;

    private GlTexture target;

    private TextBrush renderer;

    /**
     * Composites buffer onto target in the two path-drawing methods; the layer override uses the
     * thread's state holder instead.
     */
    private CanvasRenderer strokeBuffer;

    private BlendMode blendMode;

    private float opacity;

    public PathRenderer(int width, int height) {
        this.bitmapWidth = width;
        this.bitmapHeight = height;
        buffer = GlTexture.createEmpty(width, height);
        strokeBuffer = new CanvasRenderer();
    }

    public void setTarget(GlTexture target) {
        this.target = target;
    }

    /**
     * Creates the text brush once and reuses it afterwards. Each call swaps in the font family,
     * color and blend mode, and reads opacity from the family's opacity style mapped over 0..1.
     */
    public void setBrush(Context context, FontFamily settings, int color, BlendMode blendMode) {
        if (renderer == null) {
            renderer = new TextBrush(context);
        }
        renderer.setSource(settings, context);
        renderer.setColor(color);
        renderer.setBlendMode(blendMode);
        this.opacity = settings.findStyle("opacity").interpolate(0, 1);
        this.blendMode = blendMode;
    }

    /**
     * Slices come from the stroke's Y values: for [8, 20] the brush draws 0–8 then 8–20 and
     * reports steps step and step+1. buffer is composited once, after the last slice.
     */
    public void drawPathWithProgress(BezierCurve stroke,
            int step, OperationRunner.StepListener listener) {
        if (stroke == null) {
            return;
        }

        int stepCount = 0;
        float prevIdx = 0;
        FloatList growingPoints = stroke.getYValues();
        for (int i = 0; i < growingPoints.size(); i++) {
            ThreadContexts.getFramebufferState().attachTexture(buffer);
            float idx = growingPoints.get(i);
            renderer.draw(stroke, prevIdx, idx, bitmapWidth, bitmapHeight);
            if (listener != null) {
                listener.onStep(step + stepCount++, false);
            }
            prevIdx = idx;
        }
        strokeBuffer.drawLayer(buffer, opacity,
                blendMode, target);
        renderer.resetState();
        TextureHelper.clearTo(buffer, FloatColor.NONE);
    }

    public void drawPath(BezierCurve stroke) {
        if (stroke == null) {
            return;
        }

        ThreadContexts.getFramebufferState().attachTexture(buffer);
        renderer.draw(stroke, 0, stroke.getLength(), bitmapWidth, bitmapHeight);

        strokeBuffer.drawLayer(buffer, opacity,
                blendMode, target);
        renderer.resetState();
        TextureHelper.clearTo(buffer, FloatColor.NONE);
    }

    public void flush() {
        buffer.release();
    }

    /**
     * Copies opacity, blend mode, visibility and texture from the previous layer into the
     * manipulated one, then composites buffer with the stored opacity and blend mode. No brush
     * check is made here.
     */
    @Override
    public void draw(TextureLayer previousLayer, TextureLayer manipulatedLayer) {
        if (previousLayer == null || !previousLayer.getTexture().isValid()
                || manipulatedLayer == null
                || !manipulatedLayer.getTexture().isValid()) {
            return;
        }

        manipulatedLayer.opacity = previousLayer.opacity;
        manipulatedLayer.blendMode = previousLayer.blendMode;
        manipulatedLayer.visible = previousLayer.visible;

        ThreadContexts.getStateHolder().drawLayer(previousLayer.texture, 1f, BlendMode.NONE,
                manipulatedLayer.texture);

        ThreadContexts.getStateHolder().drawLayer(buffer, opacity,
                blendMode, manipulatedLayer.texture);
    }
}
