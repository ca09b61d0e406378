/*
 * Caches the views of one friend row, so FriendAdapter looks them up once per inflated row and
 * reuses them through the row's tag.
 */
package com.cynovo.mainPackage;

import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cynovo.robotoTextViews.RobotoRegularTextView;

class FriendHolder {
    ImageView profilePic;
    ImageView status;
    RobotoRegularTextView town;
    RobotoRegularTextView name;

    RelativeLayout baseItem;
    RelativeLayout sideItem;

    ImageView sendSpam;
    ImageView makeFriend;
    ImageView infoUser;
    ImageView sendPrivate;
}
