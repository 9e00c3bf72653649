/*
 * Manages canvas items placed over the current layer. It adds images, finds the topmost item under
 * a touch, hands touches to a gizmo for the selected item, and draws all items onto a layer
 * texture. The objects list sets both draw order and hit order, with the last entry on top, so
 * each press or selection moves its item to the end. The gesture detector maps view points into
 * image space, holds a press until it becomes a tap or a drag, and otherwise forwards events to
 * the gizmo; the listener hears of additions, changes and removals.
 */
package com.renlenex.draw.engine.canvasobjects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.opengl.GLES20;
import android.util.TypedValue;
import android.view.MotionEvent;

import com.renlenex.draw.engine.BlendMode;
import com.renlenex.draw.engine.EngineTool;
import com.renlenex.draw.engine.Project;
import com.renlenex.draw.engine.canvasobjects.gizmo.GizmoState;
import com.renlenex.draw.engine.canvasobjects.gizmo.ItemGizmo;
import com.renlenex.draw.engine.gesture.GestureDetector;
import com.renlenex.draw.engine.state.layer.BitmapLayer;
import com.renlenex.draw.engine.view.DrawingView;
import com.renlenex.draw.util.FileUtils;
import com.renlenex.draw.util.Geom;
import com.renlenex.draw.util.math.Vector2;
import garteto.viewport.MatrixController;
import garteto.bf.GlWrapper;
import garteto.bf.ThreadContexts;
import garteto.texture.GlTexture;
import garteto.canvas.LayerStack;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class CanvasObjectsTool extends EngineTool {
    private CanvasObjectsListener listener;
    /**
     * Milliseconds; an up event within this time after its down counts as a tap.
     */
    private long longPressTimeout;
    /**
     * Handle for the selected item; selectObject creates it, and it is dropped when its item is
     * removed.
     */
    private ItemGizmo gizmo;
    /**
     * Result of the latest event given to the gizmo; its flags decide which branch the gesture
     * detector takes next.
     */
    private GizmoState gizmoResult;
    private final GestureDetector gestureDetector = new GestureDetector() {
        @Override
        public void handleEvent(MotionEvent event) {
            // Raw view coordinates; the slop check compares them with the saved down event, which
            // is also in view space.
            float x = event.getX();
            float y = event.getY();
            // A pressed object means a down landed on an item and the gesture has not yet become a
            // tap or a drag.
            if (CanvasObjectsTool.this.pressedObject != null) {
                switch (event.getActionMasked()) {
                    // Case 1 is ACTION_UP. The press ends here either way, so the state resets and
                    // the saved down event is recycled.
                    case 1:
                        // a quick tap selects the pressed object
                        if (event.getEventTime() - event.getDownTime() <= CanvasObjectsTool.this.longPressTimeout) {
                            CanvasObjectsTool.this.selectObject(CanvasObjectsTool.this.pressedObject);
                            CanvasObjectsTool.this.moveToTop(CanvasObjectsTool.this.pressedObject);
                            CanvasObjectsTool.this.gizmoResult = CanvasObjectsTool.this.gizmo.onTouchEvent(event, CanvasObjectsTool.this.settings, false);
                        }
                        state = GestureDetectorState.DEFAULT;
                        CanvasObjectsTool.this.pressedObject = null;
                        CanvasObjectsTool.this.downEvent.recycle();
                        break;
                    // Case 2 is ACTION_MOVE. Once the finger has moved at least touchSlop from the
                    // down point, the saved down is replayed to the new gizmo with the true flag
                    // and then the current move, so the drag starts from where the finger first
                    // touched.
                    case 2:
                        // dragging past the touch slop starts moving the pressed object
                        if (Geom.distance(x, y, CanvasObjectsTool.this.downEvent.getX(), CanvasObjectsTool.this.downEvent.getY()) >= CanvasObjectsTool.this.touchSlop) {
                            state = GestureDetectorState.HANDLING;
                            CanvasObjectsTool.this.selectObject(CanvasObjectsTool.this.pressedObject);
                            CanvasObjectsTool.this.moveToTop(CanvasObjectsTool.this.pressedObject);
                            CanvasObjectsTool.this.gizmo.onTouchEvent(CanvasObjectsTool.this.downEvent, CanvasObjectsTool.this.settings, true);
                            CanvasObjectsTool.this.gizmoResult = CanvasObjectsTool.this.gizmo.onTouchEvent(event, CanvasObjectsTool.this.settings, false);
                            CanvasObjectsTool.this.pressedObject = null;
                            CanvasObjectsTool.this.downEvent.recycle();
                        }
                        break;
                    // Case 5 is ACTION_POINTER_DOWN: a second finger cancels the pending press
                    // without selecting anything.
                    case 5:
                        state = GestureDetectorState.DEFAULT;
                        CanvasObjectsTool.this.downEvent.recycle();
                        CanvasObjectsTool.this.pressedObject = null;
                        break;
                    default:
                        break;
                }
            } else {
                // Without a pending press, the point is converted to image space, where hitTest
                // works; with no settings it stays in view coordinates.
                CanvasObjectsTool.this.touchVector.set(x, y);
                if (CanvasObjectsTool.this.settings != null) {
                    CanvasObjectsTool.this.settings.viewToImageVector(CanvasObjectsTool.this.touchVector);
                }
                CanvasObjectsTool.this.touchPoint.set(CanvasObjectsTool.this.touchVector.x, CanvasObjectsTool.this.touchVector.y);
                if (CanvasObjectsTool.this.gizmo != null) {
                    CanvasObjectsTool.this.gizmoResult = CanvasObjectsTool.this.gizmo.onTouchEvent(event, CanvasObjectsTool.this.settings, false);
                    // When the gizmo reports isScaleEnabled, its item is removed from the list,
                    // its file is deleted and the gizmo is dropped.
                    if (CanvasObjectsTool.this.gizmoResult.isScaleEnabled()) {
                        state = GestureDetectorState.DEFAULT;
                        CanvasObject object = CanvasObjectsTool.this.gizmo.getItem();
                        CanvasObjectsTool.this.gizmo = null;
                        CanvasObjectsTool.this.removeObject(object);
                    }
                    // A result without move enabled treats the touch as off the gizmo.
                    // selectObject(null) only notifies the listener and leaves the gizmo assigned;
                    // a down on an item then starts a new pending press.
                    if (!CanvasObjectsTool.this.gizmoResult.isMoveEnabled()) {
                        CanvasObjectsTool.this.selectObject(null);
                        CanvasObjectsTool.this.gizmoResult = null;
                        state = GestureDetectorState.DEFAULT;
                        switch (event.getActionMasked()) {
                            case 0:
                                CanvasObject object = CanvasObjectsTool.this.findObjectAt(CanvasObjectsTool.this.touchPoint.x, CanvasObjectsTool.this.touchPoint.y);
                                if (object != null) {
                                    CanvasObjectsTool.this.pressedObject = object;
                                    CanvasObjectsTool.this.downEvent = MotionEvent.obtain(event);
                                    CanvasObjectsTool.this.moveToTop(object);
                                    state = GestureDetectorState.POSSIBLE;
                                    break;
                                }
                                state = GestureDetectorState.DEFAULT;
                                break;
                            default:
                                break;
                        }
                    } else if (!CanvasObjectsTool.this.gizmoResult.isRotateEnabled()) {
                        state = GestureDetectorState.DEFAULT;
                        switch (event.getActionMasked()) {
                            case 0:
                                CanvasObject object = CanvasObjectsTool.this.findObjectAt(CanvasObjectsTool.this.touchPoint.x, CanvasObjectsTool.this.touchPoint.y);
                                if (object != null) {
                                    CanvasObjectsTool.this.moveToTop(object);
                                    CanvasObjectsTool.this.pressedObject = object;
                                    CanvasObjectsTool.this.downEvent = MotionEvent.obtain(event);
                                    state = GestureDetectorState.POSSIBLE;
                                }
                                break;
                            default:
                                break;
                        }
                    } else {
                        state = GestureDetectorState.HANDLING;
                        CanvasObjectsTool.this.moveToTop(CanvasObjectsTool.this.gizmo.getItem());
                        if (CanvasObjectsTool.this.listener != null) {
                            CanvasObjectsTool.this.listener.onObjectsChanged();
                        }
                    }
                } else {
                    // No gizmo yet: only a down on an item matters, and it becomes a pending
                    // press.
                    switch (event.getActionMasked()) {
                        case 0:
                            CanvasObject object = CanvasObjectsTool.this.findObjectAt(CanvasObjectsTool.this.touchPoint.x, CanvasObjectsTool.this.touchPoint.y);
                            if (object != null) {
                                state = GestureDetectorState.POSSIBLE;
                                CanvasObjectsTool.this.pressedObject = object;
                                CanvasObjectsTool.this.moveToTop(object);
                                CanvasObjectsTool.this.downEvent = MotionEvent.obtain(event);
                                break;
                            }
                            state = GestureDetectorState.DEFAULT;
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    };
    /**
     * Copy of the down event owned by this tool; it is obtained when a press starts and recycled
     * when the press ends.
     */
    private MotionEvent downEvent;
    private Project project;
    private PointF touchPoint;
    private Vector2 touchVector;
    private float touchSlop;
    /**
     * Draw order, last drawn on top; findObjectAt scans from the end so hits match what is
     * visible.
     */
    private ArrayList<CanvasObject> objects;
    /**
     * Item under the current down, or null when no press is pending.
     */
    private CanvasObject pressedObject;

    public CanvasObjectsTool(LayerStack layerStack, DrawingView view, MatrixController context, Project project) {
        super(layerStack, view, context);
        this.project = project;
        this.touchPoint = new PointF();
        this.touchVector = new Vector2();
        // 10dp touch slop
        this.touchSlop = TypedValue.applyDimension(1, 10.0f, view.getResources().getDisplayMetrics());
        this.longPressTimeout = 500;
        this.objects = new ArrayList();
    }

    public GestureDetector getGestureDetector() {
        return this.gestureDetector;
    }

    @Override
    public void onLayerUpdated(BitmapLayer source, BitmapLayer layer) {
        if (source != null && source.getBitmapHandle().isValid() && layer != null && layer.getBitmapHandle().isValid()) {
            layer.setOpacity(source.getOpacity());
            layer.setBlendMode(source.getBlendMode());
            layer.setVisible(source.isVisible());
            ThreadContexts.getStateHolder().drawLayer(source.getBitmapHandle(), 1.0f, BlendMode.NONE, layer.getBitmapHandle());
            drawObjects(layer.getBitmapHandle());
        }
    }

    @Override
    public void onReset() {
        if (this.gizmo != null) {
            this.gizmo.reset();
        }
    }

    /**
     * Returns false and changes no GL state when there are no items; otherwise draws them in list
     * order with normal blending.
     */
    private boolean drawObjects(GlTexture texture) {
        if (this.objects.isEmpty()) {
            return false;
        }
        BlendMode.NORMAL.applyBlendFunc();
        ThreadContexts.getStateHolder().drawObjects(this.objects, texture);
        // GL_BLEND
        GlWrapper.disable(GLES20.GL_BLEND);
        return true;
    }

    public void setListener(CanvasObjectsListener listener) {
        this.listener = listener;
    }

    /**
     * One file per item, in list order, named by the item's name, which addImage sets to a random
     * UUID.
     */
    public List<File> getObjectFiles(File directory) {
        List<File> files = new ArrayList();
        for (CanvasObject object : this.objects) {
            files.add(new File(directory, object.getName()));
        }
        return files;
    }

    public List<ItemTransform> getTransforms() {
        List<ItemTransform> transforms = new ArrayList();
        for (CanvasObject object : this.objects) {
            transforms.add(object.getTransform());
        }
        return transforms;
    }

    public int getObjectCount() {
        return this.objects != null ? this.objects.size() : 0;
    }

    /**
     * Returns -2 when bitmap is null or cannot be turned into an object, and 0 otherwise. The uri
     * is copied to a file in srcDirectory named by the new UUID. Only when the copy succeeds is
     * the item fitted, added on top, selected and announced; otherwise its texture is released.
     */
    public int addImage(Context context, File srcDirectory, Uri uri, Bitmap bitmap) {
        if (bitmap != null) {
            CanvasObject object = BitmapCanvasObject.fromBitmap(bitmap);
            if (object == null) {
                return -2;
            }
            object.setName(UUID.randomUUID().toString());
            if (FileUtils.copyUriToFile(context, uri, new File(srcDirectory, object.getName()))) {
                fitToCanvas(object);
                this.objects.add(object);
                selectObject(object);
                if (this.listener != null) {
                    this.listener.onObjectAdded();
                }
            } else {
                object.release();
            }
            return 0;
        }
        return -2;
    }

    /**
     * Draws every item into the current layer's bitmap in list order; the list itself is left as
     * it is.
     */
    public void commitToLayer() {
        BitmapLayer layer = this.context.getCurrentLayer();
        if (!this.objects.isEmpty()) {
            ThreadContexts.getStateHolder().drawObjects(this.objects, layer.getBitmapHandle());
        }
    }

    /**
     * A non-null object gets a fresh gizmo, while null keeps the current one; the listener is
     * notified in both cases.
     */
    private void selectObject(CanvasObject object) {
        if (object != null) {
            this.gizmo = ItemGizmo.create(this.settings, this.view.getContext(), object);
        }
        if (this.listener != null) {
            this.listener.onObjectsChanged();
        }
    }

    /**
     * Moves the item to the end of the list so it is drawn last and hit first; an item not in the
     * list is ignored.
     */
    private void moveToTop(CanvasObject object) {
        if (this.objects.contains(object)) {
            int index = this.objects.indexOf(object);
            if (index >= 0) {
                this.objects.remove(index);
                this.objects.add(object);
            }
        }
    }

    /**
     * Removes the item, notifies the listener, releases its texture, then deletes its file, found
     * by name, from the project's objects directory.
     */
    private void removeObject(CanvasObject object) {
        this.objects.remove(object);
        if (this.listener != null) {
            this.listener.onObjectRemoved();
        }
        object.release();
        new File(this.project.getObjectsDir(), object.getName()).delete();
    }

    /**
     * Maps the view's rectangle into image space, then scales the item to half of what would fit
     * there and centres it on that area. For an area of 1000 by 800 and an item of 2000 by 1000,
     * scale is min(0.5, 0.8) / 2 = 0.25. Because scale multiplies the current scale, the fit
     * assumes a fresh transform.
     */
    private void fitToCanvas(CanvasObject object) {
        RectF rectF = new RectF();
        rectF.set(0.0f, this.view.getHeight(), this.view.getWidth(), 0.0f);
        this.settings.viewRectToImage(rectF);
        float scale = Math.min(rectF.width() / object.getWidth(), rectF.height() / object.getHeight()) / 2.0f;
        ItemTransform transform = object.getTransform();
        transform.scale(scale, scale);
        transform.translate(rectF.centerX(), rectF.centerY());
        transform.setRotation(-this.settings.getRotation());
    }

    /**
     * Flips and quarter-turn rotations act only on the selected item through its gizmo; with no
     * gizmo they do nothing.
     */
    public void flipHorizontal() {
        if (this.gizmo != null) {
            this.gizmo.flipHorizontal(this.settings);
            if (this.listener != null) {
                this.listener.onObjectsChanged();
            }
        }
    }

    public void flipVertical() {
        if (this.gizmo != null) {
            this.gizmo.flipVertical(this.settings);
            if (this.listener != null) {
                this.listener.onObjectsChanged();
            }
        }
    }

    public void rotateLeft() {
        if (this.gizmo != null) {
            this.gizmo.rotate(-90);
            if (this.listener != null) {
                this.listener.onObjectsChanged();
            }
        }
    }

    public void rotateRight() {
        if (this.gizmo != null) {
            this.gizmo.rotate(90);
            if (this.listener != null) {
                this.listener.onObjectsChanged();
            }
        }
    }

    /**
     * Returns null when settings is null; otherwise the last hit in list order, the topmost drawn.
     */
    private CanvasObject findObjectAt(float x, float y) {
        if (this.settings == null) {
            return null;
        }
        for (int i = this.objects.size() - 1; i >= 0; i--) {
            CanvasObject object = this.objects.get(i);
            if (object.hitTest(x, y)) {
                return object;
            }
        }
        return null;
    }

    @Override
    public void onBegin() {
        for (CanvasObject object : this.objects) {
            object.release();
        }
        this.objects.clear();
    }

    /**
     * onObjectsChanged fires on selection, gizmo handling, flips and rotations; the other two fire
     * in addImage and on removal.
     */
    public interface CanvasObjectsListener {
        void onObjectAdded();

        void onObjectsChanged();

        void onObjectRemoved();
    }
}
