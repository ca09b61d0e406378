/*
 * Runs audio playback in a background service that owns one EMVideoView, keeps a foreground
 * notification with previous, play/pause and next actions, and reports state to one bound client
 * through PlayerInterface. Every track change goes through justStartTrack, which may first put an
 * audio ad in place of the requested track and keeps that track in realTrack until the ad ends.
 * playNext and playPrevious choose the following track either from the shuffled ID list in
 * shuffler, built from SQLite queries, or by track number within the current album. Listened time
 * is sent to Storage on each change, backward seek, stop or destroy, computed as player position
 * minus the milliseconds skipped by forward seeks. A Handler loop every 100 ms pushes the position
 * to the client and may request a new ad.
 */
package com.cynovo.mainPackage;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.devbrackets.android.exomedia.listener.OnCompletionListener;
import com.devbrackets.android.exomedia.listener.OnErrorListener;
import com.devbrackets.android.exomedia.listener.OnPreparedListener;
import com.devbrackets.android.exomedia.ui.widget.EMVideoView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Registers itself as exo_p's prepared listener, so each newly set source starts playing as soon
 * as it is ready.
 */
public class AudioPlayerService extends Service implements OnPreparedListener {

    /**
     * Holds the track the user asked for while an ad's track plays in its place; playNext goes
     * back to it when the ad is nearly over.
     */
    Track realTrack;

    /**
     * Ad returned by the helper for the current start, or null; its title and cover feed the
     * notification.
     */
    SonarmusicTrackAd ad;

    /**
     * Set when an ad replaces a track and cleared by the next justStartTrack call, which then
     * plays the track it is given without asking for another ad.
     */
    boolean isShowingAd = false;

    /**
     * Milliseconds jumped forward by seekPlayerTo since the last log; getLogTime subtracts it so
     * skipped audio isn't counted as listened. It is reset to 0 whenever a log is sent or a track
     * starts.
     */
    long skipped = 0;

    Handler progressHandler;

    /**
     * One player for the whole service lifetime; onDestroy stops and releases it.
     */
    EMVideoView exo_p;

    private boolean isStarted = false;
    private boolean isPaused = false;

    private boolean shuffling = false;
    private boolean repeatOn = false;
    /**
     * Track IDs in play order while shuffling; playNext and playPrevious move through it by the
     * index of actual.track_id.
     */
    private List<Integer> shuffler = new ArrayList<>();

    /**
     * Track currently loaded into exo_p, which is the ad's track while an ad plays; null before
     * the first start and after stopPlayer.
     */
    private Track actual = null;

    /**
     * Large notification icon: first a placeholder or a local cover, later replaced when Glide
     * delivers a remote image.
     */
    Bitmap bigIcon = null;

    /**
     * Built in justStartTrack and reused by onStartCommand and the Glide callbacks, so every
     * rebuilt notification carries the same actions.
     */
    PendingIntent pendingIntent, NnextIntent, PplayIntent, PprevIntent;
    Storage store = Storage.getInstance();
    /**
     * Kept in fields so onStartCommand can rebuild the notification on play/pause without access
     * to the track.
     */
    String title = "", tickerTitle = "";

    /**
     * Set by registerClient; a later registration replaces the earlier client.
     */
    PlayerInterface this_interface;

