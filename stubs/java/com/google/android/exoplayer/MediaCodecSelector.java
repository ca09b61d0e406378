// Stand-in for ExoPlayer 1.x's codec selector: MediaPlayer picks its own codecs.
package com.google.android.exoplayer;

public class MediaCodecSelector {
    public static final MediaCodecSelector DEFAULT = new MediaCodecSelector();

    private MediaCodecSelector() {
    }
}
