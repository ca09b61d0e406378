// Stand-in for ExoMedia's EMVideoView, used for audio only: a player over android.media.MediaPlayer.
package com.devbrackets.android.exomedia.ui.widget;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.devbrackets.android.exomedia.listener.OnCompletionListener;
import com.devbrackets.android.exomedia.listener.OnErrorListener;
import com.devbrackets.android.exomedia.listener.OnPreparedListener;

public class EMVideoView extends View {
    private final Handler handler = new Handler(Looper.getMainLooper());
    // Made here, so its callbacks come on the creating (main) thread; null after release.
    private MediaPlayer player;
    private OnPreparedListener preparedListener;
    private OnErrorListener errorListener;
    private OnCompletionListener completionListener;
    // The player is asked for position, duration or state only when prepared, never idle or in error.
    private boolean prepared;
    // After completion the position reads as the duration, until a seek or a start.
    private boolean completed;
    private int bufferPercentage;
    // Counts sources, so an error posted for an older one is dropped.
    private int source;

    public EMVideoView(Context context) {
        super(context);
        player = newPlayer();
    }

    private MediaPlayer newPlayer() {
        MediaPlayer mp = new MediaPlayer();
        mp.setOnPreparedListener(p -> {
            prepared = true;
            if (preparedListener != null) preparedListener.onPrepared();
        });
        mp.setOnBufferingUpdateListener((p, percent) -> bufferPercentage = percent);
        mp.setOnCompletionListener(p -> {
            completed = true;
            if (completionListener != null) completionListener.onCompletion();
        });
        // Returning true keeps MediaPlayer from reporting a completion after the error.
        mp.setOnErrorListener((p, what, extra) -> {
            Log.e("EMVideoView", "MediaPlayer error " + what + "/" + extra);
            clear();
            if (errorListener != null) errorListener.onError();
            return true;
        });
        return mp;
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        preparedListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        errorListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        completionListener = listener;
    }

    /** Prepares asynchronously; onPrepared follows, and playback waits for start(). */
    public void setVideoURI(Uri uri) {
        if (player == null) player = newPlayer();
        else player.reset();
        clear();
        final int current = source;
        try {
            player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            player.setDataSource(uri.toString());
            if (uri.getScheme() == null || uri.getScheme().equals("file")) bufferPercentage = 100;
            player.prepareAsync();
        } catch (Exception e) {
            Log.e("EMVideoView", "cannot play " + uri, e);
            handler.post(() -> {
                if (current == source && errorListener != null) errorListener.onError();
            });
        }
    }

    private void clear() {
        prepared = false;
        completed = false;
        bufferPercentage = 0;
        source++;
    }

    public void start() {
        if (!prepared) return;
        completed = false;
        player.start();
    }

    public void pause() {
        if (prepared && player.isPlaying()) player.pause();
    }

    public void stopPlayback() {
        if (player != null) player.reset();
        clear();
    }

    public void release() {
        if (player != null) player.release();
        player = null;
        clear();
    }

    public void seekTo(int milliseconds) {
        if (!prepared) return;
        completed = false;
        player.seekTo(milliseconds);
    }

    public long getCurrentPosition() {
        if (!prepared) return 0;
        return completed ? getDuration() : player.getCurrentPosition();
    }

    public long getDuration() {
        return prepared ? player.getDuration() : 0;
    }

    public int getBufferPercentage() {
        return bufferPercentage;
    }

    public boolean isPlaying() {
        return prepared && player.isPlaying();
    }
}
