/*
 * Blurs the image under a brush stroke. Stamps are placed along a Bézier path segment, their
 * combined area is blurred in two Gaussian passes, and a soft circular tip mask is drawn and
 * combined with the original and blurred images. computeBounds drives the work: it calls
 * prepareBlur for the blur programs and scratch textures, walks the path at a fixed spacing adding
 * one quad per stamp, and hands the batch to flushStrokes for the GPU passes. Five seeded
 * generators supply the per-stamp jitter; setTimestamp seeds them, reset records the seeds and
 * finish restores them. attach must run before drawing, since it creates the mask and combine
 * programs.
 */
package garteto.brush;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.opengl.GLES20;

import com.renlenex.draw.engine.BlendMode;
import com.renlenex.draw.util.GlCapabilities;
import com.renlenex.draw.util.SeededRandom;
import com.renlenex.draw.util.math.MathUtils;
import com.renlenex.draw.util.math.MatrixTransform;
import com.renlenex.draw.util.math.Rectangle;
import com.renlenex.draw.util.math.Transform;
import com.renlenex.draw.util.math.bezier.BezierCurve;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Random;

import garteto.framebuffer.Framebuffer;
import garteto.geometry.RectQuad;
import garteto.bf.GlWrapper;
import garteto.bf.ThreadContexts;
import garteto.batch.TexturedQuadBatch;
import garteto.property.FloatRangeProperty;
import garteto.shader.BlurBrushProgram;
import garteto.shader.GaussianBlurProgram;
import garteto.shader.TextureMaskProgram;
import garteto.texture.GlTexture;

class BlurBrush extends Brush {

    /**
     * Scratch arrays that computePositionAndTangent fills for each stamp, x at index 0 and y at
     * index 1.
     */
    private float[] positionBuffer = new float[2];
    private float[] tangentBuffer = new float[2];
    private SeededRandom hueJitter = new SeededRandom();
    private SeededRandom sizeJitter = new SeededRandom();
    /**
     * Gives the direction of the scatter offset in degrees; unlike the other generators its 0..360
     * range is set once here and applyJitter never changes it.
     */
    private SeededRandom angleRange = new SeededRandom(0.0F, 360.0F);
    private SeededRandom scatter = new SeededRandom();
    private SeededRandom angleJitter = new SeededRandom();
    /**
     * Size and hardness the current tipTexture was built from, compared by rebuildTip so the
     * bitmap is only regenerated when one of them changes.
     */
    private float tipSize;
    private float tipHardness;
    private GlTexture tipTexture;
    /**
     * Scratch render target that first holds the horizontal blur and is then cleared and reused
     * for the stamp mask within the same flush.
     */
    private GlTexture sourceTarget;
    /**
     * Receives the full two-pass blur of the dirty region.
     */
    private GlTexture blurTarget;
    private BlurBrushProgram stampProgram;
    private GaussianBlurProgram blurHorizontal;
    private GaussianBlurProgram blurVertical;
    private TextureMaskProgram quadProgram;
    private Matrix matrix;
    private Canvas canvas;
    private TexturedQuadBatch stampGroup;
    private Transform viewTransform;
    /**
     * Seeds captured by reset() and restored by finish().
     */
    private long savedAngleJitter;
    private long savedAngleRange;
    private Rectangle dirtyRect;
    private long savedHue;
    private long savedScatter;
    private long savedSize;
    /**
     * True when non-power-of-two textures are supported, so the tip bitmap is uploaded at its own
     * size.
     */
    private final boolean skipScaling;

    /**
     * Builds the jitter ranges and the tip texture from the settings right away; the GL programs
     * come later from attach().
     */
    BlurBrush(Brush2 d) {
        super(d);
        setBlendMode(BlendMode.BRUSH_DRAW);
        this.matrix = new Matrix();
        this.canvas = new Canvas();
        this.stampGroup = new TexturedQuadBatch();
        this.viewTransform = new Transform();
        this.dirtyRect = new Rectangle();
        this.skipScaling = GlCapabilities.supportsNonPowerOfTwo();
        applyJitter();
        rebuildTip();
    }

