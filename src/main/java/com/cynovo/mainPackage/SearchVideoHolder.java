/*
 * Caches one video search row's views; SearchVideoAdapter stores it as the row's tag.
 */
package com.cynovo.mainPackage;

import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

class SearchVideoHolder {
    TextView text;
    TextView artist;
    TextView header;
    RelativeLayout headerLayout;
    ImageView deleteRecord;
    ImageView videoCover;
    ImageView share;
    ImageView shareHolder;

}
