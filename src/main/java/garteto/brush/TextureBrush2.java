/*
 * Stamps a bitmap brush along a Bézier curve. Each stamp gets jittered hue, size, angle and
 * scatter from seeded random streams, optional hue cycling, and start and end tapers, and is added
 * to a quad batch that is drawn with alpha blending. The seeds come from the stroke timestamp, so
 * the same timestamp replays the same jitter. attach or prepare must load the brush texture and
 * shader before computeBounds. The curve offset and the taper bases carry state from one
 * computeBounds call to the next.
 */
package garteto.brush;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.text.TextUtils;

import com.renlenex.draw.engine.BlendMode;
import com.renlenex.draw.engine.FloatColor;
import com.renlenex.draw.util.BitmapUtils;
import com.renlenex.draw.util.SeededRandom;
import com.renlenex.draw.util.math.ColorMath;
import com.renlenex.draw.util.math.MathUtils;
import com.renlenex.draw.util.math.MatrixTransform;
import com.renlenex.draw.util.math.Rectangle;
import com.renlenex.draw.util.math.Transform;
import com.renlenex.draw.util.math.bezier.BezierCurve;
import com.renlenex.draw.util.math.bezier.Path;

import java.util.Random;

import garteto.bf.GlWrapper;
import garteto.batch.ShadedQuadBatch;
import garteto.property.FloatRangeProperty;
import garteto.texture.GlTexture;

public class TextureBrush2 extends Brush {
    protected GlTexture brushTexture;
    protected GlTexture grainTexture;

    /**
     * Hue-flow state: a stamp counter, the current hue shift and its direction; recycle clears it.
     */
    private float flowTimer;
    private float flowLevel;
    private boolean flowDescending;

    /**
     * Seeds saved by reset and put back by finish. lastTimeOpacity holds the angleJitter seed.
     */
    private long lastTimeHue;
    private long lastTimeSize;
    private long lastTimeAngle;
    private long lastTimeScatter;
    private long lastTimeOpacity;

    private float[] positionBuffer = new float[2];
    private float[] tangentBuffer = new float[2];
    /**
     * Grain values written by computeGrain and returned by getTangent and getPosition.
     */
    private PointF tangentPoint = new PointF();
    private PointF positionPoint = new PointF();
    private PointF anchorPoint = new PointF();

    /**
     * Name of the loaded grain, so loadGrain skips reloading it.
     */
    private String grainName;

    private SeededRandom hueJitter = new SeededRandom();
    private SeededRandom sizeJitter = new SeededRandom();
    /**
     * Scatter direction in radians, 0 to 2π.
     */
    private SeededRandom angleRange = new SeededRandom(0, 2f * (float) Math.PI);
    private SeededRandom scatter = new SeededRandom();
    private SeededRandom angleJitter = new SeededRandom();

    /**
     * Size and opacity of the last stamp before the end taper; the end taper shrinks from these.
     */
    private float taperSizeBase;
    private float taperOpacityBase;
    private float lastSize;
    private int lastOpacity;
    private Matrix stampMatrix;
    private ShadedQuadBatch stampPaint;
    private Transform stampMesh;
    private ShaderRenderer textureShader;
    private Rectangle strokeBounds;
    private Path taperStart;
    private Path taperEnd;

    /**
     * Uses the plain draw blend mode and reads the jitter ranges from the settings at once.
     */
    TextureBrush2(Brush2 settings) {
        super(settings);
        setBlendMode(BlendMode.BRUSH_DRAW);
        stampMatrix = new Matrix();
        stampPaint = new ShadedQuadBatch();
        stampMesh = new Transform();
        strokeBounds = new Rectangle();
        taperStart = new Path();
        taperEnd = new Path();
        initJitter();
    }

    @Override
    public void attach(Context context) {
        textureShader = new ShaderRenderer(context,
                "shaders/texture_brush/vertex_shader.glsl", "shaders/texture_brush/fragment_shader.glsl");
        loadGrain(context);
    }

    /**
     * The brush image is loaded only while brushTexture is null. An empty grain name drops the
     * grain texture. A new name replaces the texture only if its bitmap loads; the name is
     * recorded either way, so a failed name is not retried.
     */
    protected void loadGrain(Context context) {

        String brushName = settings.getImagePath();
        String grainName = settings.getTextureName();

        if (brushTexture == null) {
            Bitmap bitmap = BitmapUtils.loadBitmapAsset(context.getAssets(), brushName);
            brushTexture = GlTexture.fromBitmap(bitmap);
            brushTexture.setWrap(GLES20.GL_CLAMP_TO_EDGE, GLES20.GL_CLAMP_TO_EDGE);
        }

        if (TextUtils.isEmpty(grainName) && grainTexture != null) {
            grainTexture.release();
            grainTexture = null;
        }

        if (!TextUtils.isEmpty(grainName) && !TextUtils.equals(grainName, this.grainName)) {
            Bitmap bitmap = BitmapUtils.loadBitmapAsset(context.getAssets(), "grains/" + grainName);
            if (bitmap != null) {
                if (grainTexture != null) {
                    grainTexture.release();
                }
                grainTexture = GlTexture.fromBitmap(bitmap);
                if (grainTexture != null) {
                    grainTexture.setWrap(GLES20.GL_REPEAT, GLES20.GL_REPEAT);
                }
            }
        }
        this.grainName = grainName;
    }