    @Override
    public void attach(Context context) {
        this.stampProgram = new BlurBrushProgram(context);
        this.quadProgram = new TextureMaskProgram(context);
    }

    /**
     * Sigma comes from blur_strength scaled into 1..10. Each blur program is deleted and rebuilt
     * only when missing or when its sigma changed; the horizontal one steps one texel along x
     * (1/width) and the vertical one along y (1/height). The two scratch textures are created only
     * on the first call, at the size passed then, with smoothing on, and are kept until release().
     */
    private void prepareBlur(int width, int height) {
        float sigma = this.settings.getFloatScaled("blur_strength", 1.0f, 10.0f);
        if (this.blurHorizontal == null || this.blurHorizontal.getSigma() != sigma) {
            if (this.blurHorizontal != null) {
                this.blurHorizontal.delete();
            }
            this.blurHorizontal = GaussianBlurProgram.create(sigma, 1.0f / width, 0.0f);
        }
        if (this.blurVertical == null || this.blurVertical.getSigma() != sigma) {
            if (this.blurVertical != null) {
                this.blurVertical.delete();
            }
            this.blurVertical = GaussianBlurProgram.create(sigma, 0.0f, 1.0f / height);
        }
        if (this.sourceTarget == null) {
            this.sourceTarget = GlTexture.createEmpty(width, height);
            this.sourceTarget.activate();
            this.sourceTarget.setSmooth(true);
        }
        if (this.blurTarget == null) {
            this.blurTarget = GlTexture.createEmpty(width, height);
            this.blurTarget.activate();
            this.blurTarget.setSmooth(true);
        }
    }

    /**
     * Hue, size and angle jitter draw from a symmetric range of plus or minus the setting, scatter
     * from 0 up to the setting; angle_jitter 15 gives angles in -15..15.
     */
    private void applyJitter() {
        this.hueJitter.setRange(-this.settings.getFloat("hue_jitter"), this.settings.getFloat("hue_jitter"));
        this.sizeJitter.setRange(-this.settings.getFloat("size_jitter"), this.settings.getFloat("size_jitter"));
        this.scatter.setRange(0.0f, this.settings.getFloat("scattering"));
        this.angleJitter.setRange(-this.settings.getFloat("angle_jitter"), this.settings.getFloat("angle_jitter"));
    }

    /**
     * Records every generator's current seed so that finish() can put the jitter back to this
     * point.
     */
    @Override
    public void reset() {
        super.reset();
        this.savedHue = this.hueJitter.getSeed();
        this.savedSize = this.sizeJitter.getSeed();
        this.savedAngleRange = this.angleRange.getSeed();
        this.savedScatter = this.scatter.getSeed();
        this.savedAngleJitter = this.angleJitter.getSeed();
    }

    @Override
    public void finish() {
        super.finish();
        this.hueJitter.setSeed(this.savedHue);
        this.sizeJitter.setSeed(this.savedSize);
        this.angleRange.setSeed(this.savedAngleRange);
        this.scatter.setSeed(this.savedScatter);
        this.angleJitter.setSeed(this.savedAngleJitter);
    }

    /**
     * All five seeds come from one Random seeded with the timestamp, in this fixed order, so equal
     * timestamps give identical jitter; reordering these calls changes the jitter for a given
     * timestamp.
     */
    @Override
    public void setTimestamp(long timestamp) {
        super.setTimestamp(timestamp);
        Random random = new Random(timestamp);
        this.hueJitter.setSeed(random.nextLong());
        this.sizeJitter.setSeed(random.nextLong());
        this.angleRange.setSeed(random.nextLong());
        this.scatter.setSeed(random.nextLong());
        this.angleJitter.setSeed(random.nextLong());
    }

    /**
     * Settings may have changed, so the jitter ranges and the tip are refreshed; rebuildTip only
     * regenerates when size or hardness differ.
     */
    @Override
    public void setSettings(Brush2 settings, Context context) {
        super.setSettings(settings, context);
        applyJitter();
        rebuildTip();
    }

