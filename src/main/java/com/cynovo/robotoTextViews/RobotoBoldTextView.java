/*
 * Sets the bold Roboto font on the view right after TextView has read its XML attributes, using
 * the font cache in RobotoFonts.
 */
package com.cynovo.robotoTextViews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView drawn with the font assets/fonts/roboto-bold.ttf.
 */
public class RobotoBoldTextView extends TextView {

    private static final String FONT = "fonts/roboto-bold.ttf";

    public RobotoBoldTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        RobotoFonts.apply(this, FONT);
    }
}
