/*
 * Paints a stroke with an image tip loaded from the brush's asset path. Stamps are laid along a
 * Bézier path segment with seeded size, angle and scatter jitter and an opacity that falls from
 * stamp to stamp. computeBounds collects every stamp of the segment into one quad batch; if any
 * were added, renderStroke copies the target, draws the stamps into an empty layer, then combines
 * that layer with the copy back into the target over the stamps' own quads. setTimestamp seeds the
 * four generators, reset records their seeds and finish restores them; attach must run first to
 * load the tip.
 */
package garteto.brush;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.opengl.GLES20;

import com.renlenex.draw.engine.BlendMode;
import com.renlenex.draw.util.BitmapUtils;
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

import garteto.bf.ThreadContexts;
import garteto.batch.CornerQuadBatch;
import garteto.property.FloatRangeProperty;
import garteto.shader.AlphaTextureProgram;
import garteto.shader.LayerMaskProgram;
import garteto.texture.GlTexture;
import garteto.texture.TextureHelper;

public class TextureBrush extends Brush {

    private float[] positionBuffer = new float[2];
    private float[] tangentBuffer = new float[2];
    private SeededRandom sizeJitter = new SeededRandom();
    private SeededRandom angleRange = new SeededRandom(0.0f, 360.0f);
    private SeededRandom scatter = new SeededRandom();
    private SeededRandom angleJitter = new SeededRandom();
    protected GlTexture tipTexture;
    /**
     * Copy of the target taken before each render and read by the combine pass.
     */
    private GlTexture layerCopy;
    /**
     * Layer holding only the current segment's stamps.
     */
    private GlTexture stampTarget;
    /**
     * Programs are created with the object, unlike the tip texture, which needs a Context.
     */
    private LayerMaskProgram drawProgram = new LayerMaskProgram();
    private AlphaTextureProgram colorProgram = new AlphaTextureProgram();
    private Matrix matrix;
    private Transform viewTransform;
    private CornerQuadBatch strokeMesh;
    private long savedAngleRange;
    private Rectangle dirtyRect;
    private long savedAngleJitter;
    private long savedScatter;
    private long savedSize;
    public PointF cursor;
    public PointF pointA;
    public PointF pointB;
    public PointF tangentPoint;

    public TextureBrush(Brush2 d) {
        super(d);
        setBlendMode(BlendMode.BRUSH_DRAW);
        this.matrix = new Matrix();
        this.viewTransform = new Transform();
        this.strokeMesh = new CornerQuadBatch();
        this.dirtyRect = new Rectangle();
        this.cursor = new PointF();
        this.pointA = new PointF();
        this.pointB = new PointF();
        this.tangentPoint = new PointF();
        applyJitter();
    }

    @Override
    public void attach(Context context) {
        loadTip(context);
    }

    /**
     * The tip comes from the asset named by the settings' image path; this only runs from attach,
     * so the tip is missing until attach is called.
     */
    private void loadTip(Context context) {
        this.tipTexture = GlTexture.fromBitmap(BitmapUtils.loadBitmapAsset(context.getAssets(), this.settings.getImagePath()));
    }

    /**
     * Size and angle jitter span plus or minus the setting; scatter spans 0 up to the setting.
     */
    private void applyJitter() {
        this.sizeJitter.setRange(-this.settings.getFloat("size_jitter"), this.settings.getFloat("size_jitter"));
        this.scatter.setRange(0.0f, this.settings.getFloat("scattering"));
        this.angleJitter.setRange(-this.settings.getFloat("angle_jitter"), this.settings.getFloat("angle_jitter"));
    }

    /**
     * Records every generator's seed so that finish() can put the jitter back to this point.
     */
    @Override
    public void reset() {
        super.reset();
        this.savedSize = this.sizeJitter.getSeed();
        this.savedAngleRange = this.angleRange.getSeed();
        this.savedScatter = this.scatter.getSeed();
        this.savedAngleJitter = this.angleJitter.getSeed();
    }

