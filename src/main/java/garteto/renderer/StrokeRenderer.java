/*
 * Renders brush strokes along Bezier paths and composites them into a target texture. prepareBrush
 * creates or reuses the brush and sets its colour, blend mode and opacity. The stroke methods then
 * have the brush paint path pieces either straight into the smudge texture, for smudge, smudge2
 * and blur authors, or into a private layer buffer. That buffer is composited into the smudge
 * texture through the thread's CanvasRenderer and then cleared. draw copies a source layer into a
 * destination and lays the pending layer buffer over it. setScale and setSmudgeTexture supply
 * state that every brush call reads.
 */
package garteto.renderer;

import android.content.Context;
import android.text.TextUtils;

import com.renlenex.draw.engine.BlendMode;
import com.renlenex.draw.engine.FloatColor;
import com.renlenex.draw.util.FloatList;
import com.renlenex.draw.util.math.MatrixTransform;
import com.renlenex.draw.util.math.bezier.BezierCurve;

import garteto.brush.Brush;
import garteto.brush.Brush2;
import garteto.brush.TextureBrush2;
import garteto.bf.ThreadContexts;
import garteto.history.OperationRunner;
import garteto.property.FloatRangeProperty;
import garteto.snapshot.TextureLayer;
import garteto.texture.GlTexture;
import garteto.texture.TextureHelper;

public class StrokeRenderer extends LayerRenderer {
    private Brush brush;
    /**
     * Full-size stroke buffer, created with the renderer and cleared to transparent at the end of
     * every drawStroke or drawStrokeSimple.
     */
    private GlTexture layerBuffer;
    private BlendMode blendMode;
    /**
     * Target for the finished stroke. Smudge-like brushes paint into it directly, and it is passed
     * to every computeBounds call.
     */
    private GlTexture smudgeTexture;
    /**
     * Opacity used when compositing the layer buffer; forced to 1 for alpha-blend and smudge
     * brushes.
     */
    private float opacity;
    private float scale;
    private final int width;
    private final int height;

