/*
 * Caches the views of one news row so NewsAdapter can bind recycled rows without repeated
 * findViewById calls; NewsAdapter sets mAdView to null.
 */
package com.cynovo.mainPackage;

import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.NativeExpressAdView;
import com.cynovo.robotoTextViews.RobotoMediumTextView;

class NewsAdapterHolder {
    RelativeLayout core1;
    RelativeLayout core2;
    ImageView coverImage;
    RobotoMediumTextView title;
    RobotoMediumTextView subtitle;
    ImageView adImage;
    NativeExpressAdView mAdView;
}
