/*
 * Plays one video at a time with ExoPlayer on a TextureView and adds a seek bar, elapsed and
 * remaining time labels, previous and next buttons, a list of videos, a lyrics overlay and a small
 * floating "reduced" mode that can be dragged away to close the player. setUpVideoPlayer does the
 * main work. Every path that switches video sets playingVideo and then calls it: onStart, list
 * taps, the buttons, setNewVideo and auto-advance. It drops the old player and TextureView, builds
 * new ones and starts a 100 ms polling loop that updates progress, preloads the next ad and
 * advances when a video ends. The position reached minus the milliseconds skipped forward is sent
 * to Storage as a watch log on pause, stop, navigation and backward seeks. The instance is
 * retained across configuration changes, so the player, surface texture and flags survive while
 * onCreateView and onStart bind the newly inflated views to them.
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
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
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
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.cynovo.robotoTextViews.RobotoLightTextView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

public class VideoFragment extends Fragment {


    /**
     * handlerProgressVideo runs the polling loop started in setUpVideoPlayer. controlsHandler
     * hides the controls a few seconds after a tap on the video.
     */
    Handler handlerProgressVideo,controlsHandler;
    private Entity mEntity;

    TextView togoVideo,elapsedVideo,titleVideo;
    /**
     * The video loaded into the player. closePlayer sets it back to null, and most of the UI
     * wiring in onCreateView depends on it being set.
     */
    Video playingVideo = null;

    RelativeLayout controlsLayout,root,background,timeLayout,adClickLayout;
    ExoPlayer playerVideo;
    MediaCodecAudioTrackRenderer audioRenderer;
    MediaCodecVideoTrackRenderer videoRenderer;
    TextureView textureView;
    SurfaceTexture surfaceTexture;
    ImageView reducer,closer,nextVideo,previousVideo,playVideo,videoResize;
    DiscreteSeekBar videoProgress;
    Display display;
    AdRequest adRequest;
    AdView adview;
    ListView videoList;
    VideoAdapter videoAdapter;
    Storage store = Storage.getInstance();
    /**
     * isReduced marks the small floating mode. isShowingAd holds the video paused while an ad
     * plays. lyricsOn lets onCreateView show the overlay again after the view is rebuilt.
     */
    boolean isReduced=false,paused = false,lyricsOn = false,isShowingAd=false,notAvailDailogOn = false;
    /**
     * dX and dY hold the raw touch point at ACTION_DOWN in reduced mode. baseX and baseY hold the
     * view position recorded on a surface size change, and a short drag snaps back to that
     * position.
     */
    float dX,dY,baseX,baseY;
    VideoPlayerInterface thisInterface;
    SonarmusicVideoAd videoAd;
    /**
     * While an ad is showing and this is non-null, reaching the end of the ad loads this video,
     * both from the next button and from the polling loop.
     */
    Video realVideo;
    MainActivity activity;
    /**
     * When true, onStart or onResume resumes playback and then clears it.
     */
    boolean exited = false;
    /**
     * Milliseconds jumped over by forward seeks since the last reset, subtracted in getLogTime.
     * For example, seeking from 5000 to 65000 adds 60000, so at position 70000 the logged time is
     * 10000.
     */
    int skipped = 0;

    /**
     * The fragment built here has no video, so onCreateView wires no controls; setNewVideo must
     * supply one. Registration with Storage happens later, in onStart.
     */
    public static VideoFragment getInstance(Entity mEntity) {
        VideoFragment myFragment = new VideoFragment();

        myFragment.mEntity = mEntity;
        return myFragment;
    }

    /**
     * Implemented by the host activity, which onAttach casts to this interface. The fragment uses
     * it for context, list highlighting, system UI, back handling and orientation requests.
     */
    public interface VideoPlayerInterface {
        Context getAppContext();
        void invalidateVideoAdapter(int newPlaying);
        void closeVideoPlayer();
        void hideSystemUI();
        void showSystemUI();
        void takeAwayBack();
        void setUpBack();
        void requestOrientation(int orientation);
    }

    /**
     * Registers with Storage right away, so other code can reach this fragment before it is
     * attached.
     */
    public VideoFragment(Video v){
        super();
        playingVideo = v;
        store.setVideoFragment(this);
    }

    public VideoFragment() {
        super();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Both casts throw ClassCastException unless the host is a MainActivity that also
        // implements VideoPlayerInterface.
        this.activity = (MainActivity) activity;
        thisInterface = (VideoPlayerInterface) activity;
    }

    public Video getPlayingVideo(){
        if(playingVideo==null)
            return null;
        else
            return playingVideo;
    }

    @Override
    public void onCreate(Bundle b){
        super.onCreate(b);
        // Retaining the instance keeps the player, surfaceTexture and flags across activity
        // recreation. onCreateView and onStart then rebind the new views to this state instead of
        // starting over.
        setRetainInstance(true);
        // Intialize the Mobile Ads SDK.
        MobileAds.initialize(thisInterface.getAppContext(), thisInterface.getAppContext().getResources().getString(R.string.admob_app_id));
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState){
        Log.e("VIDEO","inflate start");
        // A new layout is inflated on every call, so every view field is replaced here.
        final RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.video_player_fragment, container, false);
        Log.e("VIDEO","inflate done");
        textureView = (TextureView) view.findViewById(R.id.textureView);
        background = (RelativeLayout) view.findViewById(R.id.video_back);
        reducer = (ImageView) view.findViewById(R.id.videoSmallifier);
        closer = (ImageView) view.findViewById(R.id.videoCloser);
        previousVideo = (ImageView) view.findViewById(R.id.previous_video);
        nextVideo = (ImageView) view.findViewById(R.id.next_video);
        playVideo = (ImageView) view.findViewById(R.id.play_pause_video);
        controlsLayout = (RelativeLayout) view.findViewById(R.id.controlsWrapperVideo);
        adview = (AdView) view.findViewById(R.id.adViewVideo);
        titleVideo = (TextView) view.findViewById(R.id.videoTitle);
        videoList = (ListView) view.findViewById(R.id.single_video_list);
        togoVideo = (TextView) view.findViewById(R.id.togo_video_time);
        elapsedVideo = (TextView) view.findViewById(R.id.elaped_time);
        videoProgress = (DiscreteSeekBar) view.findViewById(R.id.progressVideo);
        timeLayout = (RelativeLayout) view.findViewById(R.id.time_layout);
        adClickLayout = (RelativeLayout) view.findViewById(R.id.click_to_visit_layout);
        videoResize = (ImageView) view.findViewById(R.id.video_resize);
        // Controls start hidden and appear on a tap or while playback is paused.
        controlsLayout.setVisibility(View.GONE);
        videoProgress.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onProgressChanged(final DiscreteSeekBar seekBar, int value, boolean fromUser) {
                // Only drags by the user seek. Programmatic setProgress calls from
                // updateVideoProgress also reach this listener and are ignored here.
                if(fromUser==true){
                    Log.e("SEEKER","Changed to: "+value+" fromUser: "+fromUser);
                    if(playerVideo!=null){
                        // While an ad is showing the seek bar does nothing.
                        if(isShowingAd==false) {
                            // Position as a percentage of the bar. For example, progress 2500 of
                            // max 10000 gives 25.0, and the seek happens only if that is below the
                            // player's buffered percentage; otherwise the drag is ignored.
                            double actualPct = ((double) seekBar.getProgress() / (double) seekBar.getMax()) * (double) 100;
                            Log.e("SEEKER", "actualPCT: "+actualPct+" seekedTo: " + seekBar.getProgress() + " bufferedPct: "+playerVideo.getBufferedPercentage());
                            if (actualPct < playerVideo.getBufferedPercentage()) {
                                // Maps bar progress to milliseconds. getDuration is a long, so the
                                // product does not overflow int. For example, duration 200000 with
                                // progress 2500 of 10000 gives 50000.
                                int solvedPosition = (int) (playerVideo.getDuration() * seekBar.getProgress() / seekBar.getMax());
                                seekPlayerTo(solvedPosition);
                                Log.e("SEEKER", "actualPCT: "+actualPct+" seekableTo: " + seekBar.getProgress() + " solvedTo: " + solvedPosition + " onDuration: " + playerVideo.getDuration());
                            } else {
                                Log.e("SEEKER", "actualPCT: "+actualPct+" unSeekableTo: " + seekBar.getProgress());
                            }
                        }
                        else{
                            Log.e("SEEKER", "Player service is null!!");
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
        // The same header setup as below, done even when playingVideo was rebuilt for an ad.
        if(isShowingAd==true){
            titleVideo.setText(playingVideo.title);
            adClickLayout.setVisibility(View.GONE);
            closer.setVisibility(View.VISIBLE);
            reducer.setVisibility(View.VISIBLE);
        }
        if(playingVideo!=null&&isShowingAd==false) {
            titleVideo.setText(playingVideo.title);
            adClickLayout.setVisibility(View.GONE);
            closer.setVisibility(View.VISIBLE);
            reducer.setVisibility(View.VISIBLE);
        }

        // A surface texture retained from the earlier view is handed to the new TextureView, so
        // the existing video surface keeps being used.
        if(surfaceTexture!=null) {
            Log.e("VIDEO","SurfaceTexture set");
            textureView.setSurfaceTexture(surfaceTexture);
        }
        else{
            Log.e("VIDEO","SurfaceTexture is null");
        }

        // A fragment built without a video gets its root and display too, for setNewVideo.
        root = view;
        // The display width is used by this method, setUpVideoPlayer and makeVideoBig to size the
        // video, and adjustAspectRatio uses the display size to place the reduced video.
        display= ((WindowManager) thisInterface.getAppContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(playingVideo!=null) {
            int orientation = thisInterface.getAppContext().getResources().getConfiguration().orientation;
            // In portrait at full size the view takes the screen width and a height that keeps the
            // video's ratio. For example, 1280x720 on a 1080 px wide screen gives a ratio of about
            // 1.778 and a height of 607.
            if (orientation == Configuration.ORIENTATION_PORTRAIT&&isReduced==false) {
                double video_ratio = (double) playingVideo.width / (double) playingVideo.height;
                int surfaceH = (int) ((double) display.getWidth() / video_ratio);
                RelativeLayout.LayoutParams pars = (RelativeLayout.LayoutParams) textureView.getLayoutParams();
                pars.width = display.getWidth();
                pars.height = surfaceH;
                textureView.invalidate();
                textureView.requestLayout();
            }
            // A fragment recreated while reduced shrinks again straight away.
            if(isReduced){
                makeVideoRiduced(null);
            }

            // With a retained player, shows the pause icon if it is playing; if it is paused,
            // shows the controls unless the video is reduced.
            if (playerVideo != null) {
                if (playerVideo.getPlayWhenReady()) {
                    playVideo.setImageDrawable(thisInterface.getAppContext().getResources().getDrawable(R.drawable.pause));
                } else {
                    if(isReduced==false) {
                        controlsLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
            playVideo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Pausing clears the list highlight with id 0; resuming highlights the current
                    // video_id again and hides the controls.
                    if(playerVideo.getPlayWhenReady()) {
                        playerVideo.setPlayWhenReady(false);
                        playVideo.setImageDrawable(thisInterface.getAppContext().getResources().getDrawable(R.drawable.play_icon));
                        paused = true;
                        thisInterface.invalidateVideoAdapter(0);
                    }
                    else{
                        playerVideo.setPlayWhenReady(true);
                        playVideo.setImageDrawable(thisInterface.getAppContext().getResources().getDrawable(R.drawable.pause));
                        controlsLayout.setVisibility(View.GONE);
                        thisInterface.invalidateVideoAdapter(playingVideo.video_id);
                    }
                }}
            );

            previousVideo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // During an ad the button does nothing. Otherwise it first sends the watch
                    // log, then picks a target by position. While playing between 2 and 10 s in,
                    // it restarts the current video and resets skipped. While playing at 2 s or
                    // less, at 10 s or more, or while paused, it loads the video before this one.
                    // When Storage returns null it does nothing more.
                    if(isShowingAd==false) {
                        if (playingVideo != null && playerVideo != null) {
                            store.sendVideoLog(playingVideo.video_id, getLogTime(), getContext());
                        }
                        if (playerVideo != null) {
                            if (playerVideo.getPlayWhenReady()) {
                                if (playerVideo.getCurrentPosition() < 10000) {
                                    if (playerVideo.getCurrentPosition() > 2000) {
                                        skipped = 0;
                                        playerVideo.seekTo(0);
                                    } else {
                                        Video w = store.getVideoBeforeId(playingVideo);
                                        if (w != null) {
                                            playingVideo = w;
                                            setUpVideoPlayer(w);
                                            Log.e("VIDEO", "Path: " + w.video_path);
                                        }
                                    }
                                } else {
                                    Video w = store.getVideoBeforeId(playingVideo);
                                    if (w != null) {
                                        playingVideo = w;
                                        setUpVideoPlayer(w);
                                        Log.e("VIDEO", "Path: " + w.video_path);
                                    }
                                }
                            } else {
                                Video w = store.getVideoBeforeId(playingVideo);
                                if (w != null) {
                                    playingVideo = w;
                                    setUpVideoPlayer(w);
                                    Log.e("VIDEO", "Path: " + w.video_path);
                                }
                            }
                        }
                    }
                }}
            );

            nextVideo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Near the end of an ad (less than 2000 ms left) with realVideo set, this
                    // loads realVideo. Otherwise, with no ad showing or within 2000 ms of the end,
                    // it logs and advances to the following video. In the middle of an ad a tap
                    // does nothing.
                    Log.e("ADS","isShowing: "+isShowingAd+" null: "+(realVideo!=null)+" delta: "+Math.abs(playerVideo.getDuration()-playerVideo.getCurrentPosition()));
                    if(isShowingAd&&realVideo!=null&&Math.abs(playerVideo.getDuration()-playerVideo.getCurrentPosition())<2000){
                        Log.e("ADS","videoReal: "+realVideo.video_id);
                        setUpVideoPlayer(realVideo);
                    }
                    else if(!isShowingAd||Math.abs(playerVideo.getDuration()-playerVideo.getCurrentPosition())<=2000){
                        if(playingVideo!=null&&playerVideo!=null) {
                            store.sendVideoLog(playingVideo.video_id, getLogTime(), getContext());
                        }
                        Video w = store.getVideoAfterId(playingVideo);
                        if(w!=null){
                            playingVideo = w;
                            setUpVideoPlayer(w);
                            Log.e("VIDEO","Path: "+w.video_path);
                        }
                    }
                }
            });

            reducer.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Shrinks only from full size. isReduced is set after
                            // makeVideoRiduced, which reads playingVideo for the ratio.
                            if (isReduced==false) {
                                thisInterface.requestOrientation(Configuration.ORIENTATION_UNDEFINED);
                                makeVideoRiduced(null);
                                isReduced = true;
                            }
                        }
                    }
            );


            closer.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Log.e("PLAYER","Close Player");
                            if(thisInterface!=null) {
                                // The orientation request comes before closePlayer, because
                                // closePlayer leads to closeVideoPlayer on the host.
                                thisInterface.requestOrientation(Configuration.ORIENTATION_UNDEFINED);
                                closePlayer();
                            }
                            else{
                                Log.e("PLAYER","Null interface");
                            }
                        }
                    }
            );

            videoResize.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Requests the opposite orientation to the current one, then requests
                            // ORIENTATION_UNDEFINED 1500 ms later through a new Handler. Each tap
                            // posts its own delayed request.
                            int orientation = thisInterface.getAppContext().getResources().getConfiguration().orientation;
                            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                Log.e("VIDEO","tobeReduced");
                                thisInterface.requestOrientation(Configuration.ORIENTATION_PORTRAIT);
                                final Handler disableRotate = new Handler();
                                disableRotate.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        thisInterface.requestOrientation(Configuration.ORIENTATION_UNDEFINED);
                                    }
                                }, 1500);
                            } else {
                                Log.e("VIDEO","tobeEnlarged");
                                thisInterface.requestOrientation(Configuration.ORIENTATION_LANDSCAPE);
                                final Handler disableRotate = new Handler();
                                disableRotate.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        thisInterface.requestOrientation(Configuration.ORIENTATION_UNDEFINED);
                                    }
                                }, 1500);
                            }
                        }
                    }
            );

            // Fills the list with the official videos. A tap, ignored during an ad, replaces the
            // last back-stack entry with the chosen video and plays it.
            if(videoList!=null) {
                setNewVideoAdapter(videoList, true);
                videoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        if (isShowingAd==false) {
                            store.deleteLastActionFromStack();
                            store.addActionToBackStack(StackAction.VIDEO_SINGLE, String.valueOf(((Video) videoAdapter.getItem(i)).video_id));
                            playingVideo = (Video) videoAdapter.getItem(i);
                            setUpVideoPlayer(playingVideo);
                        }
                    }
                });
            }

            // The system UI is hidden only in landscape at full size; in every other case it is
            // shown.
            int currentOrientation = thisInterface.getAppContext().getResources().getConfiguration().orientation;
            if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE&&isReduced==false) {
                Log.e("VIDEO","Hidden");
                thisInterface.hideSystemUI();
            } else {
                Log.e("VIDEO","Visible");
                thisInterface.showSystemUI();
            }
            // Restores the lyrics overlay if it was open before the view was rebuilt.
            if(lyricsOn) {
                showLyrics();
            }

        }
        Log.e("ADSError","isShowingAD: "+isShowingAd);
        // activity is still null if onCreateView runs before onAttach, which is why it is checked.
        if(isShowingAd==false&&activity!=null){
            activity.hideAdFrame();
        }
        return view;
    }

    /**
     * Entry point from outside the fragment. It needs onCreateView to have run, because
     * setUpVideoPlayer uses root, display and the view fields.
     */
    public void setNewVideo(Video w){
        playingVideo = w;
        setUpVideoPlayer(w);
        if(isShowingAd==false&&activity!=null)
        {
            activity.hideAdFrame();
        }
    }

    /**
     * A forward seek adds the distance to skipped, so the jump is not counted as watched. A
     * backward seek or a seek to the same spot first sends the watch log for the time so far and
     * then resets skipped. Any exception is swallowed.
     */
    public void seekPlayerTo(int position){
        try {
            if(playerVideo!=null){
                if(position>playerVideo.getCurrentPosition()){
                    skipped += position - (int)playerVideo.getCurrentPosition();
                    playerVideo.seekTo(position);
                }
                else{
                    if(getPlayingVideo()!=null) {
                        store.sendVideoLog(getPlayingVideoID(), getLogTime(), activity);
                    }
                    skipped = 0;
                    playerVideo.seekTo(position);
                }
            }
        }
        catch (Exception e){
        }
    }

    /**
     * Watched milliseconds for the log. For example, at position 90000 with skipped 30000 this
     * returns 60000; with no player it returns 0.
     */
    public long getLogTime() {
        return playerVideo !=null? playerVideo.getCurrentPosition() - skipped : 0;
    }

    /**
     * Builds a new player for w. It checks whether an ad is due, resets the UI, releases the old
     * player, replaces the TextureView, starts the polling loop and attaches new surface, click
     * and touch listeners. Callers set playingVideo first, because sizing and the listeners read
     * it instead of w.
     */
    private void setUpVideoPlayer(Video w) {
        Log.e("VIDEO","Setting it up");

        hideLyrics();
        closer.setVisibility(View.VISIBLE);
        reducer.setVisibility(View.VISIBLE);
        adClickLayout.setVisibility(View.GONE);
        // When the ad helper says an ad is due and none is showing, the video is held for an ad,
        // using the activity's existing ad player or creating one. Otherwise imaRecreated is reset
        // so the polling loop can preload an ad again for this video.
        if (new SonarmusicAdHelper().shouldShowVideoAd(activity)&&isShowingAd == false) {
            isShowingAd = true;
            if (activity.imaPlayer != null) {
                activity.showVideoAd();
            }
            else{
                activity.createImaPlayer("https://pubads.g.doubleclick.net/gampad/ads?sz=640x480&iu=/YOUR_NETWORK_CODE/YOUR_AD_UNIT&impl=s&gdfp_req=1&env=vp&output=vast&unviewed_position_start=1&url=[referrer_url]&description_url=[description_url]&correlator=[timestamp]");
            }
        }
        else{
            activity.imaRecreated = false;
        }
        try {
            // A NullPointerException from sending the click log is ignored, so setup goes on.
            store.sendVideoClickLog(w.video_id,activity);
        }
        catch (NullPointerException e){

        }
        thisInterface.invalidateVideoAdapter(w.video_id);
        thisInterface.requestOrientation(Configuration.ORIENTATION_UNDEFINED);
        // Resets the seek bar to 0. The time labels keep their old values, because playerVideo
        // still refers to the old player here.
        updateVideoProgress(0);
        if(playerVideo!=null) {
            playerVideo.setPlayWhenReady(false);
        }
        // Stop and release the old player before the new ExoPlayer is created. The
        // NullPointerException covers the first setup, when there is no player yet.
        try {
            playerVideo.stop();
            playerVideo.release();
        }
        catch (NullPointerException e){
        }
        try {
            // Each video gets a new TextureView, so the old one with this id is removed from root
            // first.
            root.removeView(root.findViewById(R.id.textureView));
        }
        catch (Exception e){

        }

        textureView = new TextureView(thisInterface.getAppContext());
        textureView.setId(R.id.textureView);
        textureView.setKeepScreenOn(true);
        // Height from screen width and video ratio, as in onCreateView. The view is added at the
        // top left across the full width.
        double video_ratio = (double)playingVideo.width/(double)playingVideo.height;
        int surfaceH = (int) ((double)display.getWidth()/video_ratio);
        Log.v("TAG", "W: " + display.getWidth() + " H: " + surfaceH+" R: "+video_ratio);
        RelativeLayout.LayoutParams pars = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,surfaceH);
        pars.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        pars.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        root.addView(textureView, pars);

        // Setting up a video always returns to full size.
        if(isReduced){
            makeVideoBig(playingVideo);
            isReduced = false;
        }

        textureView.invalidate();
        textureView.requestLayout();
        root.invalidate();
        root.requestLayout();
        // The new TextureView was added last and would cover the other views, so the controls,
        // time row and resize button are brought to the front.
        controlsLayout.bringToFront();
        timeLayout.setVisibility(View.VISIBLE);
        videoList.setVisibility(View.VISIBLE);
        timeLayout.bringToFront();
        videoResize.bringToFront();
        titleVideo.setText(w.title);
        // skipped counts per video, so it restarts at zero.
        skipped = 0;
        // Two renderers, matching the video and audio renderers passed to prepare.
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
            public void onPlayerError(ExoPlaybackException e) {
                Log.e("VIDEO", "Error: " + e.toString());
                e.printStackTrace();
            }
        });

        // Memory is handed out in 128 KiB pieces, and the sample source below asks for up to 128
        // MiB of buffer.
        Allocator allocator = new DefaultAllocator(131072);
        DataSource dataSource = new DefaultUriDataSource(thisInterface.getAppContext(), null,
                Util.getUserAgent(thisInterface.getAppContext(), "android_app"));
        ExtractorSampleSource sampleSource= null;

        //choosing video quality and/or resolution depending on the screen resolution
        Display display = activity.getWindowManager().getDefaultDisplay();
        // Defaults to the path with "?720" appended. The plain path is used only when either
        // screen dimension is over 950 px and the memory class is over 70. For example, 1080x1920
        // with memory class 128 gets the plain path, while 720x1280 keeps "?720". This local
        // display shadows the field.
        String parsable = w.video_path+"?720";
        if(display.getWidth()>950||display.getHeight()>950)
        {
            ActivityManager activityManager = (ActivityManager)activity.getSystemService( Context.ACTIVITY_SERVICE );
            int memClass = activityManager.getMemoryClass();
            if(memClass>70)
                parsable = w.video_path;//loading higher quality
        }
        Log.e("VIDEO_PICKER",parsable);
        sampleSource = new ExtractorSampleSource(Uri.parse(parsable),dataSource,allocator, 134217728);

        // Both renderers read from one sample source. The video is scaled to fill its surface and
        // cropped where needed.
        videoRenderer = new MediaCodecVideoTrackRenderer(thisInterface.getAppContext(), sampleSource, MediaCodecSelector.DEFAULT, MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
        audioRenderer = new MediaCodecAudioTrackRenderer(sampleSource, MediaCodecSelector.DEFAULT);
        playerVideo.prepare(videoRenderer, audioRenderer);
        // Polling loop every 100 ms that drives the progress bar, ad preloading and auto-advance.
        // Each setUpVideoPlayer call replaces the previous loop, and onDestroy ends it.
        if (handlerProgressVideo != null) {
            // Stops the previous loop so that only one runs at a time.
            handlerProgressVideo.removeCallbacksAndMessages(null);
        }
        handlerProgressVideo = new Handler();
        handlerProgressVideo.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(playerVideo!=null) {
                    // Logs only when the playback state changes, using storedPlayerState as the
                    // last seen value.
                    if(playerVideo.getPlaybackState()!=storedPlayerState&&playerVideo!= null)
                    {
                        storedPlayerState = playerVideo.getPlaybackState();
                        Log.e("VIDEOPlayer","State: "+storedPlayerState);
                    }
                    updateVideoProgress(playerVideo.getCurrentPosition());
                    // prepare the next ad shortly before the current video ends
                    if(playerVideo.getDuration()-playerVideo.getCurrentPosition()<35000&&playerVideo.getDuration()>10000&&activity.imaRecreated==false) {
                        activity.createImaPlayer("https://pubads.g.doubleclick.net/gampad/ads?sz=640x480&iu=/YOUR_NETWORK_CODE/YOUR_AD_UNIT&impl=s&gdfp_req=1&env=vp&output=vast&unviewed_position_start=1&url=[referrer_url]&description_url=[description_url]&correlator=[timestamp]");
                        if(activity.imaPlayer!=null) {
                            activity.imaPlayer.preLoadAdsRequest();
                        }
                        activity.imaRecreated = true;
                    }
                    if(playerVideo.getDuration()-playerVideo.getCurrentPosition()<15000&&playerVideo.getDuration()>10000&&activity.imaRecreated==false) {
                        activity.createImaPlayer("https://pubads.g.doubleclick.net/gampad/ads?sz=640x480&iu=/YOUR_NETWORK_CODE/YOUR_AD_UNIT&impl=s&gdfp_req=1&env=vp&output=vast&unviewed_position_start=1&url=[referrer_url]&description_url=[description_url]&correlator=[timestamp]");
                        if(activity.imaPlayer!=null) {
                            activity.imaPlayer.preLoadAdsRequest();
                        }
                        activity.imaRecreated = true;
                    }
                    // End of video: the position has reached the duration, and durations of 1 or
                    // less (unknown or empty) are excluded. Each branch that returns ends the
                    // loop, because it skips the repost below, and a new setUpVideoPlayer starts a
                    // fresh loop.
                    if(playerVideo.getCurrentPosition()>=playerVideo.getDuration()&&playerVideo.getDuration()>1) {
                        Log.e("ADS2","isShowing: "+isShowingAd+" null: "+(realVideo!=null)+" delta: "+Math.abs(playerVideo.getDuration()-playerVideo.getCurrentPosition()));
                        // An ad just finished, so the video it held is loaded.
                        if(isShowingAd&&realVideo!=null&&Math.abs(playerVideo.getDuration()-playerVideo.getCurrentPosition())<1000){
                            Log.e("ADS2","videoReal: "+realVideo.video_id);
                            setUpVideoPlayer(realVideo);
                            return;
                        }
                        else if(isShowingAd&&Math.abs(playerVideo.getDuration()-playerVideo.getCurrentPosition())>1000){
                            return;
                        }
                        else{
                            // Normal end: clears the highlight and advances. If there is no next
                            // video, the loop keeps polling.
                            thisInterface.invalidateVideoAdapter(0);
                            Video w = store.getVideoAfterId(playingVideo);
                            if(w!=null){
                                playingVideo = w;
                                setUpVideoPlayer(w);
                                Log.e("VIDEO2","Path: "+w.video_path);
                                return;
                            }
                        }
                    }
                }
                // Reposts itself every 100 ms until one of the returns above or a
                // removeCallbacksAndMessages call ends it.
                handlerProgressVideo.postDelayed(this, 100);
            }
        }, 100);

        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                surfaceTexture = surface;
                // Message 1 gives the video renderer its output surface. Playback starts only once
                // the surface exists, and stays held while an ad is showing.
                playerVideo.sendMessage(videoRenderer, 1, new Surface(surfaceTexture));
                playerVideo.setPlayWhenReady(!isShowingAd);
                playVideo.setImageDrawable(thisInterface.getAppContext().getResources().getDrawable(R.drawable.pause));
                adjustAspectRatio(playingVideo.width,playingVideo.height);
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                surfaceTexture = surface;
                if(playingVideo!=null) {
                    adjustAspectRatio(playingVideo.width, playingVideo.height);
                    // Records where the view sits at full size, so a short drag in reduced mode
                    // can snap back there.
                    baseX = textureView.getX();
                    baseY = textureView.getY();
                }
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                surfaceTexture = surface;
                // Returning false tells the TextureView not to release the texture, so the
                // retained surfaceTexture can be handed to a later view in onCreateView.
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                surfaceTexture = surface;
            }
        });

        textureView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // At full size a tap shows the controls and hides them 3 s later if the
                        // video is still playing. Each tap creates a new Handler, so earlier hide
                        // runnables still fire.
                        if(isReduced==false) {
                            if (controlsLayout.getVisibility() == View.GONE) {
                                controlsLayout.setVisibility(View.VISIBLE);
                            }
                            controlsHandler = new Handler();
                            controlsHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if(playerVideo.getPlayWhenReady()) {
                                        controlsLayout.setVisibility(View.GONE);
                                    }
                                }
                            }, 3000);
                        }
                        else{
                            // In reduced mode a tap returns to full size.
                            makeVideoBig(null);
                            isReduced = false;

                        }
                    }
                }
        );

        textureView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only in reduced mode. ACTION_DOWN records the start and ACTION_MOVE follows the
                // finger horizontally. On ACTION_UP, movement under 30 px on both axes counts as a
                // tap and enlarges. A horizontal drag shorter than a quarter of the screen width
                // snaps back to baseX and baseY, and a longer one closes the player. For example,
                // on a 1080 px wide screen the limit is 270 px.
                if(isReduced) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            dX = event.getRawX();
                            dY = event.getRawY();
                            Log.e("SWIPE", "dX: " + dX +" dY: "+dY);
                            return true;
                        case MotionEvent.ACTION_MOVE:
                            v.animate().x(event.getRawX()).setDuration(0).start();
                            return true;
                        case MotionEvent.ACTION_UP:
                            Log.e("SWIPE", "X: " + event.getRawX() +" dY: "+event.getRawY());
                            if (Math.abs(event.getRawX() - dX) < 30&&Math.abs(event.getRawY() - dY) < 30) {
                                Log.e("SWIPE", "made big: " +Math.abs(event.getRawX() - dX));
                                makeVideoBig(playingVideo);
                                isReduced= false;
                                return false;
                            } else if (Math.abs(event.getRawX() - dX) < (activity.getWindowManager().getDefaultDisplay().getWidth()/4)) {
                                v.animate().x(baseX).y(baseY).setDuration(0).start();
                            } else {
                                closePlayer();
                            }
                            return true;
                        default:
                            return false;
                    }
                }
                else{
                    return false;
                }
            }
        });
    }

    @Override
    public void onStart()
    {
        // Runs both on first start and after a retained fragment gets a new view.
        super.onStart();
        if(store==null){
            store= Storage.getInstance();
        }
        // Registers again on every start, because Storage may hold a reference from before
        // recreation.
        store.setVideoFragment(this);
        Log.e("VIDEO","Started");

        if(isShowingAd==false&&store.getMainActivity()!=null){
            store.getMainActivity().hideAdFrame();
        }

        // The banner loads 500 ms later through a local copy of the AdView, so the runnable uses
        // the view that existed when it was posted.
        adRequest= new AdRequest.Builder().build();
        if(adview!=null) {
            Log.e("VIDEO","Loading adView");
            Handler h = new Handler();
            final AdView adviewPointer = adview;
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    adviewPointer.loadAd(adRequest);
                }
            },500);
        }
        else{
            Log.e("VIDEO","Not Loading adView");
        }
        // On first start with a video given to the constructor, the player is built here. In all
        // other cases the listeners are attached to the TextureView inflated by onCreateView,
        // reusing the retained player.
        if (playerVideo == null && playingVideo!= null) {
            Log.e("ADSError","new Setup");
            setUpVideoPlayer(playingVideo);
        }
        else {
            textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                    try {
                        surfaceTexture = surface;
                        // Reattaching to a recreated view. Any failure here rebuilds the player
                        // from scratch for the current video. A paused video, or one held for an
                        // ad, stays so.
                        playerVideo.sendMessage(videoRenderer, 1, new Surface(surfaceTexture));
                        // Keeps a paused video paused and a video held for an ad held, instead of
                        // starting playback on reattach.
                        playerVideo.setPlayWhenReady(playerVideo.getPlayWhenReady() && !isShowingAd);
                        if (playerVideo.getPlayWhenReady())
                            playVideo.setImageDrawable(thisInterface.getAppContext().getResources().getDrawable(R.drawable.pause));
                        adjustAspectRatio(playingVideo.width, playingVideo.height);
                    }
                    catch (Exception e){
                        // Any failure while reattaching, such as a null or released player,
                        // rebuilds the player for the current video.
                        if(playingVideo!=null) {
                            setUpVideoPlayer(playingVideo);
                        }
                    }
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                    surfaceTexture = surface;
                    if(playingVideo!=null) {
                        adjustAspectRatio(playingVideo.width, playingVideo.height);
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

            textureView.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (isReduced == false) {
                                // Same tap handling as in setUpVideoPlayer, but the controls hide
                                // after 2 s and are set visible on every tap.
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
                            else {
                                makeVideoBig(null);
                                isReduced = false;

                            }
                        }
                    }
            );
        }

        textureView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (isReduced) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            dX = event.getRawX();
                            dY = event.getRawY();
                            Log.e("SWIPE", "dX: " + dX +" dY: "+dY);
                            return true;
                        case MotionEvent.ACTION_MOVE:
                            v.animate().x(event.getRawX()).setDuration(0).start();
                            return true;
                        case MotionEvent.ACTION_UP:
                            Log.e("SWIPE", "X: " + event.getRawX() +" dY: "+event.getRawY());
                            if (Math.abs(event.getRawX() - dX) < 30&&Math.abs(event.getRawY() - dY) < 30) {
                                Log.e("SWIPE", "made big: " +Math.abs(event.getRawX() - dX));
                                makeVideoBig(playingVideo);
                                isReduced= false;
                                return false;
                            } else if (Math.abs(event.getRawX() - dX) < 200) {
                                v.animate().x(baseX).y(baseY).setDuration(0).start();
                            } else {
                                closePlayer();
                            }
                            return true;
                        default:
                            return false;
                    }
                } else {
                    return false;
                }
            }
        });

        // Resumes playback if the exited flag was set.
        if(exited){
            playPlayer();
            exited = false;
        }
    }

    @Override
    public void onDestroyView() {
        // Only the view reference is dropped; the retained player and surfaceTexture survive for
        // the next view.
        textureView=null;
        exited = false;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // The progress loop ends with the fragment.
        if (handlerProgressVideo != null) {
            // Without this the polling loop would keep running after the fragment is gone.
            handlerProgressVideo.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    /**
     * Fits the video inside the TextureView with a transform matrix. The view's size and position
     * are not changed here, except when it is moved on screen below. For example, a 1080x607 view
     * with 1280x720 video gives a heightsratio of about 1.186 and a fitted width of 1079.2, which
     * is not more than 1080, so the new size is 1079x607 with both offsets 0. A view taller than
     * it is wide is also rotated by 90 degrees about its centre.
     */
    private void adjustAspectRatio(int videoWidth, int videoHeight) {
        int viewWidth = textureView.getWidth();
        int viewHeight = textureView.getHeight();
        boolean toBeRotated = false;
        if(viewWidth<viewHeight){
            toBeRotated = true;
        }
        double heightsratio = (double) videoHeight / (double) viewHeight;
        double widthsratio = (double) videoWidth / (double) viewWidth;
        int newWidth, newHeight;

        // If the width from scaling to the view's height fits, the height limits the size.
        // Otherwise the width limits it, and in the rotated case the two results are swapped.
        if (viewWidth >= videoWidth/heightsratio) {
            // limited by narrow width; restrict viewport width
            newWidth = (int) (videoWidth/heightsratio);
            newHeight = viewHeight;
        } else {
            // limited by short height; restrict viewport height
            newWidth = viewWidth;
            newHeight = (int) (videoHeight/widthsratio);
            if(toBeRotated){
                int temp = newWidth;
                newWidth = newHeight;
                newHeight = temp;
            }
        }
        // Offsets that centre the scaled video in the view.
        int xoff = (viewWidth - newWidth) / 2;
        int yoff = (viewHeight - newHeight) / 2;
        // A width between 296 and 304 matches the 300 px reduced view from makeVideoRiduced. It
        // gets no horizontal offset, and below it is pinned 20 px from the right and 60 px from
        // the bottom of the display.
        if(newWidth>295&&newWidth<305){
            xoff = 0;
        }
        Log.v("TAG", "video=" + videoWidth + "x" + videoHeight +
                " view=" + viewWidth + "x" + viewHeight +
                " newView=" + newWidth + "x" + newHeight +
                " off=" + xoff + "," + yoff);

        Matrix txform = new Matrix();
        textureView.getTransform(txform);
        // setScale overwrites whatever getTransform loaded, so the result depends only on the
        // values computed here.
        txform.setScale((float) newWidth / viewWidth, (float) newHeight / viewHeight);
        txform.postTranslate(xoff, yoff);
        if(toBeRotated){
            txform.postRotate(90,viewWidth/2,viewHeight/2);
        }
        textureView.setTransform(txform);
        if(newWidth>295&&newWidth<305){
            textureView.animate().x(display.getWidth()-newWidth-20).y(display.getHeight()-newHeight-60).setDuration(0).start();
        }
        else{
            textureView.animate().x(0).y(0).setDuration(0).start();

        }

    }

    /**
     * Does nothing before a view exists. It fills the text only if Storage already holds lyrics.
     */
    public void showLyrics() {
        if (root != null) {
            Log.e("LYRICS", "SHOW");
            lyricsOn = true;
            root.findViewById(R.id.lyrics_scroller).setVisibility(View.VISIBLE);
            root.findViewById(R.id.lyrics_scroller).bringToFront();
            Log.e("LYRICS", "is: " + (root.findViewById(R.id.lyrics_scroller).getVisibility() == View.VISIBLE));
            if (store.getActualLyrics() != null) {
                setLyrics(store.getActualLyrics());
            }
        }
    }

    /**
     * Stores the HTML so showLyrics can restore it. Needs root, so it must run after onCreateView.
     */
    public void setLyrics(String lyricsHtml) {
        store.setActualLyrics(lyricsHtml);
        ((RobotoLightTextView) root.findViewById(R.id.lyrics_textview_player)).setText(Html.fromHtml(lyricsHtml));
    }

    /**
     * Also clears the stored lyrics, so a later showLyrics shows an empty overlay until setLyrics
     * runs.
     */
    public void hideLyrics() {
        Log.e("LYRICS", "HIDE");
        lyricsOn = false;
        if (root != null) {
            root.findViewById(R.id.lyrics_scroller).setVisibility(View.GONE);
        }
        store.setActualLyrics(null);
    }
    /**
     * Sets a flag that dismissedLyricsNotAvailDialog clears. The dialog is shown with this
     * fragment's context, not ctx.
     */
    public void showLyricsNotAvailDialog(Context ctx) {
        LyricsNotAvailDialog dialog = new LyricsNotAvailDialog();
        dialog.showDialog(getContext());
        notAvailDailogOn = true;
    }

    public void dismissedLyricsNotAvailDialog() {
        notAvailDailogOn = false;
        hideLyrics();
    }

    /**
     * Returns true when back closed the lyrics, telling the caller that the back press was used.
     */
    public boolean manageVideoFragmentBack() {
        boolean done = false;
        if (lyricsVisibility() == View.VISIBLE) {
            hideLyrics();
            done = true;
        }
        return done;
    }

    /**
     * Treats a missing view or overlay as hidden.
     */
    public int lyricsVisibility() {
        if (root != null && root.findViewById(R.id.lyrics_scroller) != null) {
            return root.findViewById(R.id.lyrics_scroller).getVisibility();
        } else {
            return View.GONE;
        }
    }

    /**
     * Restores full size. It enables back handling, pushes the current video onto the back stack
     * and shows the time row, resize button, banner and list. The view takes the screen width and
     * a height that keeps the ratio, aligned to the top. The argument is not read; playingVideo is
     * used.
     */
    public void makeVideoBig(Video v) {
        thisInterface.setUpBack();
        store.addActionToBackStack(StackAction.VIDEO_SINGLE, String.valueOf(playingVideo.video_id));
        int orientation = thisInterface.getAppContext().getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            thisInterface.hideSystemUI();
        } else {
            thisInterface.showSystemUI();
        }
        controlsLayout.setVisibility(View.GONE);
        timeLayout.setVisibility(View.VISIBLE);
        videoResize.setVisibility(View.VISIBLE);
        adview.setVisibility(View.VISIBLE);
        videoList.setVisibility(View.VISIBLE);
        double ratio = (double) playingVideo.width / (double) playingVideo.height;
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) textureView.getLayoutParams();
        params.width = display.getWidth();
        params.height = (int) (((double) params.width) / ratio);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        // A value of 0 removes the bottom alignment that makeVideoRiduced added.
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        params.setMargins(0, 0, 0, 0);
        textureView.invalidate();
        textureView.requestLayout();
        Log.v("TAG", "W: " + textureView.getWidth() + " H: " + textureView.getHeight());
        controlsLayout.bringToFront();
        timeLayout.bringToFront();
        videoResize.bringToFront();
    }

    /**
     * Shrinks to a 300 px wide view at the bottom right with 10 px margins and a height from the
     * video ratio. For example, 1280x720 gives 168 px. It hides every other control and makes the
     * background transparent.
     */
    public void makeVideoRiduced(Video v){
        thisInterface.takeAwayBack();
        thisInterface.showSystemUI();
        controlsLayout.setVisibility(View.GONE);
        timeLayout.setVisibility(View.GONE);
        videoResize.setVisibility(View.GONE);
        adClickLayout.setVisibility(View.GONE);
        adview.setVisibility(View.GONE);
        videoList.setVisibility(View.GONE);
        double ratio=(double)playingVideo.width  / (double) playingVideo.height;
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) textureView.getLayoutParams();
        background.setBackgroundColor(thisInterface.getAppContext().getResources().getColor(R.color.transparent));
        params.width =300;
        params.height = (int) (((double)params.width) / ratio);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        // A value of 0 removes the top alignment so the bottom rule can take effect.
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP,0);
        params.setMargins(0,0,10,10);
        textureView.invalidate();
        textureView.requestLayout();
        Log.v("TAG", "W: " + textureView.getWidth() + " H: " + textureView.getHeight());
    }

    /**
     * stopPlayer runs first, because it reads playingVideo for the watch log before the video is
     * cleared.
     */
    public void closePlayer(){
        stopPlayer();
        playingVideo = null;
        isReduced = false;
        thisInterface.invalidateVideoAdapter(0);
        thisInterface.closeVideoPlayer();
    }

    /**
     * Pauses and logs the watch time without releasing the player, so playPlayer can resume it.
     */
    public void pauseVideo(){
        if(playerVideo!=null) {
            playerVideo.setPlayWhenReady(false);
        }
        if(playingVideo!=null&&playerVideo!=null) {
            store.sendVideoLog(playingVideo.video_id, getLogTime(), getContext());
        }
        try {
            thisInterface.invalidateVideoAdapter(0);
        }
        catch (NullPointerException e){
        }
    }

    /**
     * Logs the watch time, then stops and releases the player.
     */
    public void stopPlayer(){
        if(playerVideo!=null) {
            playerVideo.setPlayWhenReady(false);
        }
        if(playingVideo!=null&&playerVideo!=null) {
            store.sendVideoLog(playingVideo.video_id, getLogTime(), getContext());
        }
        playerVideo.stop();
        playerVideo.release();
        try {
            thisInterface.invalidateVideoAdapter(0);
        }
        catch (NullPointerException e){
        }
    }

    /**
     * Resumes the current player and hides the controls.
     */
    public void playPlayer(){
        if(playerVideo!=null) {
            playerVideo.setPlayWhenReady(true);
        }
        controlsLayout.setVisibility(View.GONE);
    }

    /**
     * Ends ad mode, starts the held video and hides the controls.
     */
    public void playPlayerAfterAd(){
        isShowingAd = false;
        if(playerVideo!=null) {
            playerVideo.setPlayWhenReady(true);
        }
        controlsLayout.setVisibility(View.GONE);
    }

    private void clearSurface(SurfaceTexture surface) {
        if (surface != null) {
            //Get the EGL object
            EGL10 egl = (EGL10) EGLContext.getEGL();

            EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
            // Initialise
            egl.eglInitialize(display, null);

            //The configuration data
            int[] attrList = new int[]{
                    EGL10.EGL_RED_SIZE,  8,
                    EGL10.EGL_GREEN_SIZE,  8,
                    EGL10.EGL_BLUE_SIZE,  8,
                    EGL10.EGL_ALPHA_SIZE,  8,
                    EGL10.EGL_RENDERABLE_TYPE,
                    EGL14.EGL_OPENGL_ES2_BIT,
                    EGL10.EGL_NONE, 0,
                    EGL10.EGL_NONE
            };
            EGLConfig[] config = new EGLConfig[1];
            int[] configNum = new int[1];
            egl.eglChooseConfig(display, attrList, config, config.length, configNum);
            EGLConfig eglConfig = config[0];
            EGLContext context = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT,
                    new int[]{
                            EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE
                    });

            // Bind the surface to a context
            EGLSurface eglSurface = egl.eglCreateWindowSurface(display, eglConfig, surface, new int[]{ EGL10.EGL_NONE });
            egl.eglMakeCurrent(display, eglSurface, eglSurface, context);

            // Clear the surface buffers
            GLES20.glClearColor(0, 0, 0, 1.0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

            // Swap the buffers so the color is shown
            egl.eglSwapBuffers(display, eglSurface);

            // Unbind the surface from the context
            egl.eglDestroySurface(display, eglSurface);
            egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);

            // Destroy the context
            egl.eglDestroyContext(display, context);

            // Finally terminate EGL.
            egl.eglTerminate(display);
        }
    }

    /**
     * Rebuilds the list from the current official videos, keeping the playing video highlighted.
     */
    public void reloadVideoList() {
        if (videoList != null) {
            setNewVideoAdapter(videoList, true);
        }
    }

    /**
     * official chooses between the official and non-official video arrays. The current id is
     * passed so the playing row can be highlighted; it is 0 when nothing is loaded.
     */
    public void setNewVideoAdapter(ListView lista,boolean official) {
        if(official==true)
            videoAdapter = new VideoAdapter(store.getOfficialVideoArray(), R.layout.video_item, getPlayingVideoID(), activity);
        else
            videoAdapter = new VideoAdapter(store.getNonOfficialVideoArray(), R.layout.video_item, getPlayingVideoID(), activity);
        lista.setAdapter(videoAdapter);
    }

    /**
     * 0 means no video, which is the same id used elsewhere to clear the list highlight.
     */
    public int getPlayingVideoID() {
        return playingVideo == null? 0 :playingVideo.video_id;
    }


    /**
     * Needs setNewVideoAdapter to have run, because it uses videoAdapter.
     */
    public void invalidateVideoList(int newPlaying) {
        videoAdapter.setPlayingID(newPlaying);
        videoAdapter.notifyDataSetInvalidated();
    }

    /**
     * Called every 100 ms by the polling loop. The bar runs from 0 to 10000. For example, 30000 ms
     * of 200000 gives 1500, and the labels read "0:30" and "-2:50". Seconds under 10 get a leading
     * zero. With one second or less left, the remaining label reads "0:00". In reduced mode it
     * also calls takeAwayBack on each tick.
     */
    public  void updateVideoProgress(long millis) {
        if(store.getMainActivity()!=null){
            if(isReduced) {
                store.getMainActivity().takeAwayBack();
            }
        }
        if (playerVideo != null) {

            // A zero or unknown duration leaves the bar as it is, which avoids dividing by it.
            if (millis > 0 && playerVideo.getDuration() > 0) {
                double ratio = (double)millis / (double)playerVideo.getDuration();
                videoProgress.setProgress((int) (10000.0 * ratio));
            }
            else if (millis==0){
                videoProgress.setProgress(0);
            }
            double secs_done = ((double)millis/(double)1000);
            double secs_todo = ((double)playerVideo.getDuration()/(double)1000) - secs_done;
            int m_todo = (int) Math.floor(secs_todo / 60.0);
            int m_done = (int) Math.floor(secs_done / 60.0);
            int s_todo = (int) secs_todo - (m_todo * 60);
            int s_done = (int) secs_done - (m_done * 60);
            if (secs_todo > 1.0) {

                if (s_done > 9)
                    elapsedVideo.setText(m_done + ":" + s_done);
                else
                    elapsedVideo.setText(m_done + ":0" + s_done);

                if (s_todo > 9)
                    togoVideo.setText("-" + m_todo + ":" + s_todo);
                else
                    togoVideo.setText("-" + m_todo + ":0" + s_todo);

            } else {
                if (s_done > 9)
                    elapsedVideo.setText(m_done + ":" + s_done);
                else
                    elapsedVideo.setText(m_done + ":0" + s_done);
                togoVideo.setText("0:00");
            }
        }
    }

    @Override
    public void onResume(){
        super.onResume();

        // Hides the activity's ad frame unless an ad is showing, as onStart does.
        if(isShowingAd==false&&store.getMainActivity()!=null){
            store.getMainActivity().hideAdFrame();
        }

        // Resumes playback if the exited flag was set, as onStart does.
        if(exited){
            playPlayer();
            exited = false;
        }
    }

    /**
     * Last playback state seen by the polling loop, so each change is logged once.
     */
    int storedPlayerState = 0;
}
