/*
 * Caches the views of one tour row so TourAdapter finds them once.
 */
package com.cynovo.mainPackage;

import android.widget.ImageView;

import com.cynovo.robotoTextViews.RobotoLightTextView;
import com.cynovo.robotoTextViews.RobotoRegularTextView;

class TourHolder {
	ImageView info;
	RobotoRegularTextView when;
	RobotoLightTextView where;
}
