/*
 * A VideoView whose size is set from code: onMeasure ignores both measure specs and reports the
 * width and height last passed to setDimensions. Until setDimensions is called the view measures 0
 * by 0, so dimensions must be set before layout for the video to show.
 */
package com.cynovo.mainPackage;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.VideoView;

public class CustomEMVideoView extends VideoView
{
    private int mForceHeight = 0;
    private int mForceWidth = 0;

    public CustomEMVideoView(Context context)
    {
        super(context);
    }

    public CustomEMVideoView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public CustomEMVideoView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public void setDimensions(int w, int h)
    {
        this.mForceHeight = h;
        this.mForceWidth = w;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
    	Log.i("@@@@", "onMeasure");
        setMeasuredDimension(mForceWidth, mForceHeight);
    }
}
