/*
 * Draws a freehand stroke with a TextBrush: each move extends a smoothed Bezier curve in image
 * coordinates, renders it into a canvas-sized brush texture and reports the changed bounds. While
 * the stroke runs, the compositor calls onLayerUpdated to rebuild the edited layer's placeholder
 * as that layer plus the brush texture. onEnd writes the brush texture into the current layer,
 * clears it and reports a PathAction. Font-family changes only set a rebuild flag, applied at the
 * next onStart.
 */
package garteto.text;

import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;

import com.renlenex.draw.engine.BlendMode;
import com.renlenex.draw.engine.EngineTool;
import com.renlenex.draw.engine.gesture.StrokeGestureDetector;
import com.renlenex.draw.engine.state.layer.BitmapLayer;
import com.renlenex.draw.engine.view.DrawingView;
import com.renlenex.draw.util.math.Rectangle;
import com.renlenex.draw.util.math.bezier.BezierCurve;

import garteto.brush.TextBrush;
import garteto.viewport.MatrixController;
import garteto.bf.ThreadContexts;
import garteto.texture.GlTexture;
import garteto.texture.TextureHelper;
import garteto.canvas.LayerStack;
import garteto.property.FloatRangeProperty;
import garteto.undo.PathAction;

public class BrushTool extends EngineTool implements StrokeGestureDetector.StrokeListener, FontFamily.FontFamilyListener {

    private PointF lastPoint;

    /**
     * Set only once a move produces bounds overlapping the canvas; onEnd commits nothing
     * otherwise.
     */
    private boolean hasStroke;

    /**
     * Canvas-sized scratch texture holding the stroke in progress; cleared after each commit.
     */
    private GlTexture brushTexture;

    private BezierCurve path;
    private TextBrush brushPreview;
    private BrushToolListener listener;

    private FontFamily fontFamily;
    private Rectangle canvasRect;

    /**
     * Stroke opacity taken from the source's opacity style, applied whenever the brush texture is
     * composited.
     */
    private float opacity;

    private BlendMode blendMode;

    private final Handler handler = new Handler(Looper.getMainLooper());

    public interface BrushToolListener {

        void onStrokeRect(Rectangle strokeRect);

        void onStrokeFinished(PathAction pathAction);

    }

    public BrushTool(LayerStack layerStack, DrawingView drawingView, MatrixController matrixController) {
        super(layerStack, drawingView, matrixController);
        lastPoint = new PointF();
        canvasRect = new Rectangle(0, 0, layerStack.getWidth(), layerStack.getHeight());
        brushPreview = new TextBrush(drawingView.getContext());
        brushTexture = GlTexture.createEmpty(layerStack.getWidth(), layerStack.getHeight());
        blendMode = BlendMode.BRUSH_DRAW;
    }

    public void setBlendMode(BlendMode blendMode) {
        this.blendMode = blendMode;
    }

    public BlendMode getBlendMode() {
        return blendMode;
    }

    public void setListener(BrushToolListener listener) {
        this.listener = listener;
    }

    /**
     * Builds the preview for the edited layer: the placeholder takes the source's opacity, blend
     * mode and visibility, its pixels are replaced by the source at full opacity, and the pending
     * stroke is drawn over them. If either layer lacks a valid texture nothing happens.
     */
    @Override
    public void onLayerUpdated(BitmapLayer sourceLayer, BitmapLayer placeholderLayer) {
        if (sourceLayer != null && sourceLayer.getBitmapHandle().isValid() &&
                placeholderLayer != null && placeholderLayer.getBitmapHandle().isValid()) {
            placeholderLayer.setOpacity(sourceLayer.getOpacity());
            placeholderLayer.setBlendMode(sourceLayer.getBlendMode());
            placeholderLayer.setVisible(sourceLayer.isVisible());
            ThreadContexts.getStateHolder().drawLayer(sourceLayer.getBitmapHandle(),
                    1.0f, BlendMode.NONE, placeholderLayer.getBitmapHandle());
            ThreadContexts.getStateHolder().drawLayer(brushTexture, opacity, blendMode, placeholderLayer.getBitmapHandle());
        }
    }

