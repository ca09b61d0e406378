/*
 * Drives the music player screen for the playback service that Storage holds, in two layouts: a
 * full player and a reduced bar, each with title, cover, play/pause and progress. Constructors
 * pick a start mode (full, album or "my" shuffler, or resync with playback already running) and
 * may set repeat and shuffle on the service. onCreateView binds the views, starts the chosen mode
 * and wires each control to the service. setTrackUI switches the screen between track display and
 * ad display based on the service's isShowingAd flag, and setProgress takes a position in
 * milliseconds to update the bars and time labels. The host activity must be a MainActivity that
 * implements PlayerInterface, and onStart registers the fragment with Storage.
 */
package com.cynovo.mainPackage;

import android.app.Activity;
import android.content.Context;
import android.content.Entity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.cynovo.robotoTextViews.RobotoLightTextView;
import com.cynovo.robotoTextViews.RobotoRegularTextView;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

public class PlayerFragment extends Fragment {


    /**
     * Banner ad views, shown only while an ad whose click URL matches one of two fixed values is
     * playing.
     */
    RelativeLayout bannerAdLayout;
    AdView bannerView;
    AdRequest bannerAdRequest;

    RobotoRegularTextView adMaker;
    RelativeLayout adLayout;
    RelativeLayout adLayoutImg;
    RelativeLayout commandsBarLayout;
    RelativeLayout toastLayout;
    RelativeLayout bigLayout;
    RelativeLayout smallLayout;
    RelativeLayout trackLayout;

    ProgressBar progress_small;
    ProgressBar progress_white;
    DiscreteSeekBar progress_big;
    ImageView play_image;
    ImageView play_reduced;
    ImageView previous;
    ImageView next;
    ImageView lyrics_button;
    ImageView shuffler;
    ImageView repeater;
    ImageView closer;
    ImageView reducer;
    ImageView add_to_playlist;
    ImageView menu_dots;
    TextView is_playing;
    TextView played;
    TextView toplay;
    TextView title;
    TextView title_reduced;
    TextView albumName;
    TextView toast_text;
    ImageView toast_icon;
    ImageView cover;
    ImageView cover_reduced;
    /**
     * Shared singleton through which every playback query and command reaches the player service;
     * most methods re-read getPlayerService() because it can be null until the activity binds it.
     */
    Storage store = Storage.getInstance();
    /**
     * True while the reduced bar is shown instead of the full player; onStart and onCreateView
     * read it to restore the small layout after the view is recreated.
     */
    boolean reduced = false;
    boolean track_set = false;
    MainActivity mainActivity;
    /**
     * Start-mode flags set by the constructors; onCreateView checks them in the order full, album,
     * my and runs the matching start logic for each one that is true.
     */
    boolean fullShuffler = false;
    boolean albumShuffler = false;
    boolean myShuffler = false;
    /**
     * True while the lyrics panel is visible; onCreateView calls showLyrics again when it is set,
     * so the panel survives view recreation.
     */
    boolean lyricsOn = false;
    boolean notAvailDailogOn = false;
    private Entity mEntity;
    private PlayerInterface thisInterface;
    /**
     * Set by the int constructor when a service is already bound; onCreateView then calls
     * setTrackUI once and clears it.
     */
    boolean mustSetTrackUI = false;
    int trackStartProgress = 0;
    ImageView volume_button;


    /**
     * The inflated layout, assigned near the end of onCreateView; the lyrics methods look up their
     * views through it, so they need onCreateView to have finished.
     */
    View root;


    /**
     * Starting track handed to startAlbumShuffler and startMyShuffler; null unless a Track
     * constructor was used.
     */
    Track first = null;


    /**
     * Album mode: when a service is already bound, turns its repeat and shuffle off; with no
     * service the flags are left as they were.
     */
    public PlayerFragment(Track first) {
        super();
        albumShuffler = true;
        Log.e("PLAYER", "Album Shuffler is true");
        this.first = first;
        if (store.getPlayerService() != null) {
            Log.e("PLAYER", "Album Shuffler is true 98");
            store.getPlayerService().enableRepeater(false);
            store.getPlayerService().enableShuffling(false);
        }
    }

    /**
     * "My" mode with repeat and shuffle turned on in a bound service; rid equal to 1 makes the
     * fragment open in the reduced layout.
     */
    public PlayerFragment(Track first, int rid, boolean my) {
        super();
        myShuffler = my;
        Log.e("PLAYER", "Album Shuffler is true");
        this.first = first;
        if (store.getPlayerService() != null) {
            Log.e("PLAYER", "Album Shuffler is true 981");
            store.getPlayerService().enableRepeater(true);
            store.getPlayerService().enableShuffling(true);
        }
        if (rid == 1) {
            reduced = true;
        }
    }

    /**
     * "My" mode that always sets myShuffler to true and turns on repeat and shuffle when a service
     * is bound.
     */
    public PlayerFragment(Track first, boolean my) {
        super();
        myShuffler = true;
        Log.e("PLAYER", "Album Shuffler is true");
        this.first = first;
        if (store.getPlayerService() != null) {
            Log.e("PLAYER", "Album Shuffler is true 98");
            store.getPlayerService().enableRepeater(true);
            store.getPlayerService().enableShuffling(true);
        }
    }

