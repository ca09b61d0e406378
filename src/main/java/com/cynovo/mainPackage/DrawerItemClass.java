/*
 * Row kinds stored in DrawerItem.type and matched by DrawerAdapter.
 */
package com.cynovo.mainPackage;

class DrawerItemClass {
	public static final int AVATAR = 1;
	public static final int MENU = 2;
	public static final int BOTTOM = 3;
}
