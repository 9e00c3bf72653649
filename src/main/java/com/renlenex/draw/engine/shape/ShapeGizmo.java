package com.renlenex.draw.engine.shape;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.renlenex.draw.engine.canvasobjects.ItemTransform;
import com.renlenex.draw.engine.canvasobjects.ShapeCanvasObject;
import com.renlenex.draw.engine.canvasobjects.SvgCanvasObject;
import com.renlenex.draw.engine.canvasobjects.gizmo.GizmoState;
import com.renlenex.draw.util.Geom;

import garteto.bf.ThreadContexts;
import garteto.resources.R;
import garteto.texture.GlTexture;
import garteto.viewport.MatrixController;

/**
 * The handles of the selected shape. Handle positions are in screen coordinates: the delete handle
 * (computeHandlePosition) and the resize handle (computeOppositePosition, the corner opposite the
 * shape's fixed corner, or a line's end). A touch on the delete handle deletes the shape, a drag
 * of the resize handle resizes (or, for a line, turns) it, a drag inside moves it; a touch outside
 * leaves the shape.
 */
public abstract class ShapeGizmo {

    public enum GestureType {
        NONE, DELETE, ROTATE, DRAG, SCALE
    }

    /** The corner that stays where it is while a new shape is drawn out. */
    public enum ShapeFixedCorner {
        TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT
    }

    protected final SvgCanvasObject canvasObject;
    protected MatrixController matrix;
    protected final PointF tempPoint = new PointF();
    /** [0] the resize handle, [1] the delete handle, in screen coordinates. */
    protected final PointF[] handlePositions = {new PointF(), new PointF()};
    protected final PointF corner1 = new PointF();
    protected final PointF corner2 = new PointF();
    protected final PointF corner3 = new PointF();
    protected final PointF corner4 = new PointF();
    protected final float curveOffset;
    protected GlTexture borderTexture;
    protected GlTexture startHandleTexture;
    protected GlTexture endHandleTexture;
    protected boolean handlesVisible = true;

    private final float touchRadius;
    private final PointF lastTouch = new PointF();
    private final PointF offset = new PointF();
    private GestureType gesture = GestureType.NONE;
    private boolean creating;

    protected ShapeGizmo(MatrixController matrix, Context context, SvgCanvasObject canvasObject) {
        this.matrix = matrix;
        this.canvasObject = canvasObject;
        curveOffset = context.getResources().getDimension(R.dimen.gizmo_border_width);
        touchRadius = context.getResources().getDimension(R.dimen.gizmo_handle_touch_radius);
        borderTexture = GlTexture.fromResource(context.getResources(), R.drawable.gizmo_border);
        startHandleTexture = GlTexture.fromResource(context.getResources(), R.drawable.gizmo_handle_delete);
        endHandleTexture = GlTexture.fromResource(context.getResources(), R.drawable.gizmo_handle_resize);
    }

    /** The gizmo for the shape: LineGizmo for a line, else one for a box-shaped SVG. */
    public static ShapeGizmo newInstance(MatrixController matrix, Context context, SvgCanvasObject canvasObject) {
        if (canvasObject instanceof ShapeCanvasObject) {
            return LineGizmo.create(matrix, context, canvasObject);
        }
        return new BoxGizmo(matrix, context, canvasObject);
    }

    /** Sets the shape from the resize handle's position. */
    protected abstract void refresh();

    /** Sets the shape from the resize handle while that handle is dragged. */
    protected abstract void refreshLine();

    protected abstract void onLayerChanged(MatrixController layerWorld);

    protected abstract void onGesture(GestureType gestureType, MatrixController world);

    protected abstract void resetOffset(PointF offset, float width, float height);

    /** The delete handle's position, in world coordinates. */
    protected abstract void computeHandlePosition(PointF position);

    /** The resize handle's position, in world coordinates. */
    protected abstract void computeOppositePosition(PointF position);

    public abstract void drawHandles();

