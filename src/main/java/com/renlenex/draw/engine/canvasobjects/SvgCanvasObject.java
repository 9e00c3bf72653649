/*
 * Wraps an SVG shape as a canvas object drawn from a cached GL texture. create builds one from an
 * Svg, a colour, a shape model and optional size limits. copy duplicates an object, and read/write
 * serialize the colour, fixed corner and shape model. read reloads the Svg from the model's icon
 * path and passes null limits. rebuildBitmap rasterizes the Svg at its current scaled size into a
 * padded bitmap and swaps it in as the texture; both constructors and setColor call it, and
 * release frees the texture. The static drawShape paints a shape model straight onto a supplied
 * Canvas without any texture.
 */
package com.renlenex.draw.engine.canvasobjects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.renlenex.draw.engine.shape.ShapeGizmo;
import com.renlenex.draw.engine.shape.ShapeModel;
import com.renlenex.draw.util.math.MathUtils;
import com.renlenex.draw.util.svg.Svg;
import garteto.viewport.MatrixController;
import garteto.texture.GlTexture;
import garteto.property.FloatRangeProperty;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.UUID;

public class SvgCanvasObject extends CanvasObject {

    /**
     * Set to a fresh random UUID by the create path, which read also uses; copy keeps the
     * original's UUID.
     */
    public UUID uuid;
    public ShapeModel shapeProperties;
    protected Svg svg;
    protected MatrixController limits;
    protected int color;
    protected int strokeSize = 0;
    protected int opacity = 255;

    /**
     * The "size" node of the shape model, which may be null; when it is, strokeSize stays 0 at
     * construction and rebuildBitmap pads by 50.
     */
    private FloatRangeProperty sizeRange;
    private ShapeGizmo.ShapeFixedCorner corner = ShapeGizmo.ShapeFixedCorner.TOP_LEFT;
    /**
     * Owned by this object: each rebuild releases the previous texture before replacing it, and
     * release clears it.
     */
    private GlTexture cachedBitmap;

    /**
     * Leaves svg, shapeProperties and the texture unset, so getTexture returns null until they are
     * assigned and rebuildBitmap runs.
     */
    SvgCanvasObject() {
    }

    /**
     * The copy shares the Svg and limits references with the original and builds its own texture.
     * The shape model goes through ShapeModel's own constructor.
     */
    private SvgCanvasObject(SvgCanvasObject original) {
        super(original.getWidth(), original.getHeight());
        this.limits = original.limits;
        this.uuid = original.uuid;
        this.svg = original.svg;
        this.color = original.color;
        this.opacity = original.opacity;
        this.strokeSize = original.strokeSize;
        this.shapeProperties = new ShapeModel(original.shapeProperties);
        this.transform.copyFrom(original.transform);
        this.corner = original.corner;
        // Looked up again on the new model so the padding in rebuildBitmap follows the copy's own
        // size node, not the original's.
        this.sizeRange = this.shapeProperties.findNode("size");
        rebuildBitmap();

    }

    private SvgCanvasObject(Svg svg, int color, ShapeModel shapeModel, MatrixController limits) {
        // The base size is 1024 by 1024; rebuildBitmap multiplies it by the transform scale to get
        // the pixel size.
        super(1024.0F, 1024.0F);
        this.uuid = UUID.randomUUID();
        this.limits = limits;
        this.svg = svg;
        this.shapeProperties = shapeModel;
        this.color = color;
        sizeRange = shapeModel.findNode("size");
        if (sizeRange != null) {
            // Maps the size node into the 1–50 range through interpolate.
            strokeSize = (int) sizeRange.interpolate( 1f, 50f);
        }
        // The "opacity" node is dereferenced without a null check, so every shape model given here
        // must have one; the 1–255 result is what getOpacity divides back by 255.
        opacity = (int) shapeModel.findNode("opacity").interpolate(1f,255f);
        rebuildBitmap();
    }

    public static SvgCanvasObject create(Svg svg, int color, ShapeModel shapeModel, MatrixController limits) {
        return new SvgCanvasObject(svg, color, shapeModel, limits);
    }

    public static SvgCanvasObject copy(SvgCanvasObject original) {
        return new SvgCanvasObject(original);
    }

    public static SvgCanvasObject read(Context context, ObjectInputStream stream) throws IOException, ClassNotFoundException {
        int color = stream.readInt();
        // Reads must keep the order write uses: colour int, corner object, then the ShapeModel's
        // own data.
        ShapeGizmo.ShapeFixedCorner corner = (ShapeGizmo.ShapeFixedCorner) stream.readObject();
        ShapeModel shapeModel = new ShapeModel(stream);
        Svg svg = new Svg(context, shapeModel.getIconPath());
        // Null limits make rebuildBitmap skip clamping, so a deserialized shape is limited only by
        // its scale.
        SvgCanvasObject object = new SvgCanvasObject(svg, color, shapeModel, null);
        object.setCorner(corner);
        return object;
    }

    public void write(ObjectOutputStream stream) throws IOException {
        stream.writeInt(color);
        stream.writeObject(corner);
        shapeProperties.write(stream);
    }

    @Override
    public GlTexture getTexture() {
        return cachedBitmap;
    }