    @Override
    public void prepare(Context context) {
        super.prepare(context);
        applyJitter();
        rebuildTip();
    }

    /**
     * Stamps sit at arc lengths that are whole multiples of delta inside [startS, endS], so their
     * positions do not depend on where the path was split into segments. The returned dirtyRect
     * has been widened by the blur radius in flushStrokes.
     */
    @Override
    public Rectangle computeBounds(GlTexture target, GlTexture targetCopy, BezierCurve path, float startS, float endS, int textureWidth, int textureHeight, float pathRotation, MatrixTransform transform) {
        prepareBlur(textureWidth, textureHeight);
        FloatRangeProperty sizeParam = this.settings.findFloatParam("size");
        float currentFrameSize = sizeParam.getRoundedValue();
        // Spacing is a percentage of the stamp size with a floor of 1: size 40 and spacing 25 give
        // delta 10, while spacing 1 gives 0.4, raised to 1.
        float delta = Math.max(1.0f, (this.settings.getFloat("spacing") / 100.0f) * currentFrameSize);
        float rotation = this.settings.getFloat("angle") - pathRotation;
        float sizeVariance = this.settings.getFloat("size_variance") / 100.0f;
        boolean autoOrient = this.settings.getBool("auto_orient");
        float squish = this.settings.getFloatOrDefault("squish", 100) / 100.0f;
        // First multiple of delta at or after startS: startS 35 and delta 10 give i = 4, so stamps
        // fall at 40, 50, and so on up to endS.
        int i = (int) Math.ceil(startS / delta);
        // Only a segment that starts at the beginning of the path reapplies the brush's blend
        // mode.
        if (i == 0) {
            setBlendMode(this.blendMode);
        }
        boolean first = true;
        float s;
        while (true) {
            s = i * delta;
            if (!(s <= endS)) {
                break;
            }
            path.computePositionAndTangent(this.positionBuffer, this.tangentBuffer, s);
            float pathRotationOffset = 0.0f;
            // Angle jitter is drawn for every stamp whether or not auto_orient is set, so the
            // order of random draws does not depend on that setting.
            float drawRotation = this.angleJitter.nextFloat() + rotation;
            if (autoOrient) {
                pathRotationOffset = (float) Math.toDegrees(Math.atan2(this.tangentBuffer[1], this.tangentBuffer[0]));
            }
            // Size jitter is a percentage of the base size (size 40 with jitter 10 gives up to
            // 44); BrushDynamics then applies variance along the path, and the result is capped at
            // the size parameter's maximum.
            float fillSize = Math.min(BrushDynamics.computeSize(path, s, this.sizeJitter.nextFloat() * currentFrameSize / 100.0f + currentFrameSize, sizeVariance, this.settings.getBool("vary_size")), sizeParam.maximum);
            // x and y each draw their own scatter amount and angle; scatter is a percentage of the
            // stamp size, so scattering 50 on a 40-pixel stamp moves each axis by up to 20 pixels.
            float x = this.positionBuffer[0] + this.scatter.nextFloat() * fillSize / 100.0f * MathUtils.cos(this.angleRange.nextFloat());
            float y = this.positionBuffer[1] + this.scatter.nextFloat() * fillSize / 100.0f * MathUtils.sin(this.angleRange.nextFloat());
            float drawWidth = fillSize * squish;
            // Scale and rotation are applied about (x, y), so they turn and stretch the quad
            // without moving the stamp position itself.
            this.matrix.setTranslate(x, y);
            if (transform != null) {
                this.matrix.postScale(transform.scaleX, transform.scaleY, x, y);
                drawRotation = (drawRotation * transform.angleScale) + transform.angleShift;
            }
            this.matrix.postRotate(pathRotationOffset + drawRotation, x, y);
            // addQuad returns the stamp's bounds; the first stamp replaces whatever rectangle the
            // previous call left, and later stamps are merged in.
            Rectangle bounds = this.stampGroup.addQuad(drawWidth, fillSize, this.matrix);
            if (first) {
                this.dirtyRect.set(bounds);
            } else {
                this.dirtyRect.merge(bounds);
            }
            // flush early so the batch does not grow without bound
            if (this.stampGroup.getQuadCount() > 10000) {
                // dirtyRect is widened by this flush and keeps growing as later stamps merge into
                // it.
                flushStrokes(target, this.dirtyRect);
                this.stampGroup.clear();
            }
            first = false;
            i++;
        }
        path.setOffset(s > endS ? endS : s);
        // Draws the stamps left over since the last early flush.
        if (this.stampGroup.getQuadCount() > 0) {
            flushStrokes(target, this.dirtyRect);
        }
        return this.dirtyRect;
    }

