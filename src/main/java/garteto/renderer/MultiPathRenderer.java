/*
 * Renders a set of Bezier strokes with one brush into a private offscreen texture, then composites
 * that texture onto a target texture, optionally reporting progress step by step. setBrush must
 * run before drawing, because both path-drawing methods return early while no brush exists, and
 * setTarget supplies the texture the result lands on. Each draw attaches buffer to the thread's
 * framebuffer state and has the brush process the strokes. It then composites buffer with the
 * stored opacity and blend mode, or with a grain-aware composite for textured brushes, and clears
 * buffer to transparent.
 */
package garteto.renderer;

import android.content.Context;
import android.text.TextUtils;

import com.renlenex.draw.engine.BlendMode;
import com.renlenex.draw.engine.FloatColor;
import com.renlenex.draw.util.FloatList;
import com.renlenex.draw.util.math.MatrixTransform;
import com.renlenex.draw.util.math.bezier.BezierCurve;

import java.util.List;

import garteto.brush.Brush;
import garteto.brush.Brush2;
import garteto.brush.TextureBrush2;
import garteto.bf.ThreadContexts;
import garteto.history.OperationRunner;
import garteto.property.FloatRangeProperty;
import garteto.snapshot.TextureLayer;
import garteto.texture.GlTexture;
import garteto.texture.TextureHelper;

public class MultiPathRenderer extends LayerRenderer {

    /**
     * Size of buffer, also handed to the brush on every computeBounds call.
     */
    private final int bitmapWidth;

    private final int bitmapHeight;

    /**
     * Offscreen texture the brush works against; created in the constructor and freed by release.
     */
    private GlTexture buffer;

    /**
     * Texture that buffer is composited onto; also passed to the brush as the first computeBounds
     * argument.
     */
    private GlTexture target;

    /**
     * Current brush, kept across setBrush calls while the settings name stays the same.
     */
    private Brush renderer;

    private float strokeWidth;

    private BlendMode blendMode;

    /**
     * Composite opacity set by setBrush: 1 when there is no opacity parameter, when alpha_blend is
     * set, or when the author is smudge.
     */
    private float opacity;

    public MultiPathRenderer(int width, int height) {
        bitmapWidth = width;
        bitmapHeight = height;
        buffer = GlTexture.createEmpty(width, height);
    }

