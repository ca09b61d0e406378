// Stand-in for ExoPlayer 1.x's video renderer: names the source; MediaPlayer does the decoding.
package com.google.android.exoplayer;

import android.content.Context;

import com.google.android.exoplayer.extractor.ExtractorSampleSource;

public class MediaCodecVideoTrackRenderer extends TrackRenderer {

    public MediaCodecVideoTrackRenderer(Context context, ExtractorSampleSource source,
                                        MediaCodecSelector selector, int scalingMode) {
        super(source);
    }
}
