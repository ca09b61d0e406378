// Stand-in for the Google Mobile Ads listener: only the close of an interstitial is reported.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }
}
