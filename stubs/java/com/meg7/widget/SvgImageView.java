// Stand-in for SvgImageView: a plain ImageView, without the shape mask.
package com.meg7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SvgImageView extends ImageView {

    public SvgImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