    /**
     * Runs four passes: target is blurred horizontally into sourceTarget, that result vertically
     * into blurTarget, sourceTarget is cleared and the tip mask stamped into it, then target,
     * blurred copy and mask are combined back into target. The blur and combine passes draw a
     * single quad over the dirty rectangle, so pixels outside it are untouched, and blending is
     * off for the blur passes so their output overwrites the scratch textures.
     */
    private void flushStrokes(GlTexture target, Rectangle dirty) {
        this.viewTransform.setViewport(0.0f, 0.0f, target.width, target.height);
        GLES20.glViewport(0, 0, target.width, target.height);
        GLES20.glDisable(GLES20.GL_BLEND);
        // grow the dirty area by the blur radius
        float edge = this.blurHorizontal.getRadius();
        // dirty is dirtyRect itself, so the margin stays in the returned bounds; a radius of 6
        // turns x 100 and width 50 into x 94 and width 62.
        dirty.setX(dirty.getX() - edge);
        dirty.setY(dirty.getY() - edge);
        dirty.setWidth(dirty.getWidth() + (edge * 2.0f));
        dirty.setHeight(dirty.getHeight() + (edge * 2.0f));
        float left = dirty.getX();
        float top = dirty.getY();
        float right = dirty.getRight();
        float bottom = dirty.getTop();
        // Texture coordinates are the same rectangle divided by the target size, so each pass
        // samples the texels under its quad: left 94 on a 1000-wide target gives u 0.094.
        float u1 = left / target.width;
        float v1 = top / target.height;
        float u2 = right / target.width;
        float v2 = bottom / target.height;
        Framebuffer framebufferState = ThreadContexts.getFramebufferState();
        RectQuad renderParams = ThreadContexts.getRenderParams();
        renderParams.setQuad(left, top, right, bottom, u1, v1, u2, v2);
        FloatBuffer vertexBuffer = renderParams.getVertexBuffer();
        ShortBuffer indexBuffer = renderParams.getIndexBuffer();
        // Nothing is drawn unless the scratch textures are valid.
        if (this.sourceTarget.isValid()) {
            // horizontal blur pass: target -> sourceTarget
            framebufferState.attachTexture(this.sourceTarget);
            target.activate();
            this.blurHorizontal.use();
            this.blurHorizontal.setMatrix(this.viewTransform.getValues());
            this.blurHorizontal.setVertexPointers(vertexBuffer);
            this.blurHorizontal.drawElements(6, indexBuffer);
            this.blurHorizontal.disableAttributes();
            if (this.blurTarget.isValid()) {
                // vertical blur pass: sourceTarget -> blurTarget
                framebufferState.attachTexture(this.blurTarget);
                // The vertical pass reads the horizontal result; the shared quad buffers are
                // rewound next so this draw starts at the first vertex and index.
                this.sourceTarget.activate();
                ((Buffer) vertexBuffer).position(0);
                ((Buffer) indexBuffer).position(0);
                this.blurVertical.use();
                this.blurVertical.setMatrix(this.viewTransform.getValues());
                this.blurVertical.setVertexPointers(vertexBuffer);
                this.blurVertical.drawElements(6, indexBuffer);
                this.blurVertical.disableAttributes();
                // Blending is on only for the mask pass, so overlapping stamps build up in the
                // cleared sourceTarget.
                GlWrapper.enable(GLES20.GL_BLEND);
                GlWrapper.blendEquation(GLES20.GL_FUNC_ADD);
                GlWrapper.blendFuncSeparate(770, 771, 770, 771);
                // stamp mask into sourceTarget
                framebufferState.attachTexture(this.sourceTarget);
                // Clearing drops the horizontal blur, which is no longer needed once blurTarget
                // holds the full blur.
                GlWrapper.clearColor(0.0f, 0.0f, 0.0f, 0.0f);
                GlWrapper.clear(GLES20.GL_COLOR_BUFFER_BIT);
                this.tipTexture.activate();
                this.stampProgram.use();
                this.stampProgram.setTexture(0);
                this.stampProgram.setMatrix(this.viewTransform.getValues());
                this.stampProgram.setVertexPointers(this.stampGroup.getVertexBuffer());
                this.stampProgram.drawElements(this.stampGroup.getIndexCount(), this.stampGroup.getIndexBuffer());
                this.stampProgram.disableAttributes();
                this.stampGroup.clear();
                // combine original, blurred and mask into the target
                framebufferState.attachTexture(target);
                GlWrapper.disable(GLES20.GL_BLEND);
                // Units 0, 1 and 2 hold the original, blurred and mask images and must match
                // setTextures(0, 1, 2).
                target.bind(GLES20.GL_TEXTURE0);
                this.blurTarget.bind(GLES20.GL_TEXTURE1);
                this.sourceTarget.bind(GLES20.GL_TEXTURE2);
                ((Buffer) vertexBuffer).position(0);
                ((Buffer) indexBuffer).position(0);
                this.quadProgram.use();
                this.quadProgram.setMatrix(this.viewTransform.getValues());
                this.quadProgram.setTextures(0, 1, 2);
                this.quadProgram.setWindowSize(target.width, target.height);
                this.quadProgram.setVertexBuffer(vertexBuffer);
                this.quadProgram.drawElements(6, indexBuffer);
                this.quadProgram.disableAttributes();
                GlWrapper.disable(GLES20.GL_BLEND);
            }
        }
    }

