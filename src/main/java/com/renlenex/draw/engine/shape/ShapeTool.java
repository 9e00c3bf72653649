/*
 * Lets the user place, select and edit floating vector shapes above the current layer until
 * applyToLayer bakes them in; adding a sixth shape is blocked. Touch events flow through
 * gestureDetector. It either starts a new shape after a drag past addThreshold, selects an item by
 * hit test, or forwards the event to the active gizmo. items holds the live objects in list order,
 * and gizmo wraps the selected one. Edits call commitItems, which pushes deep copies onto a
 * bounded history; undo and redo restore from it by copying again. scheduleUpdate and the model's
 * change callback post bitmap rebuilds and listener updates to the view's render thread.
 */
package com.renlenex.draw.engine.shape;

import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.widget.Toast;

import com.renlenex.draw.engine.BlendMode;
import com.renlenex.draw.engine.DrawingEngine;
import com.renlenex.draw.engine.EngineTool;
import com.renlenex.draw.engine.Project;
import com.renlenex.draw.engine.canvasobjects.CanvasObject;
import com.renlenex.draw.engine.canvasobjects.ItemTransform;
import com.renlenex.draw.engine.canvasobjects.ShapeCanvasObject;
import com.renlenex.draw.engine.canvasobjects.SvgCanvasObject;
import com.renlenex.draw.engine.canvasobjects.gizmo.GizmoState;
import com.renlenex.draw.engine.gesture.GestureDetector;
import com.renlenex.draw.engine.state.layer.BitmapLayer;
import com.renlenex.draw.engine.view.DrawingView;
import com.renlenex.draw.util.Geom;
import com.renlenex.draw.util.math.Vector2;
import com.renlenex.draw.util.svg.Svg;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import garteto.canvas.LayerStack;
import garteto.property.FloatRangeProperty;
import garteto.bf.GlWrapper;
import garteto.bf.ThreadContexts;
import garteto.resources.R;
import garteto.snapshot.BoundedStack;
import garteto.texture.GlTexture;
import garteto.viewport.MatrixController;

public class ShapeTool extends EngineTool {

    /**
     * Live shapes; bringToFront moves an item to the end. History entries hold copies of these,
     * not the objects themselves.
     */
    private ArrayList<SvgCanvasObject> items;
    /**
     * Gizmo around the selected item, or null when nothing is selected.
     */
    private ShapeGizmo gizmo;
    /**
     * Snapshots of items, capped at 100 entries.
     */
    private BoundedStack<HistoryState> history;
    /**
     * Last touch in image space. handleEvent sets it from touchVector, and prepareItem reuses it.
     */
    private PointF touchPoint;
    private Vector2 touchVector;
    /**
     * Set by commitItems and never cleared in this class; isDirty reports it.
     */
    public boolean dirty;

    /**
     * Set true on ACTION_DOWN or ACTION_UP and false when a second pointer goes down. Every path
     * to tryAddShape requires it to be true.
     */
    private boolean pointerDown;

    private ShapeModel toolListener;

    /**
     * In the pressed-item flow, an up event within this many milliseconds of the down event counts
     * as a tap.
     */
    private long longPressTimeout;

    /**
     * Copy of the last ACTION_DOWN. Its position is the origin for distance checks and the anchor
     * of new shapes.
     */
    private MotionEvent downEvent;

    /**
     * Drag distance in pixels, from resources, that a move must exceed before a new shape is
     * created.
     */
    public int addThreshold;

    /**
     * Time of the last scheduled rebuild, used to throttle onNodeChanged.
     */
    private long lastUpdateTime;

    /**
     * Item hit on ACTION_DOWN. It waits for the up event to select it, or for a drag that starts a
     * new shape instead.
     */
    private SvgCanvasObject pressedItem;

    private DrawingEngine.EditListener engineListener;

