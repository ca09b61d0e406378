// Stand-in for ExoPlayer 1.x's player: plays the renderers' Uri with android.media.MediaPlayer.
package com.google.android.exoplayer;

import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays only the first renderer's source Uri through one MediaPlayer and posts state changes to
 * the main looper; unlike ExoPlayer 1.x, a start or seek reports READY at once, with no buffering
 * state in between.
 */
class MediaPlayerExoPlayer implements ExoPlayer {
    private static final int STATE_IDLE = 1;
    private static final int STATE_PREPARING = 2;
    /**
     * READY is 3 and ENDED 4 here, while ExoPlayer 1.x numbers them 4 and 5, keeping 3 for
     * BUFFERING, a state this player never reports.
     */
    private static final int STATE_READY = 3;
    private static final int STATE_ENDED = 4;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    // Null before prepare and after stop, release or an error: the getters then answer inert values.
    private MediaPlayer player;
    private Surface surface;
    private boolean playWhenReady;
    private boolean prepared;
    // After completion the position reads as the duration, until a seek or a new start.
    private boolean ended;
    private int bufferedPercentage;
    private int state = STATE_IDLE;

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void prepare(TrackRenderer... renderers) {
        stop();
        Uri uri = null;
        for (TrackRenderer renderer : renderers) {
            if (uri == null && renderer != null && renderer.source != null) uri = renderer.source.getUri();
        }
        final MediaPlayer mp = new MediaPlayer();
        player = mp;
        setState(STATE_PREPARING);
        try {
            mp.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE).build());
            mp.setOnPreparedListener(p -> onPrepared(mp));
            mp.setOnBufferingUpdateListener((p, percent) -> {
                if (player == mp) bufferedPercentage = percent;
            });
            mp.setOnCompletionListener(p -> {
                if (player != mp) return;
                ended = true;
                setState(STATE_ENDED);
            });
            // Returning true keeps MediaPlayer from reporting a completion after the error.
            mp.setOnErrorListener((p, what, extra) -> {
                fail(mp, new ExoPlaybackException("MediaPlayer error " + what + "/" + extra, null));
                return true;
            });
            if (surface != null) mp.setSurface(surface);
            mp.setDataSource(uri.toString());
            if (uri.getScheme() == null || uri.getScheme().equals("file")) bufferedPercentage = 100;
            mp.prepareAsync();
        } catch (Exception e) {
            final ExoPlaybackException error = new ExoPlaybackException("Cannot play " + uri, e);
            handler.post(() -> fail(mp, error));
        }
    }

    private void onPrepared(MediaPlayer mp) {
        if (player != mp) return;
        prepared = true;
        setState(STATE_READY);
        if (playWhenReady) mp.start();
    }

    private void fail(MediaPlayer mp, ExoPlaybackException error) {
        if (player != mp) return;
        stop();
        for (Listener listener : listeners) listener.onPlayerError(error);
    }

    private void setState(int newState) {
        if (state == newState) return;
        state = newState;
        final boolean play = playWhenReady;
        for (final Listener listener : listeners) {
            handler.post(() -> listener.onPlayerStateChanged(play, newState));
        }
    }

    @Override
    public void sendMessage(TrackRenderer renderer, int messageType, Object message) {
        if (messageType != 1 || !(message instanceof Surface)) return;
        surface = (Surface) message;
        try {
            if (player != null) player.setSurface(surface);
        } catch (Exception e) {
            Log.e("ExoPlayer", "setSurface failed", e);
        }
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        // onPlayWhenReadyCommitted is never called here, though ExoPlayer 1.x calls it once the
        // change takes effect.
        this.playWhenReady = playWhenReady;
        if (!prepared) return;
        if (playWhenReady && !player.isPlaying()) {
            ended = false;
            player.start();
            setState(STATE_READY);
        } else if (!playWhenReady && player.isPlaying()) {
            player.pause();
        }
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public long getCurrentPosition() {
        if (!prepared) return 0;
        return ended ? getDuration() : player.getCurrentPosition();
    }

    @Override
    public long getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    @Override
    public int getBufferedPercentage() {
        return player != null ? bufferedPercentage : 0;
    }

    @Override
    public int getPlaybackState() {
        return state;
    }

    @Override
    public void seekTo(long positionMs) {
        if (!prepared) return;
        ended = false;
        player.seekTo((int) positionMs);
        setState(STATE_READY);
    }

    @Override
    public void stop() {
        if (player != null) player.release();
        player = null;
        prepared = false;
        ended = false;
        bufferedPercentage = 0;
        setState(STATE_IDLE);
    }

    @Override
    public void release() {
        stop();
        listeners.clear();
        surface = null;
    }
}
