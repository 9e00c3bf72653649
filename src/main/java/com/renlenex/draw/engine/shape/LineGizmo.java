/*
 * Edits a straight-line shape on the canvas. The drag handle's screen position becomes the line's
 * end point, length and angle, and the selection border and two handles are drawn around the line.
 * updateLine reads handlePositions[0] from the base gizmo, so refresh and refreshLine both rebuild
 * the line from wherever that handle was last placed. Handle placement and drawing both shift the
 * start handle sideways from the start point by lineOffset pixels converted to world units, so the
 * two must change together. Layer changes and gestures are no-ops for lines, and the base offset
 * is always zeroed.
 */
package com.renlenex.draw.engine.shape;

import android.content.Context;
import android.graphics.PointF;

import com.renlenex.draw.engine.canvasobjects.ItemTransform;
import com.renlenex.draw.engine.canvasobjects.ShapeCanvasObject;
import com.renlenex.draw.engine.canvasobjects.SvgCanvasObject;
import com.renlenex.draw.util.Geom;
import com.renlenex.draw.util.math.MathUtils;

import garteto.bf.ThreadContexts;
import garteto.resources.R;
import garteto.viewport.MatrixController;

public class LineGizmo extends ShapeGizmo {

    /**
     * Distance in pixels between the start point and its handle, read once from resources.
     */
    private float lineOffset;

    public static LineGizmo create(MatrixController worldMatrix, Context context, SvgCanvasObject canvasObject) {
        return new LineGizmo(worldMatrix, context, canvasObject);
    }

    private LineGizmo(MatrixController world, Context context, SvgCanvasObject canvasObject) {
        super(world, context, canvasObject);
        // getDimension returns pixels; it is divided by the view scale below before being added to
        // world-space points.
        lineOffset = context.getResources().getDimension(R.dimen.line_handle_offset);
    }

    @Override
    protected void refresh() {
        updateLine();
    }

    /**
     * The handle's view position is mapped to image space and becomes the new end point. The
     * transform gets the start-to-end length as its x scale and the angle in degrees. Example:
     * start (0,0) and handle mapped to (3,4) give scale 5 and rotation of about 53.13 degrees. The
     * start point does not move here.
     */
    private void updateLine() {
        ItemTransform t = canvasObject.getTransform();
        tempPoint.set(handlePositions[0].x, handlePositions[0].y);
        matrix.viewToImage(tempPoint);

        float rotation = (float) Math.atan2(tempPoint.y - ((ShapeCanvasObject) canvasObject).getStartPoint().y, tempPoint.x - ((ShapeCanvasObject) canvasObject).getStartPoint().x);
        float scale = (float) Math.hypot(tempPoint.x - ((ShapeCanvasObject) canvasObject).getStartPoint().x, tempPoint.y - ((ShapeCanvasObject) canvasObject).getStartPoint().y);

        ((ShapeCanvasObject) canvasObject).setEndPoint(tempPoint);
        t.setScale(scale, 1);
        t.setRotation((float) Math.toDegrees(rotation));
    }

    @Override
    protected void refreshLine() {
        updateLine();
    }

    @Override
    protected void onLayerChanged(MatrixController layerWorld) {
        //do nothing
    }

    @Override
    protected void onGesture(GestureType gestureType, MatrixController world) {
        //do nothing
    }

    /**
     * Lines keep no offset: width and height are ignored and the offset is zeroed.
     */
    @Override
    protected void resetOffset(PointF offset, float width, float height) {
        offset.set(0, 0);
    }

    @Override
    protected void computeHandlePosition(PointF t) {
        final float rotationA = canvasObject.getTransform().getRotation();
        float cosR = MathUtils.cos(rotationA);
        float sinR = MathUtils.sin(rotationA);
        // Converts pixels to world units. A 24 px offset at view scale 2 gives 12 world units, so
        // the handle stays the same distance from the line on screen at any zoom.
        final float worldOffset = lineOffset / matrix.getScale();
        float offsetX = cosR * worldOffset;
        float offsetY = sinR * worldOffset;
        // The offsets are crossed: x moves by -sin*worldOffset and y by -cos*worldOffset. With
        // rotation 0 the handle lands at (start.x, start.y - worldOffset), the same spot
        // drawHandles draws the start handle.
        t.set(((ShapeCanvasObject) canvasObject).getStartPoint().x - offsetY, ((ShapeCanvasObject) canvasObject).getStartPoint().y - offsetX);
    }

    @Override
    protected void computeOppositePosition(PointF position) {
        // The opposite point is the end point itself, copied into the caller's PointF.
        position.set(((ShapeCanvasObject) canvasObject).getEndPoint().x, ((ShapeCanvasObject) canvasObject).getEndPoint().y);
    }

