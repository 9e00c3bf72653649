/*
 * Replays recorded undo actions onto a project snapshot and draws each action's content with a
 * renderer chosen by action type. runOperations copies the snapshot before every action and hands
 * each result to an OperationCallback, which can also swap the working snapshot or halt the run.
 * runOperationsSized changes one snapshot in place and reports a running step count to a
 * StepListener, optionally drawing item by item. In both methods a failing action is logged, the
 * loop goes on, and the finish call gets 1 when halted, 0 after any failure, or -1 otherwise,
 * after which the renderers are released.
 */
package garteto.history;

import android.content.Context;

import com.renlenex.draw.engine.floodfill.FloodFillController;
import com.renlenex.draw.util.Size;
import com.renlenex.draw.util.math.MatrixTransform;
import com.renlenex.draw.util.math.bezier.BezierCurve;

import java.util.List;
import java.util.UUID;

import garteto.video.ArtBoardRenderer;
import garteto.renderer.CanvasRenderer;
import garteto.renderer.MultiPathRenderer;
import garteto.renderer.PathRenderer;
import garteto.renderer.StrokeRenderer;
import garteto.canvas.LayerStack;
import garteto.snapshot.ProjectSnapshot;
import garteto.snapshot.TextureLayer;
import garteto.undo.BrushStrokeAction;
import garteto.undo.FloodFillAction;
import garteto.undo.ImportImageAction;
import garteto.undo.NewLayerAction;
import garteto.undo.PathAction;
import garteto.undo.StrokeAction;
import garteto.undo.UndoAction;

/**
 * Replays a list of undo actions against a project snapshot. The stroke, multi-path, path and
 * flood-fill renderers are created only when first needed, reused across actions, and released
 * at the end.
 */
