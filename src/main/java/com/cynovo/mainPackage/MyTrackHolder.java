/*
 * Plain holder of one track row's views: share, explicit, playing, cover and rated images, plus
 * title and album text.
 */
package com.cynovo.mainPackage;

import android.widget.ImageView;

import com.cynovo.robotoTextViews.RobotoLightTextView;

class MyTrackHolder {
		
	ImageView share;
	ImageView explicit;
	ImageView playing;
	ImageView albumCover;
	ImageView rated;
	RobotoLightTextView title;
	RobotoLightTextView album;	
	
}