    public SvgCanvasObject getCanvasObject() {
        return canvasObject;
    }

    /** While creating, every move drags the resize handle, as the finger draws the shape out. */
    public void setCreating(boolean creating) {
        this.creating = creating;
    }

    public void setEnabled(boolean enabled) {
        handlesVisible = enabled;
    }

    public GizmoState handleTouch(MotionEvent event, MatrixController world, boolean snap) {
        matrix = world;
        onLayerChanged(world);
        GizmoState state = new GizmoState();
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                gesture = creating ? GestureType.SCALE : hit(x, y);
                lastTouch.set(x, y);
                resetOffset(offset, canvasObject.getWidth(), canvasObject.getHeight());
                break;
            case MotionEvent.ACTION_MOVE:
                if (creating) {
                    gesture = GestureType.SCALE;
                }
                if (gesture == GestureType.SCALE || gesture == GestureType.ROTATE) {
                    handlePositions[0].set(x + offset.x, y + offset.y);
                    if (gesture == GestureType.ROTATE) {
                        refreshLine();
                    } else {
                        refresh();
                    }
                } else if (gesture == GestureType.DRAG) {
                    moveBy(x, y);
                }
                lastTouch.set(x, y);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                creating = false;
                break;
        }
        onGesture(gesture, world);
        state.setGestureType(gesture);
        state.setSnapEnabled(snap);
        // A touch that falls on neither the shape nor a handle leaves the shape.
        state.setMoveEnabled(gesture != GestureType.NONE);
        // While a handle or the shape is dragged, the gizmo owns the gesture.
        state.setRotateEnabled(gesture == GestureType.SCALE || gesture == GestureType.ROTATE || gesture == GestureType.DRAG);
        state.setScaleEnabled(gesture == GestureType.SCALE);
        return state;
    }

    /** The screen position of an image point; imageToView gives the GL view's, with y up. */
    protected void imageToScreen(PointF point) {
        matrix.imageToView(point);
        point.y = matrix.getHeight() - point.y;
    }

    private GestureType hit(float x, float y) {
        computeHandlePosition(tempPoint);
        imageToScreen(tempPoint);
        if (handlesVisible && Geom.distance(x, y, tempPoint.x, tempPoint.y) <= touchRadius) {
            return GestureType.DELETE;
        }
        computeOppositePosition(tempPoint);
        imageToScreen(tempPoint);
        if (handlesVisible && Geom.distance(x, y, tempPoint.x, tempPoint.y) <= touchRadius) {
            offset.set(tempPoint.x - x, tempPoint.y - y);
            return canvasObject instanceof ShapeCanvasObject ? GestureType.ROTATE : GestureType.SCALE;
        }
        tempPoint.set(x, y);
        matrix.viewToImage(tempPoint);
        return canvasObject.hitTest(tempPoint.x, tempPoint.y) ? GestureType.DRAG : GestureType.NONE;
    }

    private void moveBy(float x, float y) {
        PointF from = new PointF(lastTouch.x, lastTouch.y);
        matrix.viewToImage(from);
        tempPoint.set(x, y);
        matrix.viewToImage(tempPoint);
        float dx = tempPoint.x - from.x;
        float dy = tempPoint.y - from.y;
        if (canvasObject instanceof ShapeCanvasObject) {
            ((ShapeCanvasObject) canvasObject).translate(dx, dy);
        }
        canvasObject.getTransform().translate(dx, dy);
    }

    /**
     * The gizmo of an SVG shape: a box whose fixed corner stays while the opposite corner follows
     * the resize handle.
     */
    private static class BoxGizmo extends ShapeGizmo {
        private final PointF fixed = new PointF();

        BoxGizmo(MatrixController matrix, Context context, SvgCanvasObject canvasObject) {
            super(matrix, context, canvasObject);
        }

        /** The world position of the box corner given by its signs (-1 or 1 on each axis). */
        private void corner(float signX, float signY, PointF out) {
            ItemTransform t = canvasObject.getTransform();
            out.set(signX * canvasObject.getWidth() / 2f, signY * canvasObject.getHeight() / 2f);
            t.buildMatrix();
            t.transformPoint(out);
        }

        /**
         * The signs of the fixed corner: the box corner that lies farthest toward the named
         * corner of the screen, whichever way the view turns or flips the image.
         */
        private float[] fixedSigns() {
            ShapeFixedCorner c = canvasObject.getCorner();
            boolean left = c == ShapeFixedCorner.TOP_LEFT || c == ShapeFixedCorner.BOTTOM_LEFT;
            boolean top = c == ShapeFixedCorner.TOP_LEFT || c == ShapeFixedCorner.TOP_RIGHT;
            float[] best = {-1, -1};
            float bestScore = -Float.MAX_VALUE;
            PointF p = new PointF();
            for (int sx = -1; sx <= 1; sx += 2) {
                for (int sy = -1; sy <= 1; sy += 2) {
                    corner(sx, sy, p);
                    imageToScreen(p);
                    float score = (left ? -p.x : p.x) + (top ? -p.y : p.y);
                    if (score > bestScore) {
                        bestScore = score;
                        best = new float[] {sx, sy};
                    }
                }
            }
            return best;
        }

        @Override
        protected void refresh() {
            float[] signs = fixedSigns();
            corner(signs[0], signs[1], fixed);
            tempPoint.set(handlePositions[0]);
            matrix.viewToImage(tempPoint);
            ItemTransform t = canvasObject.getTransform();
            t.setTranslate((fixed.x + tempPoint.x) / 2f, (fixed.y + tempPoint.y) / 2f);
            t.setScale(Math.max(1f, Math.abs(tempPoint.x - fixed.x)) / canvasObject.getWidth(),
                    Math.max(1f, Math.abs(tempPoint.y - fixed.y)) / canvasObject.getHeight());
        }

        @Override
        protected void refreshLine() {
            refresh();
        }

        @Override
        protected void onLayerChanged(MatrixController layerWorld) {
        }

        @Override
        protected void onGesture(GestureType gestureType, MatrixController world) {
        }

        @Override
        protected void resetOffset(PointF offset, float width, float height) {
            offset.set(0, 0);
        }

        @Override
        protected void computeHandlePosition(PointF position) {
            float[] signs = fixedSigns();
            corner(signs[0], -signs[1], position);
        }

        @Override
        protected void computeOppositePosition(PointF position) {
            float[] signs = fixedSigns();
            corner(-signs[0], -signs[1], position);
        }

        @Override
        public void drawHandles() {
            if (!handlesVisible) {
                return;
            }
            corner(-1, -1, corner1);
            corner(1, -1, corner2);
            corner(1, 1, corner3);
            corner(-1, 1, corner4);
            PointF[] corners = {corner1, corner2, corner3, corner4};
            for (PointF c : corners) {
                matrix.imageToView(c);
            }
            float tileWidth = borderTexture.width * curveOffset / borderTexture.height;
            for (int i = 0; i < 4; i++) {
                PointF a = corners[i];
                PointF b = corners[(i + 1) % 4];
                ThreadContexts.getStateHolder().drawCurve(borderTexture, matrix, a.x, a.y,
                        a.x + (b.x - a.x) / 3f, a.y + (b.y - a.y) / 3f, a.x + 2 * (b.x - a.x) / 3f, a.y + 2 * (b.y - a.y) / 3f,
                        b.x, b.y, Geom.distanceBetween(a, b), tileWidth);
            }
            computeHandlePosition(tempPoint);
            matrix.imageToView(tempPoint);
            ThreadContexts.getStateHolder().drawHandle(matrix, startHandleTexture, tempPoint.x, tempPoint.y);
            computeOppositePosition(tempPoint);
            matrix.imageToView(tempPoint);
            ThreadContexts.getStateHolder().drawHandle(matrix, endHandleTexture, tempPoint.x, tempPoint.y);
        }
    }
}
