/*
 * Picks which ad to show and throttles how often each kind appears, using timestamps kept in the
 * Storage singleton. Banners are chosen at random from three bundled drawables. For video and
 * audio, the ad stored in Storage is used, and a built-in default replaces it when none is stored
 * or its id is 0. getVideoAd and getTrackAd then either record the current time and return the ad,
 * or return null if the interval has not yet passed. requireNewAudioAd and requireNewVideoAd ask
 * the server for a fresh ad through an upstream Firebase message. shouldShowInterstitial applies
 * the same time throttle to interstitials and also requires the activity's interstitial to be
 * loaded.
 */
package com.cynovo.mainPackage;

import android.content.Context;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

public class SonarmusicAdHelper {
    /**
     * Built-in audio ads; getTrackAd falls back only to the first entry.
     */
    SonarmusicTrackAd[] trackAds = {
            new SonarmusicTrackAd(1, new Track("Ad", "", 20 * 1000, 0, "https://app.example/promo/audio_ads/ad_1.mp3", false, false, 0, 0, 0, "Promo Studio"), "PROMO", "https://app.example/promo/audio_ads/ad_1.jpg", "https://www.app.example"),
            new SonarmusicTrackAd(2, new Track("Ad", "", 20 * 1000, 0, "https://app.example/promo/audio_ads/ad_1.mp3", false, false, 0, 0, 0, "Promo Studio"), "PROMO", "https://app.example/promo/audio_ads/ad_2.jpg", "https://www.app.example"),
            new SonarmusicTrackAd(3, new Track("Ad", "", 20 * 1000, 0, "https://app.example/promo/audio_ads/ad_1.mp3", false, false, 0, 0, 0, "Promo Studio"), "PROMO", "https://app.example/promo/audio_ads/ad_3.jpg", "https://www.app.example"),
    };
    /**
     * Fallback for getVideoAd when Storage holds no usable video ad.
     */
    SonarmusicVideoAd videoAd = new SonarmusicVideoAd(1, new Video(0, "", "", (15 * 1000), false, false, "", "https://app.example/promo/video_ads/ad_1.mp4", 320, 176), "https://www.app.example"); //base ad, always exists
    int[] banners = {R.drawable.promo_news_1, R.drawable.promo_news_2, R.drawable.promo_news_3}; //base ad, always exists
    Storage store;

    public SonarmusicAdHelper() {
        this.store = Storage.getInstance();
    }

    public SonarmusicAd getAd() {

        // Subtracting 1 below maps a value in 1..banners.length onto indices 0..length-1. With 3
        // banners, a draw of 3 picks banners[2].
        int rnd = SonarFirebaseMessagingServer.randInt(1, banners.length); //da 1 a length compresi

        // Every banner shares id 4 and the same click-through URL.
        return new SonarmusicAd(4, "https://www.app.example", banners[rnd - 1]); //base ad

    }

    /**
     * A read-only check that never updates the timestamp. Example: last shown at 1000 with when =
     * 1000 + INTERVAL_VIDEO_PROMO gives false, because the comparison is strict; one millisecond
     * later gives true.
     */
    public boolean shouldShowVideoAd(Context ctx, long when) {
        return store.getWhenLastVideoPromoShown(ctx) == 0 || when - store.getWhenLastVideoPromoShown(ctx) > Utils.INTERVAL_VIDEO_PROMO;
    }

    /**
     * Same test as above, measured against the current clock.
     */
    public boolean shouldShowVideoAd(Context ctx) {
        return store.getWhenLastVideoPromoShown(ctx) == 0 || ((System.currentTimeMillis() - store.getWhenLastVideoPromoShown(ctx)) > Utils.INTERVAL_VIDEO_PROMO);
    }

