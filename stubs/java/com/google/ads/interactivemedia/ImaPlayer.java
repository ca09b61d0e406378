// Stand-in for the video-ad (IMA) player that MainActivity holds: an ad service that never fills.
package com.google.ads.interactivemedia;

public class ImaPlayer {

    private final String adTagUrl;

    public ImaPlayer(String adTagUrl) {
        this.adTagUrl = adTagUrl;
    }

    /** Asks for the next ad ahead of time; the service never fills, so nothing is loaded. */
    public void preLoadAdsRequest() {
    }
}
