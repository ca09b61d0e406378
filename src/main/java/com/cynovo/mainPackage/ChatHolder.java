/*
 * Holds the child views of one chat row, so ChatAdapter looks them up once per inflated row and
 * reaches them afterwards through the row tag. The fields are package-private and are assigned
 * directly by the adapter.
 */
package com.cynovo.mainPackage;

import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.cynovo.robotoTextViews.RobotoLightTextView;
import com.cynovo.robotoTextViews.RobotoMediumTextView;
import com.cynovo.robotoTextViews.RobotoRegularTextView;

class ChatHolder{
	CircularProgressView circularProgress;
	RobotoRegularTextView textMine, textNotMine;
	RobotoMediumTextView authorNotMine;
	RelativeLayout mine, notMine, sideNotMine, textLayoutMine, textLayoutNotMine, adLayout;
	RobotoLightTextView timeNotMine, timeMine, timeMineBis;
	ImageView profilePicNotMine, profilePicMine, picNotMine, picMine, sendSpam,makeFriend, infoUser,sendPrivate;
	ImageView fromArtistMine, fromArtistNotMine, playVideoMine, playVideoNotMine, hideMine, hideNotMine;
}
