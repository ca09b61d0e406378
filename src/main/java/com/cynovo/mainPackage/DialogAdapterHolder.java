/*
 * Keeps a dialog row's text view and outer layout, so each is looked up only once.
 */
package com.cynovo.mainPackage;

import android.widget.RelativeLayout;

import com.cynovo.robotoTextViews.RobotoLightTextView;

class DialogAdapterHolder
{
	RobotoLightTextView textView;
	RelativeLayout mainLayout;
}
