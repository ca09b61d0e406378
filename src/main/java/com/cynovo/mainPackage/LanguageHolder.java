/*
 * Holds a language row's text and arrow views, cached as the row's tag.
 */
package com.cynovo.mainPackage;

import android.widget.ImageView;

import com.cynovo.robotoTextViews.RobotoLightTextView;

class LanguageHolder {
	RobotoLightTextView textView;
	ImageView arrow;
}
