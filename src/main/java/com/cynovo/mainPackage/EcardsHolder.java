/*
 * Holds the e-card row's ImageView, so EcardsAdapter looks it up only once for each inflated row.
 */
package com.cynovo.mainPackage;

import android.widget.ImageView;

class EcardsHolder
{
	ImageView pic;
}
