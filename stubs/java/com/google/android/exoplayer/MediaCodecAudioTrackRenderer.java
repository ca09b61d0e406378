// Stand-in for ExoPlayer 1.x's audio renderer: names the source; MediaPlayer does the decoding.
package com.google.android.exoplayer;

import com.google.android.exoplayer.extractor.ExtractorSampleSource;

public class MediaCodecAudioTrackRenderer extends TrackRenderer {

    public MediaCodecAudioTrackRenderer(ExtractorSampleSource source, MediaCodecSelector selector) {
        super(source);
    }
}