    private ShapeModel.ShapeListener toolCallback = new ShapeModel.ShapeListener() {
        @Override
        public void onNodeChanged(final ShapeModel shape, FloatRangeProperty node) {
            // Rebuilds on live changes at most once per 50 ms, measured from the last scheduled
            // update.
            if (gizmo != null && System.currentTimeMillis() - lastUpdateTime > 50) {
                // Example: after an update scheduled at time 0, a change at 40 ms is skipped and
                // one at 60 ms schedules a rebuild.
                scheduleUpdate(gizmo.getCanvasObject());
            }
        }

        @Override
        public void onNodeCommitted(ShapeModel shape, FloatRangeProperty node) {
            if (gizmo != null) {
                scheduleUpdate(gizmo.getCanvasObject());
                // A committed node is pushed to history at once.
                commitItems();
            }
        }

        // Model-wide changes refresh the listener and commit on the render thread. Nothing happens
        // when no listener is set.
        @Override
        public void onChanged(ShapeModel shape) {
            if (listener != null) {
                view.runOnRenderThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onUpdate();
                        commitItems();
                    }
                });
            }
        }
    };

    private ShapeListener listener;
    private GizmoState gestureResult;
    private PointF previousPoint = new PointF();
    private PointF currentPoint = new PointF();

    public ShapeTool(final LayerStack context, DrawingView interactor, MatrixController world, Project project) {
        super(context, interactor, world);
        addThreshold = (int) interactor.getResources().getDimension(R.dimen.add_shape_threshold);
        touchPoint = new PointF();
        touchVector = new Vector2();
        longPressTimeout = 500;
        items = new ArrayList<>();
        history = new BoundedStack<>(100);
        // Seeds history with an empty state that has no selection, as the base the first commit
        // sits on.
        history.push(new HistoryState(new ArrayList<SvgCanvasObject>(), null));
    }

    /**
     * Runs on each touch. The first switch tracks pointers and gesture state. The event then goes
     * to one of three flows: the pressed item, the active gizmo, or the empty canvas.
     * previousPoint is updated last, so getFixedCorner sees the direction of the latest move.
     */
    private final GestureDetector gestureDetector = new GestureDetector() {
        @Override
        public void handleEvent(MotionEvent event) {
            final float x = event.getX();
            final float y = event.getY();
            currentPoint.set(x, y);
            if (toolListener != null) {
                if (state == GestureDetector.GestureDetectorState.DISABLED) {
                    return;
                }
                switch (event.getActionMasked()) {
                    // A second finger cancels a possible shape creation.
                    case MotionEvent.ACTION_POINTER_DOWN:
                        pointerDown = false;
                        if (state == GestureDetector.GestureDetectorState.POSSIBLE) {
                            state = GestureDetector.GestureDetectorState.DEFAULT;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        pointerDown = true;
                        break;
                    case MotionEvent.ACTION_DOWN: {
                        if (state == GestureDetector.GestureDetectorState.DEFAULT) {
                            state = GestureDetector.GestureDetectorState.POSSIBLE;
                        }
                        // Copied because the framework may reuse the event object; a second finger
                        // on a pressed item recycles the copy.
                        downEvent = MotionEvent.obtain(event);
                        pointerDown = true;
                        break;
                    }
                }

                if (pressedItem != null) {
                    switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_POINTER_DOWN:
                            // A second finger drops the pressed item and returns the detector to
                            // DEFAULT.
                            state = GestureDetector.GestureDetectorState.DEFAULT;
                            downEvent.recycle();
                            pressedItem = null;
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // A single-finger drag past addThreshold from the down point starts a
                            // new shape there instead of selecting the pressed item.
                            if (Geom.distance(x, y, downEvent.getX(), downEvent.getY()) > addThreshold && pointerDown) {
                                if (state == GestureDetector.GestureDetectorState.POSSIBLE) {
                                    tryAddShape(x, y, this);
                                    pressedItem = null;
                                }
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            // Either condition selects the item: a press of 500 ms or less, or a
                            // small movement. Selection makes a new enabled gizmo, raises the item
                            // and passes the up event to the gizmo. For example, a 2 s hold that
                            // stayed within addThreshold still selects.
                            if (event.getEventTime() - event.getDownTime() <= longPressTimeout ||
                                    Geom.distance(x, y, downEvent.getX(), downEvent.getY()) < addThreshold) {
                                updateGizmo(pressedItem, true, true);
                                bringToFront(pressedItem);
                                state = GestureDetector.GestureDetectorState.DEFAULT;
                                gestureResult = gizmo.handleTouch(event, settings, false);
                                pressedItem = null;
                                commitItems();
                            }
                            break;
                    }
                } else {
                    //transform event to world pos
                    touchVector.set(x, y);
                    if (settings != null) {
                        settings.viewToImageVector(touchVector);
                    }
                    touchPoint.set(touchVector.x, touchVector.y);
                    if (gizmo != null) {
                        gestureResult = gizmo.handleTouch(event, settings, false);
                        // Delete clears the gizmo before removeItem releases the object, then
                        // commits the removal.
                        if (gestureResult.getGestureType() == ShapeGizmo.GestureType.DELETE) {
                            state = GestureDetector.GestureDetectorState.DEFAULT;
                            SvgCanvasObject canvasObject = gizmo.getCanvasObject();
                            gizmo = null;
                            removeItem(canvasObject);
                            commitItems();
                        }

                        // When the gizmo's result disallows moving, the selection is dropped and
                        // the listener is reset.
                        if (!gestureResult.isMoveEnabled()) {
                            updateGizmo(null, true, true);
                            gestureResult = null;
                            gizmo = null;
                            state = GestureDetector.GestureDetectorState.DEFAULT;
                            if (listener != null) {
                                listener.onReset();
                            }
                        } else {
                            if (!gestureResult.isRotateEnabled()) {
                                SvgCanvasObject activeItem;
                                switch (event.getActionMasked()) {
                                    case MotionEvent.ACTION_DOWN:
                                        // Pressing an item here only marks it pressed. Later
                                        // events take the pressed-item flow, which selects it on
                                        // the up event.
                                        activeItem = findItemAt(touchPoint.x, touchPoint.y);
                                        if (activeItem != null) {
                                            bringToFront(activeItem);
                                            pressedItem = activeItem;
                                        }
                                        break;

                                    case MotionEvent.ACTION_UP:
                                        if (state == GestureDetector.GestureDetectorState.HANDLING) {
                                            ShapeCanvasObject canvasObject = null;
                                            if (gizmo.getCanvasObject().shapeProperties.isLineStroke()) {
                                                canvasObject = (ShapeCanvasObject) gizmo.getCanvasObject();
                                            }

                                            // A zero-length line, start equal to end, is removed
                                            // from items and the selection cleared, with no
                                            // history entry.
                                            if (canvasObject != null && (canvasObject.getStartPoint().x == canvasObject.getEndPoint().x && canvasObject.getStartPoint().y == canvasObject.getEndPoint().y)) {
                                                items.remove(gizmo.getCanvasObject());
                                                gizmo = null;
                                                listener.onUpdate();
                                            } else {
                                                // Up within 500 ms and 100 px of the down point
                                                // counts as a tap and deselects. A longer or farther
                                                // gesture re-enables the gizmo, rebuilds the bitmap
                                                // and commits.
                                                if (event.getEventTime() - event.getDownTime() <= 500 && Geom.distance(downEvent.getX(), downEvent.getY(), event.getX(), event.getY()) <= 100) {
                                                    if (gizmo != null) {
                                                        gizmo = null;
                                                        if (listener != null) {
                                                            listener.onReset();
                                                            listener.onUpdate();
                                                        }
                                                    }
                                                } else {
                                                    if (gizmo != null) {
                                                        gizmo.setEnabled(true);
                                                        gizmo.getCanvasObject().rebuildBitmap();
                                                        commitItems();
                                                        if (listener != null) {
                                                            listener.onUpdate();
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        state = GestureDetector.GestureDetectorState.DEFAULT;
                                        break;
                                    case MotionEvent.ACTION_MOVE:
                                        if (gestureResult != null) {
                                            if (pointerDown) {
                                                // A single-finger drag while still POSSIBLE can
                                                // start another shape even while one is selected.
                                                if (gestureResult.isFlipEnabled()) {
                                                    if (state == GestureDetector.GestureDetectorState.POSSIBLE) {
                                                        tryAddShape(x, y, this);
                                                    }
                                                }
                                            }
                                        }
                                }
                            } else {
                                // Results that allow rotation take over the gesture. Rotate and
                                // drag only refresh the listener; other types raise the item and
                                // schedule a bitmap rebuild.
                                state = GestureDetector.GestureDetectorState.HANDLING;
                                if (gizmo == null || gestureResult.getGestureType() == ShapeGizmo.GestureType.ROTATE || gestureResult.getGestureType() == ShapeGizmo.GestureType.DRAG) {
                                    listener.onUpdate();
                                } else {
                                    bringToFront(gizmo.getCanvasObject());
                                    scheduleUpdate(gizmo.getCanvasObject());
                                }
                            }
                        }
                    } else {
                        SvgCanvasObject activeItem;
                        switch (event.getActionMasked()) {
                            // With no selection, pressing an item marks it pressed and raises it.
                            // Dragging on empty canvas starts a new shape.
                            case MotionEvent.ACTION_DOWN:
                                activeItem = findItemAt(touchPoint.x, touchPoint.y);
                                if (activeItem != null) {
                                    pressedItem = activeItem;
                                    bringToFront(activeItem);
                                }

                                break;

                            case MotionEvent.ACTION_MOVE:

                                if (pointerDown) {
                                    if (state == GestureDetector.GestureDetectorState.POSSIBLE) {
                                        tryAddShape(x, y, this);
                                    }
                                }
                                break;
                        }
                    }
                }
                previousPoint.set(currentPoint);
            }
        }
    };

    public GestureDetector getGestureDetector() {
        return gestureDetector;
    }

    public void setEditListener(DrawingEngine.EditListener listener) {
        this.engineListener = listener;
    }

    @Override
    public void onLayerUpdated(BitmapLayer oldLayer, BitmapLayer newLayer) {
        // Carries opacity, blend mode and visibility to the new layer. It copies the old pixels at
        // full opacity with no blending, then draws the floating shapes on top. Nothing happens
        // unless both layers have valid handles.
        if (oldLayer != null && oldLayer.getBitmapHandle().isValid()) {
            if (newLayer != null && newLayer.getBitmapHandle().isValid()) {
                newLayer.setOpacity(oldLayer.getOpacity());
                newLayer.setBlendMode(oldLayer.getBlendMode());
                newLayer.setVisible(oldLayer.isVisible());

                ThreadContexts.getStateHolder().drawLayer(oldLayer.getBitmapHandle(),
                        1, BlendMode.NONE, newLayer.getBitmapHandle());
                drawItems(newLayer.getBitmapHandle());
            }
        }
    }

    @Override
    public void onDocumentDrawn() {
        // Handles are drawn after the document so they sit above it.
        if (gizmo != null) {
            gizmo.drawHandles();
        }
    }

    /**
     * Returns false and leaves GL state alone when there are no items. Otherwise it sets the
     * normal blend function for the draw and disables GL blending afterwards.
     */
    private boolean drawItems(GlTexture texture) {
        final boolean result;
        if (items.isEmpty()) {
            result = false;
        } else {
            BlendMode.NORMAL.applyBlendFunc();
            ThreadContexts.getStateHolder().drawCanvasObjects(items, texture, view.getContext());
            GlWrapper.disable(GL10.GL_BLEND);
            result = true;
        }
        return result;
    }

    /**
     * Moves toolCallback from the previous model to the new one, so it stays registered on one
     * model at a time.
     */
    public void setToolListener(ShapeModel toolListener) {
        if (this.toolListener != null) {
            this.toolListener.removeListener(toolCallback);
        }
        toolListener.addListener(toolCallback);
        this.toolListener = toolListener;
    }

    /**
     * Colors the selected shape and commits; ignored when nothing is selected.
     */
    public void applyIntValue(int value) {
        if (gizmo != null) {
            gizmo.getCanvasObject().setColor(value);
            commitItems();
            if (listener != null) {
                listener.onUpdate();
            }
        }
    }

    public ShapeModel getActiveProperty() {
        return gizmo == null ? null : gizmo.getCanvasObject().shapeProperties;
    }

    public void setListener(ShapeListener listener) {
        this.listener = listener;
    }

    /**
     * Deep-copies every item so later edits to live items cannot change history; line strokes are
     * copied through ShapeCanvasObject.copyOf. The selection is matched by uuid because the copies
     * are new objects.
     */
    public void commitItems() {
        dirty = true;
        ArrayList<SvgCanvasObject> snapshot = new ArrayList<>();
        SvgCanvasObject selected = null;
        for (SvgCanvasObject src : items) {
            SvgCanvasObject copy;

            if (src.shapeProperties.isLineStroke()) {
                copy = ShapeCanvasObject.copyOf((ShapeCanvasObject) src);
            } else {
                copy = SvgCanvasObject.copy(src);
            }
            if (gizmo != null && copy.uuid.equals(gizmo.getCanvasObject().uuid)) {
                selected = copy;
            }
            snapshot.add(copy);
        }
        history.push(new HistoryState(snapshot, selected));
        if (engineListener != null) {
            engineListener.onEditFlagsChanged(history.canUndo(), history.canRedo());
        }
    }

    public boolean isDirty() {
        return dirty;
    }

    public void undo() {
        if (history.canUndo()) {
            restoreState(history.undo());
        }
    }

    public void redo() {
        if (history.canRedo()) {
            restoreState(history.redo());
        }
    }

    /**
     * Releases the live items, then copies the state's items again so this history entry is
     * untouched by later edits and can be restored again. Each copy's bitmap is rebuilt.
     */
    private void restoreState(HistoryState state) {
        for (CanvasObject item : items) {
            item.release();
        }
        items.clear();
        SvgCanvasObject selectedItem = null;
        for (SvgCanvasObject item : state.items) {
            SvgCanvasObject copy;
            if (item.shapeProperties.isLineStroke()) {
                copy = ShapeCanvasObject.copyOf((ShapeCanvasObject) item);
            } else {
                copy = SvgCanvasObject.copy(item);
            }
            // The selection is found by uuid and then refers to the new copy.
            if (state.selected != null && item.uuid.equals(state.selected.uuid)) {
                selectedItem = copy;
            }
            copy.rebuildBitmap();
            items.add(copy);
        }

        // rebuild items whose texture is no longer valid
        for (SvgCanvasObject object : items) {
            if (object.getTexture() != null && !GlWrapper.isTexture(object.getTexture().textureId)) {
                object.rebuildBitmap();
            }
        }

        // Builds a gizmo for the restored selection; updateGizmo then builds it again and sends
        // the selection callback.
        if(selectedItem != null) {
            if (selectedItem.shapeProperties.isLineStroke()) {
                gizmo = LineGizmo.create(settings, view.getContext(), selectedItem);
            } else {
                gizmo = ShapeGizmo.newInstance(settings, view.getContext(), selectedItem);
            }
            updateGizmo(selectedItem, true, true);
        } else {
            gizmo = null;
            listener.onUpdate();
        }

        listener.onUpdate();
        if (engineListener != null) {
            engineListener.onEditFlagsChanged(history.canUndo(), history.canRedo());
        }
    }

    /**
     * Transforms are taken from the live items, in list order.
     */
    public List<ItemTransform> getTransforms() {
        List<ItemTransform> result = new ArrayList<>();
        for (CanvasObject item : items) {
            result.add(item.getTransform());
        }
        return result;
    }

    /**
     * A new list over the same item objects, so adding to or removing from it does not change
     * items.
     */
    public List<SvgCanvasObject> getItems() {
        return new ArrayList<>(items);
    }


    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    /**
     * Line strokes become a ShapeCanvasObject; other types become an SVG built from the tool
     * model's icon path. Both use the brush color. The new item gets a disabled gizmo without a
     * selection callback, and tryAddShape then puts that gizmo in creating mode.
     */
    private SvgCanvasObject addShape(ShapeModel shapeModel, float downX, float downY) {
        SvgCanvasObject item;
        if (shapeModel.isLineStroke()) {
            item = ShapeCanvasObject.create(context.getBrushColor(), shapeModel, settings);
        } else {
            item = SvgCanvasObject.create(new Svg(view.getContext(), toolListener.getIconPath()), context.getBrushColor(), shapeModel, settings);
        }
        item.setLabel(shapeModel.getType());
        prepareItem(item, downX, downY);
        items.add(item);

        updateGizmo(item, false, false);

        if (listener != null) {
            listener.onShapeAdded(shapeModel);
        }
        return item;
    }

    /**
     * Draws the shapes into the current layer's bitmap and leaves the items list as is.
     */
    public void applyToLayer() {
        final BitmapLayer activeLayer = context.getCurrentLayer();
        if (!items.isEmpty()) {
            ThreadContexts.getStateHolder().drawCanvasObjects(items, activeLayer.getBitmapHandle(), view.getContext());
        }
    }

    /**
     * A null item leaves the current gizmo in place and only refreshes the listener.
     */
    private void updateGizmo(SvgCanvasObject activeItem, boolean notifySelected, boolean enableGizmo) {
        if (activeItem != null) {
            if (activeItem.shapeProperties.isLineStroke()) {
                gizmo = LineGizmo.create(settings, view.getContext(), activeItem);
            } else {
                gizmo = ShapeGizmo.newInstance(settings, view.getContext(), activeItem);
            }
            gizmo.setEnabled(enableGizmo);
        }
        if (listener != null) {
            listener.onUpdate();
            if (activeItem != null && notifySelected) {
                listener.onShapeSelected(activeItem.shapeProperties);
            }
        }
    }

    /**
     * Moves the item to the end of the list: [A, B, C] with A becomes [B, C, A]. Items not in the
     * list are ignored.
     */
    private void bringToFront(SvgCanvasObject item) {
        if (items.contains(item)) {
            int idx = items.indexOf(item);
            if (idx >= 0) {
                items.remove(idx);
                items.add(item);
            }
        }
    }

    /**
     * The item is released after removal, so callers must not use it afterwards.
     */
    private void removeItem(CanvasObject object) {
        items.remove(object);
        if (listener != null) {
            listener.onItemsChanged();
        }
        object.release();
    }

    /**
     * x and y are view coordinates. touchPoint gets their image-space position, which becomes the
     * transform's translation.
     */
    private void prepareItem(SvgCanvasObject item, float x, float y) {
        RectF bounds = new RectF();
        bounds.set(0, view.getHeight(), view.getWidth(), 0);
        settings.viewRectToImage(bounds);
        touchPoint.set(x, y);
        settings.viewToImage(touchPoint);
        // A new line starts with both ends at the touch point, so its length is zero until its
        // handle is dragged. Its rotation cancels the view rotation.
        if (item.shapeProperties.isLineStroke()) {
            ShapeCanvasObject canvasObject = (ShapeCanvasObject) item;
            ItemTransform t = item.getTransform();
            t.scale(1, 1);
            t.translate(touchPoint.x, touchPoint.y);
            t.setRotation(-settings.getRotation());
            canvasObject.setStartPoint(touchPoint);
            canvasObject.setEndPoint(touchPoint);

        } else {
            // Scales the larger side to one world unit: 200 by 100 gives min(0.005, 0.01) = 0.005.
            final float scale = Math.min(1f / item.getWidth(), 1f / item.getHeight());
            item.setPosition(x, y);
            ItemTransform t = item.getTransform();
            t.scale(scale, scale);
            t.translate(touchPoint.x, touchPoint.y);
            t.setRotation(-settings.getRotation());
        }
    }

    /**
     * Expects world coordinates and returns the first hit in list order. Returns null when there
     * is no hit or no settings.
     */
    private SvgCanvasObject findItemAt(float x, float y) {
        if (settings != null) {
            for (SvgCanvasObject item : items) {
                if (item.hitTest(x, y)) {
                    return item;
                }
            }
        }
        return null;
    }


    /**
     * Runs onBegin, so every item is released and removed, not only deselected.
     */
    public void clearSelection() {
        onBegin();
        gizmo = null;
        if (listener != null) {
            listener.onUpdate();
        }
    }

    @Override
    public void onBegin() {
        for (CanvasObject item: items) {
            item.release();
        }
        items.clear();
    }

    /**
     * Both assignments store the posting time, so the throttle counts from when the rebuild was
     * requested. Nothing is posted without a listener.
     */
    private void scheduleUpdate(final SvgCanvasObject item) {
        final long time = System.currentTimeMillis();

        if (listener != null) {
            view.runOnRenderThread(new Runnable() {
                @Override
                public void run() {
                    item.rebuildBitmap();
                    listener.onUpdate();
                    lastUpdateTime = time;
                }
            });
            lastUpdateTime = time;
        }
    }


    /**
     * Five or more items block a new shape with a toast and reset the gesture. Otherwise, once the
     * finger is past addThreshold from the down point, a shape is added there. Its fixed corner is
     * chosen from the drag direction, and the detector switches to HANDLING so no further shape
     * starts in this gesture.
     */
    private void tryAddShape(float x, float y, GestureDetector gestureDetector) {
        if (items.size() > 4) {
            Toast.makeText(view.getContext(), view.getContext().getResources().getString(R.string.cant_add_more_than_five_shapes), Toast.LENGTH_LONG).show();
            gestureDetector.setState(GestureDetector.GestureDetectorState.DEFAULT);
        } else if (Geom.distance(x, y, downEvent.getX(), downEvent.getY()) > addThreshold) {
            SvgCanvasObject item = addShape(new ShapeModel(toolListener), downEvent.getX(), downEvent.getY());
            if(item != null) {
                bringToFront(item);
                item.setCorner(getFixedCorner());
                gizmo.setCreating(true);
            }
            gestureDetector.setState(GestureDetector.GestureDetectorState.HANDLING);
        }
    }

    /**
     * Pins the corner opposite the drag direction: a move from (100,100) to (90,80), left and up,
     * pins BOTTOM_RIGHT. Any move with no change in x or y falls to TOP_LEFT.
     */
    private ShapeGizmo.ShapeFixedCorner getFixedCorner() {
        ShapeGizmo.ShapeFixedCorner corner;

        if (currentPoint.x < previousPoint.x && currentPoint.y < previousPoint.y) {
            corner = ShapeGizmo.ShapeFixedCorner.BOTTOM_RIGHT;
        } else if (currentPoint.x > previousPoint.x && currentPoint.y < previousPoint.y) {
            corner = ShapeGizmo.ShapeFixedCorner.BOTTOM_LEFT;
        } else if (currentPoint.x < previousPoint.x && currentPoint.y > previousPoint.y) {
            corner = ShapeGizmo.ShapeFixedCorner.TOP_RIGHT;
        } else {
            corner = ShapeGizmo.ShapeFixedCorner.TOP_LEFT;
        }


        return corner;
    }

    /**
     * One undo step: copies of every item, plus the copy that was selected or null.
     */
    private class HistoryState {
        SvgCanvasObject selected;
        List<SvgCanvasObject> items;

        HistoryState(List<SvgCanvasObject> items, SvgCanvasObject selected) {
            this.items = items;
            this.selected = selected;
        }
    }

    /**
     * Events this tool sends to its screen about redraws, added shapes, resets, selection and
     * removed items.
     */
    public interface ShapeListener {
        void onUpdate();

        void onShapeAdded(ShapeModel shapeModel);

        void onReset();

        void onShapeSelected(ShapeModel shapeModel);

        void onItemsChanged();
    }

}
