/*
 * Turns touch strokes and taps into brush marks on the current layer. onStart and onMove convert
 * points to image coordinates and append them to a Bezier curve. With a smoothness of 2 or more,
 * points are first queued as samples and reduced by repeated pairwise averaging, driven by a task
 * that reposts itself. Each render attaches an offscreen texture and passes the curve's
 * not-yet-rendered span to the brush. onEnd or a tap then composites that texture onto the layer
 * and hands an undo action to the listener. With a symmetry gizmo, every curve step is repeated on
 * one mirrored curve per gizmo transform, and the fields shared across callbacks require onStart
 * to precede onMove and onEnd.
 */
package garteto.brush;

import android.content.Context;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MotionEvent;

import com.renlenex.draw.engine.BlendMode;
import com.renlenex.draw.engine.EngineTool;
import com.renlenex.draw.engine.FloatColor;
import com.renlenex.draw.engine.canvasobjects.gizmo.SymmetryGizmo;
import com.renlenex.draw.engine.canvasobjects.gizmo.SymmetryGizmo2;
import com.renlenex.draw.engine.gesture.GestureDetector;
import com.renlenex.draw.engine.gesture.StrokeGestureDetector;
import com.renlenex.draw.engine.gesture.TapGestureDetector;
import com.renlenex.draw.engine.state.layer.BitmapLayer;
import com.renlenex.draw.engine.view.DrawingView;
import com.renlenex.draw.util.math.MathUtils;
import com.renlenex.draw.util.math.MatrixTransform;
import com.renlenex.draw.util.math.Rectangle;
import com.renlenex.draw.util.math.bezier.BezierCurve;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import garteto.viewport.MatrixController;
import garteto.undo.BrushStrokeAction;
import garteto.undo.StrokeAction;
import garteto.undo.UndoAction;
import garteto.property.BooleanProperty;
import garteto.property.FloatRangeProperty;
import garteto.canvas.LayerStack;
import garteto.bf.ThreadContexts;
import garteto.texture.GlTexture;
import garteto.texture.TextureHelper;

public class BrushStroke extends EngineTool implements TapGestureDetector.Listener, StrokeGestureDetector.StrokeListener {
    /**
     * Brush built from the settings passed to attachBrush; null before the first attach and after
     * onBegin, and most paths check for that through isReady.
     */
    private Brush brush;
    /**
     * bitmapSurface is a layer-sized texture holding the stroke in progress and is cleared to
     * transparent after each composite; textureSurface is the grain texture of a TextureBrush2
     * that has a texture name, otherwise null.
     */
    private GlTexture bitmapSurface, textureSurface;
    /**
     * Curve in image coordinates for the current stroke or tap; null when no stroke is being
     * drawn, which makes isReady false and stops rendering and the smoothing task.
     */
    private BezierCurve strokePath;
    /**
     * One curve per gizmo transform; index i matches activeGizmo.mapPoint(..., i) and
     * activeGizmo.getTransform(i).
     */
    private List<BezierCurve> gizmoPaths;
    private BlendMode blendMode;
    /**
     * Both are reloaded by loadBrushSettings at each stroke start and tap, and are used when
     * compositing bitmapSurface.
     */
    private float opacity, grainDepth;
    /**
     * Taken from the texture brush's getTangent and getPosition and passed unchanged to
     * drawGrainedLayer.
     */
    private PointF textureOffset, textureScale;
    /**
     * symmetryGizmo is the on-canvas handle built from activeGizmo; setGizmo and the gesture
     * detector set or clear the two together.
     */
    private SymmetryGizmo symmetryGizmo;
    private SymmetryGizmo2 activeGizmo;
    /**
     * canvasBounds spans the whole layer stack; a dirty rectangle must overlap it for a render to
     * count as drawn. dirtyRect is reused for every render.
     */
    private Rectangle canvasBounds, dirtyRect = new Rectangle();
    private Random random;
    /**
     * Random value drawn per stroke or tap, given to the brush through setTimestamp and stored in
     * the undo action.
     */
    private long seed;
    /**
     * Negated view rotation captured at stroke start and passed to every computeBounds call and
     * undo action.
     */
    private float rotation;
    /**
     * strokeDrawn turns true once a render reports a usable dirty rectangle, and onEnd only
     * commits when it is set. strokeActive is true from onStart until end or cancel, and blocks a
     * second onStart or a tap.
     */
    private boolean strokeDrawn, strokeActive;
    /**
     * Smoothing window size, truncated from the brush setting with bounds 0 and 20; below 2,
     * points bypass the sample queue.
     */
    private int smoothness;
    /**
     * smoothness × smoothness scratch grid reused by consumeSample; rebuilt by allocateGrid
     * whenever smoothness is recomputed.
     */
    private StrokeSample[][] gridSamples;
    /**
     * Latest smoother output, kept in view coordinates; it is also the left operand of the first
     * averaging row, so each output depends on the previous one.
     */
    private StrokeSample smoothedSample;
    /**
     * Raw view-space samples still waiting to be smoothed, oldest first.
     */
    private LinkedList<StrokeSample> sampleHistory;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private float[] scratchCoordsA = new float[2];
    private float[] scratchCoordsB = new float[2];

