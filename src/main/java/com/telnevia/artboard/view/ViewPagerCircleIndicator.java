/*
 * Draws count filled circles in one horizontal row, centered in the view, painting the circle at
 * selectedPosition in selectedColor and the rest in normalColor. Radius, spacing and colors are
 * stored without redrawing, while count and selection changes invalidate. All values start at
 * zero, so nothing is drawn until a count is set.
 */
package com.telnevia.artboard.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class ViewPagerCircleIndicator extends View {
    private Paint paint;
    private float radius;
    private float spacing;
    private int count;
    private int normalColor;
    private int selectedColor;
    private int selectedPosition;

    public ViewPagerCircleIndicator(Context context) {
        this(context, null);
    }

    public ViewPagerCircleIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewPagerCircleIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
    }

    public void setSelectedCirclePosition(int position) {
        selectedPosition = position;
        invalidate();
    }

    /**
     * Not redrawn here, so set the size before setCircleCount or setSelectedCirclePosition.
     */
    public void setCircleRadius(float radius) {
        this.radius = radius;
    }

    public void setCircleCount(int count) {
        this.count = count;
        invalidate();
    }

    public void setCircleMargin(float margin) {
        this.spacing = margin;
    }

    public void setColors(int normalColor, int selectedColor) {
        this.normalColor = normalColor;
        this.selectedColor = selectedColor;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float centerH = getHeight() / 2f;
        // Example: 3 circles of radius 5 with spacing 4 give 3 × 10 + 2 × 4 = 38 px.
        float indicatorPixelWidth = (count * radius * 2 + (count - 1) * (float) spacing);
        // The row starts half its width left of the center so it is centered horizontally.
        float startX = getWidth() / 2f - indicatorPixelWidth / 2;
        float startY = centerH;

        for (int i = 0; i < count; i++) {
            // A selectedPosition outside 0 to count − 1 leaves every circle in normalColor.
            if (i == selectedPosition)
                paint.setColor(selectedColor);
            else
                paint.setColor(normalColor);
            // Centers step by one diameter plus spacing: with radius 5 and spacing 4, they sit at
            // startX + 5, + 19 and + 33.
            canvas.drawCircle(startX + radius + i * (radius * 2 + spacing), startY, radius, paint);
        }
    }
}