    /**
     * Hue, size and angle jitter are symmetric around 0; scatter runs from 0 up to the setting.
     */
    private void initJitter() {
        hueJitter.setRange(-settings.getFloat("hue_jitter"), settings.getFloat("hue_jitter"));
        sizeJitter.setRange(-settings.getFloat("size_jitter"), settings.getFloat("size_jitter"));
        scatter.setRange(0.0f, settings.getFloat("scattering"));
        angleJitter.setRange(-settings.getFloat("angle_jitter"), settings.getFloat("angle_jitter"));
    }

    /**
     * Records the current seeds so finish can restore them.
     */
    @Override
    public void reset() {
        super.reset();

        lastTimeHue = hueJitter.getSeed();
        lastTimeSize = sizeJitter.getSeed();
        lastTimeAngle = angleRange.getSeed();
        lastTimeScatter = scatter.getSeed();
        lastTimeOpacity = angleJitter.getSeed();
    }

    @Override
    public void finish() {
        super.finish();

        hueJitter.setSeed(lastTimeHue);
        sizeJitter.setSeed(lastTimeSize);
        angleRange.setSeed(lastTimeAngle);
        scatter.setSeed(lastTimeScatter);
        angleJitter.setSeed(lastTimeOpacity);
    }

    public GlTexture getGrainTexture() {
        return grainTexture;
    }

    public PointF getPosition() {
        return positionPoint;
    }

    public PointF getTangent() {
        return tangentPoint;
    }

    /**
     * One java.util.Random seeded with the timestamp yields the five seeds, so equal timestamps
     * give equal jitter. Reordering these calls changes which stream gets which seed.
     */
    @Override
    public void setTimestamp(long timestamp) {
        super.setTimestamp(timestamp);

        Random random = new Random(timestamp);
        hueJitter.setSeed(random.nextLong());
        sizeJitter.setSeed(random.nextLong());
        angleRange.setSeed(random.nextLong());
        scatter.setSeed(random.nextLong());
        angleJitter.setSeed(random.nextLong());
    }

    /**
     * Re-reads the jitter ranges and grain after the settings change.
     */
    @Override
    public void setSettings(Brush2 settings, Context context) {
        super.setSettings(settings, context);

        initJitter();
        loadGrain(context);
    }

    @Override
    public void prepare(Context context) {
        super.prepare(context);
        initJitter();
        loadGrain(context);
    }

