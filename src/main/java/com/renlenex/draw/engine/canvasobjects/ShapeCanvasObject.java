/*
 * Describes a line-like shape item: a start and end point, a color kept both as an ARGB int and as
 * RGBA floats in params, and a ShapeModel whose size and opacity values give stroke size and
 * opacity. Its local box is 1 wide and as tall as the stroke size, and hitTest divides that height
 * by the view scale from limits. write and deserialize store the color, both points and the shape
 * model in one fixed order.
 */
package com.renlenex.draw.engine.canvasobjects;

import android.graphics.PointF;

import com.renlenex.draw.engine.FloatColor;
import com.renlenex.draw.engine.shape.ShapeModel;
import garteto.viewport.MatrixController;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.UUID;

public class ShapeCanvasObject extends SvgCanvasObject {
    private float[] params = new float[4];
    private PointF startPoint = new PointF();
    private PointF endPoint = new PointF();

    /**
     * Stroke size is the model's size truncated to int; opacity is what interpolate(1, 255) gives
     * for the opacity node, truncated.
     */
    private ShapeCanvasObject(int color, ShapeModel shapeProperties, MatrixController limits) {
        this.limits = limits;
        this.shapeProperties = shapeProperties;
        this.color = color;
        setColor(color);
        this.uuid = UUID.randomUUID();
        this.strokeSize = (int) shapeProperties.getValue("size");
        this.opacity = (int) shapeProperties.findNode("opacity").interpolate(1.0f, 255.0f);
        this.width = 1.0f;
        this.height = this.strokeSize;
    }

    /**
     * Copies the points, color and transform, builds a new ShapeModel from the source's, and keeps
     * the source's uuid.
     */
    private ShapeCanvasObject(ShapeCanvasObject object) {
        this.limits = object.limits;
        this.startPoint = new PointF();
        this.startPoint.set(object.startPoint);
        this.endPoint = new PointF();
        this.endPoint.set(object.endPoint);
        this.shapeProperties = new ShapeModel(object.shapeProperties);
        this.color = object.color;
        this.uuid = object.uuid;
        setColor(this.color);
        this.transform.copyFrom(object.transform);
        this.width = 1.0f;
        this.height = this.shapeProperties.getValue("size");
    }

    @Override
    public void setColor(int color) {
        FloatColor floatColor = FloatColor.fromArgb(color);
        this.params[0] = floatColor.red;
        this.params[1] = floatColor.green;
        this.params[2] = floatColor.blue;
        this.params[3] = floatColor.alpha;
    }

    public float[] getParams() {
        return this.params;
    }

    public static ShapeCanvasObject create(int color, ShapeModel shapeProperties, MatrixController limits) {
        return new ShapeCanvasObject(color, shapeProperties, limits);
    }

    public static ShapeCanvasObject copyOf(ShapeCanvasObject obj) {
        return new ShapeCanvasObject(obj);
    }

    /**
     * Reads in the order write uses: color, start x and y, end x and y, then the shape model. The
     * result gets null limits, and hitTest returns false while limits stay null.
     */
    public static ShapeCanvasObject deserialize(ObjectInputStream is) throws IOException {
        int color = is.readInt();
        float startPointX = is.readFloat();
        float startPointY = is.readFloat();
        float endPointX = is.readFloat();
        float endPointY = is.readFloat();
        PointF startPoint = new PointF(startPointX, startPointY);
        PointF endPoint = new PointF(endPointX, endPointY);
        ShapeModel shapeProperties = new ShapeModel(is);
        ShapeCanvasObject obj = new ShapeCanvasObject(color, shapeProperties, null);
        obj.setStartPoint(startPoint);
        obj.setEndPoint(endPoint);
        obj.setColor(color);
        return obj;
    }

    @Override
    public void rebuildBitmap() {
        this.strokeSize = (int) this.shapeProperties.getValue("size");
        this.opacity = (int) this.shapeProperties.findNode("opacity").interpolate(1.0f, 255.0f);
        this.transform.setScale(this.transform.getScaleX(), 1.0f);
    }

    @Override
    public void write(ObjectOutputStream os) throws IOException {
        os.writeInt(this.color);
        os.writeFloat(this.startPoint.x);
        os.writeFloat(this.startPoint.y);
        os.writeFloat(this.endPoint.x);
        os.writeFloat(this.endPoint.y);
        this.shapeProperties.write(os);
    }

    public void setStartPoint(PointF startPoint) {
        this.startPoint.set(startPoint);
    }

    public PointF getStartPoint() {
        return this.startPoint;
    }

    public PointF getEndPoint() {
        return this.endPoint;
    }

    public void setEndPoint(PointF endPoint) {
        this.endPoint.set(endPoint);
    }

    /**
     * Moves only the two end points; the transform is unchanged.
     */
    public void translate(float x, float y) {
        this.startPoint.set(this.startPoint.x + x, this.startPoint.y + y);
        this.endPoint.set(this.endPoint.x + x, this.endPoint.y + y);
    }

    @Override
    public boolean hitTest(float x, float y) {
        this.localPoint.set(x, y);
        this.transform.inverseTransformPoint(this.localPoint);
        return this.limits != null && Math.abs(this.localPoint.x) <= this.width && Math.abs(this.localPoint.y) <= this.shapeProperties.getValue("size") / 2.0f / this.limits.getScale();
    }
}