    public SonarmusicVideoAd getVideoAd(Context ctx) {
        SonarmusicVideoAd ad = store.getStoredVideoAd(ctx);

        // A null stored ad makes the field access throw, so both a null ad and an id of 0 end up
        // using the default.
        try {
            if (ad.ad_id == 0) {
                ad = videoAd;
                Log.e("ADS", "Using base video");
            }
        } catch (Exception e) {
            ad = videoAd;
            Log.e("ADS", "Using base video");
        }


        // Getting an ad uses up the slot: the timestamp is set before returning, so a second call
        // right away returns null. A stored timestamp of 0 means never shown and always lets the
        // ad through.
        if (store.getWhenLastVideoPromoShown(ctx) == 0) { //mostro la prima volta
            store.updateWhenLastVideoPromoShown(System.currentTimeMillis(), ctx);
        } else if ((System.currentTimeMillis() - store.getWhenLastVideoPromoShown(ctx)) > Utils.INTERVAL_VIDEO_PROMO) { //mostro se passati 15 minuti
            store.updateWhenLastVideoPromoShown(System.currentTimeMillis(), ctx);
        } else { //non mostro
            ad = null;
        }

        return ad;
    }

    //è il track aggiunto alla coda
    public SonarmusicTrackAd getTrackAd(Context activity) {
        // A null stored ad throws on the id check below and, like an id of 0, is replaced by
        // trackAds[0].
        SonarmusicTrackAd ad = store.getStoredAudioAd(activity);

        try {
            if (ad.ad_id == 0) {
                ad = trackAds[0];
                Log.e("ADS", "Using base audio");
            }
        } catch (Exception e) {
            ad = trackAds[0];
            Log.e("ADS", "Using base audio");
        }

        // Same throttle as for video, with INTERVAL_AUDIO_PROMO and the audio timestamp; a null
        // return tells the caller not to queue an ad.
        if (store.getWhenLastAudioPromoHeard(activity) == 0) { //mostro la prima volta
            store.updateWhenLastAudioPromoHeard(System.currentTimeMillis(), activity);
        } else if ((System.currentTimeMillis() - store.getWhenLastAudioPromoHeard(activity)) > Utils.INTERVAL_AUDIO_PROMO) { //mostro se passati 12 minuti
            store.updateWhenLastAudioPromoHeard(System.currentTimeMillis(), activity);
        } else { //non mostro
            ad = null;
        }

        return ad;
    }

    public void requireNewAudioAd(Context ctx) {
        try {
            FirebaseMessaging fm = FirebaseMessaging.getInstance();
            // The upstream message carries the user id, the artist reference and action "33", and
            // uses the current millisecond time as its message id. Any failure, including a
            // missing resource, is silently swallowed.
            fm.send(new RemoteMessage.Builder("YOUR_SENDER_ID@gcm.googleapis.com")
                    .setMessageId(Long.toString(System.currentTimeMillis()))
                    .addData("user_id", String.valueOf(store.getUserID(ctx)))
                    .addData("artist", ctx.getResources().getString(R.string.artist_ref))
                    .addData("action", "33")
                    .build());

            // Only the audio request records when it was made; the video request below does not.
            Storage.getInstance().updateWhenLastAudioPromoRequested(System.currentTimeMillis(), ctx);
        } catch (Exception e) {
        }
    }

    public void requireNewVideoAd(Context ctx) {
        try {
            FirebaseMessaging fm = FirebaseMessaging.getInstance();
            fm.send(new RemoteMessage.Builder("YOUR_SENDER_ID@gcm.googleapis.com")
                    .setMessageId(Long.toString(System.currentTimeMillis()))
                    .addData("user_id", String.valueOf(store.getUserID(ctx)))
                    .addData("artist", ctx.getResources().getString(R.string.artist_ref))
                    .addData("action", "34")
                    .build());
        } catch (Exception e) {
        }
    }

    /**
     * The timestamp is updated only when returning true, so an interstitial that is not ready does
     * not use up the slot. Both branches check isInterstitialReady.
     */
    public boolean shouldShowInterstitial(MainActivity activity) { //controlla che sia ready

        boolean result = true;

        if (store.getWhenLastIntertitialShown(activity) == 0 && activity.isInterstitialReady()) {
            Log.e("INT", "true 1");
            store.updateWhenLastIntertitialShown(System.currentTimeMillis(), activity);
        } else if ((System.currentTimeMillis() - store.getWhenLastIntertitialShown(activity)) > Utils.INTERVAL_INTERSTITIAL && activity.isInterstitialReady()) { //mostro se passati 10 minuti
            Log.e("INT", "true 2");
            store.updateWhenLastIntertitialShown(System.currentTimeMillis(), activity);
        } else { //non mostro
            Log.e("INT", "false 1");
            result = false;
        }

        return result;
    }

}