    /**
     * Places stamps from the curve's saved offset up to maxError, draws them into the current
     * target and returns their bounds. If no stamp falls in range, the previous bounds are
     * returned unchanged.
     */
    @Override
    public Rectangle computeBounds(GlTexture destTexture, GlTexture lastTexture, BezierCurve curve,
            float minError, float maxError, int bboxWidth, int bboxHeight, float
            baseRotation, MatrixTransform transformInfo) {
        FloatRangeProperty brushSizeBounds = settings.findFloatParam("size");
        float brushSize = brushSizeBounds.getRoundedValue();
        float spacing = settings.getFloatScaled("spacing", 0, 2);
        // Spacing is a fraction of size: size 40 with spacing 0.25 gives 10 units, never under 1.
        float delta = Math.max(1f, brushSize * spacing);
        float hueFlow = settings.getFloat("hue_flow");
        float hueDistance = settings.getFloat("hue_distance");
        float rotation = baseRotation + settings.getFloat("angle");
        float startAlpha = 0f;
        float startTaper = 0f;
        FloatRangeProperty startTaperParam = settings.findExtraFloatParam2("start_taper");
        FloatRangeProperty taperSizeParam = settings.findExtraFloatParam2("taper_size");
        FloatRangeProperty taperOpacityParam = settings.findExtraFloatParam2("taper_opacity");
        // startAlpha scales size and startTaper scales opacity at the taper ends; both stay 0
        // unless all three params exist.
        if (startTaperParam != null && taperSizeParam != null && taperOpacityParam != null
                ) {
            startAlpha = taperSizeParam.interpolate(0.0f, 1.0f);
            startTaper = taperOpacityParam.interpolate(0.0f, 1.0f);
        }

        float sizeAmount = settings.getFloatInRange("size_variance", -1, +1, 0);
        float alphaAmount = settings.getFloatInRange("opacity_variance", -1, +1, 0);
        boolean autoOrient = settings.getBool("auto_orient");
        boolean varyOpacity = settings.getBool("vary_opacity");
        boolean varySize = settings.getBool("vary_size");
        float squish = settings.getFloatInRange("squish", 0f, 1f, 1f);

        // firstTT is 0 only at the stroke's start, where the seeds are reset from the timestamp,
        // the grain phase is taken from the first point and the start-taper curve is built.
        int firstTT = (int) Math.ceil(minError / delta);
        boolean firstRender = true;
        float tt = curve.getOffset();
        int defaultOpacity = settings.getBool("alpha_blend")
                ? (int) settings.findFloatParam("opacity").interpolate(0, 255) : 255;

        if (firstTT == 0) {
            setTimestamp(timestamp);

            if (grainTexture != null) {
                curve.computePositionAndTangent(positionBuffer, tangentBuffer, 0.0f);
                anchorPoint.set(positionBuffer[0], positionBuffer[1]);
                computeGrain(bboxWidth, bboxHeight, anchorPoint);
            }

            float fadeStart = curve.getStartOffset();
            taperStart.reset();
            taperStart.moveTo(0, 0);
            // Easing from (0,0) to (fadeStart,1), with its control point at 60% of the way and
            // already at full height.
            taperStart.quadTo(fadeStart * 0.6f, 1, fadeStart, 1);
        }

        // do stamps
        while (tt <= maxError) {
            int currentColor = color;
            float stampRotation = rotation + angleJitter.nextFloat();

            curve.computePositionAndTangent(positionBuffer, tangentBuffer, tt);
            float orientation = autoOrient
                    ? (float) Math.toDegrees(Math.atan2(tangentBuffer[1], tangentBuffer[0])) : 0.0f;
            if (hueFlow > 0) {
                currentColor = flowHue(currentColor, hueFlow, hueDistance);
            }
            float currentHueJitter = hueJitter.nextFloat();
            if (currentHueJitter != 0.0f) {
                currentColor = FloatColor.shiftHue(currentColor, currentHueJitter);
            }
            int alpha = BrushDynamics.computeOpacity(curve, tt, defaultOpacity, alphaAmount, varyOpacity);

            float brushSize1 = brushSize;
            // Start taper: inside startOffset, size and opacity rise from their scaled start
            // values to full along the easing curve.
            if (tt <= curve.getStartOffset() && curve.getStartOffset() > 0.0f) {
                float fadeY = taperStart.computeYForX(tt);
                brushSize1 = MathUtils.lerp(startAlpha * brushSize, brushSize, fadeY);
                alpha = (int) MathUtils.lerp(alpha * startTaper, alpha, fadeY);
            } else if (tt >= curve.getMinError()) {
                float fadeIn = (float) Math.pow((tt - curve.getMinError()) / (curve.getLength() -
                        curve.getMinError()), 4);
                brushSize1 = MathUtils.lerp(taperSizeBase, taperSizeBase * startAlpha, fadeIn);
                alpha = (int) MathUtils.lerp(taperOpacityBase, taperOpacityBase * startTaper, fadeIn);
                sizeAmount = 0.0f;
                alphaAmount = 0.0f;
                varyOpacity = varySize = false;
            }

            // Size jitter is a percentage of base size (jitter 10 at size 40 adds 4), and the
            // result is capped at the size param's maximum.
            float currentSize = Math.min(BrushDynamics.computeSize(curve, tt,
                    brushSize1 + sizeJitter.nextFloat() * brushSize / 100.0f, sizeAmount, varySize),
                    brushSizeBounds.maximum);

            // The scatter offset is a percentage of the stamp size, in a random direction.
            float scatterDistance = scatter.nextFloat() * currentSize / 100.0f;
            float scatterAngle = angleRange.nextFloat();
            float stampX = positionBuffer[0] + scatterDistance * MathUtils.cos(scatterAngle);
            float stampY = positionBuffer[1] + scatterDistance * MathUtils.sin(scatterAngle);

            alpha = MathUtils.clamp(alpha, 0, 255);
            int brushColor = BitmapUtils.withAlpha(currentColor, alpha);
            lastSize = currentSize;
            lastOpacity = alpha;

            // Taper bases follow the stamps between the two taper zones, so the end taper starts
            // from the last of them.
            if (tt < curve.getMinError() && tt > curve.getStartOffset()) {
                taperSizeBase = lastSize;
                taperOpacityBase = lastOpacity;
            }

            float quadWidth = currentSize * squish;
            // Translate, scale about the stamp, then rotate about it. transformInfo remaps the
            // jittered angle before auto-orientation is added.
            stampMatrix.setTranslate(stampX, stampY);

            if (transformInfo != null) {
                stampMatrix.postScale(transformInfo.scaleX, transformInfo.scaleY, stampX, stampY);
                stampRotation = stampRotation * transformInfo.rotationScale + transformInfo.rotationOffset
                        + 2f * transformInfo.rotationBias;
            }

            stampMatrix.postRotate(stampRotation + orientation, stampX, stampY);
            Rectangle brushRect = stampPaint.addQuad(quadWidth, currentSize, stampMatrix, ColorMath.toComponents(brushColor));
            if (firstRender) {
                strokeBounds.set(brushRect);
            } else {
                strokeBounds.merge(brushRect);
            }

            // Flushes the batch past 10000 quads to bound its size.
            if (stampPaint.getQuadCount() > 10000) {
                renderStamps(bboxWidth, bboxHeight);
                stampPaint.clear();
            }

            // The next step follows this stamp's size, so small stamps sit closer together.
            delta = Math.max(1f, currentSize * spacing);
            tt += delta;
            firstRender = false;
        }
        // Kept so the next call resumes at the next stamp position.
        curve.setOffset(tt);

        if (stampPaint.getQuadCount() > 0) {
            renderStamps(bboxWidth, bboxHeight);
        }

        strokeBounds.set(strokeBounds.x, strokeBounds.y,
                strokeBounds.width, strokeBounds.height);
        return strokeBounds;
    }

