/*
 * Caps a RecyclerView's measured height at a maximum read from styled attributes or set in code.
 * Each constructor reads the cap once. onMeasure lets the normal measurement run first, then
 * clamps only the height and leaves the width as measured.
 */
package com.telnevia.artboard.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import garteto.resources.StyleResources;

public class MaxHeightRecyclerView extends RecyclerView {

    private int maxHeight;


    public MaxHeightRecyclerView(Context context) {
        super(context);
        readMaxHeight(null, 0);
    }

    public MaxHeightRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readMaxHeight(attrs, 0);
    }

    public MaxHeightRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readMaxHeight(attrs, defStyle);
    }

    private void readMaxHeight(AttributeSet attrs, int defStyle) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, StyleResources.Styleable.MaxHeightRecyclerView, defStyle, 0);
        // Index 0 of the styleable array holds the cap. The default of Integer.MAX_VALUE means a
        // view without the attribute is never lowered by the Math.min in onMeasure.
        maxHeight = a.getDimensionPixelSize(0, Integer.MAX_VALUE);
        a.recycle();
    }

    /**
     * Takes effect on the next measure pass, since nothing here requests a layout.
     */
    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Example: if the content measures 800 px tall and maxHeight is 500, the view reports 500;
        // content measuring 300 px keeps 300.
        this.setMeasuredDimension(getMeasuredWidth(), Math.min(getMeasuredHeight(), maxHeight));
    }
}