    /**
     * Full-shuffler mode when shuffler is true; turns repeat and shuffle off on a bound service.
     */
    public PlayerFragment(boolean shuffler) {
        super();

        fullShuffler = shuffler;

        if (store.getPlayerService() != null) {
            store.getPlayerService().enableRepeater(false);
            store.getPlayerService().enableShuffling(false);
        }
    }

    /**
     * Sets the mode and the reduced state without touching the service, so its repeat and shuffle
     * flags stay as they were.
     */
    public PlayerFragment(boolean shuffler, boolean reduced_) {
        super();

        fullShuffler = shuffler;
        reduced = reduced_;

    }

    /**
     * Reattaches to existing playback: logs the service's current repeat, shuffle and pause state
     * and, when bound, asks onCreateView to redraw the track UI.
     */
    public PlayerFragment(int id) {
        super();
        if (store.getPlayerService() != null) {
            if (store.getPlayerService().isRepeating()) {
                Log.e("BOH", "repeater on");
            }
            if (store.getPlayerService().isShuffling()) {
                Log.e("BOH", "shuffler on");
            }
            if (store.getPlayerService().isPaused()) {
                Log.e("BOH", "paused");
            }
            mustSetTrackUI = true;
        }


    }

    public PlayerFragment() {
        super();
    }

    /**
     * Factory that uses the no-argument constructor, so no start mode is set; it only stores the
     * entity.
     */
    public static PlayerFragment getInstance(Entity entity) {

        PlayerFragment fragment = new PlayerFragment();

        fragment.mEntity = entity;

        return fragment;
    }

    @Override
    public void onAttach(Activity a) {
        super.onAttach(a);


        // Both casts throw ClassCastException unless the host is a MainActivity implementing
        // PlayerInterface; every later host callback goes through these two fields.
        mainActivity = ((MainActivity) a);
        thisInterface = (PlayerInterface) a;


    }


