/*
 * Turns the screens' commands and touches into work on the layer stack, all of it on the drawing
 * view's render thread. The constructor only prepares the project and queues open, which builds
 * the camera, the compositor and every tool with its gesture dispatcher; until that has run,
 * camera, compositor and brushStroke are null, so touches reach no tool and layout changes are
 * skipped. applyCommand queues a Command, whose case in execute changes the layers and then calls
 * commit, which records a history state and a logged action, redraws and tells the screens about
 * the layers; queries reply through answer on the main thread. GIF frames and videos are made on
 * threads of their own from the history's action log.
 */
package com.renlenex.draw.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;

import com.renlenex.draw.engine.brush.symmetry.SymmetryMode;
import com.renlenex.draw.engine.canvasobjects.gizmo.SymmetryGizmo2;
import com.renlenex.draw.engine.canvasobjects.ItemTransform;
import com.renlenex.draw.engine.canvasobjects.SvgCanvasObject;
import com.renlenex.draw.engine.floodfill.FloodFillController;
import com.renlenex.draw.engine.floodfill.ParameterGroup;
import com.renlenex.draw.engine.shape.ShapeModel;
import com.renlenex.draw.engine.shape.ShapeTool;
import com.renlenex.draw.engine.state.layer.BitmapLayer;
import com.renlenex.draw.engine.state.layer.LayerInfo;
import com.renlenex.draw.engine.gesture.ExclusiveGesture;
import com.renlenex.draw.engine.gesture.GestureDetector;
import com.renlenex.draw.engine.gesture.GestureDispatcher;
import com.renlenex.draw.engine.gesture.StrokeGestureDetector;
import com.renlenex.draw.engine.gesture.TapGestureDetector;
import com.renlenex.draw.engine.gesture.TwoFingerGesture;
import com.renlenex.draw.engine.state.layer.ImageLayer;
import com.renlenex.draw.engine.view.DrawingView;
import com.renlenex.draw.util.BitmapUtils;
import com.renlenex.draw.util.Callback2;
import com.renlenex.draw.util.EyeDropperRendererView;
import com.renlenex.draw.util.FileUtils;
import com.renlenex.draw.util.Size;
import com.renlenex.draw.util.math.Rectangle;

import java.io.File;
import java.util.UUID;

import garteto.brush.Brush2;
import com.renlenex.draw.engine.gifencoder.GifEncoder;
import garteto.bf.EglCore;
import garteto.bf.OffscreenSurface;
import garteto.history.ActionLog;
import garteto.history.OperationRunner;
import garteto.snapshot.ProjectSnapshot;
import garteto.video.ArtBoardRenderer;
import garteto.video.VideoRecorder;
import java.util.ArrayList;
import android.net.Uri;
import com.renlenex.draw.engine.canvasobjects.CanvasObjectsTool;
import com.renlenex.draw.engine.gesture.MultiPointerGesture;
import garteto.tools.TransformTool;
import garteto.undo.ImportItemsAction;
import garteto.undo.ImportImageAction;
import garteto.undo.ImportPhotoAction;
import garteto.undo.TransformAction;
import java.util.UUID;
import android.os.SystemClock;
import com.renlenex.draw.util.math.bezier.BezierCurve;
import garteto.brush.Brush2;
import garteto.renderer.StrokeRenderer;
import garteto.brush.BrushStroke;
import garteto.canvas.LayerCompositor;
import garteto.canvas.LayerStack;
import garteto.snapshot.DrawingHistory;
import garteto.text.BrushTool;
import garteto.text.FontFamily;
import garteto.texture.GlTexture;
import garteto.texture.TextureHelper;
import garteto.undo.ActiveLayerAction;
import garteto.undo.AddEmptyLayerAction;
import garteto.undo.CanvasObjectsAction;
import garteto.undo.DuplicateLayerAction;
import garteto.undo.FloodFillAction;
import garteto.undo.MergeLayersAction;
import garteto.undo.MoveLayerAction;
import garteto.undo.NewLayerAction;
import garteto.undo.PathAction;
import garteto.undo.RemoveLayerAction;
import garteto.undo.SetBlendModeAction;
import garteto.undo.SetFillColorAction;
import garteto.undo.SetLayerHiddenAction;
import garteto.undo.SetLayerLockAction;
import garteto.undo.SetOpacityAction;
import garteto.undo.TextEditAction;
import garteto.undo.UndoAction;
import garteto.viewport.GestureTransformHandler;
import garteto.viewport.MatrixController;

/**
 * Runs the commands the screens send, on the drawing view's render thread. It keeps the layers
 * (LayerStack), their composite (LayerCompositor), the undo history with its saved state and
 * action log (DrawingHistory), and the brush stroke tool, and answers through each command's
 * callback on the main thread.
 */
class DrawingEngineImpl extends DrawingEngine implements BrushStroke.StrokeListener {
    private final Context context;
    private final Configuration configuration;
    private final DrawingView view;
    private final EyeDropperRendererView eyeDropperView;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final LayerStack layerStack;
    private final DrawingHistory history;
    /**
     * The brush painting dispatcher: two-finger view moves, the symmetry handle, strokes and taps,
     * in that order of precedence (see open).
     */
    private final GestureDispatcher gestures = new GestureDispatcher();
    private MatrixController camera;
    private LayerCompositor compositor;
    private BrushStroke brushStroke;
    private BrushTool brushTool;
    private ShapeTool shapeTool;
    private FloodFillController floodFill;
    /**
     * The fill chosen by SET_FILL_PATTERN; while it is null, fill taps do nothing.
     */
    private ParameterGroup fillPattern;
    /** Touches by mode: brush strokes, text strokes, shapes, fill taps; each with the view gestures. */
    private final GestureDispatcher textGestures = new GestureDispatcher();
    private final GestureDispatcher shapeGestures = new GestureDispatcher();
    private final GestureDispatcher fillGestures = new GestureDispatcher();
    private final GestureDispatcher imageGestures = new GestureDispatcher();
    private final GestureDispatcher layerTransformGestures = new GestureDispatcher();
    private TransformTool transformTool;
    private CanvasObjectsTool canvasObjects;
    /**
     * Read and written on the render thread only; the touch handler reads it there to pick a
     * dispatcher, and restoreState writes it into the activity's bundle.
     */
    private Mode mode = Mode.BRUSH_PAINTING;
    /** The bundle key under which the activity's saved state keeps the tool mode. */
    private static final String STATE_MODE = "drawing_engine_mode";
    /**
     * Volatile because the render thread sets it through the GENERATE_GIF and
     * CANCEL_GIF_GENERATION commands while the GifFrames thread reads it between replay steps.
     */
    private volatile boolean gifCancelled;
    /**
     * Non-null only between SHOW_EYE_DROPPER and DISMISS_EYE_DROPPER; while set, every touch goes
     * to pickColor and no tool sees it.
     */
    private Callback2<Integer> eyeDropperCallback;
    /**
     * The most recently started recorder; CANCEL_VIDEO_GENERATION reaches only this one, and does
     * nothing before the first GENERATE_VIDEO.
     */
    private VideoRecorder videoRecorder;