    public void setFamily(FontFamily family) {
        // family must be non-null; the listener registration moves from the previous family to the
        // new one.
        brushPreview.setSource(family, view.getContext());
        if (fontFamily != null) {
            fontFamily.removeListener(this);
        }
        fontFamily = family;
        fontFamily.addListener(this);
    }

    @Override
    public void onStart(float x, float y, float pressure) {
        // A stroke starts only if the tool is active, a brush source exists and the current layer
        // is visible and unlocked; otherwise path stays null and onMove and onEnd skip it.
        path = null;
        hasStroke = false;
        if (active && brushPreview != null && brushPreview.getSource() != null
                && context.getCurrentLayer().isVisible() && !context.getCurrentLayer().isLocked()) {
            path = new BezierCurve();
            lastPoint.set(x, y);
            // Touch coordinates arrive in view space; the curve is stored in image space.
            settings.viewToImage(lastPoint);
            brushPreview.setColor(context.getBrushColor());
            // Flag set by the font-family callbacks; the texture is rebuilt once here.
            if (brushPreview.isFlipped()) {
                brushPreview.createTexture(view.getContext());
            }
            FloatRangeProperty opacityProperty = brushPreview.getSource().findStyle("opacity");
            // Interpolate the opacity style into the 0..1 range.
            opacity = opacityProperty.interpolate(0, 1);
            path.start(lastPoint.x, lastPoint.y, 0, pressure);
        }
    }

    @Override
    public void onMove(float x, float y, float pressure, float totalTime, PointF[] points, int pointCount) {
        if (path != null && active && brushPreview != null && brushPreview.getSource() != null) {
            lastPoint.set(x, y);
            settings.viewToImage(lastPoint);
            path.addSmoothPoint(lastPoint.x, lastPoint.y, pressure, totalTime);
            path.setMaxError(path.getLength());
            ThreadContexts.getFramebufferState().attachTexture(brushTexture);
            Rectangle strokeRect = brushPreview.draw(path, path.getOffset(), path.getMaxError(),
                    brushTexture.width, brushTexture.height);
            path.addValue(path.getOffset());
            // Only bounds that overlap the canvas and have positive size are reported; listener
            // must be set by then, as it is called without a null check.
            if (canvasRect.overlaps(strokeRect) && strokeRect.getWidth() > 0 && strokeRect.getHeight() > 0) {
                listener.onStrokeRect(strokeRect);
                hasStroke = true;
            }
        }
    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onBegin() {
        // Drops the family registration, brush and texture; afterwards onStart finds no brush and
        // starts no stroke.
        if (fontFamily != null) {
            fontFamily.removeListener(this);
            fontFamily = null;
        }
        if (brushPreview != null) {
            brushPreview.release();
            brushPreview = null;
        }
        if (brushTexture != null) {
            brushTexture.release();
            brushTexture = null;
        }
    }

    @Override
    public void onEnd() {
        if (brushPreview != null && hasStroke && active && path != null) {
            // Commit: draw the stroke with its opacity and blend mode into the current layer, then
            // clear the brush texture so the next preview starts empty.
            ThreadContexts.getStateHolder().drawLayer(brushTexture, opacity, blendMode, context.getCurrentLayer().getBitmapHandle());
            TextureHelper.clear(brushTexture);
            if (listener != null) {
                PathAction pathAction = new PathAction(brushPreview.getSource(), blendMode, path, context.getBrushColor());
                listener.onStrokeFinished(pathAction);
            }
        }
        if (brushPreview != null) {
            // State is reset whether or not anything was committed.
            brushPreview.resetState();
        }
        path = null;
        hasStroke = false;
    }

    @Override
    public void onStyleAdded(FontFamily family, FloatRangeProperty property) {

    }

    @Override
    public void onStyleRemoved(FontFamily family, FloatRangeProperty property) {
        // Mark the brush texture for rebuilding on the render thread
        view.runOnRenderThread(new Runnable() {
            @Override
            public void run() {
                if (brushPreview != null) {
                    brushPreview.setFlipped(true);
                }
            }
        });
    }

    @Override
    public void onNameChanged(String text) {
        // Same deferred rebuild as onStyleRemoved, triggered by a name change.
        view.runOnRenderThread(new Runnable() {
            @Override
            public void run() {
                if (brushPreview != null) {
                    brushPreview.setFlipped(true);
                }
            }
        });
    }

}
