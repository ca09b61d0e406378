/*
 * Plain holder of one row's views: profile picture, pendings layout and text, name and last text;
 * it has no logic.
 */
package com.cynovo.mainPackage;

import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cynovo.robotoTextViews.RobotoRegularTextView;

class MainPrivateHolder{

	ImageView profilePic;
	RelativeLayout pendingsLayout;
	RobotoRegularTextView pendingsText;
	RobotoRegularTextView name;
	RobotoRegularTextView lastText;

}