    /**
     * Mutable point with start and end widths and a timestamp; grid entries are overwritten in
     * place rather than reallocated.
     */
    private static class StrokeSample {
        PointF point;
        float widthStart, widthEnd;
        long timestamp;

        StrokeSample() {
            point = new PointF();
        }

        StrokeSample(float x, float y, float ws, float we, long t) {
            point = new PointF(x, y);
            widthStart = ws;
            widthEnd = we;
            timestamp = t;
        }

        public void copyFrom(StrokeSample strokeSample) {
            setFromPoint(strokeSample.point, strokeSample.widthStart, strokeSample.widthEnd, strokeSample.timestamp);
        }

        public void setFromPoint(PointF pf, float ws, float we, long t) {
            setSample(pf.x, pf.y, ws, we, t);
        }

        public void setSample(float x, float y, float ws, float we, long t) {
            point.set(x, y);
            widthStart = ws;
            widthEnd = we;
            timestamp = t;
        }

        /**
         * Stores the midpoint of every field. Each timestamp is halved before adding so that the
         * sum of two large long values cannot overflow; with 1000 and 2001 this gives 500 + 1000 =
         * 1500, and integer division drops the odd half.
         */
        public void interpolate(StrokeSample a, StrokeSample b) {
            point.x = (a.point.x + b.point.x) / 2;
            point.y = (a.point.y + b.point.y) / 2;
            widthStart = (a.widthStart + b.widthStart) / 2;
            widthEnd = (a.widthEnd + b.widthEnd) / 2;
            timestamp = a.timestamp / 2 + b.timestamp / 2;
        }
    }

    /**
     * False while a stroke runs and true again in onEnd; onReset applies it to the symmetry
     * handle.
     */
    private boolean symmetryVisible = true;

    /**
     * The scratch texture and the canvas bounds both use the layer stack's width and height at
     * construction.
     */
    public BrushStroke(LayerStack layers, DrawingView view, MatrixController canvasController) {
        super(layers, view, canvasController);
        canvasBounds = new Rectangle(0f, 0f, layers.getWidth(), layers.getHeight());
        gizmoPaths = new ArrayList<>();
        random = new Random();
        smoothedSample = new StrokeSample();
        sampleHistory = new LinkedList<>();
        bitmapSurface = GlTexture.createEmpty(layers.getWidth(), layers.getHeight());
    }

    /**
     * Only stores the listener that receives cursor, end, dirty-rectangle, action and cancel
     * callbacks.
     */
    public void onActionCreated(StrokeListener handler) {
        this.listener = handler;
    }

