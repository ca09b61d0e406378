/*
 * Plays a local or remote video with ExoPlayer inside a retained fragment, drawing frames on a
 * TextureView under overlay controls for play and pause, seeking, elapsed and remaining time,
 * closing, rotating and optional confirm or retake. onCreateView wires the overlay. onStart either
 * builds the player through setUpVideoPlayer or reattaches the existing player to the new
 * TextureView; either way, the texture-available callback hands over the surface, starts playback
 * and fits the picture with adjustAspectRatio. A 100 ms polling loop feeds updateVideoProgress and
 * rewinds at the end. Host requests go through ChatVideoPlayerInterface when the activity
 * implements it, otherwise through the Storage singleton.
 */
package com.cynovo.mainPackage;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Entity;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecSelector;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.upstream.Allocator;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;
import com.google.android.exoplayer.util.Util;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

public class ChatVideoPlayerFragment  extends Fragment{

    /**
     * Callbacks the host activity may implement; onAttach leaves thisInterface null when it does
     * not. Orientation, system UI and close requests then fall back to the Storage singleton,
     * while the confirm and retake notifications are skipped.
     */
    public interface ChatVideoPlayerInterface {
        void requestOrientation(int orientation);
        void hideSystemUI();
        void showSystemUI();
        Context getAppContext();
        void closeVideoPlayer();
        void videoConfirmed();
        void videoNotConfirmed();
    }
    ChatVideoPlayerInterface thisInterface;
    private Entity mEntity;
    Button confirmButton, retakeButton;
    ImageView closer;
    Activity activity;
    /**
     * Shared singleton that supplies the main activity and chat fragment whenever thisInterface is
     * null; onStart fetches it again if the field is null.
     */
    Storage store = Storage.getInstance();
    ExoPlayer playerVideo;
    TextureView textureView;
    RelativeLayout controlsLayout, root, timeLayout, previewLayout;
    ImageView playVideo, videoResize;
    DiscreteSeekBar videoProgress;
    Handler controlsHandler;
    Handler handlerProgressVideo;
    TextView titleVideo,elapsedVideo,togoVideo;
    SurfaceTexture surfaceTexture;
    Display display;
    MediaCodecVideoTrackRenderer videoRenderer;
    MediaCodecAudioTrackRenderer audioRenderer;
    RelativeLayout background;
    /**
     * Media location. A path containing "http" shows the close button, and closePlayer sets it to
     * null, which stops onCreateView from wiring controls and stops the size callbacks from
     * refitting the picture.
     */
    String mPath = "";
    float dX, dY,baseX,baseY;
    boolean paused = false, exited = false;
    /**
     * Total forward seek distance in milliseconds since the last backward seek; getLogTime
     * subtracts it from the playback position.
     */
    int skipped = 0;
    boolean preview;
    /**
     * videoWidth and videoHeight are the source size used by adjustAspectRatio; storedPlayerState
     * is the last playback state seen by the polling loop, so each change is logged once.
     */
    int videoWidth = 0, videoHeight = 0, storedPlayerState = 0;
    Context ctx;

