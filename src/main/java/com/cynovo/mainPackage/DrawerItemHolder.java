/*
 * Views of one drawer row, found once when the row is inflated and kept as its tag. Each field
 * belongs to one of the row's sections.
 */
package com.cynovo.mainPackage;

import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.meg7.widget.SvgImageView;
import com.cynovo.robotoTextViews.RobotoThinTextView;

class DrawerItemHolder
{	
	RelativeLayout avatarLayout;
	RelativeLayout menuLayout;
	
	RelativeLayout bottomLayout;
	
	RelativeLayout mainContainer;
	
	RobotoThinTextView name;
	RobotoThinTextView welcome;
	RobotoThinTextView field;
	
	SvgImageView avatar;
	
	ImageView icon;
	ImageView icon1;
	ImageView icon2;

}
