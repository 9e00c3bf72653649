/*
 * Builds a brush for a stroke and holds the state every brush shares. The static factory picks a
 * concrete subclass from the settings' author string and the moving flag, sets its blend mode,
 * then attaches it to the context. Callers then set color, blend mode and timestamp on the
 * instance for the subclasses to read. Subclasses supply attach, computeBounds, release and
 * recycle, and strokeBounds reuses computeBounds with no textures or transform.
 */
package garteto.brush;

import android.content.Context;

import com.renlenex.draw.engine.BlendMode;
import com.renlenex.draw.util.math.MatrixTransform;
import com.renlenex.draw.util.math.Rectangle;
import com.renlenex.draw.util.math.bezier.BezierCurve;
import garteto.texture.GlTexture;

public abstract class Brush {

    /**
     * Returns null when brush or its author is null, or when the author is not one of the five
     * known strings. Example: author "blur" with moving true gives a SoftBrush with BRUSH_DRAW;
     * with moving false and group "erase" it gives a BlurBrush with BRUSH_ERASE.
     */
    public static Brush create(Context context, Brush2 brush, boolean moving) {
        Brush brushView = null;

        if (brush != null && brush.author != null) {
            switch (brush.author) {
                case "smudge":
                    if (moving) {
                        brushView = new TextureBrush2(brush);
                    } else {
                        brushView = new TextureBrush(brush);
                    }
                    break;
                case "texture":
                    brushView = new TextureBrush2(brush);
                    break;
                case "marker":
                    brushView = new SoftBrush(brush);
                    break;
                case "smudge2":
                    if (moving) {
                        brushView = new TextureBrush2(brush);
                    } else {
                        brushView = new RibbonBrush(brush);
                    }
                    break;
                case "blur":
                    if (moving) {
                        brushView = new SoftBrush(brush);
                    } else {
                        brushView = new BlurBrush(brush);
                    }
                    break;
                default:
                    // Returns before the blend-mode and attach steps run.
                    return null;
            }

            // A moving brush always draws, whatever its group. When it is not moving, a null group
            // also draws, while a group other than "draw" or "erase" leaves blendMode unset.
            if (moving) {
                brushView.setBlendMode(BlendMode.BRUSH_DRAW);
            } else {
                if (brush.group != null) {
                    switch (brush.group) {
                        case "draw":
                            brushView.setBlendMode(BlendMode.BRUSH_DRAW);
                            break;
                        case "erase":
                            brushView.setBlendMode(BlendMode.BRUSH_ERASE);
                            break;
                    }
                } else {
                    brushView.setBlendMode(BlendMode.BRUSH_DRAW);
                }
            }
            // Attach runs last, after the blend mode is set.
            brushView.attach(context);
        }

        return brushView;
    }

    public Brush2 settings;
    protected int color;
    protected BlendMode blendMode;
    protected long timestamp;

    protected Brush(Brush2 brush) {
        this.settings = brush;
    }

    public Brush2 getSettings() {
        return settings;
    }

    public void setSettings(Brush2 settings, Context context) {
        this.settings = settings;
    }

    public void prepare(Context context) {

    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setBlendMode(BlendMode blendMode) {
        this.blendMode = blendMode;
    }

    public BlendMode getBlendMode() {
        return blendMode;
    }

    /**
     * Passes null for both textures and for the transform, so any subclass's computeBounds must
     * accept those nulls when it is reached from here.
     */
    public Rectangle strokeBounds(BezierCurve path, float scale, float opacity, int brushSize, int flowSteps, float angle) {
        return computeBounds(null, null, path, scale, opacity, brushSize, flowSteps, angle, null);
    }

    public abstract void attach(Context context);

    public abstract Rectangle computeBounds(GlTexture backTexture, GlTexture foreTexture, BezierCurve path, float scale, float opacity, int brushSize, int flowSteps, float angle, MatrixTransform transform);

    public void reset() {

    }

    public abstract void release();

    public void finish() {

    }

    public abstract void recycle();

}