    /**
     * After obtaining the handle coordinates transform them into screen coordinates and draw it.
     */
    @Override
    public void drawHandles() {
        if (handlesVisible) {
            final float size = canvasObject.shapeProperties.getValue("size");
            final ShapeCanvasObject co = (ShapeCanvasObject) canvasObject;
            final float rotation = co.getTransform().getRotation();
            final float viewRotation = matrix.getRotation();
            final PointF startPoint = co.getStartPoint();
            final PointF endPoint = co.getEndPoint();
            final float cosA = MathUtils.cos(rotation + viewRotation);
            final float sinOffset = MathUtils.sin(viewRotation + rotation) * curveOffset;
            final float cosOffset = cosA * curveOffset;
            // Half the stroke size in world units, raised to the size node's minimum. Example:
            // size 20 at scale 2 gives 5, and with a minimum of 8 it becomes 8.
            float sz = size / 2 / matrix.getScale();

            if (sz < canvasObject.shapeProperties.findNode("size").minimum) {
                sz = canvasObject.shapeProperties.findNode("size").minimum;
            }
            // dx and dy spread the border across the line's width. dcx and dcy repeat the sideways
            // shift of the start handle, so the border encloses that handle.
            final float dx = MathUtils.cos(rotation) * sz;
            final float dy = MathUtils.sin(rotation) * sz;
            final float dcx = MathUtils.cos(rotation) * lineOffset / matrix.getScale();
            final float dcy = MathUtils.sin(rotation) * lineOffset / matrix.getScale();
            corner1.set(startPoint.x - dx - dcy, startPoint.y + dy - dcx);
            corner2.set(startPoint.x + dx - dcy, startPoint.y - dy - dcx);
            corner3.set(endPoint.x + dx, endPoint.y - dy);
            corner4.set(endPoint.x - dx, endPoint.y + dy);
            // Corners are built in world space and mapped to view space here, because the curves
            // and their control offsets are drawn in view space using object rotation plus view
            // rotation.
            matrix.imageToView(corner1);
            matrix.imageToView(corner2);
            matrix.imageToView(corner3);
            matrix.imageToView(corner4);
            // bRadius is the long side along the line and sRadius the short side across it. Each
            // curve gets the radius of the side it spans.
            float bRadius = Geom.distanceBetween(corner2, corner3);
            float sRadius = Geom.distanceBetween(corner1, corner2);
            // Keeps the border texture's aspect ratio at curveOffset height. A 64x32 texture with
            // curveOffset 10 gives a width of 20.
            float selectionArrowWidth = borderTexture.width * curveOffset / borderTexture.height;
            ThreadContexts.getStateHolder().drawCurve(borderTexture, matrix,
                    corner1.x, corner1.y,
                    corner1.x - sinOffset, corner1.y - cosOffset,
                    corner2.x - sinOffset, corner2.y - cosOffset,
                    corner2.x, corner2.y, sRadius, selectionArrowWidth);
            ThreadContexts.getStateHolder().drawCurve(borderTexture, matrix,
                    corner2.x, corner2.y,
                    corner2.x - cosOffset, corner2.y + sinOffset,
                    corner3.x - cosOffset, corner3.y + sinOffset,
                    corner3.x, corner3.y, bRadius, selectionArrowWidth);
            ThreadContexts.getStateHolder().drawCurve(borderTexture, matrix,
                    corner3.x, corner3.y,
                    corner3.x + sinOffset, corner3.y + cosOffset,
                    corner4.x + sinOffset, corner4.y + cosOffset,
                    corner4.x, corner4.y, sRadius, selectionArrowWidth);
            ThreadContexts.getStateHolder().drawCurve(borderTexture, matrix,
                    corner4.x, corner4.y,
                    corner4.x + cosOffset, corner4.y - sinOffset,
                    corner1.x + cosOffset, corner1.y - sinOffset,
                    corner1.x, corner1.y, bRadius, selectionArrowWidth);
            // corner1 and corner2 are reused for the handle positions, so this must come after the
            // four curves have used them. The start handle gets the same sideways shift as
            // computeHandlePosition.
            corner1.set(startPoint.x - dcy, startPoint.y - dcx);
            corner2.set(endPoint.x, endPoint.y);
            matrix.imageToView(corner1);
            matrix.imageToView(corner2);
            ThreadContexts.getStateHolder().drawHandle(matrix, startHandleTexture, corner1.x, corner1.y);
            ThreadContexts.getStateHolder().drawHandle(matrix, endHandleTexture, corner2.x, corner2.y);
        }
    }


}