    @Override
    public void finish() {
        super.finish();
        this.sizeJitter.setSeed(this.savedSize);
        this.angleRange.setSeed(this.savedAngleRange);
        this.scatter.setSeed(this.savedScatter);
        this.angleJitter.setSeed(this.savedAngleJitter);
    }

    /**
     * Four seeds come from one Random seeded with the timestamp, in this fixed order, so equal
     * timestamps reproduce the same jitter.
     */
    @Override
    public void setTimestamp(long timestamp) {
        super.setTimestamp(timestamp);
        Random random = new Random(timestamp);
        this.sizeJitter.setSeed(random.nextLong());
        this.angleRange.setSeed(random.nextLong());
        this.scatter.setSeed(random.nextLong());
        this.angleJitter.setSeed(random.nextLong());
    }

    /**
     * Only the jitter ranges are refreshed here; the tip texture is kept.
     */
    @Override
    public void prepare(Context context) {
        super.prepare(context);
        applyJitter();
    }

    /**
     * Stamps sit at whole multiples of delta from ceil(startS / delta) up to endS, as in
     * BlurBrush, but the batch is rendered once at the end with no early flush.
     */
    @Override
    public Rectangle computeBounds(GlTexture target, GlTexture targetCopy, BezierCurve path, float startS, float endS, int textureWidth, int textureHeight, float pathRotation, MatrixTransform transform) {
        FloatRangeProperty sizeParam = this.settings.findFloatParam("size");
        float currentFrameSize = sizeParam.getRoundedValue();
        float delta = Math.max(1.0f, (this.settings.getFloat("spacing") / 100.0f) * currentFrameSize);
        float rotation = this.settings.getFloat("angle") - pathRotation;
        // Base opacity of the first stamp, interpolated into 0..1.
        float flow = this.settings.findFloatParam("opacity").interpolate(0.0f, 1.0f);
        float sizeVariance = this.settings.getFloat("size_variance") / 100.0f;
        float flowVariance = this.settings.getFloat("opacity_variance") / 100.0f;
        float squish = this.settings.getFloatOrDefault("squish", 100) / 100.0f;
        int i = (int) Math.ceil(startS / delta);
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
            float x = this.positionBuffer[0];
            float y = this.positionBuffer[1];
            // each following stamp gets 90% of the previous opacity
            float nextFlow = flow * 0.9f;
            float pathRotationOffset = 0.0f;
            float flowRotation = rotation + this.angleJitter.nextFloat();
            if (this.settings.getBool("auto_orient")) {
                pathRotationOffset = (float) Math.toDegrees(Math.atan2(this.tangentBuffer[1], this.tangentBuffer[0]));
            }
            // Opacity varies like the size below; computeOpacity works on the 0..255 scale.
            flow = BrushDynamics.computeOpacity(path, s, flow * 255.0f, flowVariance, this.settings.getBool("vary_opacity")) / 255.0f;
            float size = Math.min(BrushDynamics.computeSize(path, s, this.sizeJitter.nextFloat() * currentFrameSize / 100.0f + currentFrameSize, sizeVariance, this.settings.getBool("vary_size")), sizeParam.maximum);
            // One scatter radius, a percentage of the stamp size, and one angle are drawn per
            // stamp.
            float scatterRadius = this.scatter.nextFloat() * size / 100.0f;
            float scatterAngle = this.angleRange.nextFloat();
            x += scatterRadius * MathUtils.cos(scatterAngle);
            y += scatterRadius * MathUtils.sin(scatterAngle);
            float drawWidth = size * squish;
            this.matrix.setTranslate(x, y);
            if (transform != null) {
                this.matrix.postScale(transform.scaleX, transform.scaleY, x, y);
                flowRotation = (flowRotation * transform.angleScale) + transform.angleShift;
            }
            this.matrix.postRotate(pathRotationOffset + flowRotation, x, y);
            // Each quad also carries its opacity and its stamp index i.
            Rectangle bounds = this.strokeMesh.addQuad(drawWidth, size, this.matrix, flow, i);
            if (first) {
                this.dirtyRect.set(bounds);
            } else {
                this.dirtyRect.merge(bounds);
            }
            i++;
            first = false;
            // The next base is 90% of this stamp's base before variance was applied: opacity 1.0
            // gives bases 1.0, 0.9, 0.81, so later stamps in a segment fade.
            flow = nextFlow;
        }
        path.setOffset(s > endS ? endS : s);
        // Rendering is skipped when no stamp fell inside the segment.
        if (this.strokeMesh.getIndexCount() > 0) {
            renderStroke(target, textureWidth, textureHeight);
        }
        return this.dirtyRect;
    }

    private void renderStroke(GlTexture target, int textureWidth, int textureHeight) {
        this.viewTransform.setViewport(0.0f, 0.0f, textureWidth, textureHeight);
        GLES20.glDisable(GLES20.GL_BLEND);
        // Scratch layers are created at the target's size on first use and kept until release().
        if (this.stampTarget == null) {
            this.stampTarget = GlTexture.createEmpty(target.width, target.height);
        }
        if (this.layerCopy == null) {
            this.layerCopy = GlTexture.createEmpty(target.width, target.height);
        }
        // The target is snapshotted before it is drawn into, because the combine pass reads the
        // old pixels while writing to target.
        TextureHelper.drawTexture(ThreadContexts.getFramebufferState(), target, this.layerCopy);
        GLES20.glViewport(0, 0, textureWidth, textureHeight);
        // draw the stamps into an empty layer
        ThreadContexts.getFramebufferState().attachTexture(this.stampTarget);
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        BlendMode.NORMAL.applyBlendFunc();
        this.tipTexture.bind(GLES20.GL_TEXTURE0);
        FloatBuffer vbo = this.strokeMesh.getVertexBuffer();
        ShortBuffer indexBuffer = this.strokeMesh.getIndexBuffer();
        int indexCount = this.strokeMesh.getIndexCount();
        this.colorProgram.use();
        this.colorProgram.setMatrix(this.viewTransform.getValues());
        this.colorProgram.setOpacity(1.0f);
        ((Buffer) vbo).position(0);
        // Each vertex is 28 bytes (7 floats): position starts at float 0 and texture coordinates
        // at float 5, selected by moving the buffer position before each pointer.
        this.colorProgram.setVertexAttribute("a_Position", 2, GLES20.GL_FLOAT, 28, vbo);
        ((Buffer) vbo).position(5);
        this.colorProgram.setVertexAttribute("a_TexPosition", 2, GLES20.GL_FLOAT, 28, vbo);
        this.colorProgram.drawElements(indexCount, indexBuffer);
        this.colorProgram.disableAttributes();
        ((Buffer) vbo).position(0);
        ((Buffer) indexBuffer).position(0);
        // combine the stamp layer with the copy of the target
        ThreadContexts.getFramebufferState().attachTexture(target);
        this.stampTarget.bind(GLES20.GL_TEXTURE0);
        this.layerCopy.bind(GLES20.GL_TEXTURE1);
        // With blending off, the combine program's output replaces the target pixels under the
        // stamp quads.
        BlendMode.NONE.applyBlendFunc();
        this.drawProgram.use();
        this.drawProgram.setMatrix(this.viewTransform.getValues());
        this.drawProgram.setTextures(0, 1);
        this.drawProgram.setLayerSize(target.width, target.height);
        this.drawProgram.setVertexBuffer(vbo);
        this.drawProgram.drawElements(indexCount, indexBuffer);
        this.drawProgram.disableAttributes();
        // Empties the batch so the next segment starts fresh.
        this.strokeMesh.reset();
    }

    /**
     * Textures set to null here are recreated by renderStroke, except tipTexture, which only
     * attach loads again.
     */
    @Override
    public void release() {
        if (this.tipTexture != null) {
            this.tipTexture.release();
            this.tipTexture = null;
        }
        if (this.layerCopy != null) {
            this.layerCopy.release();
            this.layerCopy = null;
        }
        if (this.stampTarget != null) {
            this.stampTarget.release();
            this.stampTarget = null;
        }
        if (this.drawProgram != null) {
            this.drawProgram.delete();
        }
        if (this.colorProgram != null) {
            this.colorProgram.delete();
        }
    }

    @Override
    public void recycle() {
    }
}
