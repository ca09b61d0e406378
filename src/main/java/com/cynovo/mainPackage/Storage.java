/*
 * Acts as the app's single Application object, reached by the rest of the code through getInstance
 * once onCreate has run. It keeps settings, profile fields, stored ads and timestamps in the
 * "prefs" SharedPreferences and works the catalogue, vote, search, chat and friend tables through
 * DBHelper's database, caching tracks and albums in two maps that are rebuilt when marked stale.
 * It also holds the live fragments, the player service and running video uploads, the in-memory
 * back stack and the outgoing chat messages not yet echoed back. Changes the server must learn
 * leave either as form POSTs queued on one background thread or as upstream Firebase messages, and
 * any view work that follows is posted to the main looper.
 */
package com.cynovo.mainPackage;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The app's Application: settings and profile in the "prefs" preferences, catalogue, votes,
 * searches, chat and friends through DBHelper, the live screens and the player service, the back
 * stack, pending chat messages, and the sends to the app server.
 */
public class Storage extends Application {

    /**
     * Set in onCreate; null until the platform has created the Application.
     */
    private static Storage instance;

    public static Storage getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        // Assigned before super.onCreate so anything that calls getInstance during startup already
        // sees this object.
        instance = this;
        super.onCreate();
    }

    /**
     * Handler on the UI thread: code running on the send thread uses it for any view work.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    // One daemon thread: the sends leave in the order they were made, never on the caller's thread
    private final ExecutorService sender = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "StorageSender");
            // As a daemon thread it does not keep the JVM alive at exit, so sends still queued
            // then can be lost.
            t.setDaemon(true);
            return t;
        }
    });

    /**
     * Every helper goes through here, so a null context falls back to the Application itself.
     */
    private Context c(Context ctx) {
        return ctx != null ? ctx : this;
    }

    /**
     * One private preferences file named "prefs" holds every key in this class, whichever context
     * is passed.
     */
    private SharedPreferences prefs(Context ctx) {
        return c(ctx).getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    /**
     * Each query and statement asks DBHelper's shared instance for a writable database.
     */
    private SQLiteDatabase db(Context ctx) {
        return DBHelper.getInstance(c(ctx)).getWritableDatabase();
    }

    /**
     * rawQuery binds only strings, so each argument goes through String.valueOf: 42 becomes "42"
     * and a null becomes the text "null". The caller owns the returned cursor and must close it.
     */
    private Cursor query(Context ctx, String sql, Object... args) {
        String[] a = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            a[i] = String.valueOf(args[i]);
        }
        return db(ctx).rawQuery(sql, a);
    }

    /**
     * Errors are logged and swallowed, so callers cannot tell a failed write from a done one; a
     * failed DELETE before an INSERT still lets the INSERT run.
     */
    private void exec(Context ctx, String sql, Object... args) {
        try {
            db(ctx).execSQL(sql, args);
        } catch (Exception e) {
            Log.e("STORAGE", sql + ": " + e.toString());
        }
    }

    /**
     * Both throw when the column is missing, which the callers' catch blocks turn into a log line
     * and a partial or empty result.
     */
    private static int num(Cursor c, String column) {
        return c.getInt(c.getColumnIndexOrThrow(column));
    }

    private static String str(Cursor c, String column) {
        return c.getString(c.getColumnIndexOrThrow(column));
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    // ---- Registry of live objects and session values ----

    private MainActivity mainActivity;
    /**
     * Live-object references are plain fields set and cleared by their owners; a getter returns
     * null when nothing is registered.
     */
    private AudioPlayerService playerService;
    private PlayerFragment playerFragment;
    private VideoFragment videoFragment;
    private LyricsFragment lyricsFragment;
    private MyMusicFragment myMusicFragment;
    private NewsFragment newsFragment;
    private ToursFragment toursFragment;
    private TopHitsFragment topHitsFragment;
    private LastAlbumFragment lastAlbumFragment;
    private SettingsFragment settingsFragment;
    private ChatFragment chatFragment;
    private BiografiaFragment biografiaFragment;
    private ChatVideoPlayerFragment chatCapturePreview;
    /**
     * Session values held only in memory; logoutUser clears the lyrics and the tour.
     */
    private String actualLyrics;
    private int actualProgress;
    private Tour actualSingleTour;
    // Keyed by uri.toString(): the chat adapter parses the row's ContentUrl again
    private final Map<String, UploadVideoChatService> runningUploads = Collections.synchronizedMap(new HashMap<String, UploadVideoChatService>());

    public MainActivity getMainActivity() {
        return mainActivity;
    }

    public void setMainActivity(MainActivity a) {
        mainActivity = a;
    }

    public AudioPlayerService getPlayerService() {
        return playerService;
    }

    public void setPlayerService(AudioPlayerService s) {
        playerService = s;
    }

    public PlayerFragment getPlayerFragment() {
        return playerFragment;
    }

    public void setPlayerFragment(PlayerFragment f) {
        playerFragment = f;
    }

    public VideoFragment getVideoFragment() {
        return videoFragment;
    }

    public void setVideoFragment(VideoFragment f) {
        videoFragment = f;
    }

    public LyricsFragment getLyricsFragment() {
        return lyricsFragment;
    }

    public void setLyricsFragment(LyricsFragment f) {
        lyricsFragment = f;
    }

    public MyMusicFragment getMyMusicFragment() {
        return myMusicFragment;
    }

    public void setMyMusicFragment(MyMusicFragment f) {
        myMusicFragment = f;
    }

    public NewsFragment getNewsFragment() {
        return newsFragment;
    }

    public void setNewsFragment(NewsFragment f) {
        newsFragment = f;
    }

    public ToursFragment getToursFragment() {
        return toursFragment;
    }

    public void setToursFragment(ToursFragment f) {
        toursFragment = f;
    }

    public TopHitsFragment getTopHitsFragment() {
        return topHitsFragment;
    }

    public void setTopHitsFragment(TopHitsFragment f) {
        topHitsFragment = f;
    }

    public LastAlbumFragment getLastAlbumFragment() {
        return lastAlbumFragment;
    }

    public void setLastAlbumFragment(LastAlbumFragment f) {
        lastAlbumFragment = f;
    }

    public SettingsFragment getSettingsFragment() {
        return settingsFragment;
    }

    public void setSettingsFragment(SettingsFragment f) {
        settingsFragment = f;
    }

    public ChatFragment getChatFragment() {
        return chatFragment;
    }

    public void setChatFragment(ChatFragment f) {
        chatFragment = f;
    }

    public BiografiaFragment getBiografiaFragment() {
        return biografiaFragment;
    }

    public void setBiografiaFragment(BiografiaFragment f) {
        biografiaFragment = f;
    }

    public ChatVideoPlayerFragment getChatCaptureVideoPlayerFragment() {
        return chatCapturePreview;
    }

    // Kept here so the preview survives the capture activity being recreated; null clears it
    public void addChatCapturePreviewFragment(ChatVideoPlayerFragment f) {
        chatCapturePreview = f;
    }

    /**
     * A null uri finds nothing rather than throwing.
     */
    public UploadVideoChatService getRunningUploadServiceByPathUri(Uri uri) {
        return uri == null ? null : runningUploads.get(uri.toString());
    }

    /**
     * A null uri is not stored; a second service for the same uri replaces the first.
     */
    public void addRunningUploadService(UploadVideoChatService service, Uri uri) {
        if (uri != null) {
            runningUploads.put(uri.toString(), service);
        }
    }

    public void removeRunningUploadService(Uri uri) {
        if (uri != null) {
            runningUploads.remove(uri.toString());
        }
    }

    public String getActualLyrics() {
        return actualLyrics;
    }

    public void setActualLyrics(String lyrics) {
        actualLyrics = lyrics;
    }

    public void setActualProgress(int ms) {
        actualProgress = ms;
    }

    public Tour getActualSingleTour() {
        return actualSingleTour;
    }

    public void setActualSingleTour(Tour t) {
        actualSingleTour = t;
    }

    // ---- User, profile and settings ----

    public int getUserID(Context ctx) {
        // 0 means nobody is logged in: setFirebaseID checks for a positive id, and logoutUser
        // clears the key.
        return prefs(ctx).getInt("user_id", 0);
    }

    public void setLoginDone(int userId, Context ctx) {
        // apply writes to disk in the background but updates the in-memory value at once, so the
        // next getUserID already sees the new id.
        prefs(ctx).edit().putInt("user_id", userId).apply();
    }

    private String getPref(String key, Context ctx) {
        // Missing keys read as "", so callers can call equals on the result without a null check.
        return prefs(ctx).getString(key, "");
    }

    private void setPref(String key, String value, Context ctx) {
        prefs(ctx).edit().putString(key, value).apply();
    }

    public String getUserName(Context ctx) {
        return getPref("user_name", ctx);
    }

    public void setUserName(String name, Context ctx) {
        setPref("user_name", name, ctx);
    }

    public String getProfileEmail(Context ctx) {
        return getPref("profile_email", ctx);
    }

    public void setProfileEmail(String email, Context ctx) {
        setPref("profile_email", email, ctx);
    }

    public String getProfileAboutMe(Context ctx) {
        return getPref("profile_about_me", ctx);
    }

    public void setProfileAboutMe(String aboutMe, Context ctx) {
        setPref("profile_about_me", aboutMe, ctx);
    }

    public String getProfileAge(Context ctx) {
        return getPref("profile_age", ctx);
    }

    public void setProfileAge(String age, Context ctx) {
        setPref("profile_age", age, ctx);
    }

    public String getProfileRegion(Context ctx) {
        return getPref("profile_region", ctx);
    }

    public void setProfileRegion(String region, Context ctx) {
        setPref("profile_region", region, ctx);
    }

    public String getProfileSex(Context ctx) {
        return getPref("profile_sex", ctx);
    }

    public void setProfileSex(String sex, Context ctx) {
        setPref("profile_sex", sex, ctx);
    }

    public String getProfileTown(Context ctx) {
        return getPref("profile_town", ctx);
    }

    public void setProfileTown(String town, Context ctx) {
        setPref("profile_town", town, ctx);
    }

    public String getProfileState(Context ctx) {
        return getPref("profile_state", ctx);
    }

    public void setProfileState(String state, Context ctx) {
        setPref("profile_state", state, ctx);
    }

    public String getProfilePicURL(Context ctx) {
        return getPref("profile_pic_url", ctx);
    }

    public void setProfilePicURL(String url, Context ctx) {
        // A null URL is stored as "", which the settings screen's reloadPic reads as no picture.
        setPref("profile_pic_url", orEmpty(url), ctx);
    }

    // A refreshed token reaches the server only through here once logged in
    public void setFirebaseID(String token, Context ctx) {
        // Stored before the login check, so a token that arrives before login is still on hand.
        setPref("firebase_id", token, ctx);
        if (getUserID(ctx) > 0) {
            sendFirebaseIDToServer(token, ctx);
        }
    }

    /**
     * Stores a setting; a value other than the one stored also goes to the server, which hands
     * the preferences back on every sync.
     */
    private void setSetting(Context ctx, String key, int def, String serverKey, int value) {
        // Compared against the stored value, or the key's default when nothing is stored:
        // newsletter defaults to 0, so setting 0 before any stored value writes 0 and sends
        // nothing, while setting 1 writes and posts newsletterOn=1.
        boolean changed = prefs(ctx).getInt(key, def) != value;
        prefs(ctx).edit().putInt(key, value).apply();
        if (changed) {
            // The post carries no success callback; the local value is kept whatever the server
            // replies.
            post("updatePreferences", ctx, null, serverKey, value);
        }
    }

    public int getChatActiveSetting(Context ctx) {
        // Defaults when nothing is stored: chat active 1, status public 1, newsletter 0, chat push
        // 2, private chat 1. Each getter's default equals the one its setter passes to setSetting,
        // which keeps the change test consistent with what the screens show.
        return prefs(ctx).getInt("chat_active", 1);
    }

    public void setChatActiveSettings(Context ctx, int value) {
        setSetting(ctx, "chat_active", 1, "chatActive", value);
    }

    public int getStatusPublicSetting(Context ctx) {
        return prefs(ctx).getInt("status_public", 1);
    }

    public void setStatusPublicSettings(Context ctx, int value) {
        setSetting(ctx, "status_public", 1, "statusPublic", value);
    }

    public int getNewsletterSetting(Context ctx) {
        return prefs(ctx).getInt("newsletter", 0);
    }

    public void setNewsletterSettings(Context ctx, int value) {
        setSetting(ctx, "newsletter", 0, "newsletterOn", value);
    }

    public int getChatPushSetting(Context ctx) {
        return prefs(ctx).getInt("chat_push", 2);
    }

    public void setChatPushSettings(Context ctx, int value) {
        setSetting(ctx, "chat_push", 2, "chatPush", value);
    }

    public int getPrivateChatSetting(Context ctx) {
        return prefs(ctx).getInt("chat_private", 1);
    }

    public void setPrivateChatSetting(Context ctx, int value) {
        setSetting(ctx, "chat_private", 1, "chatPrivate", value);
    }

    public int getLastAlbumID(Context ctx) {
        return prefs(ctx).getInt("last_album_id", 0);
    }

    public void setLastAlbumID(int albumId, Context ctx) {
        prefs(ctx).edit().putInt("last_album_id", albumId).apply();
    }

    public String getLastAlbumTitle(Context ctx) {
        // Goes through the album map, so the maps are built first if stale; an unknown id or a
        // null title gives "".
        Album a = getAlbumMapValue(getLastAlbumID(ctx), ctx);
        return a == null ? "" : orEmpty(a.title);
    }

    // The second argument is always "" and is not kept
    public void setUpFirstStartDialogImage(String imageUrl, String unused, String clickText, String upperText, String outerLink, int innerLink, int innerPar, Context ctx) {
        // All fields and the pending flag go in one edit, so the flag is set together with the
        // data it refers to.
        prefs(ctx).edit()
                .putString("startup_image", imageUrl)
                .putString("startup_click_text", clickText)
                .putString("startup_upper_text", upperText)
                .putString("startup_outer_link", outerLink)
                .putInt("startup_inner_link", innerLink)
                .putInt("startup_inner_par", innerPar)
                .putBoolean("startup_pending", true)
                .apply();
    }

    // True from the moment a startup promo is stored until MainActivity shows it
    public boolean isFirstStartDialogPending(Context ctx) {
        return prefs(ctx).getBoolean("startup_pending", false);
    }

    public void setFirstStartDialogShown(Context ctx) {
        prefs(ctx).edit().putBoolean("startup_pending", false).apply();
    }

    public String getFirstStartDialogImage(Context ctx) {
        return getPref("startup_image", ctx);
    }

    public String getFirstStartDialogClickText(Context ctx) {
        return getPref("startup_click_text", ctx);
    }

    public String getFirstStartDialogUpperText(Context ctx) {
        return getPref("startup_upper_text", ctx);
    }

    public String getFirstStartDialogOuterLink(Context ctx) {
        return getPref("startup_outer_link", ctx);
    }

    public int getFirstStartDialogInnerLink(Context ctx) {
        return prefs(ctx).getInt("startup_inner_link", 0);
    }

    public int getFirstStartDialogInnerPar(Context ctx) {
        return prefs(ctx).getInt("startup_inner_par", 0);
    }

    // ---- Catalogue ----

    private final Object mapLock = new Object();
    private LinkedHashMap<Integer, Track> trackMap = new LinkedHashMap<>();
    private LinkedHashMap<Integer, Album> albumMap = new LinkedHashMap<>();
    // 0 means the maps are stale and the next read rebuilds them
    private long whenLastGenerated = 0;

    /**
     * Builds into fresh maps and swaps them in only after both queries finish, so readers see
     * either the old pair or the new pair. On any error the old maps and the timestamp stay, so if
     * the timestamp was 0 the next read tries again.
     */
    private void buildMaps(Context ctx) {
        synchronized (mapLock) {
            LinkedHashMap<Integer, Track> tracks = new LinkedHashMap<>();
            LinkedHashMap<Integer, Album> albums = new LinkedHashMap<>();
            try {
                // The LEFT JOIN keeps tracks whose album row is missing, with AlbumName null
                // turned into "". The album and Track_Number order is the order every array getter
                // returns, since LinkedHashMap keeps insertion order.
                try (Cursor c = query(ctx, "SELECT t.*, a.Album AS AlbumName FROM Tracks t LEFT JOIN Albums a ON a.Album_ID=t.Album_ID ORDER BY t.Album_ID, t.Track_Number")) {
                    while (c.moveToNext()) {
                        // Secs holds whole seconds; multiplying by 1000L gives milliseconds as a
                        // long, e.g. 215 becomes 215000.
                        Track t = new Track(str(c, "Title"), orEmpty(str(c, "AlbumName")), num(c, "Secs") * 1000L, num(c, "Track_ID"),
                                str(c, "Path_Audio"), num(c, "Explicit") == 1, num(c, "Rated") == 1, num(c, "Ascolti"),
                                num(c, "Track_Number"), num(c, "Album_ID"), str(c, "Artist"));
                        tracks.put(t.track_id, t);
                    }
                }
                try (Cursor c = query(ctx, "SELECT * FROM Albums ORDER BY Album_ID")) {
                    while (c.moveToNext()) {
                        Album a = new Album(num(c, "Album_ID"), str(c, "Album"), str(c, "Artist"), str(c, "Path_Cover"),
                                str(c, "BuyPath"), num(c, "ProdYear"));
                        albums.put(a.album_id, a);
                    }
                }
            } catch (Exception e) {
                Log.e("STORAGE", "maps: " + e.toString());
                return;
            }
            trackMap = tracks;
            albumMap = albums;
            whenLastGenerated = System.currentTimeMillis();
        }
    }

    private void ensureMaps(Context ctx) {
        // Reads the timestamp outside the lock; a rebuild starts only while it is 0, so table
        // changes show in the maps only after setWhenLastGenerated(0) or makeNewTrackAlbumList.
        if (whenLastGenerated == 0) {
            buildMaps(ctx);
        }
    }

    /**
     * Rebuilds at once whatever the timestamp, on the caller's thread, then asks the activity to
     * redraw its list on the UI thread.
     */
    public void makeNewTrackAlbumList(Context ctx, final MainActivity act) {
        buildMaps(ctx);
        if (act != null) {
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    act.invalidateList();
                }
            });
        }
    }

    /**
     * Passing 0 marks the maps stale without reading the database now.
     */
    public void setWhenLastGenerated(long when) {
        whenLastGenerated = when;
    }

    /**
     * The overloads without a context use the Application as context.
     */
    public Track getTrackMapValue(int trackId) {
        ensureMaps(this);
        return trackMap.get(trackId);
    }

    public Album getAlbumMapValue(int albumId) {
        return getAlbumMapValue(albumId, this);
    }

    public Album getAlbumMapValue(int albumId, Context ctx) {
        ensureMaps(ctx);
        return albumMap.get(albumId);
    }

    public Track[] getTracksArray() {
        ensureMaps(this);
        // A new array on each call; changing it does not touch the map.
        return trackMap.values().toArray(new Track[0]);
    }

    public Album[] getAlbumsArray() {
        ensureMaps(this);
        return albumMap.values().toArray(new Album[0]);
    }

    // The map is ordered by album then Track_Number
    public Track[] getAlbumTracks(int albumId) {
        ArrayList<Track> out = new ArrayList<>();
        // Scans every track, so each call costs one pass over the catalogue; the catalogue order
        // keeps the result in Track_Number order.
        for (Track t : getTracksArray()) {
            if (t.album_id == albumId) {
                out.add(t);
            }
        }
        return out.toArray(new Track[0]);
    }

    // The album's merch banners (pushes 56/57 and the sync fill the table), for its cover pager
    public CoverPagerItem[] getMerchItems(int albumId, Context ctx) {
        ArrayList<CoverPagerItem> out = new ArrayList<>();
        // Ordered by MerchAd_ID; a query error gives the banners read so far, or none.
        try (Cursor c = query(ctx, "SELECT MerchAd_ID, ImageUrl, ClickUrl FROM Merch WHERE Album_ID=? ORDER BY MerchAd_ID", albumId)) {
            while (c.moveToNext()) {
                out.add(new CoverPagerItem(c.getInt(0), c.getString(1), c.getString(2)));
            }
        } catch (Exception e) {
            Log.e("STORAGE", "merch: " + e.toString());
        }
        return out.toArray(new CoverPagerItem[0]);
    }

    /**
     * Case-insensitive substring test; null text never matches, and a null query counts as "",
     * which matches any non-null text.
     */
    private static boolean contains(String text, String q) {
        return text != null && text.toLowerCase().contains(q == null ? "" : q.toLowerCase());
    }

    /**
     * Matches album titles only and keeps catalogue order.
     */
    public Album[] filterAlbums(String q) {
        ArrayList<Album> out = new ArrayList<>();
        for (Album a : getAlbumsArray()) {
            if (contains(a.title, q)) {
                out.add(a);
            }
        }
        return out.toArray(new Album[0]);
    }

    public Track[] filterTracks(String q) {
        ArrayList<Track> out = new ArrayList<>();
        for (Track t : getTracksArray()) {
            if (contains(t.title, q)) {
                out.add(t);
            }
        }
        return out.toArray(new Track[0]);
    }

    /**
     * where is pasted into the SQL and must be empty or start with WHERE; values go through args.
     * Rows sort by Sort, then newest Video_ID first among equal Sort values.
     */
    private Video[] videos(String where, Object... args) {
        ArrayList<Video> out = new ArrayList<>();
        try (Cursor c = query(this, "SELECT * FROM Videos " + where + " ORDER BY Sort, Video_ID DESC", args)) {
            while (c.moveToNext()) {
                out.add(new Video(num(c, "Video_ID"), str(c, "Title"), str(c, "Artist"), num(c, "Secs"), num(c, "Explicit") == 1,
                        num(c, "isOfficial") == 1, str(c, "Cover_Path"), str(c, "Video_Path"), num(c, "Width"), num(c, "Height")));
            }
        } catch (Exception e) {
            Log.e("STORAGE", "videos: " + e.toString());
        }
        return out.toArray(new Video[0]);
    }

    public Video[] getOfficialVideoArray() {
        return videos("WHERE isOfficial=1");
    }

    public Video[] getNonOfficialVideoArray() {
        return videos("WHERE isOfficial=0");
    }

    public Video getVideoByID(int videoId) {
        // The id lookup reuses the list query, so the same column mapping applies; it returns the
        // first row or null.
        Video[] v = videos("WHERE Video_ID=?", videoId);
        return v.length > 0 ? v[0] : null;
    }

    // The neighbour of v in its own list (official or not); null at either end or when not found
    private Video neighbour(Video v, int step) {
        if (v == null) {
            return null;
        }
        // Re-reads the whole list on each call and finds v by id, so a Video from an earlier read
        // still matches. Example: a list of three with v at index 2 and step 1 gives index 3, past
        // the end, so null.
        Video[] list = v.isOfficial ? getOfficialVideoArray() : getNonOfficialVideoArray();
        for (int i = 0; i < list.length; i++) {
            if (list[i].video_id == v.video_id) {
                int j = i + step;
                return j >= 0 && j < list.length ? list[j] : null;
            }
        }
        return null;
    }

    public Video getVideoBeforeId(Video v) {
        return neighbour(v, -1);
    }

    public Video getVideoAfterId(Video v) {
        return neighbour(v, 1);
    }

    public Video[] filterVideos(String q) {
        // The query is wrapped in % for a substring match, so a % or _ typed by the user acts as a
        // LIKE wildcard; SQLite's LIKE ignores case only for ASCII letters.
        return videos("WHERE Title LIKE ?", "%" + orEmpty(q) + "%");
    }

    public Track getVideoAssociatedTrack(Context ctx, int videoId) {
        // Only the first linked track is returned; a link to a track missing from the catalogue
        // gives null.
        try (Cursor c = query(ctx, "SELECT Track_ID FROM VideosToTracks WHERE Video_ID=?", videoId)) {
            if (c.moveToFirst()) {
                ensureMaps(ctx);
                return trackMap.get(c.getInt(0));
            }
        } catch (Exception e) {
            Log.e("STORAGE", "video track: " + e.toString());
        }
        return null;
    }

    public News[] getNewsArray() {
        ArrayList<News> out = new ArrayList<>();
        // Newest first by News_ID.
        try (Cursor c = query(this, "SELECT News_ID, Title, Subtitle, Full_Text_Path, Cover_Path FROM News ORDER BY News_ID DESC")) {
            while (c.moveToNext()) {
                out.add(new News(c.getInt(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4)));
            }
        } catch (Exception e) {
            Log.e("STORAGE", "news: " + e.toString());
        }
        return out.toArray(new News[0]);
    }

    private Tour[] tours(Context ctx, String where, Object... args) {
        ArrayList<Tour> out = new ArrayList<>();
        // Same where rule as videos: empty or starting with WHERE. The rows come back unsorted.
        try (Cursor c = query(ctx, "SELECT * FROM Tours " + where, args)) {
            while (c.moveToNext()) {
                // Buy_Ticket comes before Info_Path in the constructor
                out.add(new Tour(num(c, "Tour_ID"), str(c, "WhereA"), str(c, "WhereB"), str(c, "FullDate"), str(c, "ShortDate"),
                        str(c, "SymbolDate"), str(c, "Time"), str(c, "Buy_Ticket"), str(c, "Info_Path"), num(c, "Added") == 1));
            }
        } catch (Exception e) {
            Log.e("STORAGE", "tours: " + e.toString());
        }
        return out.toArray(new Tour[0]);
    }

    // By date, then time: SymbolDate is d/M/yyyy and does not sort as text
    public Tour[] getTours() {
        Tour[] t = tours(this, "");
        Arrays.sort(t, new Comparator<Tour>() {
            @Override
            public int compare(Tour a, Tour b) {
                // Compares by getEventMillis first; on equal values the time text breaks the tie,
                // with a null time taken as "".
                int byDate = Long.compare(a.getEventMillis(), b.getEventMillis());
                return byDate != 0 ? byDate : orEmpty(a.time).compareTo(orEmpty(b.time));
            }
        });
        return t;
    }

    public Tour getTourById(int tourId, Context ctx) {
        Tour[] t = tours(ctx, "WHERE Tour_ID=?", tourId);
        return t.length > 0 ? t[0] : null;
    }

    // The n-th wallpaper, 1-based, in Wall_ID order; null before the first and past the last
    public String getWallpaperPathById(int n) {
        if (n < 1) {
            return null;
        }
        // Example: n = 3 reads with OFFSET 2, the third row in Wall_ID order; past the last row
        // the cursor is empty and null comes back.
        try (Cursor c = query(this, "SELECT Path FROM Wallpapers ORDER BY Wall_ID LIMIT 1 OFFSET ?", n - 1)) {
            if (c.moveToFirst()) {
                return c.getString(0);
            }
        } catch (Exception e) {
            Log.e("STORAGE", "wallpaper: " + e.toString());
        }
        return null;
    }

    public Ecard[] getEcardsArray() {
        ArrayList<Ecard> out = new ArrayList<>();
        try (Cursor c = query(this, "SELECT Card_ID, Path FROM eCards ORDER BY Card_ID")) {
            while (c.moveToNext()) {
                out.add(new Ecard(c.getInt(0), c.getString(1)));
            }
        } catch (Exception e) {
            Log.e("STORAGE", "ecards: " + e.toString());
        }
        return out.toArray(new Ecard[0]);
    }

    /**
     * A top list from its rank table in Spot order; ids not in the catalogue are skipped, since
     * the list rows dereference the item. kind is a Vote kind.
     */
    private TopItem[] top(Context ctx, String table, String idColumn, int kind) {
        // The maps must be current for the album and track lookups below; videos are fetched one
        // by one from their table instead.
        ensureMaps(ctx);
        ArrayList<TopItem> out = new ArrayList<>();
        try (Cursor c = query(ctx, "SELECT " + idColumn + ", Trend FROM " + table + " ORDER BY Spot")) {
            while (c.moveToNext()) {
                int id = c.getInt(0);
                int trend = c.getInt(1);
                // Example: a Listened_Tracks row whose Track_ID is not in trackMap is dropped, so
                // ten ranks can come back as nine items, still in Spot order. A kind other than
                // the three handled gives an empty list.
                if (kind == Vote.ALBUM && albumMap.get(id) != null) {
                    out.add(new TopItem(albumMap.get(id), trend));
                } else if (kind == Vote.TRACK && trackMap.get(id) != null) {
                    out.add(new TopItem(trackMap.get(id), trend));
                } else if (kind == Vote.VIDEO) {
                    Video v = getVideoByID(id);
                    if (v != null) {
                        out.add(new TopItem(v, trend));
                    }
                }
            }
        } catch (Exception e) {
            Log.e("STORAGE", table + ": " + e.toString());
        }
        return out.toArray(new TopItem[0]);
    }

    public TopItem[] getTopListenedAlbums(Context ctx) {
        return top(ctx, "Listened_Albums", "Album_ID", Vote.ALBUM);
    }

    public TopItem[] getTopVotedAlbums(Context ctx) {
        return top(ctx, "Voted_Albums", "Album_ID", Vote.ALBUM);
    }

    public TopItem[] getTopListenedTracks(Context ctx) {
        return top(ctx, "Listened_Tracks", "Track_ID", Vote.TRACK);
    }

    public TopItem[] getTopVotedTracks(Context ctx) {
        return top(ctx, "Voted_Tracks", "Track_ID", Vote.TRACK);
    }

    public TopItem[] getTopWatchedVideos(Context ctx) {
        return top(ctx, "Watched_Videos", "Video_ID", Vote.VIDEO);
    }

    public TopItem[] getTopVotedVideos(Context ctx) {
        return top(ctx, "Voted_Videos", "Video_ID", Vote.VIDEO);
    }

    // ---- Votes and averages ----

    private Map<String, Double> averages;

    public boolean isVoted(int kind, int releaseId) {
        try (Cursor c = query(this, "SELECT 1 FROM Votes WHERE Kind=? AND Release_ID=? LIMIT 1", kind, releaseId)) {
            // Any error answers false, as if not voted.
            return c.moveToFirst();
        } catch (Exception e) {
            Log.e("STORAGE", "isVoted: " + e.toString());
            return false;
        }
    }

    public int getVote(int kind, int releaseId) {
        try (Cursor c = query(this, "SELECT Vote FROM Votes WHERE Kind=? AND Release_ID=? LIMIT 1", kind, releaseId)) {
            // A missing row and a failed query both answer 0.
            return c.moveToFirst() ? c.getInt(0) : 0;
        } catch (Exception e) {
            Log.e("STORAGE", "getVote: " + e.toString());
            return 0;
        }
    }

    // One row per item: a second vote replaces the first
    public void sendAndSaveVote(Context ctx, Vote v) {
        exec(ctx, "DELETE FROM Votes WHERE Kind=? AND Release_ID=?", v.kind, v.votedID);
        exec(ctx, "INSERT INTO Votes (Vote, Kind, Release_ID) VALUES (?, ?, ?)", v.vote, v.kind, v.votedID);
        // Local row first, then the post; the local vote stays even if the send fails.
        post("sendAndSaveVote", ctx, null, "kind", v.kind, "release_id", v.votedID, "vote", v.vote);
    }

    public void deleteVote(Context ctx, int releaseId, int kind, int vote) {
        // The vote value is not checked against the stored one; it is only forwarded in the post.
        exec(ctx, "DELETE FROM Votes WHERE Kind=? AND Release_ID=?", kind, releaseId);
        post("deleteVote", ctx, null, "kind", kind, "release_id", releaseId, "vote", vote);
    }

    /**
     * Builds a new map keyed "kind/releaseId", e.g. kind 2 and release 15 give "2/15", and swaps
     * it in whole. On error the previous map, or null, stays, and getAverage tries again while it
     * is null.
     */
    public void loadAverages(Context ctx) {
        HashMap<String, Double> map = new HashMap<>();
        try (Cursor c = query(ctx, "SELECT Release_ID, Kind, Average FROM Averages")) {
            while (c.moveToNext()) {
                map.put(c.getInt(1) + "/" + c.getInt(0), c.getDouble(2));
            }
        } catch (Exception e) {
            Log.e("STORAGE", "averages: " + e.toString());
            return;
        }
        averages = map;
    }

    // null when the item has no average; the table outlives the process, so load it on first use
    public Double getAverage(int kind, int releaseId) {
        if (averages == null) {
            loadAverages(this);
        }
        Map<String, Double> map = averages;
        // Read once into a local, so the null check and the lookup use the same map even if
        // loadAverages swaps it in between.
        return map == null ? null : map.get(kind + "/" + releaseId);
    }

    // ---- Search histories: rows "name%type%id" (plain names for the chat), newest first ----

    private void addSearch(String table, String res, Context ctx) {
        // Delete then insert moves a repeated search to the top instead of listing it twice;
        // WhenTime is the current time in epoch milliseconds.
        exec(ctx, "DELETE FROM " + table + " WHERE Res=?", res);
        exec(ctx, "INSERT INTO " + table + " (Res, WhenTime) VALUES (?, ?)", res, System.currentTimeMillis());
    }

    /**
     * where is appended straight after the table name, so it must start with a space, as in "
     * WHERE Res LIKE ?".
     */
    private String[] searches(String table, String where, Context ctx, Object... args) {
        ArrayList<String> out = new ArrayList<>();
        // rowid orders two searches made within the same millisecond
        try (Cursor c = query(ctx, "SELECT Res FROM " + table + where + " ORDER BY WhenTime DESC, rowid DESC", args)) {
            while (c.moveToNext()) {
                out.add(c.getString(0));
            }
        } catch (Exception e) {
            Log.e("STORAGE", table + ": " + e.toString());
        }
        return out.toArray(new String[0]);
    }

    private void removeSearch(String table, String res, Context ctx) {
        exec(ctx, "DELETE FROM " + table + " WHERE Res=?", res);
    }

    public String[] getSearches(Context ctx) {
        return searches("DiscoSearches", "", ctx);
    }

    public void addToSearches(String res, Context ctx) {
        addSearch("DiscoSearches", res, ctx);
    }

    public void removeFromSearches(String res, Context ctx) {
        removeSearch("DiscoSearches", res, ctx);
    }

    public void removeAllFromSearches(Context ctx) {
        exec(ctx, "DELETE FROM DiscoSearches");
    }

    public String[] getVideoSearches(Context ctx) {
        return searches("VideoSearches", "", ctx);
    }

    public void addToVideoSearches(String res, Context ctx) {
        addSearch("VideoSearches", res, ctx);
    }

    public void removeFromVideoSearches(String res, Context ctx) {
        removeSearch("VideoSearches", res, ctx);
    }

    public void removeAllFromVideoSearches(Context ctx) {
        exec(ctx, "DELETE FROM VideoSearches");
    }

    public String[] getMyMusicSearches(Context ctx) {
        return searches("MyMusicSearches", "", ctx);
    }

    public void addToMyMusicSearches(String res, Context ctx) {
        addSearch("MyMusicSearches", res, ctx);
    }

    public void removeFromMyMusicSearches(String res, Context ctx) {
        removeSearch("MyMusicSearches", res, ctx);
    }

    public void removeAllFromMyMusicSearches(Context ctx) {
        exec(ctx, "DELETE FROM MyMusicSearches");
    }

    public String[] getChatSearches(Context ctx) {
        return searches("ChatSearches", "", ctx);
    }

    public void addToChatSearches(String name, Context ctx) {
        addSearch("ChatSearches", name, ctx);
    }

    public void removeFromChatSearches(String name, Context ctx) {
        removeSearch("ChatSearches", name, ctx);
    }

    /**
     * Saved chat searches containing the filter (type 1, deletable), then the other senders of the
     * public chat whose name contains it (type 0).
     */
    public ChatSearchResult filterChatSenderName(String filter, Context ctx) {
        // Example: with filter "an", a saved search "Ann" comes first as type 1, then a FullChat
        // sender "Dan" as type 0; a sender equal to a saved search is listed only once, as type 1.
        String like = "%" + orEmpty(filter) + "%";
        ArrayList<String> names = new ArrayList<>();
        ArrayList<Integer> types = new ArrayList<>();
        for (String s : searches("ChatSearches", " WHERE Res LIKE ?", ctx, like)) {
            names.add(s);
            types.add(1);
        }
        try (Cursor c = query(ctx, "SELECT DISTINCT SenderName FROM FullChat WHERE SenderName LIKE ?", like)) {
            while (c.moveToNext()) {
                if (!names.contains(c.getString(0))) {
                    names.add(c.getString(0));
                    types.add(0);
                }
            }
        } catch (Exception e) {
            Log.e("STORAGE", "chat names: " + e.toString());
        }
        // ChatSearchResult takes a plain int array, so the boxed types are copied over in the same
        // order as the names.
        int[] t = new int[types.size()];
        for (int i = 0; i < t.length; i++) {
            t[i] = types.get(i);
        }
        return new ChatSearchResult(names.toArray(new String[0]), t);
    }

    // ---- My Music ----

    // Ids through the track map; unknown ids are skipped
    private Track[] tracksById(Context ctx, String sql, Object... args) {
        // Each row's first column is a Track_ID looked up in the map, so the SQL order is kept and
        // ids missing from the catalogue drop out.
        ensureMaps(ctx);
        ArrayList<Track> out = new ArrayList<>();
        try (Cursor c = query(ctx, sql, args)) {
            while (c.moveToNext()) {
                Track t = trackMap.get(c.getInt(0));
                if (t != null) {
                    out.add(t);
                }
            }
        } catch (Exception e) {
            Log.e("STORAGE", "tracks: " + e.toString());
        }
        return out.toArray(new Track[0]);
    }

    // The join drops tracks whose album is unknown: the list rows read the album
    private static final String MY_TRACKS = "SELECT t.Track_ID FROM MyTracks m JOIN Tracks t ON t.Track_ID=m.Track_ID "
            + "JOIN Albums a ON a.Album_ID=t.Album_ID ORDER BY ";

    public Track[] getMyTracks(Context ctx) {
        // No join and no ORDER BY here, so rows come in table order and tracks with an unknown
        // album are kept; MY_TRACKS ends in ORDER BY, so each sorted variant appends only its sort
        // terms.
        return tracksById(ctx, "SELECT Track_ID FROM MyTracks");
    }

    public Track[] getMyTracksSortedTitle(Context ctx) {
        return tracksById(ctx, MY_TRACKS + "t.Title COLLATE NOCASE");
    }

    public Track[] getMyTracksSortedAlbum(Context ctx) {
        return tracksById(ctx, MY_TRACKS + "a.Album COLLATE NOCASE, t.Track_Number");
    }

    public Track[] getMyTracksSortedAdded(Context ctx) {
        // Newest additions first, by the TimeStamp each MyTracks row carries.
        return tracksById(ctx, MY_TRACKS + "m.TimeStamp DESC");
    }

    public Track[] filterMyMusic(String q) {
        // Joins Tracks but not Albums, so tracks with an unknown album are still found; only
        // titles are matched.
        return tracksById(this, "SELECT t.Track_ID FROM MyTracks m JOIN Tracks t ON t.Track_ID=m.Track_ID "
                + "WHERE t.Title LIKE ? ORDER BY t.Title COLLATE NOCASE", "%" + orEmpty(q) + "%");
    }

    public void sendMyMusicAddFirebase(int trackId, Context ctx) {
        // Sent as an upstream push message with the track id; the local MyTracks table is not
        // changed here.
        upstream("73", ctx, "track_id", trackId);
    }

    public void sendMyMusicRemoveFirebase(int trackId, Context ctx) {
        upstream("74", ctx, "track_id", trackId);
    }

    // ---- Chat and friends ----

    public boolean isFriend(int userId, Context ctx) {
        try (Cursor c = query(ctx, "SELECT 1 FROM Friends WHERE User_ID=?", userId)) {
            return c.moveToFirst();
        } catch (Exception e) {
            Log.e("STORAGE", "isFriend: " + e.toString());
            // Any error answers false, as if not a friend.
            return false;
        }
    }

    private static Friend friend(Cursor c) {
        // A null PicPath becomes ""; the other columns are read as they are.
        return new Friend(num(c, "User_ID"), str(c, "FullName"), str(c, "Town"), orEmpty(str(c, "PicPath")), num(c, "Status"));
    }

    public Friend getFriendById(int userId, Context ctx) {
        try (Cursor c = query(ctx, "SELECT * FROM Friends WHERE User_ID=?", userId)) {
            return c.moveToFirst() ? friend(c) : null;
        } catch (Exception e) {
            Log.e("STORAGE", "friend: " + e.toString());
            return null;
        }
    }

    public Friend[] getFriends(Context ctx) {
        ArrayList<Friend> out = new ArrayList<>();
        try (Cursor c = query(ctx, "SELECT * FROM Friends ORDER BY FullName COLLATE NOCASE")) {
            while (c.moveToNext()) {
                out.add(friend(c));
            }
        } catch (Exception e) {
            Log.e("STORAGE", "friends: " + e.toString());
        }
        return out.toArray(new Friend[0]);
    }

    // The thread's friend, its unread count and its last message; null when the thread has no friend
    public PrivateChat getPrivateChatByThread(int thread, Context ctx) {
        // The thread number is the other user's id: the friend is looked up by it, so a thread
        // with no Friends row gives null.
        Friend f = getFriendById(thread, ctx);
        if (f == null) {
            return null;
        }
        int n = unread(thread, ctx);
        String text = "";
        String url = "";
        // The latest message by Msg_ID supplies the preview text and its ContentUrl; with no rows
        // both stay "".
        try (Cursor c = query(ctx, "SELECT Testo, ContentUrl FROM PrivateChat WHERE Thread=? ORDER BY Msg_ID DESC LIMIT 1", thread)) {
            if (c.moveToFirst()) {
                text = orEmpty(c.getString(0));
                url = orEmpty(c.getString(1));
            }
        } catch (Exception e) {
            Log.e("STORAGE", "private chat: " + e.toString());
        }
        return new PrivateChat(f, n, text, url);
    }

    // Latest conversation first; threads without a friend are left out
    public PrivateChat[] getPrivateChats(Context ctx) {
        ArrayList<PrivateChat> out = new ArrayList<>();
        // One row per thread, most recent Msg_ID first; each thread then costs further queries
        // through getPrivateChatByThread.
        try (Cursor c = query(ctx, "SELECT Thread FROM PrivateChat GROUP BY Thread ORDER BY MAX(Msg_ID) DESC")) {
            while (c.moveToNext()) {
                PrivateChat p = getPrivateChatByThread(c.getInt(0), ctx);
                if (p != null) {
                    out.add(p);
                }
            }
        } catch (Exception e) {
            Log.e("STORAGE", "private chats: " + e.toString());
        }
        return out.toArray(new PrivateChat[0]);
    }

    private int count(Context ctx, String sql, Object... args) {
        try (Cursor c = query(ctx, sql, args)) {
            // First column of the first row; no row or an error gives 0.
            return c.moveToFirst() ? c.getInt(0) : 0;
        } catch (Exception e) {
            Log.e("STORAGE", "count: " + e.toString());
            return 0;
        }
    }

    private int unread(int thread, Context ctx) {
        // Unread means rows in PrivatePending from that sender; clearPrivatePending removes them.
        return count(ctx, "SELECT COUNT(*) FROM PrivatePending WHERE Sender=?", thread);
    }

    public int getPrivatePendingCount(Context ctx) {
        return count(ctx, "SELECT COUNT(*) FROM PrivatePending");
    }

    public void clearPrivatePending(int thread, Context ctx) {
        exec(ctx, "DELETE FROM PrivatePending WHERE Sender=?", thread);
    }

    public Cursor getGlobalChatCursor(Context ctx) {
        // CursorAdapter needs a column named _id, so Msg_ID is aliased; messages hidden with class
        // 0 are left out. The caller owns the cursor and must close it.
        return query(ctx, "SELECT Msg_ID AS _id, * FROM FullChat WHERE Msg_ID NOT IN (SELECT Msg_ID FROM HiddenChat WHERE Class=0) ORDER BY Msg_ID");
    }

    public Cursor getPrivateChatCursor(int thread, Context ctx) {
        // Same shape as the global cursor, limited to one thread, with messages hidden under class
        // 1 left out.
        return query(ctx, "SELECT Msg_ID AS _id, * FROM PrivateChat WHERE Thread=? AND Msg_ID NOT IN (SELECT Msg_ID FROM HiddenChat WHERE Class=1) ORDER BY Msg_ID", thread);
    }

    public boolean isSpammed(int msgId, Context ctx) {
        return count(ctx, "SELECT COUNT(*) FROM SignalSpam WHERE Msg_ID=?", msgId) > 0;
    }

    // chatClass: 0 global, 1 private
    public void sendSpamReport(int msgId, int chatClass, Context ctx) {
        // The local row is what isSpammed reads, so a report counts at once, whatever the server
        // does.
        exec(ctx, "INSERT INTO SignalSpam (Msg_ID) VALUES (?)", msgId);
        post("sendSpamReport", ctx, null, "msg_id", msgId, "class", chatClass);
    }

    // The hide buttons do nothing else, so the open chat is reloaded here
    public void sendHideChatFirebase(int msgId, int chatClass, Context ctx) {
        Context c = c(ctx);
        exec(c, "INSERT INTO HiddenChat (Msg_ID, Class) VALUES (?, ?)", msgId, chatClass);
        upstream("70", c, "msg_id", msgId, "class", chatClass);
        ChatFragment f = getChatFragment();
        if (f != null) {
            // A global hide reloads thread 0; for a private hide the thread passed is the one the
            // fragment reports as open, so only an open conversation with that user is refreshed.
            reloadChat(chatClass == 0 ? 0 : f.isPrivateWithOn());
        }
    }

    public void sendMakeFriend(int userId, Context ctx) {
        // Only posts; the Friends table is not changed here.
        post("sendMakeFriend", ctx, null, "friend_id", userId);
    }

    public void sendDeleteFriend(int userId, Context ctx) {
        post("sendDeleteFriend", ctx, null, "friend_id", userId);
    }

    public void sendGlobalMessage(String text, String url, Context ctx) {
        // Only posts; no local chat row is written here.
        post("sendGlobalMessage", ctx, null, "text", text, "url", url);
    }

    public void sendPrivateMessage(String text, String url, int to, Context ctx) {
        post("sendPrivateMessage", ctx, null, "receiver", to, "text", text, "url", url);
    }

    public void sendPrivateDisabled(int userId, Context ctx) {
        post("sendPrivateDisabled", ctx, null, "receiver", userId);
    }

    // ---- Outgoing messages not yet echoed back by the server ----

    private final List<Message> globalPending = new ArrayList<>();
    /**
     * Per-thread lists are created on first use by threadPending; each collection is guarded by
     * locking on itself.
     */
    private final Map<Integer, List<Message>> privatePending = new HashMap<>();

    // Refreshes the open chat when its pending messages change; thread 0 is the global chat
    private void reloadChat(final int thread) {
        // Skipped when no chat screen is registered; checked again on the UI thread, since the
        // fragment can go away before the posted code runs.
        if (getChatFragment() == null) {
            return;
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                ChatFragment f = getChatFragment();
                if (f == null) {
                    return;
                }
                if (thread == 0) {
                    if (f.isGlobalChatOn()) {
                        f.reloadGlobalChat();
                    }
                } else if (f.isPrivateSingleOn() && f.isPrivateWithOn() == thread) {
                    f.reloadPrivateSingle(null);
                }
            }
        });
    }

    /**
     * Creates and stores an empty list on first access; callers must hold the privatePending lock,
     * since HashMap is not thread-safe.
     */
    private List<Message> threadPending(int thread) {
        List<Message> list = privatePending.get(thread);
        if (list == null) {
            list = new ArrayList<>();
            privatePending.put(thread, list);
        }
        return list;
    }

    public void addGlobalPending(Message m) {
        synchronized (globalPending) {
            globalPending.add(m);
        }
        // Called after the lock is released; the reload itself is only posted, so this does not
        // wait on the UI thread.
        reloadChat(0);
    }

    public void addPrivatePending(int thread, Message m) {
        synchronized (privatePending) {
            threadPending(thread).add(m);
        }
        reloadChat(thread);
    }

    public Message[] getGlobalPending() {
        synchronized (globalPending) {
            // A copy, so callers can iterate it while new messages are added.
            return globalPending.toArray(new Message[0]);
        }
    }

    public Message[] getPrivatePending(int thread) {
        synchronized (privatePending) {
            return threadPending(thread).toArray(new Message[0]);
        }
    }

    /**
     * Removes the first message matching key: by text, or by url, where a local media Uri also
     * matches by its path (how a video placeholder is found by its frame path).
     */
    private static boolean removeFirst(List<Message> list, String key, boolean byUrl) {
        // A null key matches nothing.
        if (key == null) {
            return false;
        }
        for (int i = 0; i < list.size(); i++) {
            Message m = list.get(i);
            boolean match = byUrl
                    ? key.equals(m.url) || (m.urlUri != null && (key.equals(m.urlUri.toString()) || key.equals(m.urlUri.getPath())))
                    : key.equals(m.text);
            if (match) {
                list.remove(i);
                return true;
            }
        }
        return false;
    }

    public void findAndDeleteGlobalPending(String key, boolean byUrl) {
        boolean removed;
        synchronized (globalPending) {
            removed = removeFirst(globalPending, key, byUrl);
        }
        // The chat is reloaded only when something was removed.
        if (removed) {
            reloadChat(0);
        }
    }

    public void findAndDeletePrivatePending(int thread, String key, boolean byUrl) {
        boolean removed;
        synchronized (privatePending) {
            removed = removeFirst(threadPending(thread), key, byUrl);
        }
        if (removed) {
            reloadChat(thread);
        }
    }

    // ---- Back stack (UI thread only) ----

    private final ArrayList<StackItem> backStack = new ArrayList<>();

    public void addActionToBackStack(StackAction action, String value) {
        // Not synchronized; the back stack is meant for the UI thread only.
        backStack.add(new StackItem(action, value));
    }

    public void deleteLastActionFromStack() {
        if (!backStack.isEmpty()) {
            // Popping an empty stack does nothing.
            backStack.remove(backStack.size() - 1);
        }
    }

    // Never null: an empty stack answers NULLABLE
    public StackItem getReadOnlyLastActionFromStack() {
        // The returned item is the stack's own object, so changing its fields changes the stack's
        // top entry.
        return backStack.isEmpty() ? new StackItem(StackAction.NULLABLE, "") : backStack.get(backStack.size() - 1);
    }

    // ---- Ad timestamps (epoch ms, 0 = never) and stored ads ----

    private long getTime(String key, Context ctx) {
        return prefs(ctx).getLong(key, 0);
    }

    private void setTime(String key, long when, Context ctx) {
        prefs(ctx).edit().putLong(key, when).apply();
    }

    public long getWhenLastAudioPromoHeard(Context ctx) {
        return getTime("when_audio_promo_heard", ctx);
    }

    public void updateWhenLastAudioPromoHeard(long when, Context ctx) {
        setTime("when_audio_promo_heard", when, ctx);
    }

    public long getWhenLastAudioPromoChanged(Context ctx) {
        return getTime("when_audio_promo_changed", ctx);
    }

    public void updateWhenLastAudioPromoChanged(long when, Context ctx) {
        setTime("when_audio_promo_changed", when, ctx);
    }

    public long getWhenLastAudioPromoRequested(Context ctx) {
        return getTime("when_audio_promo_requested", ctx);
    }

    public void updateWhenLastAudioPromoRequested(long when, Context ctx) {
        setTime("when_audio_promo_requested", when, ctx);
    }

    public long getWhenLastVideoPromoShown(Context ctx) {
        return getTime("when_video_promo_shown", ctx);
    }

    public void updateWhenLastVideoPromoShown(long when, Context ctx) {
        setTime("when_video_promo_shown", when, ctx);
    }

    public long getWhenLastIntertitialShown(Context ctx) {
        return getTime("when_interstitial_shown", ctx);
    }

    public void updateWhenLastIntertitialShown(long when, Context ctx) {
        setTime("when_interstitial_shown", when, ctx);
    }

    public void storeNewAudioAd(int adId, String cover, String link, String audioUrl, String owner, long durationMs, Context ctx) {
        // All fields go in one edit; a later call overwrites the single stored ad.
        prefs(ctx).edit()
                .putInt("audio_ad_id", adId)
                .putString("audio_ad_cover", cover)
                .putString("audio_ad_link", link)
                .putString("audio_ad_audio", audioUrl)
                .putString("audio_ad_owner", owner)
                .putLong("audio_ad_duration", durationMs)
                .apply();
    }

    // Built like the bundled ads; the owner is shown as the ad's title
    public SonarmusicTrackAd getStoredAudioAd(Context ctx) {
        SharedPreferences p = prefs(ctx);
        // The id key marks whether an ad was stored; logoutUser's clear removes it, so after
        // logout no ad is returned.
        if (!p.contains("audio_ad_id")) {
            return null;
        }
        String owner = p.getString("audio_ad_owner", "");
        // Track id, album id and counts are 0 and the title is "Ad"; the stored duration is
        // milliseconds and goes straight into the track.
        Track t = new Track("Ad", "", p.getLong("audio_ad_duration", 0), 0, p.getString("audio_ad_audio", ""), false, false, 0, 0, 0, owner);
        return new SonarmusicTrackAd(p.getInt("audio_ad_id", 0), t, owner, p.getString("audio_ad_cover", ""), p.getString("audio_ad_link", ""));
    }

    public void storeNewVideoAd(int adId, int duration, int width, int height, String videoUrl, String link, String owner, Context ctx) {
        prefs(ctx).edit()
                .putInt("video_ad_id", adId)
                .putInt("video_ad_duration", duration)
                .putInt("video_ad_width", width)
                .putInt("video_ad_height", height)
                .putString("video_ad_video", videoUrl)
                .putString("video_ad_link", link)
                .putString("video_ad_owner", owner)
                .apply();
    }

    public SonarmusicVideoAd getStoredVideoAd(Context ctx) {
        SharedPreferences p = prefs(ctx);
        if (!p.contains("video_ad_id")) {
            return null;
        }
        // Video id 0 with empty title and cover; the owner fills the artist slot and the stored
        // duration goes in as it was stored.
        Video v = new Video(0, "", p.getString("video_ad_owner", ""), p.getInt("video_ad_duration", 0), false, false, "",
                p.getString("video_ad_video", ""), p.getInt("video_ad_width", 0), p.getInt("video_ad_height", 0));
        return new SonarmusicVideoAd(p.getInt("video_ad_id", 0), v, p.getString("video_ad_link", ""));
    }

    // ---- Server sends ----

    /**
     * Form POST of user_id and the given name/value pairs to SERVER_CORE + method + ".php", on the
     * send thread; onOk runs there when the reply carries code 200. Failures are logged.
     */
    private void post(final String method, Context ctx, final Runnable onOk, Object... fields) {
        // Everything up to the queue runs on the caller's thread, including reading user_id, so
        // the id sent is the one at call time. fields are name, value pairs: "kind", 1,
        // "release_id", 42 with user 5 gives user_id=5&kind=1&release_id=42; an odd last name is
        // dropped and a null value is sent as empty.
        try {
            Context c = c(ctx);
            // The artist reference goes in the query string, every other field in the form body.
            final String url = Utils.SERVER_CORE + method + ".php?artist_ref=" + c.getResources().getString(R.string.artist_ref);
            StringBuilder body = new StringBuilder("user_id=" + getUserID(c));
            for (int i = 0; i + 1 < fields.length; i += 2) {
                body.append('&').append(URLEncoder.encode(String.valueOf(fields[i]), "UTF-8")).append('=')
                        .append(URLEncoder.encode(fields[i + 1] == null ? "" : String.valueOf(fields[i + 1]), "UTF-8"));
            }
            final String form = body.toString();
            // Queued on the single send thread, so posts reach the server one at a time, in call
            // order.
            sender.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        String reply = Request.post(url, form);
                        // The JSON is cut from the first { to the last }, so text around it is
                        // ignored, and a reply without braces makes substring throw, which is only
                        // logged. onOk runs on the send thread, so it must post any view work
                        // itself.
                        if (onOk != null && new JSONObject(reply.substring(reply.indexOf('{'), reply.lastIndexOf('}') + 1)).optInt("code") == 200) {
                            onOk.run();
                        }
                    } catch (Exception e) {
                        Log.e("STORAGE", method + ": " + e.toString());
                    }
                }
            });
        } catch (Exception e) {
            Log.e("STORAGE", method + ": " + e.toString());
        }
    }

    // Upstream push message, as SonarmusicAdHelper sends its own
    private void upstream(String action, Context ctx, Object... extra) {
        try {
            Context c = c(ctx);
            // Each message gets an id from the current time in milliseconds; user_id, artist and
            // action are set on every message, then the extra pairs follow.
            RemoteMessage.Builder b = new RemoteMessage.Builder("YOUR_SENDER_ID@gcm.googleapis.com")
                    .setMessageId(Long.toString(System.currentTimeMillis()))
                    .addData("user_id", String.valueOf(getUserID(c)))
                    .addData("artist", c.getResources().getString(R.string.artist_ref))
                    .addData("action", action);
            for (int i = 0; i + 1 < extra.length; i += 2) {
                // Pairs as in post, but values are turned to text with String.valueOf, so a null
                // becomes "null", and there is no reply to check.
                b.addData(String.valueOf(extra[i]), String.valueOf(extra[i + 1]));
            }
            FirebaseMessaging.getInstance().send(b.build());
        } catch (Exception e) {
            Log.e("STORAGE", "upstream " + action + ": " + e.toString());
        }
    }

    public void sendAudioLog(int trackId, long millis, Context ctx) {
        post("sendAudioLog", ctx, null, "track_id", trackId, "millis", millis);
    }

    public void sendAudioClickLog(int trackId, Context ctx) {
        post("sendAudioClickLog", ctx, null, "track_id", trackId);
    }

    public void sendVideoLog(int videoId, long millis, Context ctx) {
        post("sendVideoLog", ctx, null, "video_id", videoId, "millis", millis);
    }

    public void sendVideoClickLog(int videoId, Context ctx) {
        post("sendVideoClickLog", ctx, null, "video_id", videoId);
    }

    public void sendPicUrlUpdate(String url, Context ctx) {
        // Only tells the server; setProfilePicURL is what changes the stored URL.
        post("sendPicUrlUpdate", ctx, null, "pic_url", url);
    }

    public void sendFirebaseIDToServer(String token, Context ctx) {
        // Unlike setFirebaseID, this sends whatever the login state.
        post("sendFirebaseIDToServer", ctx, null, "token", token);
    }

    // when: year-month-day "h" hour:minute, unpadded, e.g. "2020-7-5h21:0"
    public void sendSetTourNotification(final int tourId, String when, Context ctx) {
        final Context c = c(ctx);
        // The tour is marked only after the server answers with code 200; a failed send leaves it
        // as it was.
        post("sendSetTourNotification", c, new Runnable() {
            @Override
            public void run() {
                tourChanged(tourId, true, c);
            }
        }, "tour_id", tourId, "when", when);
    }

    public void sendUnSetTourNotification(final int tourId, Context ctx) {
        final Context c = c(ctx);
        post("sendUnSetTourNotification", c, new Runnable() {
            @Override
            public void run() {
                tourChanged(tourId, false, c);
            }
        }, "tour_id", tourId);
    }

    // After the server took the reminder: mark the tour, and update its page if it is the one shown
    private void tourChanged(final int tourId, final boolean added, Context ctx) {
        // Runs on the send thread: the tour's stored change happens there, and only the view
        // update goes to the UI thread.
        Tour t = getTourById(tourId, ctx);
        if (t != null) {
            if (added) {
                t.setTourAddedToCalendar(ctx);
            } else {
                t.setTourRemovedFromCalendar(ctx);
            }
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                ToursFragment f = getToursFragment();
                // The tour page is updated only when the tour it shows is this one; otherwise the
                // change shows the next time the tour is read.
                if (f != null && f.actualTour != null && f.actualTour.tour_id == tourId) {
                    if (added) {
                        f.setTourAdded(tourId);
                    } else {
                        f.setTourRemoved(tourId);
                    }
                }
            }
        });
    }

    public void sendAdPlayedFirebase(int adId, int kind, Context ctx) {
        // Ad events go as upstream messages carrying the ad id and kind, not through post.
        upstream("71", ctx, "ad_id", adId, "kind", kind);
    }

    public void sendAdUrlOpenedFirebase(int adId, int kind, Context ctx) {
        upstream("72", ctx, "ad_id", adId, "kind", kind);
    }

    public void sendRoleCallReplyFirebase(int rolecallId, Context ctx) {
        upstream("75", ctx, "rolecall_id", rolecallId);
    }

    // ---- Logout ----

    /**
     * Forgets the user: preferences, the user's own tables, pending messages, back stack, lyrics
     * and tour; the catalogue, ranks and public chat stay. Nothing is sent.
     */
    public void logoutUser(MainActivity mainActivity, Context ctx) {
        // Clearing prefs drops user_id too, so getUserID reads 0 afterwards; settings fall back to
        // their defaults, and stored ads and promo times are gone.
        prefs(ctx).edit().clear().apply();
        // Only the user's own tables are emptied; the catalogue, the rank and Averages tables,
        // FullChat and the in-memory maps and averages are kept.
        for (String table : new String[]{"MyTracks", "Votes", "DiscoSearches", "VideoSearches", "MyMusicSearches", "ChatSearches",
                "PrivateChat", "Friends", "PrivatePending", "SignalSpam", "HiddenChat"}) {
            exec(ctx, "DELETE FROM " + table);
        }
        synchronized (globalPending) {
            globalPending.clear();
        }
        synchronized (privatePending) {
            privatePending.clear();
        }
        // Not under a lock: like every other back stack call, this belongs on the UI thread.
        backStack.clear();
        actualLyrics = null;
        actualSingleTour = null;
        if (mainActivity != null) {
            // Finishing the activity is the only UI step; registered fragments and the player
            // service stay referenced here.
            mainActivity.finish();
        }
    }
}