    public AudioPlayerService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder, but every binder hands back this same service instance.
        return new PlayerBinder();
    }

    public void registerClient(Activity activity){
        // The activity must implement PlayerInterface, otherwise the cast throws
        // ClassCastException.
        this_interface = (PlayerInterface) activity;
    }

    /**
     * Contract a client activity implements to mirror player state; within this service,
     * updateTrackUI, updateSeek, pauseUI and resumedPlayer are the ones called.
     */
    public interface PlayerInterface {
        void updateTrackUI();
        void updateSeek(long position);
        void updateShuffle(boolean isShuffling);
        void updateRepeat(boolean isRepeating);
        void pauseUI();
        void resumedPlayer();
        void stopUI();
    }

    /**
     * Lets a bound client reach the service object and call its public methods directly.
     */
    public class PlayerBinder extends Binder {
        AudioPlayerService getService() {
            return AudioPlayerService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e("SERVICE", "new service instantiated");

        // Built from the service context and not added to any layout here; it acts as the media
        // player for every track and ad.
        exo_p = new EMVideoView(this);
        // onPrepared calls start, which is why setting a new URI in justStartTrack is enough to
        // begin playback.
        exo_p.setOnPreparedListener(this);

        progressHandler = new Handler();
        if (progressHandler != null) {
            progressHandler.removeCallbacks(progressRunnable);
            progressHandler.removeCallbacksAndMessages(null);
        }
        // Starts the progress loop; progressRunnable re-posts itself every 100 ms until onDestroy
        // removes it.
        progressHandler.postDelayed(progressRunnable, 100);

        // Default error listener; justStartTrack replaces it on every start with one that asks the
        // main activity to unbind the player.
        exo_p.setOnErrorListener(new OnErrorListener() {
            @Override
            public boolean onError() {
                return false;
            }
        });

        // When a track or an ad ends, playNext decides whether to return from the ad or move on to
        // another track.
        exo_p.setOnCompletionListener(new OnCompletionListener() {
            @Override
            public void onCompletion() {
                playNext();
            }
        });
    }

    /**
     * Pushes the position to the client at once instead of waiting for the next 100 ms tick; if
     * reading the position throws, the client receives 0.
     */
    public void forceSeekUpdate(){
        try {
            this_interface.updateSeek(exo_p.getCurrentPosition());
            Log.e("PLAYER","PLACE " + exo_p.getCurrentPosition());
        }
        catch (Exception e){ this_interface.updateSeek(0); }
    }

    /**
     * Builds a shuffled list from up to 100 library tracks with no forced first entry; playNext
     * then starts the head when actual is null, or else the entry after actual's index, which is
     * index 0 when actual isn't in the new list.
     */
    public void startFullShuffler(){
        shuffling = true;
        newShufflingList(false,0);
        playNext();
    }

    /**
     * actual must be set before newShufflingList because the album query reads actual.album_id;
     * passing its ID as forceFirst moves the chosen track to index 0 so it plays first.
     */
    public void startAlbumShuffler(Track fromAlbum){
        shuffling = true;
        actual = fromAlbum;
        newShufflingList(true,actual.track_id);

        // An album with no rows leaves shuffler empty and get(0) throws; the handler asks the main
        // activity to unbind the player, or rethrows when no main activity is set.
        try{justStartTrack(store.getTrackMapValue(shuffler.get(0)));}
        catch (IndexOutOfBoundsException e){
            if(store != null) store = Storage.getInstance();
            if(store.getMainActivity() != null)
                store.getMainActivity().unboundPlayer();
            else
                throw e;
        }

    }

    /**
     * Works like the album shuffler, but the list comes from the MyTracks table, with the given
     * track moved to the front.
     */
    public void startMyShuffler(Track fromAlbum){
        shuffling = true;
        actual = fromAlbum;
        newMyShufflingList(actual.track_id);
        justStartTrack(store.getTrackMapValue(shuffler.get(0)));
    }

    /**
     * Turning shuffle on rebuilds the list from the library without touching what is playing;
     * turning it off leaves the list in place, and navigation then goes by track number instead.
     */
    public void enableShuffling(boolean enabled){
        shuffling = enabled;
        if(enabled){
            newShufflingList(false,0);
        }
    }

    /**
     * Only consulted when a shuffle list runs out: true rebuilds a fresh library shuffle, false
     * pauses (and playNext then moves on to another album).
     */
    public void enableRepeater(boolean repeat){
        repeatOn = repeat;
    }

    /**
     * The log is sent before stopPlayback so getLogTime still reads the stopped track's position;
     * stopForeground(true) also removes the notification.
     */
    public void stopPlayer(){
        Log.e("PLAYER","stopped");
        if(actual != null){
            store.sendAudioLog(actual.track_id,getLogTime(),getApplicationContext());
            skipped = 0L;
        }
        exo_p.stopPlayback();
        stopForeground(true);
        actual = null;
    }

    public Track getTrack(){
        return this.actual;
    }

    /**
     * Starts a track, or an ad in its place, and rebuilds the foreground notification. With no ad
     * showing, the track is saved in realTrack and the helper is asked for an ad; if one comes
     * back, its track is played and isShowingAd becomes true. With an ad showing, the flag is
     * cleared and the given track plays, which is how playNext returns from an ad. Any exception
     * pauses the player and the UI.
     */
    public void justStartTrack(Track track){

        // A new start has nothing skipped yet, so its log counts from the beginning.
        skipped = 0L;
        tickerTitle = track.title + " - " + getBaseContext().getResources().getString(R.string.artist_name);

        try {

            if(!isShowingAd){
                realTrack = track;
                ad = new SonarmusicAdHelper().getTrackAd(getBaseContext());
                if(ad != null){
                    track = ad.track;
                    isShowingAd = true;
                    title = "Ad";
                    store.sendAdPlayedFirebase(ad.ad_id, 0, getApplicationContext());
                }
                else{
                    track = realTrack;
                    isShowingAd = false;
                }
            }
            else{
                isShowingAd = false;
            }

            // Tapping the notification body opens the home activity with fromNotification set;
            // CLEAR_TOP with SINGLE_TOP brings an existing instance forward instead of stacking a
            // new one.
            Intent notificationIntent = new Intent("com.artistapp.HOME");
            notificationIntent.putExtra("fromNotification", true);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            pendingIntent = PendingIntent.getActivity(this, 785, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // The content text is the title of the track actually loaded, so during an ad it shows
            // the ad track's title.
            title = track.title;

            // The actions are matched in onStartCommand for next, previous and play/pause; the
            // request codes 786 to 788 keep the three PendingIntents distinct.
            Intent NnextI = new Intent(this, AudioPlayerService.class);
            NnextI.setAction(NOTIFICATION_ACTIONS.NEXT);
            NnextIntent = PendingIntent.getService(this, 786, NnextI, 0);

            Intent PprevI = new Intent(this, AudioPlayerService.class);
            PprevI.setAction(NOTIFICATION_ACTIONS.PREVIOUS);
            PprevIntent = PendingIntent.getService(this, 787, PprevI, 0);

            Intent PlyI = new Intent(this, AudioPlayerService.class);
            PlyI.setAction(NOTIFICATION_ACTIONS.PLAY);
            PplayIntent = PendingIntent.getService(this, 788, PlyI, 0);

            // Set to the placeholder first so the notification posted below always has a large
            // icon before any image loads.
            bigIcon = BitmapFactory.decodeResource(getBaseContext().getResources(), R.drawable.placeholder_cover);

            // With no album or with an ad showing, the album cover is skipped and the placeholder
            // or the ad image is used.
            final Album album = store.getAlbumMapValue(track.album_id);

            if(album != null && !isShowingAd){
                if(!album.res_local){
                    bigIcon = BitmapFactory.decodeResource(getBaseContext().getResources(), R.drawable.placeholder_cover);
                    // Glide loads asynchronously: the notification below is posted with the
                    // placeholder first, and this callback later reposts it with the downloaded
                    // cover.
                    Glide.with(getBaseContext()).load(album.remote).asBitmap().into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resourceReal, GlideAnimation<? super Bitmap> glideAnimation) {
                            // Copies into a mutable ARGB_8888 bitmap held in bigIcon, so later
                            // rebuilds in onStartCommand reuse the cover.
                            bigIcon = resourceReal.copy(Bitmap.Config.ARGB_8888, true);
                            Notification notification = new NotificationCompat.Builder(getBaseContext())
                                    .setTicker(tickerTitle)
                                    .setContentTitle(getBaseContext().getResources().getString(R.string.artist_name))
                                    .setContentText(title)
                                    .setSmallIcon(R.drawable.ico_notifica)
                                    .setLargeIcon(bigIcon)
                                    .setContentIntent(pendingIntent)
                                    .setOngoing(true)
                                    .addAction(
                                            android.R.drawable.ic_media_previous, "",
                                            PprevIntent)
                                    .addAction(
                                            android.R.drawable.ic_media_pause, "",
                                            PplayIntent)
                                    .addAction(
                                            android.R.drawable.ic_media_next, "",
                                            NnextIntent).build();
                            // Same id as the synchronous post, so this replaces that notification
                            // rather than adding a second one.
                            startForeground(1337, notification);
                        }
                    });
                }
                else{
                    Log.e("GLIDER","Pre glide");
                    // Local albums use a bundled drawable decoded right away, so no later repost
                    // is needed.
                    bigIcon = BitmapFactory.decodeResource(getBaseContext().getResources(),album.res_cover);
                }
            }
            else if (isShowingAd){
                Log.e("boh","URL: " + ad.coverUrl);

                // For ads the ticker shows the ad's title, falling back to the artist name if
                // reading it throws.
                try{ tickerTitle = ad.title; }
                catch (Exception e) {tickerTitle = getBaseContext().getResources().getString(R.string.artist_name);}

                // Promo placeholder until the ad cover arrives; the callback then reposts the
                // notification with it.
                bigIcon = BitmapFactory.decodeResource(getBaseContext().getResources(), R.drawable.placeholder_audio_promo);
                Glide.with(getBaseContext()).load(ad.coverUrl).asBitmap().into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resourceReal, GlideAnimation<? super Bitmap> glideAnimation) {
                        bigIcon = resourceReal.copy(Bitmap.Config.ARGB_8888, true);
                        Log.e("boh","loaded");
                        Notification notification = new NotificationCompat.Builder(getBaseContext())
                                .setTicker(tickerTitle)
                                .setContentTitle(getBaseContext().getResources().getString(R.string.artist_name))
                                .setContentText(title)
                                .setSmallIcon(R.drawable.ico_notifica)
                                .setLargeIcon(bigIcon)
                                .setContentIntent(pendingIntent)
                                .setOngoing(true)
                                .addAction(
                                        android.R.drawable.ic_media_previous, "",
                                        PprevIntent)
                                .addAction(
                                        android.R.drawable.ic_media_pause, "",
                                        PplayIntent)
                                .addAction(
                                        android.R.drawable.ic_media_next, "",
                                        NnextIntent).build();
                        startForeground(1337, notification);
                    }
                });
            }

            // Posted at once with the current bigIcon; the middle action shows pause because a
            // newly set source starts playing when prepared.
            Notification notification = new NotificationCompat.Builder(this)
                    .setTicker(tickerTitle)
                    .setContentTitle(getBaseContext().getResources().getString(R.string.artist_name))
                    .setContentText(title)
                    .setSmallIcon(R.drawable.ico_notifica)
                    .setLargeIcon(bigIcon)
                    .setContentIntent(pendingIntent)
                    .setOngoing(true)
                    .addAction(
                            android.R.drawable.ic_media_previous, "",
                            PprevIntent)
                    .addAction(
                            android.R.drawable.ic_media_pause, "",
                            PplayIntent)
                    .addAction(
                            android.R.drawable.ic_media_next, "",
                            NnextIntent).build();
            // Puts the service in the foreground while audio plays; every later startForeground
            // with 1337 updates this same notification.
            startForeground(1337, notification);

            // Reports the start of the track actually loaded, which is the ad's track while an ad
            // plays.
            store.sendAudioClickLog(track.track_id,getApplicationContext());

            Log.e("URL","https://media.example/web/artist/" + track.path);
            // Paths containing "tracks" are treated as relative and get the media host prepended;
            // any other path is parsed as a full URI.
            if(track.path.contains("tracks")) exo_p.setVideoURI(Uri.parse("https://media.example/web/artist/" + track.path));
            else { exo_p.setVideoURI(Uri.parse(track.path)); }

            // Replaced on every start: on a playback error the main activity is asked to unbind
            // the player, and any failure while doing so is ignored.
            exo_p.setOnErrorListener(new OnErrorListener() {
                @Override
                public boolean onError() {
                    try{ store.getMainActivity().unboundPlayer();}catch (Exception e){}
                    return false;
                }
            });

            // Set only after the source is chosen, so navigation starts from what is really
            // loaded, including an ad's track.
            actual = track;

            Log.e("PLAYER","justStart " + track.track_id + " @ " + track.path);

            // Called after actual is updated so the client sees the new track through getTrack.
            this_interface.updateTrackUI();
            isStarted = true;
            Log.e("PLAYER","is_started 1");

            if (store.getPlayerFragment() != null)
                store.getPlayerFragment().setPlayingUI();

        }catch (Exception e){ pausePlaying(); Log.e("UPDATE", "paused 9"); this_interface.pauseUI(); }
    }

    /**
     * Returns 0 when the player can't report a duration.
     */
    public long getDuration(){
        long dur = 0;
        try{
            dur = exo_p.getDuration();
        }catch (Exception e){}
        return dur;
    }

    /**
     * Handles the notification's action intents; intents without an action only log, and a null
     * intent is ignored.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (intent.getAction() != null) {

                if (intent.getAction().equals(NOTIFICATION_ACTIONS.NEXT)) {
                    playNext();
                }

                if (intent.getAction().equals(NOTIFICATION_ACTIONS.PREVIOUS)) {
                    playPrevious();
                }

                // Toggles playback, and the rebuilt notification shows pause while playing and
                // play while paused, so the middle button always offers the opposite action.
                if (intent.getAction().equals(NOTIFICATION_ACTIONS.PLAY)) {

                    if (isPaused()) {
                        resumePlaying();
                        Notification notification = new NotificationCompat.Builder(this)
                                .setTicker(tickerTitle)
                                .setContentTitle(getBaseContext().getResources().getString(R.string.artist_name))
                                .setContentText(title)
                                .setSmallIcon(R.drawable.ico_notifica)
                                .setLargeIcon(bigIcon)
                                .setContentIntent(pendingIntent)
                                .setOngoing(true)
                                .addAction(
                                        android.R.drawable.ic_media_previous, "",
                                        PprevIntent)
                                .addAction(
                                        android.R.drawable.ic_media_pause, "",
                                        PplayIntent)
                                .addAction(
                                        android.R.drawable.ic_media_next, "",
                                        NnextIntent).build();
                        startForeground(1337, notification);

                    } else {
                        pausePlaying();
                        Notification notification = new NotificationCompat.Builder(this)
                                .setTicker(tickerTitle)
                                .setContentTitle(getBaseContext().getResources().getString(R.string.artist_name))
                                .setContentText(title)
                                .setSmallIcon(R.drawable.ico_notifica)
                                .setLargeIcon(bigIcon)
                                .setContentIntent(pendingIntent)
                                .setOngoing(true)
                                .addAction(
                                        android.R.drawable.ic_media_previous, "",
                                        PprevIntent)
                                .addAction(
                                        android.R.drawable.ic_media_play, "",
                                        PplayIntent)
                                .addAction(
                                        android.R.drawable.ic_media_next, "",
                                        NnextIntent).build();
                        startForeground(1337, notification);
                    }
                }
            } else {
                Log.e("NOT", "is Null");
            }
        }
        // START_STICKY_COMPATIBILITY asks the system to recreate the service if it is killed,
        // without guaranteeing a new onStartCommand call.
        return START_STICKY_COMPATIBILITY;
    }

    /**
     * Rebuilds shuffler from every Track_ID in MyTracks, shuffles it, then swaps forceFirst to
     * index 0. Example: shuffled [7, 2, 5] with forceFirst 5 swaps indices 0 and 2, giving [5, 2,
     * 7]. A forceFirst of 0 or less means no entry is forced.
     */
    private void newMyShufflingList(int forceFirst){
        shuffler = new ArrayList<>();

        DBHelper dbHelper = DBHelper.getInstance(getApplicationContext());
        SQLiteDatabase dbase = dbHelper.getWritableDatabase();

        // The cursor starts before the first row; moveToFirst plus do-while reads each row once,
        // and the count check skips the loop when there are none.
        Cursor c = dbase.rawQuery("SELECT * FROM MyTracks",null);
        if(c.getCount() > 0){
            c.moveToFirst();
            do{
                shuffler.add(c.getInt(c.getColumnIndex("Track_ID")));

            }while (c.moveToNext());

        }
        c.close();

        Collections.shuffle(shuffler);

        if(shuffler.size() > 0){
            Log.e("SHUFFLE-A","SIZE:" + shuffler.size());

            for(int i = 0 ; i < shuffler.size(); i++){
                Log.e("SHUFFLE-A","track: " + shuffler.get(i));
            }
        }else{ Log.e("SHUFFLE-A","SIZE: 0");}

        // shuffler.get(0) is unboxed for the comparison with the int, so track IDs are compared by
        // value.
        if(forceFirst > 0 && shuffler.size() > 0 && shuffler.get(0) != forceFirst){
            Collections.swap(shuffler,0,shuffler.indexOf(forceFirst));
        }

        Log.e("SHUFFLE","SIZE:" + shuffler.size());

        for(int i = 0 ; i < shuffler.size(); i++){
            Log.e("SHUFFLE","track: " + shuffler.get(i));
        }

        dbHelper.close();
    }

    /**
     * fromAlbum true lists the tracks of actual's album, so actual must be non-null; false takes
     * the first 100 rows of Tracks. After shuffling, a positive forceFirst is moved to the front.
     */
    private void newShufflingList(boolean fromAlbum, int forceFirst){
        shuffler = new ArrayList<>();

        DBHelper dbHelper = DBHelper.getInstance(getApplicationContext());
        SQLiteDatabase dbase = dbHelper.getWritableDatabase();

        Cursor c;

        if(fromAlbum){
            c = dbase.rawQuery( "SELECT * FROM Tracks WHERE Album_ID=" + actual.album_id, null);
        }
        else{
            c = dbase.rawQuery( "SELECT * FROM Tracks LIMIT 100", null);
        }

        if(c.getCount() > 0){
            c.moveToFirst();
            do{
                shuffler.add(c.getInt(c.getColumnIndex("Track_ID")));
            }while (c.moveToNext());
        }

        c.close();

        Collections.shuffle(shuffler);

        // If forceFirst isn't in the list, indexOf gives -1 and swap throws; the exception is
        // swallowed and the shuffled order is kept. An empty list throws at get(0) and stays
        // empty.
        if(forceFirst > 0){
            try{
                if(shuffler.get(0) != forceFirst){
                    Collections.swap(shuffler,0,shuffler.indexOf(forceFirst));
                }
            }catch (Exception e){}

        }

        Log.e("SHUFFLE","SIZE:" + shuffler.size());

        for(int i = 0 ; i < shuffler.size(); i++){
            Log.e("SHUFFLE","track: " + shuffler.get(i));
        }


        dbHelper.close();
    }

    /**
     * Reached from the completion listener, the notification's next action and the client.
     * Returning from an ad comes first, then shuffled or in-album order. Any exception is sent to
     * the server, then the main activity unbinds the player, or the service stops itself when
     * there is none.
     */
    public void playNext(){

        try{

            Log.e("NEXT","Shuffling " + shuffling + " null: " + (actual == null));
            Log.e("ADS","isShowing: " + isShowingAd + " null: " + (realTrack!=null) + " delta: " + (Math.abs(exo_p.getDuration() - exo_p.getCurrentPosition())));

            // While an ad plays, being within 1000 ms of its end returns to the real track:
            // duration 30000 and position 29500 gives 500. Position 20000 gives 10000, which
            // matches neither branch, so next does nothing mid-ad. A gap of exactly 1000 skips
            // this branch and advances as for a normal track.
            if(isShowingAd && realTrack != null && Math.abs(exo_p.getDuration() - exo_p.getCurrentPosition()) < 1000){
                justStartTrack(realTrack);
            }
            else if(!isShowingAd || Math.abs(exo_p.getDuration() - exo_p.getCurrentPosition()) <= 1000){

                // Sends the listened time of the track being left before actual changes.
                if(actual != null){
                    store.sendAudioLog(actual.track_id,getLogTime(),getApplicationContext());
                    skipped = 0L;
                }

                if(shuffling){

                    if(actual == null){
                        // With actual null the head of the list starts; an empty list makes get(0)
                        // throw, which ends in the outer catch.
                        if(shuffler.get(0) != null){
                            justStartTrack(store.getTrackMapValue(shuffler.get(0)));
                        }
                        else{
                            pausePlaying();
                            Log.e("UPDATE", "paused 9");
                            this_interface.pauseUI();
                        }
                    }
                    else{
                        // indexOf returns -1 when actual isn't in the list, so index + 1 is 0 and
                        // the first entry plays.
                        int index = shuffler.indexOf(actual.track_id);
                        Log.e("NEXT","index " + index);

                        if((index + 1) < shuffler.size()){
                            justStartTrack(store.getTrackMapValue(shuffler.get(index + 1)));
                        }
                        else{
                            if(repeatOn){
                                newShufflingList(false,0);
                                justStartTrack(store.getTrackMapValue(shuffler.get(0)));
                            }
                            else{
                                // The player is paused here, but each branch below calls
                                // justStartTrack, whose new source starts again through
                                // onPrepared.
                                pausePlaying();
                                Log.e("UPDATE", "paused 8");

                                // Move on to the next album, if there is one
                                Album a = null;

                                try{
                                    // Looks up the album whose ID is one higher than the current
                                    // one; if the lookup throws, a stays null.
                                    a = store.getAlbumMapValue(actual.album_id + 1);
                                }catch (Exception e){}

                                if(a != null){
                                    Track s = null;
                                    Track[] tr = store.getTracksArray();
                                    // Takes the first track in the tracks array that belongs to
                                    // that album; it becomes actual so newShufflingList queries
                                    // that album and puts this track first.
                                    for(int u = 0; u< tr.length; u++){
                                        if(s == null && tr[u].album_id == a.album_id){
                                            s = tr[u];
                                        }
                                    }

                                    actual = s;
                                    newShufflingList(true,s.track_id);
                                    justStartTrack(store.getTrackMapValue(shuffler.get(0)));
                                }
                                else{
                                    // With no following album, a fresh library shuffle starts from
                                    // its head.
                                    newShufflingList(false,0);
                                    justStartTrack(store.getTrackMapValue(shuffler.get(0)));
                                }
                            }
                        }
                    }
                }
                else{

                    DBHelper dbHelper = DBHelper.getInstance(getApplicationContext());
                    SQLiteDatabase dbase = dbHelper.getWritableDatabase();
                    Cursor c;

                    // Without shuffle, the next track is the row in the same album whose
                    // Track_Number is one higher, e.g. 3 leads to 4; no such row pauses.
                    c = dbase.rawQuery( "SELECT * FROM Tracks WHERE Album_ID=" + actual.album_id + " AND Track_Number=" + (actual.number + 1),null);
                    if(c.getCount() > 0){
                        c.moveToFirst();
                        Track newTrack;

                        do{

                            boolean explicit = false;
                            boolean rated = false;

                            if(c.getInt(c.getColumnIndex("Explicit")) == 1){
                                explicit = true;
                            }
                            if(c.getInt(c.getColumnIndex("Rated")) == 1){
                                rated = true;
                            }

                            // Secs is turned into milliseconds (215 becomes 215000) and the album
                            // name is copied from actual; if several rows match, the last one read
                            // is used.
                            newTrack = new Track(c.getString(c.getColumnIndex("Title")),
                                    actual.albumName,
                                    c.getInt(c.getColumnIndex("Secs"))*1000,
                                    c.getInt(c.getColumnIndex("Track_ID")),
                                    c.getString(c.getColumnIndex("Path_Audio")),
                                    explicit,
                                    rated,
                                    c.getInt(c.getColumnIndex("Ascolti")),
                                    c.getInt(c.getColumnIndex("Track_Number")),
                                    c.getInt(c.getColumnIndex("Album_ID")),
                                    c.getString(c.getColumnIndex("Artist")));
                        }while (c.moveToNext());

                        justStartTrack(newTrack);
                    }
                    else{
                        pausePlaying();
                        Log.e("UPDATE", "paused 9");
                        this_interface.pauseUI();
                    }

                    c.close();
                    dbHelper.close();
                }
            }

        }
        catch (Exception e){
            // Reports the exception before tearing playback down, so failures during navigation
            // reach the server.
            new LogExceptionToServer(e, getApplicationContext()).execute();
            if(store != null) store = Storage.getInstance();
            if(store.getMainActivity() != null)
                store.getMainActivity().unboundPlayer();
            else
                stopSelf();
        }
    }

    /**
     * Does nothing while an ad plays. Otherwise it mirrors playNext backwards: at the head of a
     * shuffle list, repeat rebuilds a library shuffle and plays its head, or else playback pauses.
     * Without shuffle it looks for the previous Track_Number; no row or any exception pauses.
     */
    public void playPrevious(){
        if(!isShowingAd){
            Log.e("BOH","not returned");
            if(actual != null){ store.sendAudioLog(actual.track_id,getLogTime(),getApplicationContext()); skipped = 0L;}

            if(shuffling){

                if(actual == null){
                    justStartTrack(store.getTrackMapValue(shuffler.get(0)));
                }
                else{
                    // If actual isn't in the list, indexOf gives -1 and index - 1 is -2, so this
                    // falls to the repeat or pause branch.
                    int index = shuffler.indexOf(actual.track_id);
                    if((index - 1) >= 0){
                        justStartTrack(store.getTrackMapValue(shuffler.get(index - 1)));
                    }
                    else{
                        if(repeatOn){
                            newShufflingList(false,0);
                            justStartTrack(store.getTrackMapValue(shuffler.get(0)));
                        }
                        else{
                            pausePlaying();
                            Log.e("UPDATE", "paused 10");
                            this_interface.pauseUI();
                        }
                    }
                }
            }
            else{

                DBHelper dbHelper = DBHelper.getInstance(getApplicationContext());
                SQLiteDatabase dbase = dbHelper.getWritableDatabase();
                Cursor c;

                try{
                    // Track number 1, for example, looks for Track_Number 0; with no such row the
                    // player pauses.
                    c = dbase.rawQuery( "SELECT * FROM Tracks WHERE Album_ID=" + actual.album_id + " AND Track_Number=" + (actual.number-1),null);
                    if(c.getCount() > 0){
                        c.moveToFirst();
                        Track newTrack;

                        do{

                            boolean explicit = false;
                            boolean rated = false;

                            if(c.getInt(c.getColumnIndex("Explicit")) == 1){
                                explicit = true;
                            }
                            if(c.getInt(c.getColumnIndex("Rated")) == 1){
                                rated = true;
                            }

                            newTrack = new Track(c.getString(c.getColumnIndex("Title")),
                                    actual.albumName,
                                    c.getInt(c.getColumnIndex("Secs"))*1000,
                                    c.getInt(c.getColumnIndex("Track_ID")),
                                    c.getString(c.getColumnIndex("Path_Audio")),
                                    explicit, rated,
                                    c.getInt(c.getColumnIndex("Ascolti")),
                                    c.getInt(c.getColumnIndex("Track_Number")),
                                    c.getInt(c.getColumnIndex("Album_ID")),
                                    c.getString(c.getColumnIndex("Artist")));
                        }while (c.moveToNext());

                        justStartTrack(newTrack);
                    }
                    else{

                        pausePlaying();
                        Log.e("UPDATE", "paused 11");
                        this_interface.pauseUI();
                    }

                    c.close();
                    dbHelper.close();
                }catch (Exception e){

                    pausePlaying();
                    Log.e("UPDATE", "paused 11");
                    this_interface.pauseUI();

                }
            }
        }
    }

    public boolean isRepeating(){
        return repeatOn;
    }

    public boolean isStarted(){
        return isStarted;
    }

    public boolean isShuffling(){
        return shuffling;
    }

    /**
     * Returns 0 when there is no player or reading the buffer fails.
     */
    public int getBufferedPercentage(){

        int pct = 0;

        if(exo_p != null){
            try{
                pct = exo_p.getBufferPercentage();
                Log.e("SEEKER","bufferedPct: " + pct);
            }
            catch (Exception e){ }
        }

        return pct;

    }

    /**
     * Forward seeks add the distance jumped to skipped: from 10000 to 40000 adds 30000. Backward
     * seeks first log the time heard so far and reset skipped, so replayed audio counts again in
     * the next log.
     */
    public void seekPlayerTo(int position){
        EMVideoView exo_p = this.exo_p;
        try{
            if(exo_p != null){

                if(position > this.exo_p.getCurrentPosition()){
                    skipped += position - this.exo_p.getCurrentPosition();
                    this.exo_p.seekTo(position);
                }
                else{
                    //first log position then set pos
                    if(actual != null) store.sendAudioLog(actual.track_id,getLogTime(),getApplicationContext());
                    skipped = 0L;
                    this.exo_p.seekTo(position);
                }
            }
        }
        catch (Exception e){}
    }

    public long getLogTime(){
        // Position minus skipped gives time actually heard: position 95000 with 30000 skipped
        // reports 65000.
        return (exo_p != null) ? exo_p.getCurrentPosition()-skipped : 0L;
    }

    public long getActualPosition(){
        long pos = 0L;
        if(exo_p != null){
            try{ pos = exo_p.getCurrentPosition(); } catch (Exception e){}
        }
        return pos;
    }

    public boolean isPlaying(){
        Log.e("PLAY","B: " + exo_p.isPlaying());
        // Returns true when the player reports playing, or once justStartTrack has set isStarted.
        return (exo_p != null) ? (exo_p.isPlaying() || isStarted) : (isStarted);
    }

    public void resumePlaying(){
        exo_p.start();
        isPaused = false;

        // Errors from the client callback are ignored so resuming doesn't depend on a registered
        // client.
        try{ this_interface.resumedPlayer(); }
        catch (Exception e){}
    }

    public void pausePlaying(){
        exo_p.pause();
        isPaused = true;
        // The client callback runs in a try so pausing works even with no client registered.
        try{ this_interface.pauseUI();}catch (Exception e){}
    }

    public boolean isPaused(){
        return isPaused;
    }

    @Override
    public void onDestroy() {
        // Logs the heard time first, then removes the progress loop before exo_p is released, so
        // no tick reads a released player.
        Log.e("SERVICE","Destroyed");
        if(actual != null){
            store.sendAudioLog(actual.track_id,getLogTime(),getApplicationContext());
            skipped = 0L;
        }
        if(progressHandler != null){
            progressHandler.removeCallbacks(progressRunnable);
            progressHandler.removeCallbacksAndMessages(null);
        }
        exo_p.stopPlayback();
        exo_p.release();
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * Runs every 100 ms for the service's lifetime: pushes the seek position to the client and
     * asks for a new audio ad when the last one was heard over 690000 ms (11.5 minutes) ago,
     * changed over INTERVAL_BEETWEN_AUDIO_ADS_RECEIVED ago and requested over
     * INTERVAL_BEETWEN_AUDIO_ADS_REQUESTS ago.
     */
    Runnable progressRunnable = new Runnable() {
        public void run() {
            try{
                this_interface.updateSeek(exo_p.getCurrentPosition());

                // All three gaps must exceed their limits at once; on the heard check alone, a
                // promo heard 600000 ms ago blocks a request and one heard 700000 ms ago lets it
                // through.
                if((System.currentTimeMillis() - store.getWhenLastAudioPromoHeard(getApplicationContext())) > 690000L
                        && (System.currentTimeMillis() - store.getWhenLastAudioPromoChanged(getApplicationContext())) > Utils.INTERVAL_BEETWEN_AUDIO_ADS_RECEIVED
                        && (System.currentTimeMillis() - store.getWhenLastAudioPromoRequested(getApplicationContext())) > Utils.INTERVAL_BEETWEN_AUDIO_ADS_REQUESTS){
                    //Requesting new ad
                    new SonarmusicAdHelper().requireNewAudioAd(getApplicationContext());
                    Log.e("AdHelper","Requesting from player Service");
                }

            }
            catch (Exception e){
                e.printStackTrace();
            }
            // Re-posted outside the try so a failing tick, such as one with no client set, doesn't
            // end the loop.
            progressHandler.postDelayed(this, 100);
        }
    };

    @Override
    public void onPrepared() {
        Log.e("PLAYER","prepared");
        // Starts every prepared source at once and clears isPaused, so the notification's
        // play/pause toggle matches the player.
        exo_p.start();
        isPaused = false;
    }

}
