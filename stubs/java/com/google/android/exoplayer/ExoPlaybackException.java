// Stand-in for ExoPlayer 1.x's playback error.
package com.google.android.exoplayer;

public class ExoPlaybackException extends Exception {

    ExoPlaybackException(String message, Throwable cause) {
        super(message, cause);
    }
}
