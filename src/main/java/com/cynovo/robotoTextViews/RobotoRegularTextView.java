/*
 * Sets the regular Roboto font on the view right after TextView has read its XML attributes, using
 * the shared font cache in RobotoFonts.
 */
package com.cynovo.robotoTextViews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView drawn with the font assets/fonts/roboto-regular.ttf.
 */
public class RobotoRegularTextView extends TextView {

    private static final String FONT = "fonts/roboto-regular.ttf";

    public RobotoRegularTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        RobotoFonts.apply(this, FONT);
    }
}
