/*
 * Caches the views of one hit row so TopListAdapter looks them up once per row.
 */
package com.cynovo.mainPackage;

import android.widget.ImageView;

import com.cynovo.robotoTextViews.RobotoLightTextView;

class TopListHolder {
	RobotoLightTextView track_number, title, album;
	ImageView explicit, rated, shareHolder, playing, trend, albumCover;
}
