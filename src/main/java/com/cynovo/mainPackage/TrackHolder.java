/*
 * Caches the views of one track row so TrackAdapter can reuse them from the row's tag; the ad
 * views are null-checked before use.
 */
package com.cynovo.mainPackage;

import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

class TrackHolder {
    RelativeLayout coreLayout;
    RelativeLayout adLayout;
    TextView title;
    TextView lenght;
    TextView ascolti;
    TextView track_number;
    ImageView explicit;
    ImageView rated;
    ImageView share;
    ImageView playing;
    AdView trackBanner;
}
