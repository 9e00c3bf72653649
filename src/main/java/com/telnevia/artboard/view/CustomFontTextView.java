/*
 * Text view that loads its typeface from a font file in the app's assets, named by a styled XML
 * attribute. All constructors end in the three-argument one, which applies the font.
 */
package com.telnevia.artboard.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import garteto.resources.StyleResources;

public class CustomFontTextView extends AppCompatTextView {

    public CustomFontTextView(Context context) {
        this(context, null);
    }

    public CustomFontTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomFontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        applyFont(context, attrs);
    }

    private void applyFont(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, StyleResources.Styleable.FontText);
            if (typedArray != null) {
                String fontName = typedArray.getString(0);
                // A font name such as Roboto becomes fonts/Roboto.ttf. Without the attribute the
                // default typeface stays, and createFromAsset throws if the file is absent.
                Typeface typeface = fontName != null ? Typeface.createFromAsset(context.getAssets(), "fonts/" + fontName + ".ttf") : null;
                if (typeface != null) {
                    this.setTypeface(typeface);
                }
                // The TypedArray is recycled only after the font name has been read from it.
                typedArray.recycle();
            }
        }
    }
}