    /**
     * Rebuilds only when no tip exists or size or hardness changed. The bitmap is the fixed
     * 512-pixel preview circle from SoftBrush.createCircleBitmap; without non-power-of-two support
     * it is rescaled to the next power of two, and the unscaled bitmap is recycled only when the
     * scaler returned a different object.
     */
    private void rebuildTip() {
        float baseSize = this.settings.getFloat("size");
        float hardness = this.settings.getFloat("hardness") / 100.0f;
        if (this.tipTexture == null || this.tipSize != baseSize || this.tipHardness != hardness) {
            this.tipSize = baseSize;
            this.tipHardness = hardness;
            if (this.tipTexture != null) {
                this.tipTexture.release();
            }
            Bitmap tipBitmap = SoftBrush.createCircleBitmap(this.settings, this.canvas, true);
            if (!this.skipScaling) {
                int n = MathUtils.nextPowerOfTwo(tipBitmap.getWidth());
                Bitmap texture = Bitmap.createScaledBitmap(tipBitmap, n, n, true);
                if (texture != tipBitmap) {
                    tipBitmap.recycle();
                }
                tipBitmap = texture;
            }
            this.tipTexture = GlTexture.fromBitmap(tipBitmap);
        }
    }

    /**
     * Blur programs and scratch textures are set to null, so prepareBlur creates them again if
     * drawing resumes.
     */
    @Override
    public void release() {
        if (this.tipTexture != null) {
            this.tipTexture.release();
            this.tipTexture = null;
        }
        if (this.sourceTarget != null) {
            this.sourceTarget.release();
            this.sourceTarget = null;
        }
        if (this.blurTarget != null) {
            this.blurTarget.release();
            this.blurTarget = null;
        }
        if (this.blurHorizontal != null) {
            this.blurHorizontal.delete();
            this.blurHorizontal = null;
        }
        if (this.blurVertical != null) {
            this.blurVertical.delete();
            this.blurVertical = null;
        }
        if (this.stampProgram != null) {
            this.stampProgram.delete();
        }
        if (this.quadProgram != null) {
            this.quadProgram.delete();
        }
    }

    @Override
    public void recycle() {
    }
}