    @Override
    public void onActivityCreated(Bundle b) {
        super.onActivityCreated(b);

    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);

    }

    /**
     * Redraws the display for the service's current state; it does nothing when the service or its
     * track is null. With no ad, it shows the track's title, album and cover; otherwise it shows
     * the ad's title and cover and hides the playback controls.
     */
    public void setTrackUI() {
        if (store != null && store.getPlayerService() != null) {
            final Track t = store.getPlayerService().getTrack();
            if (t != null) {
                if (!store.getPlayerService().isShowingAd) {
                    adLayoutImg.setVisibility(View.GONE);
                    bannerAdLayout.setVisibility(View.GONE);
                    showCommandsFromAd();
                    // Called in both branches so the host can refresh its list after each switch
                    // between track and ad.
                    thisInterface.invalidateList();
                    title.setText(t.title);
                    title_reduced.setText(t.title);
                    albumName.setText(t.albumName);
                    is_playing.setText(getContext().getString(R.string.are_listening));

                    // The album is looked up by the track's album_id to choose between a bundled
                    // cover resource and a remote cover URL.
                    final Album album = store.getAlbumMapValue(t.album_id);
                    checkIfAlreadyInMyTracks();
                    // Clearing both targets cancels any pending Glide load, for example an ad
                    // cover, that could otherwise finish later and replace the track's cover.
                    Glide.clear(cover);
                    Glide.clear(cover_reduced);


                    if (album.res_local) {
                        Log.e("GLIDER", "Pre glide");

                        cover.setImageDrawable(getContext().getResources().getDrawable(album.res_cover));
                        cover_reduced.setImageDrawable(getContext().getResources().getDrawable(album.res_cover));
                    } else {
                        // getContext() is null once the fragment is detached, so the code falls
                        // back to the activity and only logs any failure instead of crashing.
                        if (getContext() != null) {
                            Log.e("GLIDER", "GLide 1");

                            Glide.with(getContext()).load(album.remote).placeholder(R.drawable.placeholder_cover).into(cover);
                            Glide.with(getContext()).load(album.remote).placeholder(R.drawable.placeholder_cover).into(cover_reduced);
                        } else {
                            try {
                                Log.e("GLIDER", "GLide 2");

                                Glide.with(getActivity()).load(album.remote).placeholder(R.drawable.placeholder_cover).into(cover);
                                Glide.with(getActivity()).load(album.remote).placeholder(R.drawable.placeholder_cover).into(cover_reduced);
                            } catch (Exception e) {
                                Log.e("GLIDER", "GLide 2e " + e.toString());

                                e.printStackTrace();
                            }

                        }
                    }

                    // The empty listener replaces the click handler set in the ad branch, so
                    // tapping the track cover no longer opens an ad URL.
                    cover.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        }
                    });

                    // Tapping the reduced cover expands the player; makeBig also clears reduced,
                    // so the extra assignment changes nothing.
                    cover_reduced.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            makeBig();
                            reduced = false;

                        }
                    });
                } else {
                    // Ad branch: the track title and album are blanked and the ad's title goes
                    // into the ad text and the reduced title.
                    hideCommandsForAd();
                    final SonarmusicTrackAd ad = store.getPlayerService().ad;
                    thisInterface.invalidateList();
                    title.setText("");
                    albumName.setText("");
                    adMaker.setText(ad.title);
                    is_playing.setText(getContext().getString(R.string.ad_from));
                    title_reduced.setText(ad.title);
                    Log.e("ADS", "CoverUrl: " + ad.coverUrl);

                    Handler handler = new Handler();


                    AdRequest adRequest = new AdRequest.Builder().build();

                    adLayoutImg.setVisibility(View.VISIBLE);

                    // Converts the screen size to dp, for example 1080x1920 px at density 3.0
                    // gives 360x640 dp, which takes the portrait branch below; both branches only
                    // log.
                    DisplayMetrics metrics = mainActivity.getResources().getDisplayMetrics();
                    float yInDpDisplay = metrics.heightPixels / metrics.density;
                    float xInDpDisplay = metrics.widthPixels / metrics.density;
                    adLayoutImg.setVisibility(View.VISIBLE);

                    if (getContext() != null) {
                        Log.e("GLIDER", "GLide 3");

                        Glide.with(getContext()).load(ad.coverUrl).placeholder(R.drawable.placeholder_audio_promo).into(cover);
                        Glide.with(getContext()).load(ad.coverUrl).placeholder(R.drawable.placeholder_audio_promo).into(cover_reduced);
                    } else {
                        try {
                            Log.e("GLIDER", "GLide 4");

                            Glide.with(getActivity()).load(ad.coverUrl).placeholder(R.drawable.placeholder_audio_promo).into(cover);
                            Glide.with(getActivity()).load(ad.coverUrl).placeholder(R.drawable.placeholder_audio_promo).into(cover_reduced);
                        } catch (Exception e) {
                            Log.e("GLIDER", "GLide 4e " + e.toString());
                            e.printStackTrace();
                        }
                    }

                    if (xInDpDisplay < yInDpDisplay) {
                        Log.e("ADS", "Setting native as width: " + xInDpDisplay);


                    } else {

                        Log.e("ADS", "W: " + adLayoutImg.getWidth() / metrics.density + " H: " + adLayoutImg.getHeight() / metrics.density);
                        Log.e("ADS", "W2: " + cover.getWidth() / metrics.density + " H2: " + cover.getHeight() / metrics.density);

                    }


                    // Clears any child views left in the native ad container from an earlier ad.
                    adLayoutImg.removeAllViews();


                    // Tapping either cover reports the ad click through Storage and then opens the
                    // ad's clickUrl with an ACTION_VIEW intent.
                    cover.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            store.sendAdUrlOpenedFirebase(ad.ad_id, 0, mainActivity);
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(ad.clickUrl));
                            startActivity(i);
                        }
                    });

                    cover_reduced.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            store.sendAdUrlOpenedFirebase(ad.ad_id, 0, mainActivity);
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(ad.clickUrl));
                            startActivity(i);

                        }
                    });

                    // The banner is made visible and loaded only when clickUrl exactly equals one
                    // of these two values; any other ad keeps the banner in whatever state it had.
                    if(ad.clickUrl.equals("http://www.player-vendor.example") || ad.clickUrl.equals("https://www.player-vendor.example")){
                        bannerAdLayout.setVisibility(View.VISIBLE);
                        bannerAdRequest = new AdRequest.Builder().build();
                        if (bannerView != null) {
                            final Handler h = new Handler();
                            // A final copy of the banner view lets the delayed runnable capture
                            // it.
                            final AdView adviewPointer = bannerView;
                            // Wait until no interstitial is showing before loading the banner
                            h.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Checks isInterstitialUp every 200 ms and re-posts itself
                                    // while it is true; the banner request is sent on the first
                                    // check that finds it false.
                                    if (!mainActivity.isInterstitialUp) {


                                        adviewPointer.loadAd(bannerAdRequest);
                                    } else {
                                        h.postDelayed(this, 200);
                                    }

                                }
                            }, 200);
                        }

                    }

                    // Moves the seek bar to the top of its parent's z-order so the ad views do not
                    // cover it.
                    progress_big.bringToFront();


                }

            }
        }
    }

    /**
     * INVISIBLE keeps the controls' space in the layout so nothing shifts, while the title area is
     * switched from trackLayout to adLayout.
     */
    private void hideCommandsForAd() {
        commandsBarLayout.setVisibility(View.INVISIBLE);
        repeater.setVisibility(View.INVISIBLE);
        shuffler.setVisibility(View.INVISIBLE);
        closer.setVisibility(View.INVISIBLE);


        previous.setVisibility(View.INVISIBLE);
        next.setVisibility(View.INVISIBLE);
        adLayout.setVisibility(View.VISIBLE);
        trackLayout.setVisibility(View.GONE);
    }

    /**
     * Exact reverse of hideCommandsForAd, run on every track redraw so the controls return after
     * an ad.
     */
    private void showCommandsFromAd() {
        commandsBarLayout.setVisibility(View.VISIBLE);
        repeater.setVisibility(View.VISIBLE);
        shuffler.setVisibility(View.VISIBLE);
        closer.setVisibility(View.VISIBLE);


        previous.setVisibility(View.VISIBLE);
        next.setVisibility(View.VISIBLE);
        adLayout.setVisibility(View.GONE);
        trackLayout.setVisibility(View.VISIBLE);

    }

    /**
     * Takes the playback position in milliseconds, refreshes the track's duration from the service
     * and updates the three bars and the elapsed and remaining labels; it does nothing when there
     * is no track. The service must be bound.
     */
    public void setProgress(int progress) {
        Track t = store.getPlayerService().getTrack();

        if (t != null) {
            t.duration = store.getPlayerService().getDuration();
            float pct;
            // A zero or negative position gives a fraction of 0, so the bars start empty.
            if (progress > 0) {
                pct = (float) progress / (float) t.duration;
            } else {
                pct = 0;
            }

            try {
                // The fraction is multiplied by 10000, for example 30000 of 120000 ms gives 0.25
                // and a bar value of 2500; a NullPointerException from views not yet bound is
                // ignored.
                progress_big.setProgress((int) (pct * 10000));
                progress_white.setProgress((int) (pct * 10000));
                progress_small.setProgress((int) (pct * 10000));
            } catch (NullPointerException e) {
            }
            if (t != null) {
                store.setActualProgress(progress);
                // Example: progress 75500 with duration 200000 gives 75.5 s done and 124.5 s left,
                // so minutes_done 1, seconds_finished 15, minutes_todo 2, seconds_left 4, and the
                // labels read "1:15" and "-2:04".
                double seconds_done = (double) progress / 1000.0;
                double seconds_todo = ((double) t.duration / 1000.0 - seconds_done);
                int minutes_todo = (int) Math.floor(seconds_todo / 60.0);
                int minutes_done = (int) Math.floor(seconds_done / 60.0);
                int seconds_left = ((int) seconds_todo - minutes_todo * 60);
                int seconds_finished = ((int) seconds_done - minutes_done * 60);

                // Single-digit seconds get a leading zero; once one second or less remains, the
                // remaining label is fixed at "0:00".
                if (seconds_todo > 1.0) {
                    if (seconds_finished > 9) {
                        played.setText(minutes_done + ":" + seconds_finished);
                    } else {
                        played.setText(minutes_done + ":0" + seconds_finished);
                    }
                    if (seconds_left > 9) {
                        toplay.setText("-" + minutes_todo + ":" + seconds_left);
                    } else {
                        toplay.setText("-" + minutes_todo + ":0" + seconds_left);
                    }
                } else {
                    if (seconds_finished > 9) {
                        played.setText(minutes_done + ":" + seconds_finished);
                    } else {
                        played.setText(minutes_done + ":0" + seconds_finished);
                    }
                    toplay.setText("0:00");

                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);


    }

    /**
     * Makes the lyrics panel visible and applies any lyrics already stored in Storage; root must
     * already be set.
     */
    public void showLyrics() {
        Log.e("LYRICS", "SHOW");
        lyricsOn = true;
        root.findViewById(R.id.lyrics_scroller).setVisibility(View.VISIBLE);
        Log.e("LYRICS", "is: " + (root.findViewById(R.id.lyrics_scroller).getVisibility() == View.VISIBLE));
        if (store.getActualLyrics() != null) {
            setLyrics(store.getActualLyrics());
        }


    }

    /**
     * Clearing the stored lyrics means a later showLyrics shows the panel without reapplying old
     * text; it does nothing before the view exists or when the panel is already hidden.
     */
    public void hideLyrics() {
        Log.e("LYRICS", "HIDE");
        if (root != null) {

            if (lyricsOn) {
                lyricsOn = false;
                root.findViewById(R.id.lyrics_scroller).setVisibility(View.GONE);
                store.setActualLyrics(null);
            }
        }
    }

    /**
     * Returns the panel's visibility, or GONE when root is null or the lookup throws.
     */
    public int lyricsVisibility() {
        int vis = View.GONE;
        try {

            Log.e("LYRICS", "check is: " + (root.findViewById(R.id.lyrics_scroller).getVisibility() == View.VISIBLE));

            vis = root.findViewById(R.id.lyrics_scroller).getVisibility();
        } catch (Exception e) {

        }
        return vis;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.e("FRAGS", "createView");
        // With no service stored yet, the activity is asked to bind one before the start-mode
        // logic below uses it.
        if (store.getPlayerService() == null) {
            ((MainActivity) getActivity()).bindPlayer();
        }


        View v = inflater.inflate(R.layout.player_fragment, container, false);
        Log.e("FRAGS", "Inflated");
        Typeface robotoRegular = Typeface.createFromAsset(getContext().getAssets(), "fonts/roboto-regular.ttf");

        reducer = (ImageView) v.findViewById(R.id.reduce_image);
        bigLayout = (RelativeLayout) v.findViewById(R.id.bigPlayer);
        smallLayout = (RelativeLayout) v.findViewById(R.id.smallPlayer);
        toastLayout = (RelativeLayout) v.findViewById(R.id.toast_layout);
        progress_big = (DiscreteSeekBar) v.findViewById(R.id.progress_big);
        progress_small = (ProgressBar) v.findViewById(R.id.progress_reduced);
        progress_white = (ProgressBar) v.findViewById(R.id.white_progress);
        play_image = (ImageView) v.findViewById(R.id.play_pause);
        play_reduced = (ImageView) v.findViewById(R.id.play_pause_reduced);
        previous = (ImageView) v.findViewById(R.id.previous);
        next = (ImageView) v.findViewById(R.id.next);
        shuffler = (ImageView) v.findViewById(R.id.shuffler);
        repeater = (ImageView) v.findViewById(R.id.repeater);
        lyrics_button = (ImageView) v.findViewById(R.id.lyrics);
        volume_button = (ImageView) v.findViewById(R.id.volume);
        closer = (ImageView) v.findViewById(R.id.close_image);
        played = (TextView) v.findViewById(R.id.track_done);
        toplay = (TextView) v.findViewById(R.id.track_length);
        title = (TextView) v.findViewById(R.id.title_song);
        is_playing = (TextView) v.findViewById(R.id.dummy_are_listening);
        albumName = (TextView) v.findViewById(R.id.album_song);
        title_reduced = (TextView) v.findViewById(R.id.title_reduced);
        toast_text = (TextView) v.findViewById(R.id.toast_text);
        toast_icon = (ImageView) v.findViewById(R.id.toast_icon);
        cover = (ImageView) v.findViewById(R.id.coverImage);
        cover_reduced = (ImageView) v.findViewById(R.id.cover_reduced);
        add_to_playlist = (ImageView) v.findViewById(R.id.add_to);
        menu_dots = (ImageView) v.findViewById(R.id.menu);
        commandsBarLayout = (RelativeLayout) v.findViewById(R.id.commandBarLayout);
        adMaker = (RobotoRegularTextView) v.findViewById(R.id.ad_maker);
        adLayout = (RelativeLayout) v.findViewById(R.id.titoli_ad_layout);
        trackLayout = (RelativeLayout) v.findViewById(R.id.titoli_layout);
        adLayoutImg = (RelativeLayout) v.findViewById(R.id.nativeAdLayout);
        bannerView = (AdView) v.findViewById(R.id.adViewPlayer);
        bannerAdLayout = (RelativeLayout) v.findViewById(R.id.layout365);

        title.setTypeface(robotoRegular);
        title_reduced.setTypeface(robotoRegular);
        albumName.setTypeface(robotoRegular);
        played.setTypeface(robotoRegular);
        toplay.setTypeface(robotoRegular);
        // Selecting the title views lets them scroll as a marquee if the layout sets that
        // ellipsize mode.
        title_reduced.setSelected(true);
        title.setSelected(true);
        progress_big.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                // Only drags by the user seek; programmatic updates from setProgress pass fromUser
                // false and are ignored here.
                if (fromUser) {
                    Log.e("SEEKER", "Changed to: " + value + " fromUser: " + fromUser);

                    if (store.getPlayerService() != null) {
                        if (!store.getPlayerService().isShowingAd) {
                            // Example: progress 300 of max 1000 is 30%, so a seek happens only
                            // when more than 30% is buffered, and with a 200000 ms duration the
                            // target is 200000*300/1000 = 60000 ms.
                            double actPct = (double) seekBar.getProgress() / (double) seekBar.getMax() * 100.0;
                            Log.e("SEEKER", "actualPCT: " + actPct + " seekedTo: " + seekBar.getProgress() + " bufferedPct: " + store.getPlayerService().getBufferedPercentage());
                            // Only seek within the already buffered part
                            if (actPct < store.getPlayerService().getBufferedPercentage()) {
                                int position = (int) ((double) (store.getPlayerService().getDuration() * seekBar.getProgress()) / (double) seekBar.getMax());
                                store.getPlayerService().seekPlayerTo(position);
                                Log.e("SEEKER", "actualPCT: " + actPct + " seekableTo: " + seekBar.getProgress() + " solvedTo: " + position + " onDuration: " + store.getPlayerService().getDuration());
                            } else {
                                Log.e("SEEKER", "actualPCT: " + actPct + " unSeekableTo: " + seekBar.getProgress());
                            }
                        } else {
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
        // Sets the shuffle and repeat icons to match the service before any start mode can change
        // them.
        if (store.getPlayerService() != null) {
            if (store.getPlayerService().isShuffling()) {
                setShuffler(true);
            }
            if (store.getPlayerService().isRepeating()) {
                setRepeater(true);
            }
        }
        // If the service is playing or started and already has a track, the display is only
        // redrawn; otherwise shuffling starts. With no service, a bind is requested and a start is
        // still tried, and any exception makes the host unbind the player.
        if (fullShuffler) {
            if (store.getPlayerService() != null) {
                if (store.getPlayerService().isPlaying() || store.getPlayerService().isStarted()) {
                    if (store.getPlayerService().getTrack() == null) {
                        startFullShuffler();
                    }
                    setTrackUI();
                } else {
                    startFullShuffler();
                }
            } else {
                if (store.getPlayerService() == null) {
                    ((MainActivity) getActivity()).bindPlayer();
                }
                try {
                    startFullShuffler();
                } catch (Exception e) {
                    e.printStackTrace();
                    if (thisInterface != null) {
                        thisInterface.unboundPlayer();
                    }
                }
            }
        }
        // Same flow as the full shuffler, starting from the first track, but the display is also
        // redrawn right after starting from an idle service.
        if (albumShuffler) {
            Log.e("PLAYER", "Album Shuffler is true 2");

            if (store.getPlayerService() != null) {
                Log.e("PLAYER", "Album Shuffler is true 3");
                if (store.getPlayerService().isPlaying() || store.getPlayerService().isStarted()) {
                    Log.e("PLAYER", "Album Shuffler is true 5");
                    if (store.getPlayerService().getTrack() == null) {
                        startAlbumShuffler();
                    }
                    setTrackUI();
                } else {
                    Log.e("PLAYER", "Album Shuffler is true 6");
                    startAlbumShuffler();
                    setTrackUI();
                }
            } else {
                Log.e("PLAYER", "Album Shuffler is true 4");
                if (store.getPlayerService() == null) {
                    ((MainActivity) getActivity()).bindPlayer();
                }
                try {
                    startAlbumShuffler();
                } catch (Exception e) {
                    e.printStackTrace();
                    if (thisInterface != null) {
                        thisInterface.unboundPlayer();
                    }
                }
            }
        }
        // Same flow as album mode, but a start from an idle service does not redraw here; the
        // later setTrackUI calls in this method cover that case once the service has a track.
        if (myShuffler) {
            Log.e("PLAYER", "Album Shuffler is true 2");

            if (store.getPlayerService() != null) {
                Log.e("PLAYER", "Album Shuffler is true 3");
                if (store.getPlayerService().isPlaying() || store.getPlayerService().isStarted()) {
                    Log.e("PLAYER", "Album Shuffler is true 5");
                    if (store.getPlayerService().getTrack() == null) {
                        startMyShuffler();
                    }
                    setTrackUI();
                } else {
                    Log.e("PLAYER", "Album Shuffler is true 6");
                    startMyShuffler();
                }
            } else {
                Log.e("PLAYER", "Album Shuffler is true 4");
                if (store.getPlayerService() == null) {
                    ((MainActivity) getActivity()).bindPlayer();
                }
                try {
                    startMyShuffler();
                } catch (Exception e) {
                    e.printStackTrace();
                    if (thisInterface != null) {
                        thisInterface.unboundPlayer();
                    }
                }
            }
        }
        smallLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                makeBig();
                reduced = false;
            }
        });
        reducer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                makeSmall();
                reduced = true;
            }
        });
        // Opens the host's track dialog only when a service and a current track both exist.
        menu_dots.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (store.getPlayerService() != null) {
                    if (store.getPlayerService().getTrack() != null) {
                        Track track = store.getPlayerService().getTrack();
                        thisInterface.showTrackDialogFromAudioPlayer(track);

                    }
                }
            }
        });
        lyrics_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts an async lyrics fetch for the current track; the service must be bound,
                // since it is dereferenced without a check.
                LyricsGetAsync lyricsGet = new LyricsGetAsync(store.getPlayerService().getTrack(), true, mainActivity);
                lyricsGet.execute();
            }
        });
        volume_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AudioManager audio = (AudioManager) mainActivity.getSystemService(Context.AUDIO_SERVICE);

                // ADJUST_SAME with FLAG_SHOW_UI leaves the volume unchanged and only shows the
                // system volume panel for the music stream.
                audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME,
                        AudioManager.FLAG_SHOW_UI);
            }
        });
        // An unbound service is shown as paused; otherwise the icon follows isPaused.
        if (store.getPlayerService() != null) {
            Log.e("UPDATE", "ISPAUSED" + store.getPlayerService().isPaused());
            if (!store.getPlayerService().isPaused()) {
                Log.e("UPDATE", "paused 458");

                setPlayingUI();
            } else {
                Log.e("UPDATE", "paused 4");

                setPausedUI();
            }
        } else {
            Log.e("UPDATE", "paused 5");

            setPausedUI();
        }

        // Draws the current track, or the ad, if the service already has one; onStart and onResume
        // repeat this whenever the fragment comes back.
        if (store.getPlayerService() != null) {
            if (store.getPlayerService().getTrack() != null) {
                setTrackUI();
            }
        }
        // Pauses only when the service is playing and not paused; every other state, including
        // stopped, calls resumePlaying. The icon changes before the command is sent.
        play_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (store.getPlayerService() != null) {
                    if (store.getPlayerService().isPlaying() && !store.getPlayerService().isPaused()) {
                        Log.e("UPDATE", "paused 2");
                        setPausedUI();
                        store.getPlayerService().pausePlaying();

                    } else {
                        setPlayingUI();
                        store.getPlayerService().resumePlaying();
                    }
                }

            }
        });
        play_reduced.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (store.getPlayerService() != null) {
                    if (store.getPlayerService().isPlaying() && !store.getPlayerService().isPaused()) {
                        Log.e("UPDATE", "paused 6");
                        setPausedUI();
                        store.getPlayerService().pausePlaying();

                    } else {
                        setPlayingUI();
                        store.getPlayerService().resumePlaying();
                    }
                }
            }
        });
        // Skipping leaves the display to later setTrackUI calls; nothing is redrawn here.
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("PLAYER", "NEXT");
                track_set = false;
                if (store.getPlayerService() != null) {
                    store.getPlayerService().playNext();
                }
            }
        });
        previous.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("PLAYER", "PREV");
                track_set = false;
                if (store.getPlayerService() != null) {
                    store.getPlayerService().playPrevious();
                }
            }
        });
        // Reads the service's current shuffle state and flips it, so the icon always follows the
        // service rather than a local flag.
        shuffler.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (store.getPlayerService() != null) {
                    if (store.getPlayerService().isShuffling()) {
                        store.getPlayerService().enableShuffling(false);
                        setShuffler(false);
                    } else {
                        store.getPlayerService().enableShuffling(true);
                        setShuffler(true);
                    }
                }

            }
        });
        repeater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (store.getPlayerService() != null) {
                    if (store.getPlayerService().isRepeating()) {
                        store.getPlayerService().enableRepeater(false);
                        setRepeater(false);
                    } else {
                        store.getPlayerService().enableRepeater(true);
                        setRepeater(true);

                    }
                }
            }
        });
        // Closing refreshes the host list and asks the host to unbind the player; the fragment
        // does not remove itself here.
        closer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("ADUIO","Player closed");
                thisInterface.invalidateList();
                thisInterface.unboundPlayer();

            }
        });

        checkIfAlreadyInMyTracks();


        // Toggles the current track in "my tracks" and shows a confirmation toast that is hidden
        // after 1000 ms. The removal path runs only when checkIfAlreadyInMyTracks returned true,
        // which needs a current track.
        add_to_playlist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkIfAlreadyInMyTracks()) {
                    add_to_playlist.setImageDrawable(getResources().getDrawable(R.drawable.add_song_player));
                    toast_icon.setImageDrawable(getResources().getDrawable(R.drawable.cross_rimosso));
                    toast_text.setText(getResources().getString(R.string.song_removed));

                    store.getPlayerService().getTrack().deleteFromMyTracks(getContext());
                } else {
                    add_to_playlist.setImageDrawable(getResources().getDrawable(R.drawable.song_added_player));
                    toast_icon.setImageDrawable(getResources().getDrawable(R.drawable.check_aggiunto));
                    toast_text.setText(getResources().getString(R.string.song_added));

                    if (store.getPlayerService().getTrack() != null) {
                        store.getPlayerService().getTrack().addToMyTracks(getContext());
                    }

                }

                toastLayout.setVisibility(View.VISIBLE);

                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        toastLayout.setVisibility(View.GONE);
                    }
                }, 1000);


            }
        });

        if (store.getPlayerService() != null) {
            if (store.getPlayerService().getTrack() != null) {
                setTrackUI();
            }
        }
        // root is set only after the setTrackUI calls above, which do not use it, and before
        // showLyrics, which does.
        root = v;
        if (lyricsOn) {
            showLyrics();
        }
        if (mustSetTrackUI) {
            setTrackUI();
            mustSetTrackUI = false;
        }
        // Re-applies the reduced layout when the fragment was reduced before its view was
        // recreated.
        if (isReduced()) {
            makeSmall();
        }

        Log.e("FRAGS", "view created");

        // Runs on every layout pass while the player is big: in portrait the cover becomes a
        // square as wide as the screen (a 1080-px-wide display gives 1080x1080), in landscape a
        // 250 dp square.
        v.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                if (!isReduced()) {
                    Display dp = mainActivity.getWindowManager().getDefaultDisplay();
                    RelativeLayout.LayoutParams pars = (RelativeLayout.LayoutParams) cover.getLayoutParams();
                    int wid = dp.getWidth();
                    int height = dp.getHeight();
                    if (wid < height) {
                        pars.height = dp.getWidth();
                        pars.width = dp.getWidth();
                    } else {
                        pars.height = ChatFragment.convertDpToPixel(250.0F, mainActivity);
                        pars.width = ChatFragment.convertDpToPixel(250.0F, mainActivity);
                    }
                }
            }
        });


        return v;
    }

    /**
     * Stores the lyrics in Storage so showLyrics can restore them, then renders them as HTML; root
     * must be set.
     */
    public void setLyrics(String lyrics) {
        store.setActualLyrics(lyrics);
        ((RobotoLightTextView) root.findViewById(R.id.lyrics_textview_player)).setText(Html.fromHtml(lyrics));

    }

    /**
     * Shows the "lyrics not available" dialog and records that it is open.
     */
    public void showLyricsNotAvailDialog(Context ctx) {
        LyricsNotAvailDialog lyricNotAvail = new LyricsNotAvailDialog();
        lyricNotAvail.showDialog(getContext());
        notAvailDailogOn = true;
    }

    /**
     * When the dialog closes, its flag is cleared and the lyrics panel is hidden along with its
     * stored text.
     */
    public void dismissedLyricsNotAvailDialog() {
        notAvailDailogOn = false;
        hideLyrics();

    }

    /**
     * Sets the add-to-playlist icon from the current track's state and returns true only when a
     * track exists and is in "my tracks"; with no service or track it shows the "add" icon and
     * returns false.
     */
    public boolean checkIfAlreadyInMyTracks() {

        boolean output = false;

        if (store.getPlayerService() != null) {
            if (store.getPlayerService().getTrack() != null) {

                if (store.getPlayerService().getTrack().isInMyTracks(getContext())) {
                    add_to_playlist.setImageDrawable(getResources().getDrawable(R.drawable.song_added_player));
                    output = true;
                } else {
                    add_to_playlist.setImageDrawable(getResources().getDrawable(R.drawable.add_song_player));
                }
            } else {
                add_to_playlist.setImageDrawable(getResources().getDrawable(R.drawable.add_song_player));
            }
        } else {
            add_to_playlist.setImageDrawable(getResources().getDrawable(R.drawable.add_song_player));
        }

        return output;
    }

    /**
     * Sets the shuffle icon and starts full shuffling; the service must be bound, or this throws,
     * which onCreateView catches.
     */
    public void startFullShuffler() {
        setShuffler(true);
        store.getPlayerService().startFullShuffler();
    }

    /**
     * Starts album shuffling from the constructor's first track.
     */
    public void startAlbumShuffler() {
        setShuffler(true);
        store.getPlayerService().startAlbumShuffler(first);
    }

    public void startMyShuffler() {
        setShuffler(true);
        store.getPlayerService().startMyShuffler(first);
    }


    /**
     * Restarts album mode from the given track without recreating the fragment.
     */
    public void forceAlbumTrackChange(Track new_track) {
        setShuffler(true);
        store.getPlayerService().startAlbumShuffler(new_track);
    }

    /**
     * Restarts "my" mode from the given track.
     */
    public void forceAlbumTrackChangeMy(Track new_track) {
        setShuffler(true);
        store.getPlayerService().startMyShuffler(new_track);
    }


    /**
     * Shows the full layout, sizes the cover with the same portrait and landscape rules as the
     * layout listener, then tells the host.
     */
    public void makeBig() {
        reduced = false;
        smallLayout.setVisibility(View.GONE);
        bigLayout.setVisibility(View.VISIBLE);
        Display dp = mainActivity.getWindowManager().getDefaultDisplay();
        RelativeLayout.LayoutParams pars = (RelativeLayout.LayoutParams) cover.getLayoutParams();
        int wid = dp.getWidth();
        int height = dp.getHeight();
        if (wid < height) {
            pars.height = dp.getWidth();
            pars.width = dp.getWidth();
        } else {
            pars.height = ChatFragment.convertDpToPixel(250.0F, mainActivity);
            pars.width = ChatFragment.convertDpToPixel(250.0F, mainActivity);
        }


        thisInterface.madeBig();
    }

    /**
     * Shows the reduced bar, records the state and tells the host.
     */
    public void makeSmall() {
        bigLayout.setVisibility(View.GONE);
        smallLayout.setVisibility(View.VISIBLE);
        reduced = true;
        thisInterface.madeSmall();
    }

    public boolean isReduced() {
        return reduced;
    }


    public void setPausedUI() {
        Log.e("UPDATE", "set paused");
        play_image.setImageDrawable(getResources().getDrawable(R.drawable.play_icon));
        play_reduced.setImageDrawable(getResources().getDrawable(R.drawable.play_reduced));
    }

    public void setPlayingUI() {
        Log.e("UPDATE", "set playing");
        play_image.setImageDrawable(getResources().getDrawable(R.drawable.pause));
        play_reduced.setImageDrawable(getResources().getDrawable(R.drawable.pause_reduced));
    }

    /**
     * Restores the reduced layout, asks the service for a fresh seek update and redraws the track,
     * then registers this fragment in Storage so other code can reach it.
     */
    @Override
    public void onStart() {
        Log.e("FRAGS", "Fragment Started " + reduced);
        if (reduced) {
            makeSmall();
        }
        if (store.getPlayerService() != null) {
            store.getPlayerService().forceSeekUpdate();
        }
        if (store.getPlayerService() != null) {
            if (store.getPlayerService().getTrack() != null) {
                setTrackUI();
            }
        }
        store.setPlayerFragment(this);
        super.onStart();

    }

    @Override
    public void onResume() {
        if (store.getPlayerService() != null) {
            if (store.getPlayerService().getTrack() != null) {
                setTrackUI();
            }
        }
        super.onResume();
    }

    /**
     * Changes only the shuffle icon; the service's shuffle flag is changed by the callers.
     */
    public void setShuffler(boolean status) {
        if (status) {
            shuffler.setImageDrawable(getResources().getDrawable(R.drawable.shuffle_on));
        } else {
            shuffler.setImageDrawable(getResources().getDrawable(R.drawable.shuffle_off));
        }
    }

    public void setRepeater(boolean status) {
        if (status) {
            repeater.setImageDrawable(getResources().getDrawable(R.drawable.rep_on));
        } else {
            repeater.setImageDrawable(getResources().getDrawable(R.drawable.rep_off));
        }
    }


    /**
     * Callbacks the host activity must implement; onAttach casts the activity to this type.
     */
    public interface PlayerInterface {
        void pausePlaying();

        void startNewPlaying(Track t);

        void resumePlaying();

        void invalidateList();

        void showTrackDialogFromAudioPlayer(Track t);

        void madeSmall();

        void madeBig();

        void unboundPlayer();
    }
}
