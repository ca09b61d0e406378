/*
 * One drawer row. type is a DrawerItemClass constant that DrawerAdapter switches on, text is the
 * label and picMenu is a drawable id. selected starts false.
 */
package com.cynovo.mainPackage;

import android.graphics.Bitmap;

public class DrawerItem {

	int type;
	String text;
	Bitmap pic;
	int picMenu;
	boolean selected;
	int functionKey;
	public DrawerItem(int typep,String textp,Bitmap icon,
			int picMenuT,int functionKeyp)
	{
		type = typep;
		text = textp;
		pic = icon;
		picMenu = picMenuT;
		selected = false;
		functionKey = functionKeyp;
	}
}