    public StrokeRenderer(int width, int height) {
        this.width = width;
        this.height = height;
        this.layerBuffer = GlTexture.createEmpty(width, height);
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public void setSmudgeTexture(GlTexture smudgeTexture) {
        this.smudgeTexture = smudgeTexture;
    }

    /**
     * Does nothing when settings is null. The brush is reused while its settings name matches;
     * otherwise the old brush is released and a new one created.
     */
    public void prepareBrush(Context context, Brush2 settings, int color, BlendMode blendMode, long timestamp) {
        boolean isAlphaBlend = true;
        if (settings != null) {
            boolean newBrush = this.brush == null || this.brush.settings == null || this.brush.settings.name == null || !this.brush.settings.name.equals(settings.name);
            if (newBrush) {
                if (this.brush != null) {
                    this.brush.release();
                }
                this.brush = Brush.create(context, settings, false);
            } else {
                this.brush.setSettings(settings, context);
            }
            this.blendMode = blendMode;
            if (this.brush != null) {
                this.brush.setColor(color);
                this.brush.setTimestamp(timestamp);
            }
            this.brush.recycle();
            FloatRangeProperty opacity = this.brush.settings.findFloatParam("opacity");
            if (this.brush.settings.getBool("alpha_blend") || "smudge".equals(this.brush.settings.author)) {
                isAlphaBlend = true;
            } else {
                isAlphaBlend = false;
            }
            // The opacity parameter is mapped to the range 0..1; a brush without one gets full
            // opacity.
            this.opacity = opacity != null ? opacity.interpolate(0.0f, 1.0f) : 1.0f;
            // Alpha-blended and smudge brushes always draw at full opacity
            if (isAlphaBlend) {
                this.opacity = 1.0f;
            }
        }
    }

    public void setTime(long timestamp) {
        if (this.brush != null) {
            this.brush.setTimestamp(timestamp);
        }
    }

    /**
     * Paints the path piece by piece, each piece running from the previous y value to the next;
     * for example, [10, 25, 40] gives 0..10, 10..25 and 25..40. With no y values, the whole length
     * is one piece. After each piece the callback receives step numSteps + i + 1, so numSteps 10
     * reports 11, 12 and 13.
     */
    public void drawStroke(BezierCurve path, MatrixTransform matrix, int numSteps, OperationRunner.StepListener callback) {
        if (path != null && this.brush != null) {
            float start = 0.0f;
            FloatList yValues = path.getYValues();
            if (yValues != null) {
                for (int i = 0; i < yValues.size(); i++) {
                    float end = yValues.get(i);
                    // On a zero-length path every end is pinned to 0, so each piece collapses onto
                    // the start point.
                    if (path.getLength() == 0.0f && end > 0.0f) {
                        end = 0.0f;
                    }
                    if ("smudge".equals(this.brush.settings.author) || "smudge2".equals(this.brush.settings.author) || "blur".equals(this.brush.settings.author)) {
                        ThreadContexts.getFramebufferState().attachTexture(this.smudgeTexture);
                    } else {
                        ThreadContexts.getFramebufferState().attachTexture(this.layerBuffer);
                    }
                    this.brush.computeBounds(this.smudgeTexture, null, path, start, end, this.width, this.height, this.scale, matrix);
                    if (callback != null) {
                        callback.onStep(numSteps + i + 1, false);
                    }
                    start = end;
                }
            } else {
                this.brush.computeBounds(this.smudgeTexture, null, path, 0.0f, path.getLength(), this.width, this.height, this.scale, matrix);
            }
            // Smudge-like brushes paint directly into the target; others are composited from the layer buffer
            if (!"smudge".equals(this.brush.settings.author) && !"smudge2".equals(this.brush.settings.author) && !"blur".equals(this.brush.settings.author)) {
                BlendMode blendMode;
                CanvasRenderer stateHolder = ThreadContexts.getStateHolder();
                GlTexture source = this.layerBuffer;
                float layerOpacity = this.opacity;
                if (this.brush.getSettings().getBool("alpha_blend")) {
                    blendMode = BlendMode.NORMAL;
                } else {
                    blendMode = this.blendMode;
                }
                if ((this.brush instanceof TextureBrush2) && !TextUtils.isEmpty(this.brush.getSettings().getTextureName())) {
                    TextureBrush2 brush2 = (TextureBrush2) this.brush;
                    stateHolder.drawGrainedLayer(source, layerOpacity, blendMode, this.smudgeTexture, brush2.getGrainTexture(), brush2.getTangent(), brush2.getPosition(), brush2.getSettings().findExtraFloatParam("grain_depth").interpolate(0.0f, 1.0f));
                } else {
                    stateHolder.drawLayer(source, layerOpacity, blendMode, this.smudgeTexture);
                }
            }
            // Cleared for smudge-like brushes too, so the next stroke starts from an empty buffer.
            TextureHelper.clearTo(this.layerBuffer, FloatColor.NONE);
        }
    }

    /**
     * Routes brushes the same way as drawStroke, without progress callbacks. Non-smudge brushes
     * paint the whole path as one piece and also have the layer buffer passed to computeBounds.
     */
    public void drawStrokeSimple(BezierCurve path, MatrixTransform matrix) {
        if (path != null && this.brush != null) {
            if ("smudge".equals(this.brush.settings.author) || "smudge2".equals(this.brush.settings.author) || "blur".equals(this.brush.settings.author)) {
                ThreadContexts.getFramebufferState().attachTexture(this.smudgeTexture);
                FloatList yValues = path.getYValues();
                if (yValues != null) {
                    float begin = 0.0f;
                    for (int i = 0; i < yValues.size(); i++) {
                        float end = yValues.get(i);
                        this.brush.computeBounds(this.smudgeTexture, null, path, begin, end, this.width, this.height, this.scale, matrix);
                        begin = end;
                    }
                } else {
                    this.brush.computeBounds(this.smudgeTexture, null, path, 0.0f, path.getLength(), this.width, this.height, this.scale, matrix);
                }
            } else {
                ThreadContexts.getFramebufferState().attachTexture(this.layerBuffer);
                boolean forceOpaque = this.brush.getSettings().getBool("alpha_blend");
                this.brush.computeBounds(this.smudgeTexture, this.layerBuffer, path, 0.0f, path.getLength(), this.width, this.height, this.scale, matrix);
                CanvasRenderer stateHolder = ThreadContexts.getStateHolder();
                GlTexture source = this.layerBuffer;
                float layerOpacity = this.opacity;
                BlendMode blendMode;
                if (forceOpaque) {
                    blendMode = BlendMode.NORMAL;
                } else {
                    blendMode = this.blendMode;
                }
                if ((this.brush instanceof TextureBrush2) && !TextUtils.isEmpty(this.brush.getSettings().getTextureName())) {
                    TextureBrush2 brush2 = (TextureBrush2) this.brush;
                    stateHolder.drawGrainedLayer(source, layerOpacity, blendMode, this.smudgeTexture, brush2.getGrainTexture(), brush2.getTangent(), brush2.getPosition(), brush2.getSettings().findExtraFloatParam("grain_depth").interpolate(0.0f, 1.0f));
                } else {
                    stateHolder.drawLayer(source, layerOpacity, blendMode, this.smudgeTexture);
                }
            }
            TextureHelper.clearTo(this.layerBuffer, FloatColor.NONE);
        }
    }

    /**
     * Releases the layer buffer's GL texture; the brush is left as it is.
     */
    public void recycle() {
        this.layerBuffer.release();
    }

    /**
     * Copies src's texture into dst with BlendMode.NONE at full opacity and copies over src's
     * opacity, blend mode and visibility. It then composites the current layer buffer on top.
     * Nothing is drawn unless both layers and their textures are valid.
     */
    @Override
    public void draw(TextureLayer src, TextureLayer dst) {
        if (src != null && src.getTexture().isValid() && dst != null && dst.getTexture().isValid()) {
            dst.opacity = src.opacity;
            dst.blendMode = src.blendMode;
            dst.visible = src.visible;
            ThreadContexts.getStateHolder().drawLayer(src.getTexture(), 1.0f, BlendMode.NONE, dst.getTexture());
            if (this.brush != null) {
                // In this method the grain path is chosen when a grain texture is present, whereas
                // the stroke methods check for a texture name.
                if ((this.brush instanceof TextureBrush2) && ((TextureBrush2) this.brush).getGrainTexture() != null) {
                    TextureBrush2 brush2 = (TextureBrush2) this.brush;
                    ThreadContexts.getStateHolder().drawGrainedLayer(this.layerBuffer, this.opacity, this.blendMode, dst.getTexture(), brush2.getGrainTexture(), brush2.getTangent(), brush2.getPosition(), brush2.getSettings().findExtraFloatParam("grain_depth").interpolate(0.0f, 1.0f));
                } else {
                    ThreadContexts.getStateHolder().drawLayer(this.layerBuffer, this.opacity, this.blendMode, dst.getTexture());
                }
            }
        }
    }
}
