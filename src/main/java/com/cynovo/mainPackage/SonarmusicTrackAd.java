/*
 * Bundles an audio ad: the Track to play, its title, cover image URL, click-through URL and id;
 * SonarmusicAdHelper treats id 0 as no stored ad.
 */
package com.cynovo.mainPackage;

class SonarmusicTrackAd {
    int ad_id;
    String title, coverUrl, clickUrl;
    Track track;

    public SonarmusicTrackAd(int ad_id, Track track, String title, String coverUrl, String clickUrl) {
        this.track = track;
        this.title = title;
        this.coverUrl = coverUrl;
        this.clickUrl = clickUrl;
        this.ad_id = ad_id;
    }
}
