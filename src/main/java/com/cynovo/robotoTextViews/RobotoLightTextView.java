/*
 * Sets the light Roboto font on the view right after TextView has read its XML attributes, using
 * the font cache in RobotoFonts.
 */
package com.cynovo.robotoTextViews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView drawn with the font assets/fonts/roboto-light.ttf.
 */
public class RobotoLightTextView extends TextView {

    private static final String FONT = "fonts/roboto-light.ttf";

    public RobotoLightTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        RobotoFonts.apply(this, FONT);
    }
}
