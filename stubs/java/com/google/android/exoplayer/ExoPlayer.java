// Stand-in for ExoPlayer 1.x's player interface; Factory builds one over android.media.MediaPlayer.
package com.google.android.exoplayer;

public interface ExoPlayer {

    void addListener(Listener listener);

    /** Plays the source of the renderers. */
    void prepare(TrackRenderer... renderers);

    /** Message 1 with a Surface sets the video output. */
    void sendMessage(TrackRenderer renderer, int messageType, Object message);

    void setPlayWhenReady(boolean playWhenReady);

    boolean getPlayWhenReady();

    long getCurrentPosition();

    long getDuration();

    int getBufferedPercentage();

    int getPlaybackState();

    void seekTo(long positionMs);

    void stop();

    void release();

    interface Listener {

        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onPlayWhenReadyCommitted();

        void onPlayerError(ExoPlaybackException error);
    }

    final class Factory {

        private Factory() {
        }

        /**
         * Ignores rendererCount, which ExoPlayer 1.x uses to size its renderers.
         */
        public static ExoPlayer newInstance(int rendererCount) {
            return new MediaPlayerExoPlayer();
        }
    }
}