    /**
     * Creates the fragment through the no-argument constructor and stores the entity, so mPath
     * stays the empty string.
     */
    public static ChatVideoPlayerFragment getInstance(Entity entity) {
        ChatVideoPlayerFragment chatVideoPlayerFragment = new ChatVideoPlayerFragment();
        chatVideoPlayerFragment.mEntity = entity;
        return chatVideoPlayerFragment;
    }
    public ChatVideoPlayerFragment() {
        mPath = "";
    }
    /**
     * Used when the caller knows the video size; ctx serves for display, resources and player
     * creation until onAttach, which only fills it in if it is null.
     */
    public ChatVideoPlayerFragment(String path, int videoWidth, int videoHeight, boolean preview,Context ctx) {
        mPath = path;
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        this.preview = preview;
        this.ctx = ctx;
    }
    /**
     * Takes the display's current width and height as the video size, so adjustAspectRatio fits
     * the picture to the display's proportions.
     */
    public ChatVideoPlayerFragment(String path, boolean preview, Context ctx) {
        display  = ((WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        mPath = path;
        this.videoHeight = display.getHeight();
        this.videoWidth = display.getWidth();
        this.preview = preview;
        this.ctx = ctx;
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        // A fragment the system recreates has no constructor context: the host activity serves.
        if (ctx == null) {
            ctx = activity;
        }
        try {
            thisInterface = (ChatVideoPlayerInterface) activity;
        }catch (ClassCastException e){
            thisInterface = null;
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance across activity recreation such as rotation, so playerVideo,
        // surfaceTexture and the progress handler survive while only the views are inflated again.
        setRetainInstance(true);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        Log.e("VIDEO","inflate start");
        final RelativeLayout view = (RelativeLayout)inflater.inflate(R.layout.chat_video_player_fragment,container,false);
        Log.e("VIDEO","inflate done");
        textureView = (TextureView)view.findViewById(R.id.textureView);
        background = (RelativeLayout)view.findViewById(R.id.video_back);
        closer = (ImageView)view.findViewById(R.id.videoCloser);
        playVideo = (ImageView)view.findViewById(R.id.play_pause_video);
        controlsLayout = (RelativeLayout)view.findViewById(R.id.controlsWrapperVideo);
        titleVideo = (TextView)view.findViewById(R.id.videoTitle);
        togoVideo = (TextView)view.findViewById(R.id.togo_video_time);
        elapsedVideo = (TextView)view.findViewById(R.id.elaped_time);
        videoProgress = (DiscreteSeekBar) view.findViewById(R.id.progressVideo);
        timeLayout = (RelativeLayout)view.findViewById(R.id.time_layout);
        videoResize = (ImageView)view.findViewById(R.id.video_resize);
        controlsLayout.setVisibility(View.GONE);

        previewLayout = (RelativeLayout) view.findViewById(R.id.previewButtonsLayout);
        retakeButton = (Button) view.findViewById(R.id.retakeButton);
        confirmButton = (Button) view.findViewById(R.id.confirmButton);
        // Confirm and retake are shown only in preview mode.
        if (preview) {
            previewLayout.setVisibility(View.VISIBLE);
        } else {
            previewLayout.setVisibility(View.GONE);
        }

        // Retake rejects the recorded video, which closes the preview, and releases the player;
        // confirm only stops playback and leaves closing to the host.
        retakeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playerVideo != null) {
                    playerVideo.stop();
                }
                if (thisInterface != null) {
                    thisInterface.videoNotConfirmed();
                }
                stopPlayer();
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playerVideo != null) {
                    playerVideo.stop();
                }
                if (thisInterface != null) {
                    thisInterface.videoConfirmed();
                }
            }
        });

        videoProgress.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                if (fromUser) {
                    Log.e("SEEKER", "Changed to: " + value + " fromUser: " + fromUser);
                    if (playerVideo != null) {
                        // Converts the thumb position to a percentage of the bar; for example,
                        // progress 4000 of a maximum 10000 gives 40.0.
                        double actualPct = ((double)seekBar.getProgress()/seekBar.getMax())*(100);
                        Log.e("SEEKER", "actualPCT: " + actualPct + " seekedTo: " + seekBar.getProgress()+ " bufferedPct: " + playerVideo.getBufferedPercentage());
                        // Seeks only into the buffered range. With 40.0 against 60 percent
                        // buffered and a 90000 ms duration, the target is 90000 * 4000 / 10000 =
                        // 36000 ms. Otherwise the drag is ignored, and the polling loop moves the
                        // thumb back to the real position within 100 ms.
                        if (actualPct < playerVideo.getBufferedPercentage()) {
                            int solvedPosition = (int) ((playerVideo.getDuration() * seekBar.getProgress()) / seekBar.getMax());
                            seekPlayerTo(solvedPosition);
                            Log.e("SEEKER","actualPCT: " + actualPct + " seekableTo: " + seekBar.getProgress() + " solvedTo: " + solvedPosition + " onDuration: " + playerVideo.getDuration());
                        } else {
                            Log.e("SEEKER", "actualPCT: " + actualPct + " unSeekableTo: " + seekBar.getProgress());
                        }
                    }
                }
            }
            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

            }
            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {

            }
        });


        titleVideo.setText("");
        // Because the fragment is retained, a texture kept from the previous view can be attached
        // to the newly inflated TextureView.
        if (surfaceTexture != null) {
            Log.e("VIDEO","SurfaceTexture set");
            textureView.setSurfaceTexture(surfaceTexture);
        } else {
            Log.e("VIDEO","SurfaceTexture is null");
        }
        if (mPath != null) {
            display  = ((WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            // In landscape the layout's own size for the texture view is kept.
            int orientation = ctx.getResources().getConfiguration().orientation;

            // In portrait the view is stretched to the display size and adjustAspectRatio later
            // corrects the picture.
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                RelativeLayout.LayoutParams pars = (RelativeLayout.LayoutParams) textureView.getLayoutParams();
                pars.width = display.getWidth();
                pars.height = display.getHeight();
                textureView.invalidate();
                textureView.requestLayout();
            }

            // Restores the control state of a retained player: a playing player shows the pause
            // icon, and a paused one keeps the controls visible.
            if (playerVideo != null) {
                if (playerVideo.getPlayWhenReady()) {
                    playVideo.setImageDrawable(ctx.getResources().getDrawable(R.drawable.pause));
                } else {
                    controlsLayout.setVisibility(View.VISIBLE);
                }
            }
            playVideo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Toggles playback. Pausing shows the play icon and records paused; resuming
                    // hides the controls. This expects playerVideo to exist, which holds once
                    // onStart has run.
                    if (playerVideo.getPlayWhenReady()) {
                        playerVideo.setPlayWhenReady(false);
                        playVideo.setImageDrawable(ctx.getResources().getDrawable(R.drawable.play_icon));
                        paused = true;
                    } else {
                        playerVideo.setPlayWhenReady(true);
                        playVideo.setImageDrawable(ctx.getResources().getDrawable(R.drawable.pause));
                        controlsLayout.setVisibility(View.GONE);
                    }
                }
            });
            closer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.e("PLAYER","Close Player");
                    // Closing by the user passes code 0 to the chat fragment; closePlayer, called
                    // on playback errors, passes code 1 instead.
                    stopPlayer();
                    if (store.getChatFragment() != null) {
                        store.getChatFragment().removePlayerFragment(0);
                    }
                }
            });
            videoResize.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Requests the opposite orientation. After 1500 ms it requests
                    // ORIENTATION_UNDEFINED, so the device can rotate freely again instead of
                    // staying locked.
                    if (ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        Log.e("VIDEO","tobeReduced");
                        if (thisInterface != null) {
                            thisInterface.requestOrientation(Configuration.ORIENTATION_PORTRAIT);
                        } else {
                            store.getMainActivity().requestOrientation(Configuration.ORIENTATION_PORTRAIT);
                        }
                        Handler disableRotate = new Handler();
                        disableRotate.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (thisInterface != null) {
                                    thisInterface.requestOrientation(Configuration.ORIENTATION_UNDEFINED);
                                } else {
                                    store.getMainActivity().requestOrientation(Configuration.ORIENTATION_UNDEFINED);
                                }
                            }
                        }, 1500);
                    } else {
                        Log.e("VIDEO","tobeReduced");
                        if (thisInterface != null) {
                            thisInterface.requestOrientation(Configuration.ORIENTATION_LANDSCAPE);
                        } else {
                            store.getMainActivity().requestOrientation(Configuration.ORIENTATION_LANDSCAPE);
                        }
                        Handler disableRotate = new Handler();
                        disableRotate.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (thisInterface != null) {
                                    thisInterface.requestOrientation(Configuration.ORIENTATION_UNDEFINED);
                                } else {
                                    store.getMainActivity().requestOrientation(Configuration.ORIENTATION_UNDEFINED);
                                }
                            }
                        }, 1500);
                    }
                }
            });
            // root is the inflated layout; setUpVideoPlayer replaces the TextureView inside it,
            // and adjustAspectRatio reads the size of its video_back child.
            root = view;
            // Landscape hides the system UI for full-screen viewing, and portrait shows it again.
            if (ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                Log.e("VIDEO","Hidden");
                if (thisInterface != null) {
                    thisInterface.hideSystemUI();
                } else if (store.getMainActivity() != null) {
                    store.getMainActivity().hideSystemUI();
                }
            } else {
                Log.e("VIDEO","Visible");
                if (thisInterface != null) {
                    thisInterface.showSystemUI();
                } else if (store.getMainActivity() != null) {
                    store.getMainActivity().showSystemUI();
                }
            }
        }

        // The close button appears only for paths containing "http".
        if (mPath.contains("http")) {
            closer.setVisibility(View.VISIBLE);
        } else {
            closer.setVisibility(View.GONE);
        }
        return view;
    }

    /**
     * Tracks forward jumps so getLogTime can exclude them. At position 10000, a seek to 25000 adds
     * 15000 to skipped; a seek back to any earlier point resets skipped to 0. Any exception from
     * the player is swallowed.
     */
    public void seekPlayerTo(int number) {
        try {
            if (playerVideo != null) {
                if (number > playerVideo.getCurrentPosition()) {
                    skipped += number - (int) playerVideo.getCurrentPosition();
                    playerVideo.seekTo(number);
                } else {
                    skipped = 0;
                    playerVideo.seekTo(number);
                }
            }
        } catch (Exception e) {

        }
    }
    /**
     * Playback position minus skipped. After the jump above, playing at 30000 ms reports 15000. It
     * returns 0 without a player.
     */
    public long getLogTime() {
        if (playerVideo != null) {
            return playerVideo.getCurrentPosition() - skipped;
        }
        return 0;
    }

    /**
     * Builds a fresh TextureView and ExoPlayer for path and starts the progress loop. Playback
     * itself begins only when the new texture's surface becomes available. This needs root and the
     * overlay views from onCreateView and the activity from onAttach.
     */
    private void setUpVideoPlayer(String path) {
        Log.e("VIDEO", "Setting it up");
        display = activity.getWindowManager().getDefaultDisplay();
        if (mPath.contains("http")) {
            closer.setVisibility(View.VISIBLE);
        } else {
            closer.setVisibility(View.GONE);
        }

        // Releases any orientation lock left by the rotate button.
        if (thisInterface != null) {
            thisInterface.requestOrientation(Configuration.ORIENTATION_UNDEFINED);
        } else {
            store.getMainActivity().requestOrientation(Configuration.ORIENTATION_UNDEFINED);
        }
        // On the first setup playerVideo is still null, so this has no effect; on a rebuild it
        // resets the bar and time texts to the start.
        updateVideoProgress(0);
        if (playerVideo != null) {
            playerVideo.setPlayWhenReady(false);
        }
        // On the first setup playerVideo is null; the resulting NullPointerException is caught and
        // ignored.
        try {
            playerVideo.stop();
        } catch (NullPointerException e) {

        }

        // Removes the old TextureView so root holds only one view with this id, and the new one
        // starts with a fresh surface.
        try {
            root.removeView(root.findViewById(R.id.textureView));
        } catch (Exception e) {

        }
        textureView = new TextureView(ctx);
        textureView.setId(R.id.textureView);
        textureView.setKeepScreenOn(true);

        // The view is sized to the full display with zero margins; adjustAspectRatio later shrinks
        // the picture inside it with a matrix.
        int finalSurfaceWMargin = 0, finalSurfaceHMargin = 0, finalSurfaceW, finalSurfaceH;

        int surfaceH = display.getHeight();
        int surfaceW = display.getWidth();

        finalSurfaceH = surfaceH;
        finalSurfaceW = surfaceW;

        Log.e("VIDEO_PLAYER","Display W: " + surfaceW + " Display H: " + surfaceH + " Solved W: " + finalSurfaceW + " Solved H: " + finalSurfaceH + " Video W: " + videoWidth + " Video H: " + videoHeight);

        RelativeLayout.LayoutParams pars = new RelativeLayout.LayoutParams(finalSurfaceW,finalSurfaceH);
        pars.setMargins(finalSurfaceWMargin,finalSurfaceHMargin,0,0);

        pars.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);
        pars.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.TRUE);

        // The new view is added last and would cover the overlays, so the bringToFront calls below
        // restore their order.
        root.addView(textureView,pars);

        textureView.invalidate();
        textureView.requestLayout();
        root.invalidate();
        root.requestLayout();

        controlsLayout.bringToFront();
        previewLayout.bringToFront();
        timeLayout.setVisibility(View.VISIBLE);
        timeLayout.bringToFront();
        videoResize.bringToFront();

        titleVideo.setText("");
        // Two renderer slots, matching the video and audio renderers passed to prepare below.
        playerVideo = ExoPlayer.Factory.newInstance(2);
        playerVideo.addListener(new ExoPlayer.Listener() {
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                Log.e("VIDEO", "State: " + playbackState);
            }
            @Override
            public void onPlayWhenReadyCommitted() {
            }
            @Override
            public void onPlayerError(ExoPlaybackException error) {
                Log.e("VIDEO", "Error: " + error.toString());
                // Any playback error closes the player with code 1.
                closePlayer(1);
            }
        });
        // 128 * 1024 = 131072 bytes per allocation; the sample source below may buffer up to 128 *
        // 1024 * 1024 = 134217728 bytes.
        Allocator allocator = new DefaultAllocator(128 * 1024);
        DataSource dataSource = new DefaultUriDataSource(ctx, null, Util.getUserAgent(ctx, "android_app"));
        String parsable = path;

        if ((display.getWidth() > 950 || display.getHeight() > 950) && ((ActivityManager)activity.getSystemService(Activity.ACTIVITY_SERVICE)).getMemoryClass() > 70) {
            parsable = path;
        }

        Log.e("VIDEO_PICKER",parsable);
        // Video and audio renderers share one extractor source, so both tracks come from the same
        // stream.
        ExtractorSampleSource outputSource = new ExtractorSampleSource(Uri.parse(parsable), dataSource, allocator, 128 * 1024 * 1024);
        // Frames are scaled to fill the surface with cropping; the texture matrix from
        // adjustAspectRatio then sets the visible size.
        videoRenderer = new MediaCodecVideoTrackRenderer(ctx, outputSource, MediaCodecSelector.DEFAULT, MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
        audioRenderer = new MediaCodecAudioTrackRenderer(outputSource, MediaCodecSelector.DEFAULT);
        playerVideo.prepare(videoRenderer, audioRenderer);

        // Polls every 100 ms for state changes, progress and end of playback; the loop reposts
        // itself until the next setup or onDestroy removes it.
        if (handlerProgressVideo != null) {
            handlerProgressVideo.removeCallbacksAndMessages(null);
        }
        handlerProgressVideo = new Handler();
        handlerProgressVideo.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Logs the playback state only when it differs from the last one seen.
                if (playerVideo != null && playerVideo.getPlaybackState() != storedPlayerState) {
                    storedPlayerState = playerVideo.getPlaybackState();
                    Log.e("VIDEOPlayer","State: " + storedPlayerState);
                }
                if (playerVideo != null) {
                    updateVideoProgress(playerVideo.getCurrentPosition());
                    // Treats reaching the duration as the end: it rewinds to 0, pauses and shows
                    // the play icon. The duration > 1 check keeps a zero or negative duration from
                    // ending playback at once.
                    if (playerVideo.getCurrentPosition() >= playerVideo.getDuration() && playerVideo.getDuration() > 1) {
                        playerVideo.seekTo(0);
                        playerVideo.setPlayWhenReady(false);
                        playVideo.setImageDrawable(ctx.getResources().getDrawable(R.drawable.play_icon));
                        paused = true;
                    }
                }
                // Reposts itself, so the loop runs every 100 ms until removeCallbacksAndMessages
                // is called.
                handlerProgressVideo.postDelayed(this, 100);
            }
        }, 100);

        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // The player was prepared without a surface; playback starts only once this
                // callback hands the new Surface to the video renderer.
                surfaceTexture = surface;

                playerVideo.sendMessage(videoRenderer, 1, new Surface(surfaceTexture));
                playerVideo.setPlayWhenReady(true);
                playVideo.setImageDrawable(ctx.getResources().getDrawable(R.drawable.pause));
                adjustAspectRatio(videoWidth,videoHeight);
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                surfaceTexture = surface;
                if (mPath != null) {
                    adjustAspectRatio(videoWidth,videoHeight);
                    baseX = textureView.getX();
                    baseY = textureView.getY();
                }
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                surfaceTexture = surface;
                // Returning false tells TextureView not to release the texture. The field keeps
                // it, so onCreateView can attach it to the next TextureView.
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                surfaceTexture = surface;
            }
        });
        // Shows the controls and, 3000 ms later, hides them if playback is on. Each tap schedules
        // another hide, and earlier ones still fire.
        textureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (controlsLayout.getVisibility() == View.GONE) {
                    controlsLayout.setVisibility(View.VISIBLE);
                }
                controlsHandler = new Handler();
                controlsHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (playerVideo.getPlayWhenReady()) {
                            controlsLayout.setVisibility(View.GONE);
                        }

                    }
                }, 3000);
            }
        });
    }

    @Override
    public void onStart(){
        super.onStart();
        if (store == null) {
            store = Storage.getInstance();
        }
        Log.e("VIDEO","Started");
        // The first start, with a path, builds the player. Otherwise an existing player is
        // reconnected to the TextureView inflated by onCreateView.
        if (playerVideo == null && mPath != null) {
            setUpVideoPlayer(mPath);
        } else {
            textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                    try {
                        surfaceTexture = surface;
                        playerVideo.sendMessage(videoRenderer, 1, new Surface(surfaceTexture));
                        playerVideo.setPlayWhenReady(true);
                        playVideo.setImageDrawable(ctx.getResources().getDrawable(R.drawable.pause));
                        adjustAspectRatio(videoWidth, videoHeight);
                    } catch (Exception e) {
                        if (mPath != null) {
                            setUpVideoPlayer(mPath);
                        }
                    }
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                    surfaceTexture = surface;
                    if (mPath != null) {
                        adjustAspectRatio(videoWidth, videoHeight);
                        baseX = textureView.getX();
                        baseY = textureView.getY();
                    }
                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                    surfaceTexture = surface;
                    return false;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                    surfaceTexture = surface;
                }
            });
            // The same tap behaviour as in setUpVideoPlayer, but it always shows the controls and
            // hides them after 2000 ms.
            textureView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    controlsLayout.setVisibility(View.VISIBLE);
                    controlsHandler = new Handler();
                    controlsHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (playerVideo.getPlayWhenReady()) {
                                controlsLayout.setVisibility(View.GONE);
                            }
                        }
                    }, 2000);
                }
            });
        }
        // Resumes playback once when exited is set, then clears the flag.
        if (exited) {
            playPlayer();
            exited = false;
        }
    }
    @Override
    public void onDestroyView() {
        // Drops the destroyed view, since the retained fragment outlives it; the next onCreateView
        // assigns a new one.
        textureView = null;
        exited = false;
        super.onDestroyView();
    }
    /**
     * Fits the video into video_back's size by scaling and centering the texture matrix. It needs
     * the layout done and nonzero sizes. For a 1080x1920 view and a 1920x1080 video: heightsratio
     * 0.5625 and widthsratio about 1.778; the width branch gives 1080x607, which is swapped to
     * 607x1080 and back to 1080x607. That yields yoff (1920 - 607) / 2 = 656, and a scale of 1 by
     * 607/1920.
     */
    private void adjustAspectRatio(int videoWidth, int videoHeight) {
        int viewWidth = root.findViewById(R.id.video_back).getWidth();
        int viewHeight = root.findViewById(R.id.video_back).getHeight();
        boolean toBeRotated = viewHeight > viewWidth && this.videoWidth > this.videoHeight;
        double heightsratio = (double) videoHeight/(double) viewHeight;
        double widthsratio = (double) videoWidth/(double) viewWidth;
        int newWidth, newHeight;
        // Keeps the height-matched width if it fits the view; for a 1920x1080 video in a 1920x1080
        // view, 1920 >= 1920 gives a full 1920x1080 with no offset.
        if (viewWidth >= (videoWidth/heightsratio)) {
            //match scaled height
            newWidth = (int)(videoWidth/heightsratio);
            newHeight = viewHeight;
        } else {
            //match scaled width
            newWidth = viewWidth;
            newHeight =(int)(videoHeight/widthsratio);
            // Only a landscape video in a portrait view is swapped here; the portrait check below
            // swaps it back.
            if (toBeRotated) {
                int temp = newWidth;
                newWidth = newHeight;
                newHeight = temp;
            }
        }

        if (viewHeight > viewWidth) {
            // portrait
            if (this.videoWidth > this.videoHeight) {
                int temp = newHeight;
                newHeight = newWidth;
                newWidth = temp;
            }
        } else if (viewWidth > viewHeight) {
            // landscape
            if (this.videoWidth < this.videoHeight) {

            }
        }
        // Centers the scaled picture; offsets are half the leftover space on each axis.
        int xoff = (viewWidth-newWidth)/2;
        int yoff = (viewHeight-newHeight)/2;
        // Sends the same size summary to LogExceptionToServer as the log line below; getActivity()
        // must be attached here.
        new LogExceptionToServer("video=" + videoWidth + "x" + videoHeight + " view=" + viewWidth + "x" + viewHeight + " newView=" + newWidth + "x" + newHeight + " off=" + xoff + "," + yoff + "orientation=" + getActivity().getResources().getConfiguration().orientation, ctx).execute();
        Log.v("TAG", "video=" + videoWidth + "x" + videoHeight + " view=" + viewWidth + "x" + viewHeight + " newView=" + newWidth + "x" + newHeight + " off=" + xoff + "," + yoff);

        // setScale replaces whatever transform the view had, so only this scale and translation
        // apply.
        Matrix txform = new Matrix();
        textureView.getTransform(txform);
        txform.setScale((float)newWidth / viewWidth, (float)newHeight / viewHeight);
        txform.postTranslate(xoff, yoff);
        textureView.setTransform(txform);
    }
    /**
     * Returns false in every case.
     */
    public boolean manageChatVideoPlayerFragmentBack() {
        return false;
    }
    /**
     * Stops and releases the player, then clears mPath, so later size callbacks and onCreateView
     * skip the video setup. Closing goes to the host interface, or to the chat fragment with code
     * when there is no interface.
     */
    public void closePlayer(int code) {
        stopPlayer();
        mPath = null;
        if (thisInterface != null) {
            thisInterface.closeVideoPlayer();
        } else {
            store.getChatFragment().removePlayerFragment(code);
        }
    }
    public void pauseVideo() {
        if (playerVideo != null) {
            playerVideo.setPlayWhenReady(false);
        }
    }
    /**
     * Pauses, stops and releases the player. The field still refers to the released instance
     * afterwards.
     */
    public void stopPlayer() {
        if (playerVideo != null) {
            playerVideo.setPlayWhenReady(false);
            playerVideo.stop();
            playerVideo.release();
        }
    }
    /**
     * Hides the controls even when there is no player.
     */
    public void playPlayer() {
        if (playerVideo != null) {
            playerVideo.setPlayWhenReady(true);
        }
        controlsLayout.setVisibility(View.GONE);
    }
    /**
     * Sets the bar as a fraction of 10000 and shows the times as m:ss. At 75500 ms of 200000:
     * progress 3775, elapsed 75.5 s gives "1:15", remaining 124.5 s gives "-2:04". A positive time
     * with no positive duration leaves the bar untouched.
     */
    public void updateVideoProgress(long currentTime) {
        // Updates the progress bar with the specified value
        if (playerVideo != null) {
            if (currentTime > 0 && playerVideo.getDuration() > 0) {
                double ratio = (double) currentTime / (double) playerVideo.getDuration();
                videoProgress.setProgress((int) (ratio * 10000));
            } else if (currentTime == 0) {
                videoProgress.setProgress(0);
            }
            // Updates the remaining time field
            double secs_done = (double) currentTime / 1000.0;
            double secs_todo = (playerVideo.getDuration() / 1000.0) - secs_done;

            int m_todo = (int)Math.floor(secs_todo/60);
            int m_done = (int)Math.floor(secs_done/60);
            int s_todo = (int)secs_todo - (m_todo * 60);
            int s_done = (int)secs_done - (m_done * 60);

            // Within the last second the remaining time is shown as "0:00", so no negative value
            // appears.
            if (secs_todo > 1) {
                if (s_done > 9) {
                    elapsedVideo.setText(m_done + ":" + s_done);
                } else {
                    elapsedVideo.setText(m_done + ":0" + s_done);
                }
                if (s_todo > 9) {
                    togoVideo.setText("-" + m_todo + ":" + s_todo);
                } else {
                    togoVideo.setText("-" + m_todo + ":0" + s_todo);
                }
            } else {
                if (s_done > 9) {
                    elapsedVideo.setText(m_done + ":" + s_done);
                } else {
                    elapsedVideo.setText(m_done + ":0" + s_done);
                }
                togoVideo.setText("0:00");
            }
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        // Resumes playback once when exited is set, as onStart does.
        if (exited) {
            playPlayer();
            exited = false;
        }
    }
    @Override
    public void onDestroy() {
        // The progress loop ends with the fragment.
        if (handlerProgressVideo != null) {
            handlerProgressVideo.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }
}