    public void rebuildBitmap() {
        // The absolute value keeps a flipped (negative) scale drawable, e.g. 1024 × -0.5 rounds to
        // 512 pixels.
        int drawingWidth = Math.abs(MathUtils.round(getWidth() * getTransform().getScaleX()));
        int drawingHeight = Math.abs(MathUtils.round(getHeight() * getTransform().getScaleY()));

        // A zero size in either axis skips the whole rebuild and keeps the previous texture.
        if (drawingWidth > 0 && drawingHeight > 0) {
            opacity = (int) shapeProperties.findNode("opacity").interpolate(1,255);
            // clamp both sides to the larger side of the limits
            if (limits != null) {
                // Example: limits 2000×1000 and a drawing of 3000×1500 both compare against 2000,
                // giving 2000×1500.
                if (limits.getWidth() > limits.getHeight()) {
                    if (drawingWidth > limits.getWidth()) {
                        drawingWidth = limits.getWidth();
                    }
                    if (drawingHeight > limits.getWidth()) {
                        drawingHeight = limits.getWidth();
                    }
                } else {
                    if (drawingWidth > limits.getHeight()) {
                        drawingWidth = limits.getHeight();
                    }
                    if (drawingHeight > limits.getHeight()) {
                        drawingHeight = limits.getHeight();
                    }
                }
            }

            if (shapeProperties.getCategory().equals("stroke")) {
                // Here strokeSize takes the raw "size" value, not the 1–50 mapping the constructor
                // used.
                strokeSize = (int) shapeProperties.getValue("size");
                svg.setStyle(Paint.Style.STROKE);
                svg.setStrokeColor(color);
                svg.setOpacity(opacity);
                svg.setStrokeWidth(strokeSize);

                // line strokes keep the default cap and join
                if (!shapeProperties.isLineStroke()) {
                    svg.setStrokeCap(Paint.Cap.ROUND);
                    svg.setStrokeJoin(Paint.Join.ROUND);
                }
            } else {
                svg.setStyle(Paint.Style.FILL_AND_STROKE);
                svg.setColor(color);
                svg.setOpacity(opacity);
            }

            // The padding is added on every side, so a 512-wide drawing with a maximum of 50 gets
            // a 612-wide bitmap, leaving room for strokes that extend past the path's edges.
            float strokePadding = sizeRange != null ? sizeRange.maximum : 50;

            Bitmap resultBitmap = Bitmap.createBitmap(drawingWidth + ((int) strokePadding) * 2, drawingHeight + ((int) strokePadding) * 2, Bitmap.Config.ARGB_8888);
            Canvas drawingCanvas = new Canvas(resultBitmap);
            // Scales the Svg from its own size to the drawing size and shifts it by the padding,
            // so the shape sits inside the padded border.
            svg.scaleAndTranslate(drawingWidth / svg.getWidth(), drawingHeight / svg.getHeight(), strokePadding, strokePadding);
            svg.draw(drawingCanvas, (int) shapeProperties.findNode("opacity").interpolate( 1,255), color, new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));

            // Releasing before the reassignment keeps the old texture from being dropped without
            // being freed.
            if (cachedBitmap != null) {
                cachedBitmap.release();
            }

            cachedBitmap = GlTexture.fromBitmapSized(resultBitmap, drawingWidth, drawingHeight);
            // The bitmap is recycled as soon as the texture is built and is not used again.
            resultBitmap.recycle();

        }

    }

    /**
     * Unlike rebuildBitmap, this adds no padding and applies no limits; it offsets the shape by
     * half of size on both axes and leaves the fill colour to the draw call.
     */
    public static void drawShape(Svg svg, ShapeModel shapeModel, Canvas canvas, int canvasWidth, int canvasHeight, float size, int color) {

        if (shapeModel.getCategory().equals("stroke")) {
            svg.setStyle(Paint.Style.STROKE);
            svg.setStrokeColor(color);
            svg.setOpacity((int) shapeModel.findNode("opacity").interpolate(1,255));
            svg.setStrokeWidth(shapeModel.getValue("size"));

            // line strokes keep the default cap and join
            if (!shapeModel.isLineStroke()) {
                svg.setStrokeCap(Paint.Cap.ROUND);
                svg.setStrokeJoin(Paint.Join.ROUND);
            }
        } else {
            svg.setStyle(Paint.Style.FILL_AND_STROKE);
            svg.setOpacity((int) shapeModel.findNode("opacity").interpolate(1,255));
        }

        svg.scaleAndTranslate(canvasWidth / svg.getWidth(), canvasHeight / svg.getHeight(), (float) size / 2, (float) size / 2);
        svg.draw(canvas, (int) shapeModel.findNode("opacity").interpolate(1,255), color, new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
    }

    /**
     * Each colour change rasterizes the shape again straight away.
     */
    public void setColor(int color) {
        this.color = color;
        rebuildBitmap();
    }

    public float getOpacity() {
        return (float) opacity / 255f;
    }

    public int getStrokeSize() {
        return strokeSize;
    }

    /**
     * Only stores the corner, which write serializes; the texture is not rebuilt.
     */
    public void setCorner(ShapeGizmo.ShapeFixedCorner corner) {
        this.corner = corner;
    }

    public ShapeGizmo.ShapeFixedCorner getCorner() {
        return corner;
    }

    @Override
    public void release() {
        // Setting the field to null makes a second release a no-op, and getTexture returns null
        // afterwards.
        if (cachedBitmap != null) {
            cachedBitmap.release();
            cachedBitmap = null;
        }
    }
}