    /**
     * Steps the hue shift by 1 every hueFlow stamps: hueFlow 2 moves it on the 3rd, 5th and 7th
     * call. It climbs while at most hueDistance, then falls until below 1. With distance 3 it runs
     * 0..4 and back. The shift is added to the hue and wrapped at 360.
     */
    private int flowHue(int currentColor, float hueFlow, float hueDistance) {
        flowTimer += 1;
        if (flowTimer > hueFlow) {
            flowTimer = 1;
            if (flowLevel > hueDistance) {
                flowDescending = true;
            } else if (flowLevel < 1) {
                flowDescending = false;
            }

            if (!flowDescending) {
                flowLevel += 1;
            } else {
                flowLevel -= 1;
            }

        }

        float currentHue = FloatColor.getHue(currentColor);
        currentHue = (currentHue + flowLevel) % 360;
        currentColor = FloatColor.withHue(currentColor, currentHue);
        return currentColor;
    }


    /**
     * Blends colour source-over; alpha adds the source to the destination scaled by one minus
     * source alpha. The batch is cleared after the draw and blending is switched off.
     */
    private void renderStamps(int bboxWidth, int bboxHeight) {
        stampMesh.setOrtho(0, 0, bboxWidth, bboxHeight);

        GlWrapper.viewport(0, 0, bboxWidth, bboxHeight);
        textureShader.use();
        GlWrapper.enable(GLES20.GL_BLEND);
        GlWrapper.blendEquation(GLES20.GL_FUNC_ADD);
        GlWrapper.blendFuncSeparate(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        textureShader.use();
        textureShader.setMatrix(stampMesh.getValues());
        textureShader.draw(stampPaint.getVertexBuffer(), stampPaint.getIndexBuffer(),
                           stampPaint.getIndexCount(), brushTexture);
        stampPaint.clear();

        GlWrapper.disable(GLES20.GL_BLEND);
    }

    /**
     * Restarts hue flow for the next stroke.
     */
    @Override
    public void recycle() {
        flowTimer = 0.0f;
        flowLevel = 0.0f;
        flowDescending = false;
    }

    /**
     * Grain tile size grows with brush size: grain 200 at size 50 gives 100. positionPoint gets
     * the tile count across the preview. tangentPoint gets the anchor's phase in tile units: x 130
     * gives (80 % 100 + 50) / 100 = 1.3, and x 30 gives (-20 % 100 + 50) / 100 = 0.3.
     */
    private void computeGrain(int previewWidth, int previewHeight, PointF position) {
        float grain_size = settings.findExtraFloatParam("grain_size").interpolate(102, 600);
        float brushSize = settings.getFloat("size");
        float normalizedGrainSize = grain_size * brushSize / 100.0f;
        positionPoint.set(previewWidth / normalizedGrainSize, previewHeight / normalizedGrainSize);
        float u = (position.x - normalizedGrainSize / 2) % normalizedGrainSize + normalizedGrainSize / 2;
        float v = (position.y - normalizedGrainSize / 2) % normalizedGrainSize + normalizedGrainSize / 2;
        u = u / normalizedGrainSize;
        v = v / normalizedGrainSize;
        tangentPoint.set(u, v);
    }

    /**
     * Clears grainName, so the next loadGrain reloads the grain as well as the brush image.
     */
    @Override
    public void release() {
        if (brushTexture != null) {
            brushTexture.release();
            brushTexture = null;
        }
        if (grainTexture != null) {
            grainTexture.release();
            grainTexture = null;
        }
        grainName = null;
    }

}