    public void release() {
        buffer.release();
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    public void setTarget(GlTexture target) {
        this.target = target;
    }

    /**
     * Keeps the brush when the new settings carry the same name and only refreshes its settings;
     * otherwise it releases the old brush and creates a new one. A null settings argument leaves
     * everything unchanged.
     */
    public void setBrush(Context context, Brush2 settings, int color,
            BlendMode blendMode, long timestamp) {
        if (settings == null) {
            return;
        }
        // Any missing piece (no brush, no settings, no name) counts as a change, so the first call
        // always creates a brush.
        boolean settingsChanged = renderer == null || renderer.settings == null || renderer.settings
                .name == null || !renderer
                                    .settings.name.equals(settings.name);

        if (settingsChanged) {
            if (renderer != null) {
                renderer.release();
            }
            renderer = Brush.create(context, settings, false);
        } else {
            renderer.setSettings(settings, context);
        }
        this.blendMode = blendMode;
        if (renderer != null) {
            renderer.setColor(color);
            renderer.setTimestamp(timestamp);
        }
        renderer.recycle();
        // Opacity comes from the opacity parameter mapped over 0..1 and falls back to 1 when the
        // parameter is absent; alpha-blending and smudge brushes get 1 regardless.
        FloatRangeProperty opacityProperty = renderer.settings.findFloatParam("opacity");
        boolean hasAlpha = renderer.settings.getBool("alpha_blend") || "smudge"
                .equals(renderer.settings.author);
        if (opacityProperty == null) {
            opacity = 1f;
        } else {
            opacity = opacityProperty.interpolate(0, 1);
        }
        if (hasAlpha) {
            opacity = 1f;
        }
    }

    /**
     * Processes the strokes in growing slices and calls the listener once per slice, then
     * processes every stroke over its full length and composites once. Slice bounds come from the
     * first stroke's Y values: for [10, 25] the ranges are 0–10 and 10–25, reported as steps step
     * and step+1. A non-null customTransforms needs an entry for each stroke index.
     */
    public void drawPathsWithProgress(List<BezierCurve> strokes, MatrixTransform[] customTransforms,
            OperationRunner.StepListener listener, int step) {
        if (strokes == null || renderer == null) {
            return;
        }

        int stepCount = 0;
        final int pathCount = strokes.size();
        float prevIdx = 0;
        FloatList growingPoints = strokes.get(0).getYValues();
        for (int i = 0; i < growingPoints.size(); i++) {
            float idx = growingPoints.get(i);
            // A zero-length first stroke pins every slice to 0..0.
            if (strokes.get(0).getLength() == 0f && idx > 0.f) {
                idx = 0.f;
            }
            ThreadContexts.getFramebufferState().attachTexture(buffer);
            for (int j = 0; j < strokes.size(); j++) {
                renderer.computeBounds(target, null, strokes.get(j), prevIdx, idx,
                        bitmapWidth, bitmapHeight, strokeWidth,
                        customTransforms != null ? customTransforms[j] : null);
            }
            if (listener != null) {
                listener.onStep(step + stepCount++, false);
            }
            prevIdx = idx;
        }

        // Final pass: buffer is attached again and each stroke runs from 0 to its full length
        // before the single composite below.
        ThreadContexts.getFramebufferState().attachTexture(buffer);
        // With alpha_blend set, the composite uses NORMAL instead of the blend mode given to
        // setBrush.
        boolean forceNormalBlend = renderer.getSettings().getBool("alpha_blend");
        for (int i = 0; i < pathCount; i++) {
            renderer.computeBounds(target, null, strokes.get(i), 0,
                    strokes.get(i).getLength(), bitmapWidth, bitmapHeight, strokeWidth,
                    customTransforms == null ? null : customTransforms[i]);
        }
        BlendMode blendMode = forceNormalBlend ? BlendMode.NORMAL : this.blendMode;


        // Textured brushes with a non-empty texture name are composited with their grain texture,
        // tangent, position and the grain_depth value mapped over 0..1.
        if (renderer instanceof TextureBrush2 && !TextUtils.isEmpty(renderer.getSettings().getTextureName())) {
            FloatRangeProperty grain_depthFloatRangeProperty = ((TextureBrush2) renderer).getSettings().findExtraFloatParam("grain_depth");
            ThreadContexts.getStateHolder().drawGrainedLayer(
                    buffer,
                    opacity,
                    blendMode,
                    target,
                    ((TextureBrush2) renderer).getGrainTexture(),
                    ((TextureBrush2) renderer).getTangent(),
                    ((TextureBrush2) renderer).getPosition(),
                    grain_depthFloatRangeProperty.interpolate(0, 1));
        } else {
            ThreadContexts.getStateHolder().drawLayer(buffer, opacity,
                    blendMode, target);
        }

        // Clearing to transparent leaves buffer empty for the next draw; without this step,
        // earlier strokes would be composited again.
        TextureHelper.clearTo(buffer, FloatColor.NONE);

    }

    /**
     * Unlike the progress variant, each stroke is composited and buffer is cleared for that stroke
     * alone, and buffer is passed as the second computeBounds argument.
     */
    public void drawPaths(List<BezierCurve> strokes, MatrixTransform[] customTransforms) {
        if (strokes == null || renderer == null) {
            return;
        }

        for (int i = 0; i < strokes.size(); i++) {
            BezierCurve stroke = strokes.get(i);
            MatrixTransform customTransform = null;

            if (customTransforms != null) {
                customTransform = customTransforms[i];
            }
            ThreadContexts.getFramebufferState().attachTexture(buffer);

            boolean forceNormalBlend = renderer.getSettings().getBool("alpha_blend");

            renderer.computeBounds(target, buffer, stroke, 0,
                    stroke.getLength(), bitmapWidth, bitmapHeight, strokeWidth, customTransform);

            final BlendMode blendMode = forceNormalBlend ? BlendMode.NORMAL : this.blendMode;

            if (renderer instanceof TextureBrush2 && !TextUtils.isEmpty(renderer.getSettings().getTextureName())) {
                FloatRangeProperty grain_depthFloatRangeProperty = ((TextureBrush2) renderer).getSettings().findExtraFloatParam("grain_depth");
                ThreadContexts.getStateHolder().drawGrainedLayer(
                        buffer,
                        opacity,
                        blendMode,
                        target,
                        ((TextureBrush2) renderer).getGrainTexture(),
                        ((TextureBrush2) renderer).getTangent(),
                        ((TextureBrush2) renderer).getPosition(),
                        grain_depthFloatRangeProperty.interpolate(0, 1));
            } else {
                ThreadContexts.getStateHolder().drawLayer(buffer, opacity,
                        blendMode, target);
            }

            TextureHelper.clearTo(buffer, FloatColor.NONE);
        }
    }

    /**
     * Returns unless both layers exist and have valid textures. The manipulated layer takes the
     * previous layer's opacity, blend mode and visibility, and gets a copy of its texture at
     * opacity 1 with BlendMode.NONE. If a brush is set, buffer is then composited on top with the
     * stored blend mode, and the grain path is chosen by the brush having a grain texture.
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

        ThreadContexts.getStateHolder().drawLayer(previousLayer.getTexture(), 1f, BlendMode.NONE,
                manipulatedLayer.getTexture());

        if (renderer != null) {
            if ((renderer instanceof TextureBrush2) && ((TextureBrush2) renderer).getGrainTexture() != null) {
                FloatRangeProperty grain_depthFloatRangeProperty = ((TextureBrush2) renderer).getSettings().findExtraFloatParam("grain_depth");
                float grain_depth = grain_depthFloatRangeProperty.interpolate(0, 1);
                ThreadContexts.getStateHolder().drawGrainedLayer(
                        buffer,
                        opacity,
                        blendMode,
                        manipulatedLayer.getTexture(),
                        ((TextureBrush2) renderer).getGrainTexture(),
                        ((TextureBrush2) renderer).getTangent(),
                        ((TextureBrush2) renderer).getPosition(),
                        grain_depth
                );

            } else {
                ThreadContexts.getStateHolder().drawLayer(buffer, opacity,
                        blendMode, manipulatedLayer.getTexture());
            }
        }
    }
}
