/*
 * Groups the text and image views of one video row so they can be reached through a single object.
 */
package com.cynovo.mainPackage;

import android.widget.ImageView;

import com.cynovo.robotoTextViews.RobotoLightTextView;
import com.cynovo.robotoTextViews.RobotoMediumTextView;

class VideoHolder
{
	RobotoLightTextView length;
	RobotoMediumTextView title;
	RobotoLightTextView artist;
	ImageView cover;
	ImageView explicit;
	ImageView rated;
	ImageView gifHisto;
	ImageView share;
}