public class OperationRunner {
    /**
     * An empty list returns at once, so the callback gets neither onStart nor onFinish. Before
     * each action the callback's isActive is polled, and a false result halts the run as a stop,
     * which leads to onFinish(1).
     */
    public static void runOperations(final Context context,
                                     final ProjectSnapshot snapshot,
                                     final List<UndoAction> operations,
                                     final LayerStack layerStack,
                                     OperationCallback callback) {
        if (operations.isEmpty()) {
            return;
        }

        if (callback != null) callback.onStart();

        // error records that some action threw, and stopped records a halt asked for by the
        // callback; stopped takes priority when both are set.
        boolean error = false;
        boolean stopped = false;

        // The working snapshot is replaced by a new ProjectSnapshot before every regular action,
        // so each snapshot passed to onStep is a distinct object from the one before.
        ProjectSnapshot projectSnapshot = snapshot;
        // Each renderer stays null until an action of its type appears, is then reused by later
        // actions, and is freed after the loop only if it was created.
        StrokeRenderer strokeRenderer = null;
        PathRenderer pathRenderer = null;
        FloodFillController floodFillRenderer = null;
        CanvasRenderer canvasRenderer = new CanvasRenderer();

        for (int i = 0; i < operations.size(); i++) {
            if (callback != null && !callback.isActive()) {
                stopped = true;
                break;
            }

            UndoAction operation = operations.get(i);

            // Null entries are skipped before any work, so onStep is never called for their index.
            if (operation == null) {
                continue;
            }

            // types 18 and 29 carry the canvas size
            if ((18 == operation.getType()
                    || 29 == operation.getType())
                    && layerStack.getSize() == null) {
                // Only the first size-carrying action sets the size, because later ones are
                // ignored once a size exists.
                layerStack.setSize(operation instanceof ImportImageAction
                        ? ((ImportImageAction) operation).getSize() : ((NewLayerAction) operation).getSize());
            }

            // Type 13 and type 12 actions draw nothing: they swap the working snapshot for the
            // callback's source or result state, and without a callback they do nothing. The
            // swapped-in snapshot is copied before the next action runs.
            if (operation.getType() == 13) {
                if (callback != null) projectSnapshot = callback.getSourceState();
                continue;
            }

            if (operation.getType() == 12) {
                if (callback != null) projectSnapshot = callback.getResultState();
                continue;
            }

            // operation types that draw into the active layer
            boolean needsDrawing =
                    operation.getType() == 1
                    || operation.getType() == 14
                    || operation.getType() == 15
                    || operation.getType() == 6
                    || operation.getType() == 22
                    || operation.getType() == 23
                    || operation.getType() == 26;

            // A null working snapshot, either at the start or because the callback returned null,
            // becomes an empty one sized from the layer stack; otherwise the previous snapshot is
            // copied, so this action builds on it.
            if (projectSnapshot == null) {
                projectSnapshot = ProjectSnapshot.createEmpty(layerStack.getWidth(), layerStack.getHeight());
            } else {
                projectSnapshot = new ProjectSnapshot(projectSnapshot);
            }

            if (needsDrawing) {
                // When no layer exists yet and the canvas size is known, a NewLayerAction is
                // applied first, so the drawing action has an active layer to draw into.
                if (projectSnapshot.getLayers().size() == 0 && layerStack.getSize() != null) {
                    new NewLayerAction(layerStack.getWidth(), layerStack.getHeight()).apply(context, projectSnapshot, canvasRenderer);
                }

                // Before apply runs, cloneTexture is called on the active layer and the layer gets
                // a new random UUID, so the layer drawn in this step has an id distinct from the
                // same layer in the earlier snapshot.
                if (projectSnapshot.getActiveLayer() != null) {
                    projectSnapshot.getActiveLayer().cloneTexture();
                    projectSnapshot.getActiveLayer().layerId = UUID.randomUUID();
                }
            }

            try {
                // apply updates the snapshot first, and the type checks below then render the
                // action's strokes, path or fill into the active layer's texture. The active layer
                // must be a TextureLayer; a ClassCastException or an out-of-range position lands
                // in the catch below like any other failure.
                operation.apply(context, projectSnapshot, canvasRenderer);

                TextureLayer texturedLayer =
                        (TextureLayer)projectSnapshot.getLayers().get(projectSnapshot.getActiveLayerPosition());

                if (operation.getType() == 1) {
                    // The renderer is created hidden, at the layer stack's width and height, on
                    // the first type 1 or type 26 action.
                    if (strokeRenderer == null) {
                        strokeRenderer = new StrokeRenderer(layerStack.getWidth(), layerStack.getHeight());
                        strokeRenderer.setVisible(false);
                    }

                    // The brush is prepared again for every action because one renderer serves all
                    // stroke actions, each with its own width, brush, color, blend mode and
                    // timestamp. The active texture is passed as the smudge source.
                    BrushStrokeAction ba = (BrushStrokeAction)operation;
                    strokeRenderer.setScale(ba.getWidth());
                    strokeRenderer.prepareBrush(context, ba.getBrushState(), ba.getColor(),
                            ba.getBlendMode(), ba.getTimestamp());
                    strokeRenderer.setSmudgeTexture(texturedLayer.getTexture());
                    strokeRenderer.drawStrokeSimple(ba.getPath(), null);
                }

                if (operation.getType() == 26) {
                    if (strokeRenderer == null) {
                        strokeRenderer = new StrokeRenderer(layerStack.getWidth(), layerStack.getHeight());
                        strokeRenderer.setVisible(false);
                    }

                    StrokeAction sa = (StrokeAction)operation;
                    strokeRenderer.setScale(sa.getSize());
                    strokeRenderer.prepareBrush(context, sa.getBrushSettings(), sa.getColor(),
                            sa.getBlendMode(), sa.getTimestamp());
                    strokeRenderer.setSmudgeTexture(texturedLayer.getTexture());

                    List<BezierCurve> paths = sa.getPaths();

                    // Curves are drawn in order. A mirror transform is fetched by curve index only
                    // when a symmetry mode is set; otherwise the curve is drawn unmirrored. The
                    // time is set back to the action's timestamp after each curve, so every curve
                    // is drawn with that time value.
                    for (int j = 0; j < paths.size(); j++) {
                        BezierCurve curve = paths.get(j);
                        MatrixTransform mirror = null;
                        if (sa.getSymmetryMode() != null) {
                            mirror = sa.getMirror(j);
                        }
                        strokeRenderer.drawStrokeSimple(curve, mirror);
                        strokeRenderer.setTime(sa.getTimestamp());
                    }
                }

                if (operation.getType() == 22) {
                    // The path renderer draws straight into the active texture, which is set as
                    // its target, with no smudge source.
                    if (pathRenderer == null) {
                        pathRenderer = new PathRenderer(layerStack.getWidth(), layerStack.getHeight());
                        pathRenderer.setVisible(false);
                    }

                    PathAction pa = (PathAction)operation;
                    pathRenderer.setBrush(context, pa.getBrush(),
                            pa.getColor(), pa.getBlendMode());

                    pathRenderer.setTarget(texturedLayer.getTexture());
                    pathRenderer.drawPath(pa.getPath());
                }

                if (operation.getType() == 23) {
                    // The fill controller is sized from the layer stack and set offscreen. Each
                    // fill starts at the action's x, y with its seed color, on the active texture.
                    if (floodFillRenderer == null) {
                        floodFillRenderer = new FloodFillController(context, layerStack.getSize());
                        floodFillRenderer.setOffscreen(true);
                    }

                    FloodFillAction fa = (FloodFillAction) operation;
                    floodFillRenderer.setFill(fa.getFill());
                    floodFillRenderer.fill(fa.getSeedColor(), fa.getX(), fa.getY(), texturedLayer.getTexture(), false);
                }

                if (callback != null) {
                    // onStep runs only after an action succeeds and gets the action's list index
                    // and the working snapshot; returning false halts the run.
                    if (!callback.onStep(i, projectSnapshot)) {
                        stopped = true;
                        break;
                    }
                }
            } catch (Exception e) {
                // A failure is logged and marks the run as errored, but the loop moves on. The
                // working snapshot keeps whatever apply changed before the throw.
                e.printStackTrace();
                error = true;
            }
        }

        // Finish code: 1 if the callback halted the run, 0 if any action threw, -1 if every action
        // ran without error.
        if (callback != null) {
            if (stopped) {
                callback.onFinish(1);
            } else {
                if (error) {
                    callback.onFinish(0);
                } else {
                    callback.onFinish(-1);
                }
            }
        }

        if (strokeRenderer != null) {
            strokeRenderer.recycle();
        }
        if (pathRenderer != null) {
            pathRenderer.flush();
        }
        if (floodFillRenderer != null) {
            floodFillRenderer.release();
        }

        canvasRenderer.release();
    }

