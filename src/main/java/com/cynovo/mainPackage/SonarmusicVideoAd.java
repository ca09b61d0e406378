/*
 * Bundles a video ad: its Video, click-through URL and id; the helper falls back to a default ad
 * when the id is 0.
 */
package com.cynovo.mainPackage;

class SonarmusicVideoAd {
    int ad_id;
    String videoUrl, clickUrl;
    Video video;

    public SonarmusicVideoAd(int ad_id, Video video, String clickUrl) {
        this.video = video;
        this.clickUrl = clickUrl;
        this.ad_id = ad_id;
    }
}
