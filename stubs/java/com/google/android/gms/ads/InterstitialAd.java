// Stand-in for the Google Mobile Ads interstitial: an ad service that never fills, so it is never loaded.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    private AdListener listener;

    public InterstitialAd(Context context) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
    }

    public boolean isLoaded() {
        return false;
    }

    /** Nothing is loaded, so the ad closes at once. */
    public void show() {
        // The real SDK does nothing when no ad is loaded; this stub still reports a close.
        if (listener != null) {
            listener.onAdClosed();
        }
    }
}