    /**
     * Callback that drives runOperations. onStart comes before the first action, onStep after each
     * successful one, and onFinish once with the finish code; isActive is polled before every
     * action.
     */
    public interface OperationCallback {
        boolean onStep(int operationIndex, ProjectSnapshot projectSnapshot);
        void onStart();
        void onFinish(int code);

        boolean isActive();

        /**
         * These supply the snapshots swapped in by type 13 actions (source) and type 12 actions
         * (result). A null return makes the next action start from an empty snapshot.
         */
        ProjectSnapshot getSourceState();
        ProjectSnapshot getResultState();
    }

    /**
     * Progress listener for runOperationsSized. onStep gets the running step count and a flag that
     * is true for non-drawing actions; returning false halts the run.
     */
    public interface StepListener {
        void onBegin();
        void onEnd(int result);
        boolean onStep(int stepCount, boolean isLastLevelStep);
    }

    /**
     * Replays the list onto the given snapshot in place, with no copying, no size or snapshot-swap
     * handling and no activity polling, so only the listener's onStep result can halt it.
     * Renderers are chosen by action class, sized from width and height, and each is set as
     * artBoardRenderer's listener before it draws.
     */
    public static void runOperationsSized(final Context context,
                                          final List<UndoAction> operations,
                                          int width,
                                          int height,
                                          ArtBoardRenderer artBoardRenderer,
                                          final ProjectSnapshot snapshot,
                                          boolean recordLevels,
                                          StepListener listener) {
        if (operations.isEmpty()) {
            return;
        }

        if (listener != null) {
            listener.onBegin();
        }

        // hasStep works as the error flag: it is set when an action throws and leads to finish
        // code 0.
        boolean hasStep = false;
        boolean stopped = false;

        ProjectSnapshot projectSnapshot = snapshot;
        StrokeRenderer strokeRenderer = null;
        MultiPathRenderer multiPathRenderer = null;
        PathRenderer pathRenderer = null;
        FloodFillController floodFillRenderer = null;
        CanvasRenderer canvasRenderer = new CanvasRenderer();

        // Running step count, passed to the listener and used as the starting index for
        // item-by-item drawing.
        int granularStep = 0;

        for (int i = 0; i < operations.size(); i++) {
            UndoAction operation = operations.get(i);

            if (operation == null) {
                continue;
            }

            try {
                operation.apply(context, projectSnapshot, canvasRenderer);

                // 1 for the drawing types and 0 otherwise. It only decides the second onStep
                // argument, which is true for non-drawing actions.
                int stepNum = (operation.getType() == 1
                        || operation.getType() == 14
                        || operation.getType() == 15
                        || operation.getType() == 6
                        || operation.getType() == 22
                        || operation.getType() == 23
                        || operation.getType() == 26) ? 1 : 0;

                TextureLayer texturedLayer = (TextureLayer) projectSnapshot.getLayers().get(projectSnapshot.getActiveLayerPosition());

                if (operation instanceof BrushStrokeAction) {
                    if (strokeRenderer == null) {
                        strokeRenderer = new StrokeRenderer(width, height);
                    }

                    // The art board renderer listens to whichever renderer draws the current
                    // action, so it is repointed before every drawing action.
                    artBoardRenderer.setListener(strokeRenderer);

                    BrushStrokeAction ba = (BrushStrokeAction) operation;
                    strokeRenderer.setScale(ba.getWidth());
                    strokeRenderer.prepareBrush(context, ba.getBrushState(), ba.getColor(),
                            ba.getBlendMode(), ba.getTimestamp());
                    strokeRenderer.setSmudgeTexture(texturedLayer.getTexture());

                    // With recordLevels the stroke is drawn through the listener, numbered from
                    // granularStep; without it, the stroke is drawn at once.
                    if (recordLevels) {
                        strokeRenderer.drawStroke(ba.getPath(), null, granularStep, listener);
                    } else {
                        strokeRenderer.drawStrokeSimple(ba.getPath(), null);
                    }
                }

                if (operation instanceof StrokeAction) {
                    if (multiPathRenderer == null) {
                        multiPathRenderer = new MultiPathRenderer(width, height);
                    }

                    artBoardRenderer.setListener(multiPathRenderer);

                    StrokeAction sa = (StrokeAction) operation;
                    multiPathRenderer.setStrokeWidth(sa.getSize());
                    multiPathRenderer.setBrush(context, sa.getBrushSettings(), sa.getColor(),
                                               sa.getBlendMode(), sa.getTimestamp());
                    multiPathRenderer.setTarget(texturedLayer.texture);

                    if (recordLevels) {
                        multiPathRenderer.drawPathsWithProgress(sa.getPaths(), sa.getMirrors(), listener, granularStep);
                    } else {
                        multiPathRenderer.drawPaths(sa.getPaths(), sa.getMirrors());
                    }
                }

                if (operation instanceof PathAction) {
                    if (pathRenderer == null) {
                        pathRenderer = new PathRenderer(width, height);
                    }

                    artBoardRenderer.setListener(pathRenderer);

                    PathAction pa = (PathAction) operation;
                    pathRenderer.setBrush(context, pa.getBrush(), pa.getColor(), pa.getBlendMode());

                    pathRenderer.setTarget(texturedLayer.getTexture());

                    if (recordLevels) {
                        pathRenderer.drawPathWithProgress(pa.getPath(), granularStep, listener);
                    } else {
                        pathRenderer.drawPath(pa.getPath());
                    }
                }

                if (operation instanceof FloodFillAction) {
                    if (floodFillRenderer == null) {
                        floodFillRenderer = new FloodFillController(context, new Size(width, height));
                        floodFillRenderer.setOffscreen(true);
                    }

                    FloodFillAction fa = (FloodFillAction) operation;
                    floodFillRenderer.setFill(fa.getFill());
                    floodFillRenderer.fill(fa.getSeedColor(), fa.getX(), fa.getY(), texturedLayer.getTexture(), false);
                }

                // With recordLevels, each action advances the count by its item count plus one;
                // for example, actions with 3 and then 5 items give 4, then 10. Otherwise the
                // count is just the list index. The listener gets the value after advancing, while
                // item-by-item drawing used the value from before.
                if (recordLevels) {
                    granularStep += operation.getItemCount() + 1;
                } else {
                    granularStep = i;
                }

                if (listener != null && !listener.onStep(granularStep, stepNum == 0)) {
                    stopped = true;
                    break;
                }
            } catch (Exception e) {
                // As in runOperations, a failing action is logged and the loop continues, and
                // onStep is not called for it.
                e.printStackTrace();
                hasStep = true;
            }
        }
        // Same finish codes as runOperations: 1 when halted, 0 after any failure, -1 otherwise.
        if (listener != null) {
            if (stopped) {
                listener.onEnd(1);
            } else {
                if (hasStep) {
                    listener.onEnd(0);
                } else {
                    listener.onEnd(-1);
                }
            }
        }

        if (strokeRenderer != null) {
            strokeRenderer.recycle();
        }
        if (multiPathRenderer != null) {
            multiPathRenderer.release();
        }
        if (pathRenderer != null) {
            pathRenderer.flush();
        }
        if (floodFillRenderer != null) {
            floodFillRenderer.release();
        }
        canvasRenderer.release();
    }
}
