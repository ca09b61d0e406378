/*
 * Sets the thin Roboto font on the view right after TextView has read its XML attributes, using
 * the font cache in RobotoFonts.
 */
package com.cynovo.robotoTextViews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView drawn with the font assets/fonts/roboto-thin.ttf.
 */
public class RobotoThinTextView extends TextView {

    private static final String FONT = "fonts/roboto-thin.ttf";

    public RobotoThinTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        RobotoFonts.apply(this, FONT);
    }
}
