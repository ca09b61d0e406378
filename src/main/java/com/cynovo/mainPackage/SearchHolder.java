/*
 * Caches the views of one search_item row, stored as the row's tag so recycled rows skip
 * findViewById.
 */
package com.cynovo.mainPackage;

import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cynovo.robotoTextViews.RobotoLightTextView;
import com.cynovo.robotoTextViews.RobotoMediumTextView;

class SearchHolder {
    RobotoLightTextView text;
    TextView artist;
    RobotoMediumTextView header;
    RelativeLayout headerLayout;
    ImageView deleteRecord;
    ImageView albumCover;
    ImageView share;
    ImageView shareFake;
}
