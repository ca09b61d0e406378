// Stand-in for the Google Mobile Ads size: an unfilled ad has no size to apply.
package com.google.android.gms.ads;

public class AdSize {

    public AdSize(int width, int height) {
    }
}