    DrawingEngineImpl(Configuration configuration, DrawingView drawingView, EyeDropperRendererView eyeDropperView,
                      Bundle savedInstanceState) {
        this.context = drawingView.getContext();
        this.configuration = configuration;
        this.view = drawingView;
        this.eyeDropperView = eyeDropperView;
        this.layerStack = new LayerStack(context);
        // The history wraps the same layer stack the tools draw on, so undo and redo change what
        // redraw shows.
        this.history = new DrawingHistory(layerStack, drawingView);
        history.setEditorListener(new EditListener() {
            @Override
            public void onEditFlagsChanged(boolean canUndo, boolean canRedo) {
                // the screens take the undo/redo state through onTransformToggled
                notifyTransformToggled(canUndo, canRedo);
            }
        });
        // The storage root is static, so the folders are made once per process; later engines
        // reuse them.
        if (DrawEngine.isInitRequired(context)) {
            DrawEngine.init(context);
        }
        // a new drawing gets its project here, so the screen finds it as soon as the engine exists
        final boolean isNew = !configuration.hasProject();
        if (isNew) {
            // A random UUID names the project folder, so two new drawings never share one; the
            // folder itself is not created here.
            configuration.setProject(new Project(new File(DrawEngine.getProjectsDir(), UUID.randomUUID().toString())));
        }
        // open needs a GL context for its textures and tools, so it runs on the render thread
        // rather than here.
        view.runOnRenderThread(new Runnable() {
            @Override
            public void run() {
                open(isNew);
            }
        });
        // The saved mode is applied by a command queued after the open task, so SET_MODE finds the
        // tools open has built.
        if (savedInstanceState != null && savedInstanceState.getSerializable(STATE_MODE) != null) {
            applyCommand(Command.setMode((Mode) savedInstanceState.getSerializable(STATE_MODE)));
        }
        // the camera fits the canvas into the view once the view has its size, and again when the
        // size changes
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                final int width = right - left;
                final int height = bottom - top;
                // Only a real, changed size refits the camera: a first layout from 0x0 to
                // 1080x1920 passes, while a relayout that keeps 1080x1920 is skipped and keeps the
                // user's zoom.
                if (width > 0 && height > 0 && (width != oldRight - oldLeft || height != oldBottom - oldTop)) {
                    view.runOnRenderThread(new Runnable() {
                        @Override
                        public void run() {
                            // A layout that arrives before open has built the camera is skipped;
                            // open then fits the camera from the view's own size.
                            if (camera != null) {
                                camera.setSize(width, height);
                                camera.fitToRect(layerStack.getWidth(), layerStack.getHeight());
                                redraw();
                            }
                        }
                    });
                }
            }
        });
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The platform may reuse the event object once onTouch returns, so the render
                // thread works on a copy, which it recycles after use.
                final MotionEvent copy = MotionEvent.obtain(event);
                view.runOnRenderThread(new Runnable() {
                    @Override
                    public void run() {
                        // The eyedropper takes precedence over every tool while it is shown.
                        if (eyeDropperCallback != null) {
                            pickColor(copy);
                        } else if (brushStroke != null) {
                            if (copy.getActionMasked() == MotionEvent.ACTION_DOWN) {
                                // a tool starts on the active layer: the screen says when it is
                                // hidden or locked
                                BitmapLayer layer = layerStack.getCurrentLayer();
                                notifyTransformUpdated(layer.isVisible(), !layer.isLocked());
                            }
                            dispatcherFor(mode).dispatch(copy);
                        }
                        copy.recycle();
                    }
                });
                // Returning true claims the whole gesture, so the view keeps sending its move and
                // up events here.
                return true;
            }
        });
    }

    /** Opens the configuration's project, or starts a new one of its size, on the render thread. */
    private void open(boolean isNew) {
        notifyViewStarted();
        Project project = configuration.getProject();
        // The project is attached first, so the load and the first saved state are written to its
        // folder.
        history.attachProject(project);
        layerStack.setEditable(true);
        if (!isNew) {
            // An existing project is rebuilt from its saved state rather than from the
            // configuration's size.
            history.load(context, null, new Runnable() {
                @Override
                public void run() {
                }
            }, null);
        } else {
            Size size = configuration.size;
            // a new project given a photo (its path as the configuration's name) starts from it
            String photo = configuration.getName();
            if (photo != null) {
                layerStack.importImage(size, photo, project.getLayersDir());
            } else {
                layerStack.initBlank(size);
            }
            // The fresh layers are saved as a history state before the first action is logged, so
            // the log of a new project begins with how its canvas was made.
            history.snapshotLayers();
            history.addAction(photo != null ? new ImportImageAction(size.width, size.height, photo)
                    : new NewLayerAction(size.width, size.height));
        }
        // The size is read back from the stack, after loading or initialising, so a reopened
        // project keeps its saved size whatever the configuration says.
        Size size = layerStack.getSize();
        // The view may not have a size yet; at least 1x1 keeps the camera valid until the layout
        // listener refits it.
        camera = new MatrixController(view, Math.max(1, view.getWidth()), Math.max(1, view.getHeight()));
        camera.fitToRect(size.width, size.height);
        compositor = new LayerCompositor(context, size);
        brushStroke = new BrushStroke(layerStack, view, camera);
        // This engine, a StrokeListener, is handed to the brush stroke, so the listener methods at
        // the end of the class get its stroke events.
        brushStroke.onActionCreated(this);
        brushStroke.setActive(true);
        // Gesture thresholds are scaled by the screen density; the tap value 8 * density is 22
        // pixels on a display of density 2.75.
        float density = context.getResources().getDisplayMetrics().density;
        StrokeGestureDetector strokes = new StrokeGestureDetector(brushStroke, density);
        TapGestureDetector taps = new TapGestureDetector(brushStroke, 8 * density);
        GestureTransformHandler viewport = new GestureTransformHandler(view, layerStack, camera);
        viewport.setCallback(new GestureTransformHandler.GestureCallback() {
            @Override
            public void onChanged() {
                redraw();
            }

            @Override
            public void onReset() {
                redraw();
            }
        });
        // a two-finger move of the canvas: its start toggles the drawing screen's full screen
        final GestureTransformHandler viewportHandler = viewport;
        TwoFingerGesture.TwoFingerListener canvasTransform = new TwoFingerGesture.TwoFingerListener() {
            @Override
            public void onReset() {
                viewportHandler.onReset();
            }

            @Override
            public void onStart(PointF first, PointF second) {
                viewportHandler.onStart(first, second);
                notifyTransformBegan();
            }

            @Override
            public void onMove(PointF first, PointF second) {
                viewportHandler.onMove(first, second);
            }

            @Override
            public void onEnd(PointF first, PointF second) {
                viewportHandler.onEnd(first, second);
                notifyTransformFinished();
            }
        };
        TwoFingerGesture twoFingers = new TwoFingerGesture(canvasTransform, density);
        // Detectors are added with the two-finger gesture first, and the ExclusiveGesture groups
        // below let an earlier one shut out the later ones once it takes the touch.
        gestures.addDetector(twoFingers);
        gestures.addDetector(brushStroke.getGestureDetector());
        gestures.addDetector(strokes);
        gestures.addDetector(taps);
        // two fingers move the view, not the brush; a touch on the symmetry handle is not a
        // stroke, and a stroke is not a tap
        gestures.addDependent(new ExclusiveGesture(twoFingers, brushStroke.getGestureDetector(), strokes, taps));
        gestures.addDependent(new ExclusiveGesture(brushStroke.getGestureDetector(), strokes, taps));
        gestures.addDependent(new ExclusiveGesture(strokes, taps));
        // The compositor starts with the brush stroke as its listener, matching the default
        // BRUSH_PAINTING mode; SET_MODE switches it to the active tool.
        compositor.setListener(brushStroke);

        // The text brush uses the same stack, view and camera as the paint brush, and its finished
        // strokes pass through commit like any other layer change.
        brushTool = new BrushTool(layerStack, view, camera);
        brushTool.setListener(new BrushTool.BrushToolListener() {
            @Override
            public void onStrokeRect(Rectangle strokeRect) {
                redraw();
            }

            @Override
            public void onStrokeFinished(PathAction pathAction) {
                commit(pathAction);
            }
        });
        // Text strokes share the canvas move listener with every other mode, so two fingers pan
        // and zoom the view in each tool.
        withViewport(textGestures, canvasTransform, density, new StrokeGestureDetector(brushTool, density));

        // Shapes and canvas objects are given the project, since they keep their data in its
        // folder.
        shapeTool = new ShapeTool(layerStack, view, camera, configuration.getProject());
        shapeTool.setListener(new ShapeTool.ShapeListener() {
            @Override
            public void onUpdate() {
                redraw();
            }

            @Override
            public void onShapeAdded(ShapeModel shapeModel) {
                notifyShapeAdded(shapeModel);
            }

            @Override
            public void onReset() {
                redraw();
            }

            @Override
            public void onShapeSelected(ShapeModel shapeModel) {
                notifyShapeAdded(shapeModel);
            }

            // When the last shape goes the screens are told the list is empty; otherwise they get
            // the now active shape's properties.
            @Override
            public void onItemsChanged() {
                if (shapeTool.getItemCount() == 0) {
                    notifyShapesCleared();
                } else {
                    notifyShapeRemoved(shapeTool.getActiveProperty());
                }
            }
        });
        withViewport(shapeGestures, canvasTransform, density, shapeTool.getGestureDetector());

        // The flood fill works on buffers of the canvas size, so it must be made after the size is
        // known.
        floodFill = new FloodFillController(context, size);
        // A fill tap passes view coordinates; fill converts them to image coordinates itself.
        TapGestureDetector fillTaps = new TapGestureDetector(new TapGestureDetector.Listener() {
            @Override
            public void onTapStart(float x, float y) {
                fill(x, y);
            }
        }, 8 * density);
        withViewport(fillGestures, canvasTransform, density, fillTaps);

        canvasObjects = new CanvasObjectsTool(layerStack, view, camera, configuration.getProject());
        canvasObjects.setListener(new CanvasObjectsTool.CanvasObjectsListener() {
            @Override
            public void onObjectAdded() {
                redraw();
            }

            @Override
            public void onObjectsChanged() {
                redraw();
            }

            @Override
            public void onObjectRemoved() {
                redraw();
            }
        });
        withViewport(imageGestures, canvasTransform, density, canvasObjects.getGestureDetector());

        transformTool = new TransformTool(layerStack, view, camera);
        transformTool.setListener(new TransformTool.TransformListener() {
            @Override
            public void onChanged() {
                redraw();
            }
        });
        // One finger moves the layer and two fingers pinch it; the pinch shuts the move out once
        // it takes over.
        MultiPointerGesture layerMove = new MultiPointerGesture(1, transformTool, density);
        TwoFingerGesture layerPinch = new TwoFingerGesture(transformTool, density);
        layerTransformGestures.addDetector(layerMove);
        layerTransformGestures.addDetector(layerPinch);
        layerTransformGestures.addDependent(new ExclusiveGesture(layerPinch, layerMove));
        // The history's background saver is started only once the layers are ready to be saved.
        history.ensureSaverThread();
        redraw();
        notifyLayers();
        // the history's confirmation (ConfirmHelper) reaches the screen's engine listener
        history.setToolListener(new EngineListener() {
            @Override
            public void onEngineReady() {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onEngineReady();
                        }
                    }
                });
            }
        });
        notifyViewConfigurationChanged(configuration);
    }

    @Override
    public void applyCommand(final Command command) {
        // Callers may be on any thread; each command is queued to the render thread, where the
        // layer stack and GL state live, and runs there in execute.
        view.runOnRenderThread(new Runnable() {
            @Override
            public void run() {
                execute(command);
            }
        });
    }

    @Override
    public void restoreState(Bundle savedInstanceState) {
        // Despite its name this writes the current mode into the outgoing bundle under STATE_MODE;
        // the constructor reads it back.
        savedInstanceState.putSerializable(STATE_MODE, mode);
    }

    @SuppressWarnings("unchecked")
    private <T> void answer(Command command, final T value) {
        // The cast is unchecked: the command's callback must expect the type answered here, for
        // example an Integer for GET_LAYER_COUNT, or the main thread fails when it calls back.
        final Callback2<T> callback = (Callback2<T>) command.callback;
        if (callback != null) {
            // A command without a callback gets no answer; otherwise the reply arrives on the main
            // thread after execute has returned.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.accept(value);
                }
            });
        }
    }

    /** A change of the layers: a new history state, its logged action, a redraw. */
    private void commit(UndoAction action) {
        // changeLayer comes before addAction, so the new history state and its logged action
        // describe the same change.
        history.changeLayer(null);
        history.addAction(action);
        redraw();
        notifyLayers();
    }

    private void redraw() {
        // Before open has built the compositor there is nothing to draw, and the call does
        // nothing.
        if (compositor != null) {
            // The compositor first takes the current layers and active index, then draws the full
            // canvas and the camera's view of it, and only then is the frame presented.
            compositor.updateLayers(layerStack.getLayers(), layerStack.getBackground(), layerStack.getCurrentIndex(), true);
            compositor.drawFullCanvas(layerStack);
            compositor.drawDocument(camera);
            view.present();
        }
    }

    private void notifyLayers() {
        // The layer panels get the whole list, the background and the active layer from one read
        // of the stack.
        LayerInfo current = layerStack.getLayerInfo(layerStack.getCurrentIndex());
        notifyLayersChanged(layerStack.getLayerInfos(), layerStack.getBackgroundInfo(), current);
        // the layer panels take the selected layer through onLayerAdded and its changed state
        // (opacity, lock, thumbnail) through onLayerRemoved
        notifyLayerAdded(current);
        notifyLayerRemoved(current);
    }

    private void execute(Command command) {
        Object[] args = command.args;
        switch (command.Command) {
            case ADD_EMPTY_LAYER:
                // The action stores the active index after the layer is added, so it can be
                // replayed at that position.
                layerStack.addLayer(0);
                commit(new AddEmptyLayerAction(layerStack.getCurrentIndex(), layerStack.getWidth(), layerStack.getHeight()));
                // ADD_EMPTY_LAYER answers null once the layer exists, so the caller can wait for
                // the new layer before going on.
                answer(command, null);
                break;
            case REMOVE_LAYER: {
                int index = (Integer) args[0];
                // At least one layer always stays: with a single layer, or when removeLayer
                // reports false, nothing is logged and no answer is sent.
                if (layerStack.getLayerCount() > 1 && layerStack.removeLayer(index)) {
                    commit(new RemoveLayerAction(index));
                }
                break;
            }
            case REMOVE_ACTIVE_LAYER: {
                // The index is read before the removal, because removing the active layer changes
                // the active index.
                int index = layerStack.getCurrentIndex();
                if (layerStack.getLayerCount() > 1 && layerStack.removeCurrentLayer()) {
                    commit(new RemoveLayerAction(index));
                }
                break;
            }
            case COPY_ACTIVE_LAYER:
                layerStack.duplicateCurrentLayer();
                commit(new DuplicateLayerAction());
                break;
            case MERGE_LAYER:
                // Merging runs only when the active index is above 0; at index 0 the command does
                // nothing.
                if (layerStack.getCurrentIndex() > 0) {
                    layerStack.mergeDown();
                    commit(new MergeLayersAction());
                }
                break;
            case MOVE_LAYER_PREVIEW:
                // Previews move the stack during a drag and only redraw; they leave no history
                // step.
                layerStack.moveLayer((Integer) args[0], (Integer) args[1]);
                redraw();
                break;
            case MOVE_LAYER_FINAL:
                // the previews have moved the stack already: the whole gesture is logged once
                if (!args[0].equals(args[1])) {
                    commit(new MoveLayerAction((Integer) args[0], (Integer) args[1]));
                }
                break;
            case MOVE_LAYER_UP: {
                // Layers are found by their id; up is one index higher and down one lower.
                int index = layerStack.indexOfLayer((UUID) args[0]);
                moveLayer(index, index + 1);
                break;
            }
            case MOVE_LAYER_DOWN: {
                int index = layerStack.indexOfLayer((UUID) args[0]);
                moveLayer(index, index - 1);
                break;
            }
            case LAYER_SET_SELECTION:
                // Selecting a layer is not a step of the history; the screens and the canvas are
                // only refreshed.
                layerStack.setCurrentIndex((Integer) args[0]);
                redraw();
                notifyLayers();
                break;
            case TOGGLE_LAYER_VISIBILITY: {
                int index = (Integer) args[0];
                // clearLayer toggles the layer's visibility and keeps its pixels
                layerStack.clearLayer(index);
                // SetLayerLockAction is the logged action that sets a layer's visibility
                commit(new SetLayerLockAction(index, layerStack.isLayerVisible(index)));
                break;
            }
            case TOGGLE_BACKGROUND_LAYER_VISIBILITY:
                layerStack.setBackgroundVisible((Boolean) args[0]);
                // The background has no index in the stack, so its action carries -1 in that
                // place.
                commit(new SetLayerLockAction(-1, (Boolean) args[0]));
                break;
            case LAYER_TOGGLE_LOCK:
                toggleLock((Integer) args[0]);
                break;
            case LAYER_TOGGLE_LOCK_BY_ID:
                toggleLock(layerStack.indexOfLayer((UUID) args[0]));
                break;
            case LAYER_SET_BLEND_MODE:
                // the options panel's spinner reports its current mode when it is shown; only a
                // change is a step of the history
                if (layerStack.getLayerInfo(layerStack.getCurrentIndex()).blendMode != args[0]) {
                    layerStack.setBlendMode((BlendMode) args[0]);
                    commit(new SetBlendModeAction((BlendMode) args[0]));
                }
                break;
            case LAYER_SET_OPACITY:
                // The final opacity is logged once, after the LAYER_SET_OPACITY_PREVIEW commands a
                // slider drag sends, which only redraw.
                layerStack.setOpacity(((Number) args[0]).floatValue());
                commit(new SetOpacityAction(((Number) args[0]).floatValue()));
                break;
            case LAYER_SET_OPACITY_PREVIEW:
                layerStack.setOpacity(((Number) args[0]).floatValue());
                redraw();
                break;
            case LAYER_FILL:
                // the int form of setBlendMode clears the active layer to this colour
                layerStack.setBlendMode((int) (Integer) args[0]);
                commit(new SetFillColorAction((Integer) args[0]));
                break;
            case SET_BACKGROUND_COLOR:
                layerStack.setBackgroundColor((Integer) args[0]);
                // ActiveLayerAction is the logged action that sets the background colour
                commit(new ActiveLayerAction((Integer) args[0]));
                break;
            case SET_BACKGROUND_TILE:
                layerStack.setBackgroundImage(context, String.valueOf(args[0]));
                // TextEditAction is the logged action that sets the background tile
                commit(new TextEditAction(String.valueOf(args[0])));
                break;
            case GET_BACKGROUND_TEXTURE: {
                // The background as the background screen previews it: hidden, a colour fill, or
                // the tile saved under its name.
                boolean shown = (Boolean) args[0];
                String tile = (String) args[3];
                // The tile is read only when the background shows, the flag is false and a name is
                // given; for example shown, flag true and colour white give a white texture of the
                // canvas size.
                Bitmap tileImage = shown && !(Boolean) args[1] && tile != null
                        ? BitmapUtils.readBitmap(new File(DrawEngine.getBackgroundTilesDir(), tile)) : null;
                GlTexture preview;
                // A tile that cannot be read falls back to the colour fill, or to a clear texture
                // when the background is hidden.
                if (tileImage != null) {
                    preview = GlTexture.fromBitmap(tileImage);
                } else {
                    preview = GlTexture.createEmpty(layerStack.getWidth(), layerStack.getHeight());
                    TextureHelper.clearTo(preview, shown ? FloatColor.fromArgb((Integer) args[2]) : FloatColor.NONE);
                }
                answer(command, preview);
                break;
            }
            case GET_LAYERS:
                answer(command, new Pair<>(layerStack.getLayerInfos(), layerStack.getBackgroundInfo()));
                break;
            case GET_BACKGROUND_LAYER:
                answer(command, layerStack.getBackgroundInfo());
                break;
            case GET_LAYER_COUNT:
                answer(command, layerStack.getLayerCount());
                break;
            case GET_SELECTED_LAYER_POSITION:
                answer(command, layerStack.getCurrentIndex());
                break;
            case GET_LAYER_THUMBNAIL:
                // The thumbnail is drawn into the caller's bitmap; the null answer is sent even
                // without a bitmap, so the caller always hears back.
                if (args[1] != null) {
                    layerStack.renderLayer((Integer) args[0], (Bitmap) args[1]);
                }
                answer(command, null);
                break;
            case UNDO:
                // Undo and redo change the stack, so both the canvas and the layer panels are
                // refreshed afterwards.
                history.undo();
                redraw();
                notifyLayers();
                break;
            case REDO:
                history.redo();
                redraw();
                notifyLayers();
                break;
            case CAN_UNDO:
                answer(command, history.canUndo());
                break;
            case CAN_REDO:
                answer(command, history.canRedo());
                break;
            case SET_COLOR:
                // the brush colour is kept on the layer stack, which strokes read
                layerStack.setBrushColor((Integer) args[0]);
                break;
            case GET_COLOR:
                answer(command, layerStack.getBrushColor());
                break;
            case SET_BRUSH:
                brushStroke.attachBrush(context, (Brush2) args[0]);
                break;
            case SET_SYMMETRY: {
                SymmetryMode symmetry = (SymmetryMode) args[0];
                // A null mode removes the symmetry gizmo; otherwise a new one is built around the
                // given point with the given angle.
                brushStroke.setGizmo(symmetry == null ? null : new SymmetryGizmo2(symmetry, camera),
                        (android.graphics.PointF) args[1], ((Number) args[2]).floatValue());
                redraw();
                answer(command, true);
                break;
            }
            case SET_MODE:
                mode = (Mode) args[0];
                // Exactly one tool is active per mode; in FLOOD_FILL all five are switched off and
                // the compositor listener falls back to the brush stroke, as it does for any mode
                // not named here.
                brushStroke.setActive(mode == Mode.BRUSH_PAINTING);
                brushTool.setActive(mode == Mode.TEXT);
                shapeTool.setActive(mode == Mode.SHAPE);
                transformTool.setActive(mode == Mode.LAYER_TRANSFORM_EDITING);
                canvasObjects.setActive(mode == Mode.IMAGE_EDITING);
                compositor.setListener(mode == Mode.TEXT ? brushTool : mode == Mode.SHAPE ? shapeTool
                        : mode == Mode.IMAGE_EDITING ? canvasObjects : mode == Mode.LAYER_TRANSFORM_EDITING ? transformTool : brushStroke);
                notifyModeChanged(mode);
                break;
            case SET_TEXT_BRUSH_FONT_DATA:
                brushTool.setFamily((FontFamily) args[0]);
                break;
            case SET_TEXT_BRUSH_BLEND_MODE:
                brushTool.setBlendMode((BlendMode) args[0]);
                break;
            case GET_TEXT_BRUSH_BLEND_MODE:
                answer(command, brushTool.getBlendMode());
                break;
            case SET_FILL_PATTERN:
                fillPattern = (ParameterGroup) args[0];
                break;
            case SET_SHAPE:
                shapeTool.setToolListener((ShapeModel) args[0]);
                break;
            case GET_SHAPES_COUNT:
                answer(command, shapeTool.getItemCount());
                break;
            case GET_CURRENT_SHAPE_DATA:
                answer(command, shapeTool.getActiveProperty());
                break;
            case APPLY_SHAPES: {
                // With no shapes the answer is false and nothing is logged.
                boolean applied = shapeTool.getItemCount() > 0;
                if (applied) {
                    // The shapes and their transforms are read before the tool applies them and
                    // restarts, and the action is built from those lists.
                    java.util.List<SvgCanvasObject> items = shapeTool.getItems();
                    java.util.List<ItemTransform> transforms = shapeTool.getTransforms();
                    shapeTool.applyToLayer();
                    shapeTool.onBegin();
                    commit(new CanvasObjectsAction(items, transforms));
                    notifyShapesCleared();
                }
                answer(command, applied);
                break;
            }
            case GET_MODE:
                answer(command, mode);
                break;
            case CAN_SAVE_STATE:
                // the project is open, so it can be saved now
                answer(command, history.getProject() != null);
                break;
            case SAVE_STATE:
                // The cache is refreshed before the composite, with its background, is saved as
                // the project image.
                history.refreshCache();
                history.saveBitmap(render(true));
                answer(command, true);
                break;
            case SAVE_IMAGE: {
                File file = (File) args[0];
                Bitmap image = resultImage();
                // A visible background is opaque, so JPEG is used; without it PNG keeps the
                // transparency. The caller is told which format was written.
                Bitmap.CompressFormat format = layerStack.getBackground().isVisible()
                        ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG;
                BitmapUtils.saveCompressedBitmap(file, image, format);
                answer(command, format);
                break;
            }
            case GET_RESULT_IMAGE:
                answer(command, resultImage());
                break;
            case REMOVE_PROJECT:
                // The history is cleared before its project folder is deleted from disk.
                history.clearHistory(true);
                FileUtils.deleteRecursively(history.getProject().getDirectory());
                answer(command, null);
                break;
            case ADD_PHOTO_LAYER:
                // The answer is 0 when the photo became a layer and -1 when it could not be copied
                // or read.
                answer(command, addPhotoLayer((Uri) args[0], (Bitmap) args[1]));
                break;
            case ITEM_ADD_IMAGE:
                answer(command, canvasObjects.addImage(context, history.getProject().getObjectsDir(), (Uri) args[0], (Bitmap) args[1]));
                // the image editing screen counts the images on the canvas (five at most)
                notifyTransformChanged(history.canUndo(), history.canRedo(), canvasObjects.getObjectCount());
                break;
            case ROTATE_IMAGE_CW:
                canvasObjects.rotateRight();
                break;
            case ROTATE_IMAGE_CCW:
                canvasObjects.rotateLeft();
                break;
            case FLIP_IMAGE_HORIZONTAL:
                canvasObjects.flipHorizontal();
                break;
            case FLIP_IMAGE_VERTICAL:
                canvasObjects.flipVertical();
                break;
            case APPLY_IMAGE_EDITING:
                // With no images on the canvas nothing is applied or logged.
                if (canvasObjects.getObjectCount() > 0) {
                    // The files and transforms are read before the objects are drawn into the
                    // layer and the tool restarts, and the action is built from them.
                    java.util.List<File> files = canvasObjects.getObjectFiles(history.getProject().getObjectsDir());
                    java.util.List<ItemTransform> transforms = canvasObjects.getTransforms();
                    canvasObjects.commitToLayer();
                    canvasObjects.onBegin();
                    commit(new ImportItemsAction(files, transforms));
                }
                break;
            case ROTATE_LAYER_CW:
                transformTool.rotateRight();
                break;
            case ROTATE_LAYER_CCW:
                transformTool.rotateLeft();
                break;
            case FLIP_LAYER_HORIZONTAL:
                transformTool.flipHorizontal();
                break;
            case FLIP_LAYER_VERTICAL:
                transformTool.flipVertical();
                break;
            case APPLY_LAYER_TRANSFORM:
                // The transform tool's current matrix is logged as one step, whatever rotations,
                // flips and gestures produced it.
                commit(new TransformAction(transformTool.getTransformMatrix()));
                break;
            case CREATE_BRUSH_THUMBNAIL: {
                // The brush's stroke along the curve in the given colour, on a clear image of the given size.
                Size thumbSize = (Size) args[4];
                StrokeRenderer thumbRenderer = new StrokeRenderer(thumbSize.width, thumbSize.height);
                GlTexture thumb = GlTexture.createEmpty(thumbSize.width, thumbSize.height);
                thumbRenderer.setScale(1f);
                thumbRenderer.prepareBrush(context, (Brush2) args[0], (Integer) args[2], BlendMode.NORMAL, SystemClock.uptimeMillis());
                thumbRenderer.setSmudgeTexture(thumb);
                thumbRenderer.drawStrokeSimple((BezierCurve) args[1], null);
                // The texture is read into a bitmap before the renderer and the texture are
                // released.
                Bitmap bitmap = TextureHelper.toBitmap(thumb);
                thumbRenderer.recycle();
                thumb.release();
                answer(command, bitmap);
                break;
            }
            case GENERATE_GIF:
                // The flag is cleared first, so a cancel left from an earlier run does not stop
                // this one.
                gifCancelled = false;
                generateGif((GifEncoder.GifOptions) args[0]);
                break;
            case CANCEL_GIF_GENERATION:
                gifCancelled = true;
                break;
            case GENERATE_VIDEO: {
                int width = (Integer) args[1];
                int height = (Integer) args[2];
                // The video is written beside the temporary export image, in the folder
                // clearTempFiles empties.
                File output = new File(DrawEngine.getExportImageFile(context).getParentFile(), "video.mp4");
                output.getParentFile().mkdirs();
                // The arguments are the recording callback, the output width and height, and one
                // more int passed to the recorder; it replays the history's log on a thread of its
                // own.
                videoRecorder = new VideoRecorder(context, layerStack.getWidth(), layerStack.getHeight(), width, height,
                        (Integer) args[3], output, history.getLayerStore(), (VideoRecorder.RecordingCallback) args[0]);
                new Thread(videoRecorder, "VideoRecorder").start();
                break;
            }
            case CANCEL_VIDEO_GENERATION:
                if (videoRecorder != null) {
                    videoRecorder.setCancelled(true);
                }
                break;
            case SHOW_EYE_DROPPER:
                // The callback stays stored after this command; pickColor calls it on each release
                // until the dropper is dismissed.
                eyeDropperCallback = (Callback2<Integer>) command.callback;
                showLoupe((Integer) args[0]);
                break;
            case DISMISS_EYE_DROPPER:
                eyeDropperCallback = null;
                // Passing null to the loupe is the dismissal; the stored callback is already gone,
                // so touches go back to the tools.
                showLoupe(null);
                break;
            case GET_ACTIONS_COUNT:
                answer(command, history.getActionCount());
                break;
            case PICK_COLOR:
                // The coordinates and flag go to the compositor as given; the colour is answered
                // as an Integer.
                answer(command, compositor.pickColor(((Number) args[0]).floatValue(), ((Number) args[1]).floatValue(), (Boolean) args[2]));
                break;
            case GET_GL_SHARED_CONTEXT:
                answer(command, view.getEglContext());
                break;
            case GET_CAMERA_ZOOM:
                answer(command, camera.getScale());
                break;
            case CAMERA_FIT:
                // Fits the whole canvas into the view again, the same fit a layout change applies.
                camera.fitToRect(layerStack.getWidth(), layerStack.getHeight());
                redraw();
                break;
            case EMPTY_CALL:
                // EMPTY_CALL and any other command answer null, so a caller waiting on a callback
                // still hears back.
                answer(command, null);
                break;
            default:
                answer(command, null);
                break;
        }
    }

    /** A photo as a new layer of the canvas size, cropped to its centre; its copy stays with the project. */
    private int addPhotoLayer(Uri uri, Bitmap high) {
        // The photo is first copied into the project's imports folder under a random name, so the
        // logged action can read it again later.
        File file = new File(history.getProject().getImportsFolder(), UUID.randomUUID().toString());
        if (!FileUtils.copyUriToFile(context, uri, file)) {
            return -1;
        }
        // A given bitmap is used as is; only without one is the copy decoded.
        Bitmap photo = high != null ? high : BitmapUtils.readBitmap(file);
        if (photo == null) {
            return -1;
        }
        // The photo is cropped to the canvas size around its centre before it becomes a layer.
        layerStack.addBitmapLayer(BitmapUtils.cropCenter(photo, layerStack.getWidth(), layerStack.getHeight()));
        // The action keeps the copy's path, not the original URI.
        commit(new ImportPhotoAction(file.getPath()));
        return 0;
    }

    /**
     * Replays the project's actions on a thread of its own and writes at most ten frames, each a
     * PNG named by the index of the action it ends with, for the GIF screen to encode.
     */
    private void generateGif(final GifEncoder.GifOptions options) {
        final int width = layerStack.getWidth();
        final int height = layerStack.getHeight();
        final ActionLog log = history.getLayerStore();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The thread needs a GL context of its own; the 1x1 offscreen surface only makes
                // it current, while the frames are drawn into the renderer's textures.
                EglCore egl = new EglCore(null, EglCore.FLAG_TRY_GLES3);
                OffscreenSurface surface = new OffscreenSurface(egl, 1, 1);
                surface.makeCurrent();
                final java.util.List<UndoAction> actions = log.loadActionsFrom(context, 0, null);
                // About ten frames: perFrame is the action count divided by ten, rounded up, and
                // at least 1; for 25 actions it is 3.
                final int perFrame = Math.max(1, (actions.size() + 9) / 10);
                final File folder = new File(DrawEngine.getExportImageFile(context).getParentFile(), "frames");
                // Frames from an earlier run are removed, so the folder holds only this run's
                // frames.
                FileUtils.deleteRecursively(folder);
                folder.mkdirs();
                final ArrayList<String> frames = new ArrayList<>();
                final ProjectSnapshot snapshot = ProjectSnapshot.createEmpty(width, height);
                final ArtBoardRenderer renderer = new ArtBoardRenderer(context, width, height, width, height);
                // The frame count rounds up as well: 25 actions with 3 per frame give 27 / 3 = 9
                // frames, and no actions give 0.
                options.onStarted((actions.size() + perFrame - 1) / perFrame, folder);
                // With no actions the end code starts at 0; otherwise it starts at -1 and onEnd
                // replaces it.
                final int[] error = {actions.isEmpty() ? 0 : -1};
                OperationRunner.runOperationsSized(context, actions, width, height, renderer, snapshot, false, new OperationRunner.StepListener() {
                    @Override
                    public void onBegin() {
                    }

                    @Override
                    public boolean onStep(int i, boolean ops) {
                        // Once cancelled the step returns false and writes no further frames.
                        if (gifCancelled) {
                            return false;
                        }
                        if (ops) {
                            // When a step changed the layers, the renderer takes the snapshot's
                            // new layers before any drawing.
                            renderer.updateLayers(snapshot.getLayers(), snapshot.getBackground(), snapshot.getActiveLayerPosition(), true);
                        }
                        // A frame ends every perFrame actions and at the last action: for 25
                        // actions and 3 per frame, after indices 2, 5 and so on to 23, then 24,
                        // nine in all.
                        if ((i + 1) % perFrame == 0 || i == actions.size() - 1) {
                            renderer.drawLayer(snapshot.getActiveLayer(), !ops);
                            // The frame file is named by the action index, for example 23, with no
                            // extension.
                            File frame = new File(folder, String.valueOf(i));
                            BitmapUtils.saveCompressedBitmap(frame, TextureHelper.toBitmap(renderer.getOutputTexture()), Bitmap.CompressFormat.PNG);
                            frames.add(frame.getPath());
                            options.onFrameAdded();
                        }
                        return true;
                    }

                    @Override
                    public void onEnd(int index) {
                        error[0] = index;
                    }
                });
                // GL objects are released before their surface and context, and the context last.
                snapshot.release();
                renderer.release();
                surface.release();
                egl.release();
                // A cancelled run reports nothing back to the options.
                if (!gifCancelled) {
                    // the replay's end code: -1 when every action ran, 0 when one failed
                    options.onFinished(frames, error[0], width, height);
                }
            }
        }, "GifFrames").start();
    }

    /** The eyedropper: the loupe follows the colour under the finger, which is picked on release. */
    private void pickColor(MotionEvent event) {
        android.graphics.PointF point = new android.graphics.PointF(event.getX(), event.getY());
        // The finger's view point is turned into canvas coordinates before the colour is read.
        camera.viewToImage(point);
        final int color = compositor.pickColor(point.x, point.y, false);
        // The loupe follows every touch event; only a release picks the colour.
        showLoupe(color);
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            // The callback is taken into a local first, so a dismissal that clears the field
            // before the posted task runs cannot null it out.
            final Callback2<Integer> callback = eyeDropperCallback;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.accept(color);
                }
            });
        }
    }

    private void showLoupe(final Integer color) {
        // The loupe is optional; without one the colour is still picked. Its view is changed on
        // the main thread.
        if (eyeDropperView != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    eyeDropperView.setColor(color);
                }
            });
        }
    }

    /** A tool's touches, with two fingers moving the view instead once they take over. */
    private static void withViewport(GestureDispatcher dispatcher, TwoFingerGesture.TwoFingerListener viewport,
                                     float density, GestureDetector tool) {
        // Each dispatcher gets its own two-finger detector but shares the canvas move listener, so
        // the view moves the same way in every tool.
        TwoFingerGesture twoFingers = new TwoFingerGesture(viewport, density);
        dispatcher.addDetector(twoFingers);
        dispatcher.addDetector(tool);
        // Once two fingers take the touch, the tool no longer sees it.
        dispatcher.addDependent(new ExclusiveGesture(twoFingers, tool));
    }

    private GestureDispatcher dispatcherFor(Mode mode) {
        switch (mode) {
            case TEXT:
                return textGestures;
            case SHAPE:
                return shapeGestures;
            case FLOOD_FILL:
                return fillGestures;
            case IMAGE_EDITING:
                return imageGestures;
            case LAYER_TRANSFORM_EDITING:
                return layerTransformGestures;
            // BRUSH_PAINTING and any mode not listed use the brush dispatcher.
            default:
                return gestures;
        }
    }

    /** The paint bucket at a view point, with the brush colour and the chosen fill. */
    private void fill(float x, float y) {
        android.graphics.PointF point = new android.graphics.PointF(x, y);
        // Taps arrive in view coordinates; the camera turns them into canvas coordinates.
        camera.viewToImage(point);
        BitmapLayer layer = layerStack.getCurrentLayer();
        // Without a chosen fill, or on a hidden or locked layer, the tap changes nothing and logs
        // nothing.
        if (fillPattern == null || !layer.isVisible() || layer.isLocked()) {
            return;
        }
        floodFill.setFill(fillPattern);
        // The fill uses the current brush colour and paints straight into the active layer's
        // bitmap.
        floodFill.fill(layerStack.getBrushColor(), point.x, point.y, layer.getBitmapHandle(), true);
        commit(new FloodFillAction(new ParameterGroup(fillPattern), point.x, point.y, layerStack.getBrushColor()));
    }

    private void moveLayer(int from, int to) {
        // Only a move the stack reports as done is logged.
        if (layerStack.moveLayer(from, to)) {
            commit(new MoveLayerAction(from, to));
        }
    }

    private void toggleLock(int index) {
        // commitLayer is called on the index, and the action logs the layer's isLayerEnabled state
        // read afterwards.
        layerStack.commitLayer(index);
        // SetLayerHiddenAction is the logged action that sets a layer's lock
        commit(new SetLayerHiddenAction(index, layerStack.isLayerEnabled(index)));
    }

    /** The layers composited over the background (its colour or its tile) when it shows. */
    private GlTexture render(boolean withBackground) {
        ImageLayer background = layerStack.getBackground();
        // The background is drawn only when asked for and visible; its placeholder flag, colour
        // and asset name tell the compositor how.
        return compositor.renderLayers(context, layerStack.getLayers(), withBackground && background.isVisible(),
                background.isPlaceholder(), background.getColor(), background.getAssetName());
    }

    private Bitmap resultImage() {
        // The result image always includes the background when it is visible.
        return TextureHelper.toBitmap(render(true));
    }

    // BrushStroke.StrokeListener: a finished stroke becomes a history state and a logged action.

    @Override
    public void onCursorMove(android.graphics.PointF pt, float rotation) {
        // the symmetry handle is dragged: the screen keeps its axis
        notifyTouchMoved(new android.graphics.PointF(pt.x, pt.y), rotation);
    }

    @Override
    public void onEnd() {
        // A finished stroke only redraws here; it is logged through onActionCreated.
        redraw();
    }

    @Override
    public void onDirtyRect(Rectangle rect) {
        // The whole canvas is redrawn, not only the dirty rectangle.
        redraw();
    }

    @Override
    public void onActionCreated(UndoAction action) {
        // The stroke's action is committed first, then the screens are told the stroke has ended.
        commit(action);
        notifyTransformEnded();
    }

    @Override
    public void onCancel() {
        redraw();
        // A cancelled stroke leaves no action; the canvas is redrawn without it and the screens
        // leave the transform state.
        notifyTransformFinished();
        // the symmetry was dropped: the screen clears its symmetry button
        notifyTouchEnded();
    }
}
