/*
 * Builds the tip texture for a soft round brush from a black circle drawn with an Android blur
 * mask, whose edge softness follows the hardness setting. rebuildTip runs from loadGrain,
 * setSettings and prepare, and only regenerates when no texture exists or hardness or size differ
 * from the cached values. createCircleBitmap is static and shared with BlurBrush, which asks for a
 * fixed-size circle instead.
 */
package garteto.brush;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.renlenex.draw.util.GlCapabilities;
import com.renlenex.draw.util.math.MathUtils;

import garteto.texture.GlTexture;

public class SoftBrush extends TextureBrush2 {

    private Canvas canvas;
    private float hardness;
    private float tipSize;
    private final boolean skipScaling;

    SoftBrush(Brush2 d) {
        super(d);
        this.canvas = new Canvas();
        this.skipScaling = GlCapabilities.supportsNonPowerOfTwo();
    }

    /**
     * The brush texture is built from the circle here rather than loaded.
     */
    @Override
    protected void loadGrain(Context c) {
        rebuildTip();
    }

    @Override
    public void setSettings(Brush2 d, Context c) {
        super.setSettings(d, c);
        rebuildTip();
    }

    @Override
    public void prepare(Context c) {
        super.prepare(c);
        rebuildTip();
    }

    /**
     * Hardness is scaled into 0..1. The old texture is released before the new one is uploaded;
     * without non-power-of-two support the bitmap is rescaled to the next power of two, recycling
     * the original only when a new bitmap came back.
     */
    private void rebuildTip() {
        float newHardness = this.settings.getFloatScaled("hardness", 0.0f, 1.0f);
        float newSize = this.settings.getFloat("size");
        if (this.brushTexture == null || this.hardness != newHardness || this.tipSize != newSize) {
            this.hardness = newHardness;
            if (this.brushTexture != null) {
                this.brushTexture.release();
            }
            Bitmap b = createCircleBitmap(this.settings, this.canvas, false);
            if (!this.skipScaling) {
                int size = MathUtils.nextPowerOfTwo(b.getWidth());
                Bitmap b2 = Bitmap.createScaledBitmap(b, size, size, true);
                if (b2 != b) {
                    b.recycle();
                }
                b = b2;
            }
            this.brushTexture = GlTexture.fromBitmap(b);
        }
    }

    /**
     * With showOnCanvas the circle is 512 pixels with a 28-pixel inset and hardness is ignored,
     * giving inner radius 100 and blur radius 100. Otherwise the size setting is used, made even
     * so the centre lands on a whole pixel: size 65 becomes 64, hardness 0.5 then gives inner
     * radius 24 and blur 12, and hardness 1 gives radius 32 with no blur.
     */
    public static Bitmap createCircleBitmap(Brush2 settings, Canvas canvas, boolean showOnCanvas) {
        float lerpFactor;
        int size;
        float hardness = settings.getFloatScaled("hardness", 0.0f, 1.0f);
        float circleInset = showOnCanvas ? 28.0f : 0.0f;
        if (showOnCanvas) {
            size = 512;
        } else {
            size = (int) settings.getFloat("size");
        }
        if (size % 2 != 0) {
            size--;
        }
        float innerRadius = MathUtils.lerp((size / 4.0f) - circleInset, (size / 2.0f) - circleInset, showOnCanvas ? 0.0f : hardness);
        if (showOnCanvas) {
            lerpFactor = 0.0f;
        } else {
            lerpFactor = hardness;
        }
        float outerRadius = MathUtils.lerp(innerRadius, 0.0f, lerpFactor);
        Bitmap target = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint mask = new Paint(1);
        mask.setColor(Color.BLACK);
        mask.setStyle(Paint.Style.FILL);
        // Full hardness gives a blur radius of 0, so the filter is removed and the circle keeps a
        // hard edge.
        if (outerRadius > 0.0f) {
            mask.setMaskFilter(new BlurMaskFilter(outerRadius, BlurMaskFilter.Blur.NORMAL));
        } else {
            mask.setMaskFilter(null);
        }
        canvas.setBitmap(target);
        canvas.drawCircle(size / 2, size / 2, innerRadius, mask);
        return target;
    }
}
