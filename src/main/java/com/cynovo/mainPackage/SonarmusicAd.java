/*
 * Holds one banner ad: its id, click-through URL and drawable resource id.
 */
package com.cynovo.mainPackage;

class SonarmusicAd {
    int drawable, ad_id;
    String url;

    public SonarmusicAd(int ad_id, String url, int drawable) {
        this.url = url;
        this.drawable = drawable;
        this.ad_id = ad_id;
    }
}