    private StrokeListener listener;
    /**
     * Routes touches to the symmetry handle. The detector enters HANDLING only when the handle
     * consumes the down event, and while in that state it forwards moves and reports the gizmo's
     * center and rotation.
     */
    private final GestureDetector gestureDetector = new GestureDetector() {
        @Override
        public void handleEvent(MotionEvent event) {
            // Without both gizmo objects there is nothing to manipulate, so the detector stays in
            // DEFAULT.
            if (activeGizmo == null || symmetryGizmo == null) {
                state = GestureDetectorState.DEFAULT;
                return;
            }

            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    state = GestureDetectorState.DEFAULT;
                    if (symmetryGizmo.handleTouch(event).isConsumed()) {
                        state = GestureDetectorState.HANDLING;
                        listener.onCursorMove(activeGizmo.getCenter(), activeGizmo.getRotation());
                    }
                    break;

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    if (state == GestureDetectorState.HANDLING) {
                        state = GestureDetectorState.DEFAULT;
                        // On release, if the handle reports it is not kept, the gizmo is dropped
                        // along with the mirrored curves and the listener is told to cancel.
                        if (!symmetryGizmo.handleTouch(event).isKept()) {
                            symmetryGizmo.dispose();
                            symmetryGizmo = null;
                            activeGizmo = null;
                            gizmoPaths.clear();
                            listener.onCancel();
                        }
                    }
                    // State returns to DEFAULT on every release or cancel, whether or not the
                    // handle was engaged.
                    state = GestureDetectorState.DEFAULT;
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (state == GestureDetectorState.HANDLING) {
                        symmetryGizmo.handleTouch(event);
                        listener.onCursorMove(activeGizmo.getCenter(), activeGizmo.getRotation());
                    }
                    break;
            }
        }
    };

    public GestureDetector getGestureDetector() {
        return gestureDetector;
    }

    @Override
    public void onSizeChanged(int width, int height) {
        // Resizing refreshes the gizmo's clip area and recomputes its mirrors so they match the
        // new view.
        if (activeGizmo != null) {
            activeGizmo.setClipSize(width, height);
            activeGizmo.updateMirrors();
        }
    }

    @Override
    public void onLayerUpdated(BitmapLayer src, BitmapLayer dst) {
        // Both layers need valid bitmap handles, otherwise dst is left untouched.
        if (src == null || !src.getBitmapHandle().isValid()) {
            return;
        }
        if (dst == null || !dst.getBitmapHandle().isValid()) {
            return;
        }
        dst.setOpacity(src.getOpacity());
        dst.setBlendMode(src.getBlendMode());
        dst.setVisible(src.isVisible());

        // The copy uses full opacity and BlendMode.NONE so the stroke overlay lands on an exact
        // duplicate of src.
        ThreadContexts.getStateHolder().drawLayer(src.getBitmapHandle(), 1f, BlendMode.NONE, dst.getBitmapHandle());

        if (brush != null && strokeActive) {
            if (textureSurface != null) {
                ThreadContexts.getStateHolder().drawGrainedLayer(bitmapSurface, opacity, blendMode, dst.getBitmapHandle(),
                        textureSurface, textureOffset, textureScale, grainDepth);
            } else {
                ThreadContexts.getStateHolder().drawLayer(bitmapSurface, opacity, blendMode, dst.getBitmapHandle());
            }
        }
    }

    @Override
    public void onReset() {
        if (symmetryGizmo != null) {
            symmetryGizmo.setVisible(symmetryVisible);
        }
    }

    /**
     * Commits bitmapSurface into the current layer, using the grained composite when the texture
     * brush has a texture name and both textures are valid. The scratch texture is cleared after
     * either composite so the next stroke starts empty. If neither branch's validity checks pass,
     * nothing is drawn or cleared.
     */
    private void drawStrokeToLayer() {
        if (!active) {
            return;
        }
        if (brush instanceof TextureBrush2
                && !TextUtils.isEmpty(brush.getSettings().getTextureName())
                && textureSurface != null && bitmapSurface.isValid() && textureSurface.isValid()
                && context.getCurrentLayer().getBitmapHandle().isValid()) {
            ThreadContexts.getStateHolder().drawGrainedLayer(bitmapSurface, opacity, blendMode,
                    context.getCurrentLayer().getBitmapHandle(), textureSurface, textureOffset, textureScale, grainDepth);
            TextureHelper.clearTo(bitmapSurface, FloatColor.TRANSPARENT);
        } else if (bitmapSurface.isValid() && context.getCurrentLayer().getBitmapHandle().isValid()) {
            ThreadContexts.getStateHolder().drawLayer(bitmapSurface, opacity, blendMode,
                    context.getCurrentLayer().getBitmapHandle());
            TextureHelper.clearTo(bitmapSurface, FloatColor.TRANSPARENT);
        }
    }

    public void updateGizmo() {
        if (activeGizmo != null) {
            activeGizmo.updateMirrors();
        }
    }

    /**
     * Builds a fresh grid for the current smoothness; when smoothness is 0 the existing grid is
     * kept.
     */
    private void allocateGrid() {
        if (smoothness > 0) {
            gridSamples = new StrokeSample[smoothness][];

            for (int j = 0; j < smoothness; j++) {
                gridSamples[j] = new StrokeSample[smoothness];

                for (int i = 0; i < smoothness; i++) {
                    gridSamples[j][i] = new StrokeSample();
                }
            }
        }
    }

    private boolean hasBrush() {
        return brush != null;
    }

    /**
     * An unfinished stroke is ended first, then the old brush is released and unsubscribed before
     * the new one is built. A scaled smoothness of 7.9, for example, truncates to 7.
     */
    public void attachBrush(Context ctx, Brush2 settings) {
        if (strokePath != null) {
            onEnd();
        }
        if (brush != null) {
            brush.release();
            brush.settings.removeListener(brushListener);
        }
        brush = Brush.create(ctx, settings, false);
        smoothness = (int) brush.getSettings().getFloatScaled("lazy_mouse_smoothness", 0, 20);

        allocateGrid();

        // The listener is attached to the settings object passed in, so later edits to it reach
        // brushListener.
        settings.addListener(brushListener);
    }

    /**
     * Returns true only when a stroke existed and its curve's offset had moved off zero. The
     * scratch texture is cleared without compositing, so nothing reaches the layer and no undo
     * action is made.
     */
    public boolean cancelStroke() {
        boolean result = false;
        if (active) {
            if (strokePath != null && strokePath.getOffset() != 0) {
                result = true;
            }
            TextureHelper.clearTo(bitmapSurface, FloatColor.TRANSPARENT);
            strokePath = null;
            gizmoPaths.clear();
            strokeDrawn = false;
            strokeActive = false;
        }
        return result;
    }

    /**
     * Opacity comes from the "opacity" parameter mapped to 0..1 and defaults to 1 when absent. It
     * is forced to 1 when alpha_blend is set or the settings author is "smudge".
     */
    private void loadBrushSettings() {
        FloatRangeProperty o = brush.settings.findFloatParam("opacity");
        boolean alphaBlend = brush.settings.getBool("alpha_blend")
                || "smudge".equals(brush.settings.author);

        opacity = o != null ? o.interpolate(0, 1) : 1;
        blendMode = brush.getBlendMode();

        if (alphaBlend) {
            opacity = 1f;
        }

        // Texture brushes supply the grain texture, its offset and scale vectors, and a grain
        // depth mapped to 0..1.
        if (brush instanceof TextureBrush2 && !TextUtils.isEmpty(brush.getSettings().getTextureName())) {
            TextureBrush2 tb = (TextureBrush2) brush;

            textureSurface = tb.getGrainTexture();
            textureOffset = tb.getTangent();
            textureScale = tb.getPosition();

            grainDepth = brush.getSettings().findExtraFloatParam("grain_depth").interpolate(0, 1f);
        } else if (textureSurface != null) {
            textureSurface.release();
            textureSurface = null;
        }
    }

    @Override
    public void onStart(float x, float y, float width) {
        // A second onStart during an active stroke is ignored.
        if (strokeActive) {
            return;
        }
        strokeActive = true;
        symmetryVisible = false;
        strokeDrawn = false;
        strokePath = null;

        long time = System.currentTimeMillis();
        // The first sample starts with width 0 and ends with the given width, matching the curve's
        // start call.
        smoothedSample.setSample(x, y, 0, width, time);

        sampleHistory.clear();
        // The first raw sample is recorded even when the layer is unusable; the early return below
        // then leaves strokePath null, so onMove ignores further input.
        sampleHistory.add(new StrokeSample(x, y, 0, width, time));

        if (!active || context == null || context.getCurrentLayer() == null) {
            return;
        }
        seed = random.nextLong();

        // Starts the periodic smoothing task with a delay of smoothness / 2 + 5, for example 10
        // for smoothness 10 and 5 for smoothness 0.
        view.postTask(lazyUpdateTask, smoothness / 2 + 5);

        if (brush != null) {
            brush.setColor(context.getBrushColor());
            brush.setTimestamp(seed);
        }

        // Only a visible, unlocked layer gets a curve; otherwise strokePath stays null and the
        // stroke draws nothing.
        if (context.getCurrentLayer().isVisible() && !context.getCurrentLayer().isLocked()) {
            strokePath = new BezierCurve();

            // One empty curve is created per gizmo transform before any of them is started.
            if (activeGizmo != null) {
                gizmoPaths.clear();

                for (int i = 0; i < activeGizmo.getTransformCount(); i++) {
                    BezierCurve pathCopy = new BezierCurve();
                    gizmoPaths.add(pathCopy);
                }
            }

            // The touch point is converted from view to image coordinates, and each mirrored curve
            // starts at that point mapped through its transform.
            tmpPoint.set(x, y);
            settings.viewToImage(tmpPoint);
            strokePath.start(tmpPoint.x, tmpPoint.y, 0, width);

            if (activeGizmo != null) {
                for (int i = 0; i < gizmoPaths.size(); i++) {
                    BezierCurve p = gizmoPaths.get(i);
                    PointF start = activeGizmo.mapPoint(tmpPoint.x, tmpPoint.y, i);
                    p.start(start.x, start.y, 0, width);
                }
            }

            if (brush != null) {
                loadBrushSettings();
            }
        }
        // Rotation is captured even when no curve was created, so a later tap or action uses this
        // value.
        rotation = -settings.getRotation();
    }

    @Override
    public void onMove(float x, float y, float startWidth, float endWidth, PointF[] brushParams, int size) {
        if (!isReady()) {
            return;
        }
        long time = System.currentTimeMillis();
        // Until something has been drawn, the start taper setting in 0..1 is mapped to a start
        // offset of 0..300; a taper of 0.5 gives 150.
        if (!strokeDrawn) {
            float start = brush.getSettings().getExtraFloatInRange("start_taper", 0f, 1, 0f);
            strokePath.setStartOffset(MathUtils.lerp(0f, 300f, start));

            if (activeGizmo != null) {
                for (BezierCurve path : gizmoPaths) {
                    path.setStartOffset(MathUtils.lerp(0f, 300f, start));
                }
            }
        }

        if (smoothness < 2) {
            tmpPoint.set(x, y);
            settings.viewToImage(tmpPoint);
            strokePath.addSmoothPoint(tmpPoint.x, tmpPoint.y, startWidth, endWidth);
            // Setting max error to the full length lets renderStrokeSegment draw all of the newly
            // added span right away.
            strokePath.setMaxError(strokePath.getLength());

            if (activeGizmo != null) {
                for (int i = 0; i < gizmoPaths.size(); i++) {
                    BezierCurve p = gizmoPaths.get(i);
                    PointF v = activeGizmo.mapPoint(tmpPoint.x, tmpPoint.y, i);
                    p.addSmoothPoint(v.x, v.y, startWidth, endWidth);
                    p.setMaxError(p.getLength());
                }
            }
            renderStrokeSegment();
        } else {
            // With smoothing on, the point only enters the queue; lazyUpdateTask and onEnd turn
            // queued samples into curve points.
            sampleHistory.addLast(new StrokeSample(x, y, startWidth, endWidth, time));
        }
    }

    @Override
    public void onEnd() {
        symmetryVisible = true;

        // A stroke that never produced a usable dirty rectangle is discarded here without
        // compositing and without an undo action.
        if (!isReady() || !strokeDrawn || !active) {
            strokePath = null;
            sampleHistory.clear();
            strokeActive = false;
            strokeDrawn = false;
            if (brush != null) {
                brush.recycle();
            }
            if (activeGizmo != null) {
                gizmoPaths.clear();
            }
            return;
        }

        // Stops the periodic task so it cannot drain samples while the flush below runs.
        view.removeTask(lazyUpdateTask);

        // Each interpolateSamples call consumes one queued sample at most once fewer than
        // smoothness remain, so count calls empty the queue. endOffset and finalOffset record the
        // curve length before and after the flush.
        if (smoothness > 1) {
            // Flush the pending samples, then reveal the rest of the stroke one 16 ms step at a time
            int count = sampleHistory.size();
            float endOffset = strokePath.getLength();

            for (int i = 0; i < count; i++) {
                interpolateSamples(false);
            }
            float finalOffset = strokePath.getLength();

            float end = brush.getSettings().getExtraFloatInRange("end_taper", 0f, 1, 0f);
            // The end taper lerps min error from the full length toward endOffset; with length
            // 500, endOffset 400 and taper 0.5 this gives 450. Max error is then pulled back to
            // endOffset so the flushed tail stays hidden until the timed steps reveal it.
            strokePath.setMinError(MathUtils.lerp(strokePath.getLength(), endOffset, end));
            strokePath.setMaxError(endOffset);

            if (activeGizmo != null) {
                for (BezierCurve p : gizmoPaths) {
                    p.setMinError(strokePath.getMinError());
                    p.setMaxError(strokePath.getMaxError());
                }
            }

            // Each step reveals an equal share of the flushed tail; 100 units over 5 samples gives
            // 20 per task, with tasks at delays 0, 16, 32, 48 and 64 and the commit at 80.
            final float step = (finalOffset - endOffset) / count;
            long totalDelay = count * 16L;

            for (int i = 0; i < count; i++) {
                view.postTask(new Runnable() {
                    @Override
                    public void run() {
                        if (!isReady()) {
                            return;
                        }
                        // Capped at finalOffset, and the mirrored curves copy the same reveal
                        // limit.
                        strokePath.setMaxError(Math.min(strokePath.getMaxError() + step, finalOffset));
                        if (activeGizmo != null) {
                            for (int j = 0; j < gizmoPaths.size(); j++) {
                                gizmoPaths.get(j).setMaxError(strokePath.getMaxError());
                            }
                        }
                        renderStrokeSegment();
                    }
                }, i * 16L);
            }
            // Runs after the last reveal step. It composites the stroke, emits a BrushStrokeAction
            // for a single curve or a StrokeAction with the gizmo mode and all mirrored curves,
            // then resets stroke state and shows the handle again.
            view.postTask(new Runnable() {
                @Override
                public void run() {
                    if (!isReady()) {
                        return;
                    }

                    drawStrokeToLayer();

                    if (activeGizmo == null) {
                        if (listener != null) {
                            listener.onActionCreated(new BrushStrokeAction(brush.getSettings(), brush.getBlendMode(),
                                    strokePath, context.getBrushColor(), rotation, seed));
                        }
                    } else if (listener != null) {
                        listener.onActionCreated(new StrokeAction(activeGizmo.getMode(), brush.getSettings(), brush.getBlendMode(),
                                gizmoPaths, context.getBrushColor(), rotation, seed));
                    }
                    sampleHistory.clear();
                    brush.recycle();
                    strokePath = null;
                    strokeDrawn = false;
                    strokeActive = false;
                    if (activeGizmo != null) {
                        gizmoPaths.clear();
                        symmetryGizmo.setVisible(true);
                    }
                }
            }, totalDelay);

        } else {
            // Without smoothing, every point is already on the curve, so the stroke is committed
            // immediately in the same way as the delayed task above.
            if (!isReady()) {
                return;
            }

            drawStrokeToLayer();

            if (activeGizmo == null) {
                if (listener != null) {
                    listener.onActionCreated(new BrushStrokeAction(brush.getSettings(), brush.getBlendMode(),
                            strokePath, context.getBrushColor(), rotation, seed));
                }
            } else if (listener != null) {
                listener.onActionCreated(new StrokeAction(activeGizmo.getMode(), brush.getSettings(), brush.getBlendMode(),
                        gizmoPaths, context.getBrushColor(), rotation, seed));
            }
            sampleHistory.clear();
            brush.recycle();
            strokePath = null;
            strokeDrawn = false;
            strokeActive = false;
            if (activeGizmo != null) {
                gizmoPaths.clear();
            }
        }
    }

    @Override
    public void onCancel() {
        cancelStroke();
    }

    /**
     * Needs at least two queued samples, because the extrapolation uses the last two. Below the
     * window size, the queue is padded by repeating the last step, exactly one sample is consumed,
     * and the pads are removed. With smoothness 5 and x = 0, 2, 3, pads at 4 and 5 are added, x =
     * 0 is consumed, and 2 and 3 remain.
     */
    private void interpolateSamples(boolean render) {
        if (!isReady() || sampleHistory.size() <= 1) {
            return;
        }
        int count = sampleHistory.size();

        if (count < smoothness) {
            // Extrapolate the last movement so the smoothing window is full
            StrokeSample last = sampleHistory.getLast();
            StrokeSample prev = sampleHistory.get(sampleHistory.size() - 2);

            float dx = last.point.x - prev.point.x;
            float dy = last.point.y - prev.point.y;
            float dw1 = last.widthStart - prev.widthStart;
            float dw2 = last.widthEnd - prev.widthEnd;
            long dt = last.timestamp - prev.timestamp;

            for (int i = 0; i < smoothness - count; i++) {
                StrokeSample a = sampleHistory.getLast();
                sampleHistory.add(new StrokeSample(
                        a.point.x + dx, a.point.y + dy,
                        a.widthStart + dw1, a.widthEnd + dw2,
                        a.timestamp + dt));
            }
            consumeSample();

            for (int i = 0; i < smoothness - count; i++) {
                sampleHistory.removeLast();
            }

        } else {
            // With a full window, samples are consumed until fewer than smoothness remain; 7
            // samples with smoothness 5 leave 4.
            while (sampleHistory.size() >= smoothness) {
                consumeSample();
            }
        }
        if (render) {
            renderStrokeSegment();
        }
    }

    /**
     * Requires at least smoothness queued samples, which both callers guarantee. The output is
     * added to the curve in image coordinates and max error moves to the new length so the next
     * render draws it.
     */
    private void consumeSample() {
        if (!isReady()) {
            return;
        }
        // Repeated pairwise averaging over the sample window yields the next smoothed point
        for (int i = 0; i < smoothness; i++) {
            gridSamples[0][i].interpolate(smoothedSample, sampleHistory.get(i));
        }

        for (int j = 1; j < smoothness; j++) {
            for (int i = 1; i < smoothness; i++) {
                gridSamples[j][i - 1].interpolate(gridSamples[j - 1][0], gridSamples[j - 1][i]);
            }
        }
        sampleHistory.removeFirst();
        smoothedSample.copyFrom(gridSamples[smoothness - 1][0]);

        StrokeSample s = smoothedSample;
        tmpPoint.set(s.point);
        settings.viewToImage(tmpPoint);
        strokePath.addSmoothPoint(tmpPoint.x, tmpPoint.y, s.widthStart, s.widthEnd);
        strokePath.setMaxError(strokePath.getLength());

        if (activeGizmo != null) {
            for (int i = 0; i < gizmoPaths.size(); i++) {
                BezierCurve p = gizmoPaths.get(i);
                PointF v = activeGizmo.mapPoint(tmpPoint.x, tmpPoint.y, i);
                p.addSmoothPoint(v.x, v.y, s.widthStart, s.widthEnd);
                p.setMaxError(p.getLength());
            }
        }
    }

    private void renderStrokeSegment() {
        // Returns early when the curve has no span left between its offset and its max error.
        if (!isReady() || strokePath.isEmpty() || strokePath.getOffset() >= strokePath.getMaxError()) {
            return;
        }

        // The scratch texture is attached to the framebuffer before the brush computes bounds.
        ThreadContexts.getFramebufferState().attachTexture(bitmapSurface);

        if (hasBrush()) {
            if (activeGizmo != null) {
                // The brush is reset once per render. The bounds of each transform are merged into
                // one rectangle, and finish runs between transforms but not after the last one.
                brush.reset();
                for (int i = 0; i < gizmoPaths.size(); i++) {
                    MatrixTransform m = activeGizmo.getTransform(i);
                    BezierCurve gizmoCurve = gizmoPaths.get(i);

                    if (i == 0) {
                        dirtyRect.set(brush.computeBounds(
                                context.getCurrentLayer().getBitmapHandle(), null, gizmoCurve, gizmoCurve.getOffset(),
                                gizmoCurve.getMaxError(), bitmapSurface.width, bitmapSurface.height, rotation, m));
                    } else {
                        dirtyRect.merge(brush.computeBounds(context.getCurrentLayer().getBitmapHandle(), null,
                                gizmoCurve, gizmoCurve.getOffset(), gizmoCurve.getMaxError(), bitmapSurface.width, bitmapSurface.height, rotation, m));
                    }

                    if (i < gizmoPaths.size() - 1) {
                        brush.finish();
                    }
                    gizmoCurve.addValue(gizmoCurve.getOffset());
                }
            } else {
                dirtyRect.set(brush.computeBounds(
                        context.getCurrentLayer().getBitmapHandle(), null, strokePath,
                        strokePath.getOffset(), strokePath.getMaxError(), bitmapSurface.width, bitmapSurface.height, rotation, null));
                strokePath.addValue(strokePath.getOffset());
            }
        }

        // Only a non-empty rectangle that overlaps the canvas is reported, and only then is
        // strokeDrawn set, which onEnd requires before committing.
        if (!dirtyRect.isEmpty() && canvasBounds.overlaps(dirtyRect)
                && dirtyRect.getWidth() > 0 && dirtyRect.getHeight() > 0) {
            listener.onDirtyRect(dirtyRect);
            strokeDrawn = true;
        }
    }

    /**
     * With a gizmo set, the mirrored curves must also exist; clearing them on end or cancel stops
     * further rendering.
     */
    private boolean isReady() {
        return brush != null && active && context.getCurrentLayer() != null
                && context.getCurrentLayer().getBitmapHandle() != null
                && strokePath != null && (activeGizmo == null || !gizmoPaths.isEmpty());
    }

    @Override
    public void onTapStart(float x, float y) {
        if (!active || context == null || context.getCurrentLayer() == null
                || !context.getCurrentLayer().isVisible() || context.getCurrentLayer().isLocked()
                || brush == null || strokeActive) {
            return;
        }
        seed = random.nextLong();
        rotation = -settings.getRotation();

        if (brush != null) {
            brush.setColor(context.getBrushColor());
            brush.setTimestamp(seed);
        }

        tmpPoint.set(x, y);
        settings.viewToImage(tmpPoint);

        strokePath = new BezierCurve();
        // The dab curve starts with widths 1, max error 0, start offset 0 and min error
        // Float.MAX_VALUE.
        strokePath.start(tmpPoint.x, tmpPoint.y, 1f, 1f);
        strokePath.setMaxError(0);
        strokePath.setStartOffset(0);
        strokePath.setMinError(Float.MAX_VALUE);

        if (activeGizmo != null) {
            gizmoPaths.clear();

            for (int i = 0; i < activeGizmo.getTransformCount(); i++) {
                BezierCurve pathCopy = new BezierCurve();

                gizmoPaths.add(pathCopy);

                PointF start = activeGizmo.mapPoint(tmpPoint.x, tmpPoint.y, i);
                pathCopy.start(start.x, start.y, 1, 1);
            }
        }

        loadBrushSettings();

        ThreadContexts.getFramebufferState().attachTexture(bitmapSurface);

        if (activeGizmo != null) {
            brush.reset();
            for (int i = 0; i < gizmoPaths.size(); i++) {
                MatrixTransform m = activeGizmo.getTransform(i);
                BezierCurve gizmoCurve = gizmoPaths.get(i);

                if (i == 0) {
                    // Unlike renderStrokeSegment, the tap passes the context's width and height
                    // instead of the scratch texture's size.
                    dirtyRect.set(brush.computeBounds(
                            context.getCurrentLayer().getBitmapHandle(), null, gizmoCurve, gizmoCurve.getOffset(),
                            gizmoCurve.getMaxError(), context.getWidth(), context.getHeight(), rotation, m));
                } else {
                    dirtyRect.merge(brush.computeBounds(context.getCurrentLayer().getBitmapHandle(), null,
                            gizmoCurve, gizmoCurve.getOffset(), gizmoCurve.getMaxError(), context.getWidth(), context.getHeight(), rotation, m));
                }

                if (i < gizmoPaths.size() - 1) {
                    brush.finish();
                }
                gizmoCurve.addValue(gizmoCurve.getOffset());
            }
        } else {
            dirtyRect.set(brush.computeBounds(
                    context.getCurrentLayer().getBitmapHandle(), null, strokePath,
                    strokePath.getOffset(), strokePath.getMaxError(), context.getWidth(), context.getHeight(), rotation, null));
            strokePath.addValue(strokePath.getOffset());
        }

        if (!dirtyRect.isEmpty() && canvasBounds.overlaps(dirtyRect) && dirtyRect.getWidth() > 0 && dirtyRect.getHeight() > 0) {
            drawStrokeToLayer();

            if (activeGizmo == null) {
                if (listener != null) {
                    listener.onActionCreated(new BrushStrokeAction(brush.getSettings(), brush.getBlendMode(),
                            strokePath, context.getBrushColor(), rotation, seed));
                }
            } else {
                if (listener != null) {
                    listener.onActionCreated(new StrokeAction(activeGizmo.getMode(), brush.getSettings(), brush.getBlendMode(),
                            gizmoPaths, context.getBrushColor(), rotation, seed));
                }
            }
            if (activeGizmo != null) {
                gizmoPaths.clear();
            }
        }
    }

    /**
     * Every settings change recomputes smoothness, rebuilds the grid and posts brush.prepare to
     * the view.
     */
    private final Brush2.BrushListener brushListener = new Brush2.BrushListener() {
        @Override
        public void onFloatParamChanged(Brush2 settings, FloatRangeProperty group) {
            refreshBrush();
        }

        @Override
        public void onFloatParamCommitted(Brush2 settings, FloatRangeProperty group) {
            refreshBrush();
        }

        @Override
        public void onBoolParamChanged(Brush2 settings, BooleanProperty b) {
            refreshBrush();
        }

        @Override
        public void onTextureChanged(Brush2 settings, String texName) {
            refreshBrush();
        }

        private void refreshBrush() {
            if (brush == null || brush.getSettings() == null) {
                return;
            }
            smoothness = (int) brush.getSettings().getFloatScaled("lazy_mouse_smoothness", 0, 20);
            allocateGrid();

            if (view != null) {
                view.postTask(new Runnable() {
                    @Override
                    public void run() {
                        brush.prepare(view.getContext());
                    }
                });
            }
        }
    };

    /**
     * While isReady holds, each run drains the queue with rendering and reposts itself with the
     * same delay formula as onStart. The chain ends once strokePath is cleared or onEnd removes
     * the task.
     */
    private final Runnable lazyUpdateTask = new Runnable() {
        @Override
        public void run() {
            if (isReady()) {
                interpolateSamples(true);
                view.postTask(this, smoothness / 2 + 5);
            }
        }
    };

    /**
     * Switching to a different gizmo cancels the current stroke. The old handle is disposed, and a
     * new gizmo is fitted to the canvas size, center and rotation before its handle is created and
     * the listener gets onEnd. Setting null sends onCancel instead.
     */
    public void setGizmo(SymmetryGizmo2 activeGizmo, PointF center, float rotation) {
        if (this.activeGizmo != activeGizmo) {
            cancelStroke();
        }
        this.activeGizmo = activeGizmo;
        if (symmetryGizmo != null) {
            symmetryGizmo.dispose();
        }
        if (this.activeGizmo != null) {
            this.activeGizmo.update(context.getWidth(), context.getHeight(), center, rotation);
            symmetryGizmo = SymmetryGizmo.create(view.getContext(), activeGizmo);
            listener.onEnd();
        } else {
            symmetryGizmo = null;
            listener.onCancel();
        }
    }

    @Override
    public void onBegin() {
        if (brush != null) {
            brush.settings.removeListener(brushListener);
            brush.release();
            brush = null;
        }
        if (bitmapSurface != null) {
            bitmapSurface.release();
            bitmapSurface = null;
        }
    }

    /**
     * Callbacks for gizmo cursor moves, gizmo set or removed, areas redrawn during a stroke, and
     * finished strokes or taps as undo actions.
     */
    public interface StrokeListener {
        void onCursorMove(PointF pt, float rotation);

        void onEnd();

        void onDirtyRect(Rectangle rect);

        void onActionCreated(UndoAction action);

        void onCancel();
    }

    /**
     * Shared scratch point for view-to-image conversion, overwritten by each conversion, so its
     * values must be used before the next one.
     */
    private PointF tmpPoint = new PointF();
}
