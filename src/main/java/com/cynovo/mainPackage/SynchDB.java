/*
 * Downloads one JSON document from the artist web API with an HTTP GET and rebuilds the app's
 * local SQLite tables and stored profile settings from it, all on the AsyncTask background thread.
 * doInBackground fetches and parses the response. It then handles a fixed sequence of required
 * sections (tracks, albums, videos, video-track links, news, tours, wallpapers, ecards, merch,
 * last album id) that abort the whole sync on error. After those come optional sections (start
 * dialog, personal tracks, profile, preferences, chats, friends, hidden chat), each of which is
 * logged and skipped on error. Progress goes out as a string resource id, sometimes with a
 * percent, to an optional ActivityLogin callback. onPostExecute refreshes the shared Storage
 * singleton's track and album list and tells the callback the sync is over.
 */
package com.cynovo.mainPackage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs one sync per instance: AsyncTask allows execute only once, so each sync needs a new
 * SynchDB.
 */
public class SynchDB extends AsyncTask<Object, Object, Object> {

    /**
     * Used for string and array resources, for the database helper and as the argument to every
     * Storage call.
     */
    Context ctx;
    /**
     * Optional login screen; when it is null, progress updates, the completion call and
     * server-side exception reporting are all skipped.
     */
    ActivityLogin callback;
    /**
     * Sent to the server as the "first" query parameter, and also decides whether the interstitial
     * start dialog data is read and stored.
     */
    boolean first = false;

    /**
     * Shared singleton that holds the user id, profile values and settings that doInBackground
     * writes.
     */
    Storage store = Storage.getInstance();

    /**
     * Builds a sync with no callback, so it runs silently and reports no exceptions to the server.
     */
    public SynchDB(Context ctx, boolean first) {
        this.ctx = ctx;
        this.first = first;
        callback = null;
    }

    /**
     * Builds a sync that reports progress and completion to the given login activity, which is
     * also used to reach the UI thread for exception reporting.
     */
    public SynchDB(Context ctx, boolean first, ActivityLogin activityCallback) {
        this.ctx = ctx;
        this.first = first;
        callback = activityCallback;
    }

    /**
     * Runs on the UI thread for each publishProgress call. Every call in doInBackground passes the
     * string resource id first and sometimes a percent second. Two values select the two-argument
     * publishLoadingProgress. If that call throws, the catch falls back to showing only the text.
     */
    @Override
    public void onProgressUpdate(Object... values) {
        if (callback != null) {
            try {
                if (values.length > 1) {
                    callback.publishLoadingProgress((int)values[0], (int)values[1]);
                } else {
                    callback.publishLoadingProgress((int)values[0]);
                }
            } catch (Exception e) {
                callback.publishLoadingProgress((int)values[0]);
            }
        }
    }

    /**
     * Runs on the UI thread after doInBackground returns. doInBackground catches its own failures
     * and always returns null, so this runs the same way after a failed sync as after a good one.
     */
    @Override
    public void onPostExecute(Object arg0) {
        //here I update the view
        if (store.getMainActivity() != null) {
            // Rebuilds the track and album list only when a main activity is registered in
            // Storage, so the list reflects the freshly written tables.
            store.makeNewTrackAlbumList(ctx, store.getMainActivity());
        }
        if (callback != null) {

                // Skips the completion call when the login activity is already closing, so no
                // navigation is started from a dying screen.
                if (!callback.isFinishing()) callback.synchDoneGoFinallyHome(false);

        }
    }

    /**
     * Sends the exception to the server through a LogExceptionToServer task started on the UI
     * thread, because AsyncTask.execute must be called from the main thread and this method is
     * called from doInBackground. Without a callback there is no way to reach the UI thread, so
     * nothing is sent.
     */
    public void logExceptionToServer(Exception e) {
        final Exception toBeLogged = e;
        try {
            if (callback != null) {
                callback.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new LogExceptionToServer(toBeLogged, ctx).execute();
                    }
                });
            }
        } catch (Exception e2) {
            e.printStackTrace();
        }
    }

    @Override
    public Object doInBackground(Object... arg0) {

        // Starts empty and is filled inside the try, so the outer catch can handle a failure while
        // building the URL.
        String connectURL = "";

        // make url for Get songs

        DBHelper dbHelper = DBHelper.getInstance(ctx);
        SQLiteDatabase dbase = dbHelper.getWritableDatabase();

        try {
            // The artist reference comes from a string resource, and first is appended as the text
            // true or false.
            connectURL = "https://artist-app.example/web/apis/get_db.php?artist_ref=" + ctx.getResources().getString(
                    R.string.artist_ref) + "&first=" + first;
            // The user parameter is added only for a positive stored user id, so an anonymous sync
            // leaves it out.
            if (store.getUserID(ctx) > 0) {
                connectURL = connectURL + "&user=" + store.getUserID(ctx);
            }
            URL url = new URL(connectURL);
            Log.e("SYNCH", "URL: " + url.toString());
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setUseCaches(false);
            conn.setDoInput(true);
            // The request sends no body; only the input stream is read below.
            conn.setDoOutput(true);


            // For an HTTP error status, getInputStream throws an IOException, which skips all
            // database work and lands in the outer catch.
            InputStream is = conn.getInputStream();

            // Reads the body line by line with the platform's default charset.
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));
            StringBuffer response = new StringBuffer();
            String line = null;
            try {
                while ((line = rd.readLine()) != null) {
                    response.append(line);
                    // readLine strips line ends, so a carriage return is put back between lines.
                    // It counts as whitespace between JSON tokens and does not change the parsed
                    // result.
                    response.append('\r');
                }
            } finally {
                // Closes the reader and drops the connection even when reading fails part way.
                rd.close();
                conn.disconnect();
            }
            String responseStr = response.toString();
            try {
                JSONObject json = new JSONObject(responseStr);
                // Single-value progress: the callback shows the text with no percent.
                publishProgress(R.string.synch_tracks);
                //First Compile Tracks
                JSONArray tracks = json.getJSONArray("tracks");
                // The delete commits on its own, before the transaction opens, so rolling back the
                // track inserts does not bring back the old rows.
                dbase.execSQL("delete from Tracks");
                // Only the track inserts are batched in a transaction. The other sections insert
                // row by row, and each row commits immediately.
                dbase.beginTransaction();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    ContentValues val = new ContentValues();
                    // A missing key or non-numeric value here throws and aborts the whole sync.
                    // The same is true of every field in the required sections except Ascolti.
                    val.put("Track_ID", Integer.parseInt(track.getString("Track_ID")));
                    val.put("Title", track.getString("Title"));
                    // Album_ID is stored as the raw string here, while the Albums section parses
                    // it to an integer.
                    val.put("Album_ID", track.getString("Album_ID"));
                    val.put("Rated", 0);
                    val.put("Explicit", Integer.parseInt(track.getString("Explicit")));
                    val.put("Path_Audio", track.getString("Path"));
                    // Ascolti is the one tolerant field: a missing or non-numeric value is
                    // reported and stored as 0, and the track row is still written.
                    try {
                        val.put("Ascolti", Integer.parseInt(track.getString("Ascolti")));
                    } catch (Exception e) {
                        logExceptionToServer(e);
                        val.put("Ascolti", 0);
                    }
                    val.put("Secs", Integer.parseInt(track.getString("secs")));
                    val.put("Track_Number", Integer.parseInt(track.getString("Track_Number")));
                    val.put("Artist", track.getString("Artist"));
                    try {
                        // insert returns the new row id, or -1 when SQLite rejects the row, and
                        // that value is only logged.
                        long check = dbase.insert("Tracks", null, val);
                        Log.e("ECHO", "LL:" + check);
                    } catch (Exception e) {
                        // After the replace, the rethrown RuntimeException leaves the loop with
                        // the tracks transaction still open. It skips every later section and
                        // reaches the outer catch.
                        dbase.replace("Tracks", null, val); //update then
                        logExceptionToServer(e);
                        throw new RuntimeException(e.toString());
                    }
                }
                // Marking success before endTransaction commits all track rows at once. Without
                // it, endTransaction would roll them back.
                dbase.setTransactionSuccessful();
                dbase.endTransaction();

                // Then albums
                publishProgress(R.string.synch_albums);
                JSONArray albums = json.getJSONArray("albums");
                // From here on, rows are written one by one without a transaction, so a failure
                // part way leaves the rows written so far in place.
                dbase.execSQL("delete from Albums");
                for (int i = 0; i < albums.length(); i++) {
                    JSONObject album = albums.getJSONObject(i);
                    ContentValues val = new ContentValues();
                    val.put("Album_ID", Integer.parseInt(album.getString("Album_ID")));
                    val.put("Album", album.getString("Name"));
                    // Cover is always treated as a path relative to the artist web base and
                    // prefixed with it.
                    val.put("Path_Cover", "https://artist-app.example/web/artist/" + album.getString("Cover"));
                    val.put("Artist", album.getString("Artist"));
                    val.put("BuyPath", album.getString("BuyPath"));
                    // ProductionYear must be numeric; a non-numeric value throws and aborts the
                    // sync.
                    val.put("ProdYear", Integer.parseInt(album.getString("ProductionYear")));
                    try {
                        long check = dbase.insert("Albums", null, val);
                        Log.e("ECHO", "LL:" + check);
                    } catch (Exception e) {
                        dbase.replace("Albums", null, val); //update then
                        logExceptionToServer(e);
                        throw new RuntimeException(e.toString());
                    }
                }

                //Then Videos
                publishProgress(R.string.synch_videos);
                JSONArray videos = json.getJSONArray("videos");
                dbase.execSQL("delete from Videos");
                for (int i = 0; i < videos.length(); i++) {
                    JSONObject video = videos.getJSONObject(i);
                    ContentValues val = new ContentValues();
                    val.put("Video_ID", Integer.parseInt(video.getString("Video_ID")));
                    val.put("Title", video.getString("Title"));

                    String baseUrl = "https://artist-app.example/web/artist/";

                    // Both paths are first built by prefixing the artist web base, then replaced
                    // below when the server already sent a full address.
                    String coverPath = baseUrl + video.getString("Cover_Path");
                    String videoPath = baseUrl + video.getString("Video_Path");
                    // The test is a plain substring check: any value containing "http" anywhere is
                    // kept unchanged. A relative path such as clips/a.mp4 becomes the base
                    // followed by clips/a.mp4.
                    if (video.getString("Cover_Path").contains("http")) {
                        coverPath = video.getString("Cover_Path");
                    }

                    if (video.getString("Video_Path").contains("http")) {
                        videoPath = video.getString("Video_Path");
                    }


                    val.put("Cover_Path", coverPath);
                    val.put("Video_Path", videoPath);
                    val.put("Explicit", Integer.parseInt(video.getString("Explicit")));
                    // Rated and Sort always start at 0 for a fresh row; the server sends no value
                    // for them.
                    val.put("Rated", 0);
                    val.put("Secs", Integer.parseInt(video.getString("Secs")));
                    val.put("Artist", video.getString("Artist"));
                    // Official is read from the JSON and stored under the column isOfficial.
                    val.put("isOfficial", Integer.parseInt(video.getString("Official")));
                    val.put("Width", Integer.parseInt(video.getString("Width")));
                    val.put("Height", Integer.parseInt(video.getString("Height")));
                    val.put("Sort", 0);
                    try {
                        long check = dbase.insert("Videos", null, val);
                        Log.e("ECHO", "LL:" + check);
                    } catch (Exception e) {
                        dbase.replace("Videos", null, val); //update then
                        logExceptionToServer(e);
                        throw new RuntimeException(e.toString());
                    }
                }

                //Now the Videos To Tracks
                JSONArray videos_tracks = json.getJSONArray("videos_tracks");
                // Each link row pairs a Track_ID with a Video_ID. There is no progress message for
                // this section, so the callback keeps showing the videos text.
                dbase.execSQL("delete from VideosToTracks");
                for (int i = 0; i < videos_tracks.length(); i++) {
                    JSONObject videoTrack = videos_tracks.getJSONObject(i);
                    ContentValues val = new ContentValues();
                    val.put("Track_ID", Integer.parseInt(videoTrack.getString("Track_ID")));
                    val.put("Video_ID", Integer.parseInt(videoTrack.getString("Video_ID")));
                    try {
                        long check = dbase.insert("VideosToTracks", null, val);
                        Log.e("ECHO", "LL:" + check);
                    } catch (Exception e) {
                        dbase.replace("VideosToTracks", null, val); //update then
                        logExceptionToServer(e);
                        throw new RuntimeException(e.toString());
                    }
                }

                //Then news
                publishProgress(R.string.synch_news);
                JSONArray news = json.getJSONArray("news");
                dbase.execSQL("delete from News");
                for (int i = 0; i < news.length(); i++) {
                    JSONObject n = news.getJSONObject(i);
                    ContentValues val = new ContentValues();
                    val.put("Title", n.getString("Title"));
                    val.put("Subtitle", n.getString("Subtitle"));
                    val.put("News_ID", Integer.parseInt(n.getString("News_ID")));
                    // Cover_Path gets the artist web base prefix, while Text_Path is stored
                    // exactly as sent.
                    val.put("Cover_Path", "https://artist-app.example/web/artist/" + n.getString("Cover_Path"));
                    val.put("Full_Text_Path", n.getString("Text_Path"));
                    try {
                        long check = dbase.insert("News", null, val);
                        Log.e("ECHO", "LL:" + check);
                    } catch (Exception e) {
                        dbase.replace("News", null, val); //update then
                        Log.e("PUSH", e.toString());
                        logExceptionToServer(e);
                        throw new RuntimeException(e.toString());
                    }
                }

                //Then tours
                publishProgress(R.string.synch_tours);
                JSONArray tours = json.getJSONArray("tours");
                dbase.execSQL("delete from Tours");
                // Server timestamps are parsed in the device's default time zone, and only hour
                // and minute are kept for the Time column.
                SimpleDateFormat ftServer = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                SimpleDateFormat justTime = new SimpleDateFormat("HH:mm");
                for (int i = 0; i < tours.length(); i++) {
                    JSONObject n = tours.getJSONObject(i);
                    ContentValues val = new ContentValues();
                    String when = n.getString("WhenStamp");
                    // A WhenStamp that does not match the pattern throws a ParseException. That is
                    // not a JSONException, so it goes straight to the outer catch and ends the
                    // sync.
                    Date date = ftServer.parse(when);
                    String time = justTime.format(date);
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(date);
                    // Calendar.MONTH is zero-based, so the months array must list twelve names
                    // starting with the first month. For the 7th of the fourth month, MONTH is 3,
                    // which gives "7 " plus months[3] plus the year.
                    String fullDate = cal.get(Calendar.DAY_OF_MONTH) + " " + ctx.getResources().getStringArray(R.array.months)[cal.get(
                            Calendar.MONTH)] + " " + cal.get(Calendar.YEAR);
                    String shortDate = cal.get(Calendar.DAY_OF_MONTH) + " " + ctx.getResources().getStringArray(R.array.months_short)[cal.get(
                            Calendar.MONTH)] + " " + cal.get(Calendar.YEAR);
                    // For the 7th of the fourth month at 21:30, SymbolDate becomes 7/4/ followed
                    // by the year, because MONTH 3 plus one is 4. Time becomes 21:30.
                    String symbolDate = cal.get(Calendar.DAY_OF_MONTH) + "/" + (cal.get(Calendar.MONTH) + 1) + "/" + cal.get(Calendar.YEAR);

                    val.put("Tour_ID", Integer.parseInt(n.getString("Tour_ID")));
                    val.put("WhereA", n.getString("Indirizzo_A"));
                    val.put("WhereB", n.getString("Indirizzo_B"));
                    val.put("FullDate", fullDate);
                    val.put("ShortDate", shortDate);
                    val.put("SymbolDate", symbolDate);
                    val.put("Time", time);
                    // Info_File_Path is relative to the tourInfo folder under the artist web base;
                    // BuyLink is stored as sent.
                    val.put("Info_Path", "https://artist-app.example/web/artist/tourInfo/" + n.getString("Info_File_Path"));
                    val.put("Buy_Ticket", n.getString("BuyLink"));
                    // Added always starts at 0 for each freshly synced tour.
                    val.put("Added", 0);
                    try {
                        long check = dbase.insert("Tours", null, val);
                        Log.e("ECHO", "LL:" + check);
                    } catch (Exception e) {
                        dbase.replace("Tours", null, val); //update then
                        logExceptionToServer(e);
                        throw new RuntimeException(e.toString());
                    }
                }

                //Then wallpapers
                publishProgress(R.string.synch_extra);
                JSONArray wallpapers_items = json.getJSONArray("wallpapers");
                dbase.execSQL("delete from Wallpapers");
                for (int i = 0; i < wallpapers_items.length(); i++) {
                    JSONObject n = wallpapers_items.getJSONObject(i);
                    ContentValues val = new ContentValues();
                    val.put("Wall_ID", Integer.parseInt(n.getString("Wall_ID")));
                    val.put("Path", "https://artist-app.example/web/artist/" + n.getString("Path"));
                    try {
                        long check = dbase.insert("Wallpapers", null, val);
                        Log.e("ECHO", "LL:" + check);
                    } catch (Exception e) {
                        dbase.replace("Wallpapers", null, val); //update then
                        logExceptionToServer(e);
                        throw new RuntimeException(e.toString());
                    }
                }

                //ECARDS
                JSONArray ecards = json.getJSONArray("ecards");
                dbase.execSQL("delete from eCards");
                for (int i = 0; i < ecards.length(); i++) {
                    JSONObject n = ecards.getJSONObject(i);
                    ContentValues val = new ContentValues();
                    val.put("Card_ID", Integer.parseInt(n.getString("Card_ID")));
                    val.put("Path", "https://artist-app.example/web/artist/" + n.getString("Path"));
                    try {
                        long check = dbase.insert("eCards", null, val);
                        Log.e("ECHO", "LL:" + check);
                    } catch (Exception e) {
                        dbase.replace("eCards", null, val); //update then
                        logExceptionToServer(e);
                        throw new RuntimeException(e.toString());
                    }
                }

                //MERCH
                JSONArray merch = json.getJSONArray("merch");
                dbase.execSQL("delete from Merch");
                for (int i = 0; i < merch.length(); i++) {
                    JSONObject n = merch.getJSONObject(i);
                    ContentValues val = new ContentValues();
                    val.put("Album_ID", Integer.parseInt(n.getString("Album_ID")));
                    val.put("ImageUrl", "https://artist-app.example/web/artist/" + n.getString("ImageUrl"));
                    val.put("ClickUrl", n.getString("ClickUrl"));
                    // Line_ID from the server is stored under the column MerchAd_ID.
                    val.put("MerchAd_ID", Integer.parseInt(n.getString("Line_ID")));
                    try {
                        long check = dbase.insert("Merch", null, val);
                        Log.e("ECHO", "LL:" + check);
                    } catch (Exception e) {
                        dbase.replace("Merch", null, val); //update then
                        logExceptionToServer(e);
                        throw new RuntimeException(e.toString());
                    }
                }

                // last_album_id is required: if it is missing, the JSONException goes to the catch
                // below and the sync stops before any personal data is read.
                int lastID = Integer.parseInt(json.getString("last_album_id"));
                Log.e("LAST", "id: " + lastID);
                store.setLastAlbumID(lastID, ctx);

                //finally, if anything has to be set to prefs, do it here:
                if (first) {
                    try {
                        JSONObject startDlg = json.getJSONObject("interstitial");
                        store.setUpFirstStartDialogImage(startDlg.getString("image"),
                                                        "",
                                                        startDlg.getString("clickText"),
                                                        startDlg.getString("upperText"),
                                                        startDlg.getString("outerLink"),
                                                        Integer.parseInt(startDlg.getString("innerLink")),
                                                        Integer.parseInt(startDlg.getString("innerPar")),
                                                        ctx);
                    } catch (Exception e) {
                        Log.e("SYNCH", "Error: " + e.toString());
                        logExceptionToServer(e);
                    }
                }

                // From here each section has its own try, so a failure is reported and only that
                // section is cut short.
                try {
                    publishProgress(R.string.synch_personals);
                    // my_music is a plain array of track ids. MyTracks is not cleared first, and
                    // every row gets the current time in milliseconds.
                    JSONArray myTracks = json.getJSONArray("my_music");
                    for (int g = 0; g < myTracks.length(); g = g + 1) {
                        ContentValues val = new ContentValues();
                        val.put("Track_ID", Integer.parseInt(myTracks.get(g).toString()));
                        val.put("TimeStamp", System.currentTimeMillis());
                        dbase.insert("MyTracks", null, val);
                    }
                } catch (Exception e) {
                    Log.e("SYNCH", "Error: " + e.toString());
                    logExceptionToServer(e);
                }
                // userInfo is optional. The profile setters run one by one, so a missing key stops
                // at that point.
                try {
                    JSONObject me = json.getJSONObject("userInfo");
                    store.setUserName(me.getString("Name"), ctx);
                    store.setProfileEmail(me.getString("Email"), ctx);
                    store.setProfileAboutMe(me.getString("AboutMe"), ctx);
                    store.setProfileAge(me.getString("Age"), ctx);
                    String gottenPicUrl = me.getString("ProfilePicUrl");
                    // An empty picture value clears the stored URL. A value containing "http" is
                    // kept as it is. Anything else is treated as a path under the site's web root,
                    // which is different from the artist folder used elsewhere.
                    if (gottenPicUrl.equals("")) {
                        store.setProfilePicURL("", ctx);
                    } else {
                        if (gottenPicUrl.contains("http")) {
                            store.setProfilePicURL(gottenPicUrl, ctx);
                        } else {
                            store.setProfilePicURL("https://artist-app.example/web/" + gottenPicUrl, ctx);
                        }
                    }
                    store.setProfileRegion(me.getString("Region"), ctx);
                    store.setProfileSex(me.getString("Sex"), ctx);
                    store.setProfileTown(me.getString("Town"), ctx);
                    store.setProfileState(me.getString("State"), ctx);
                } catch (Exception e) {
                    Log.e("SYNCH", "Error: " + e.toString());
                    logExceptionToServer(e);
                    // On failure every profile value except the email is blanked, including values
                    // the try may already have set.
                    store.setUserName("", ctx);
                    store.setProfileAboutMe("", ctx);
                    store.setProfileAge("", ctx);
                    store.setProfilePicURL("", ctx);
                    store.setProfileRegion("", ctx);
                    store.setProfileSex("", ctx);
                    store.setProfileTown("", ctx);
                    store.setProfileState("", ctx);
                }
                try {
                    // Each preference is a numeric string. A failure stops at that key, so the
                    // settings applied before it stay, and the later ones keep their previous
                    // stored values.
                    JSONObject prefs = json.getJSONObject("preferences");
                    store.setChatActiveSettings(ctx, Integer.parseInt(prefs.getString("chatActive")));
                    store.setStatusPublicSettings(ctx, Integer.parseInt(prefs.getString("statusPublic")));
                    store.setNewsletterSettings(ctx, Integer.parseInt(prefs.getString("newsletterOn")));
                    store.setChatPushSettings(ctx, Integer.parseInt(prefs.getString("chatPush")));
                    store.setPrivateChatSetting(ctx, Integer.parseInt(prefs.getString("chatPrivate")));
                } catch (Exception e) {
                    Log.e("SYNCH", "Error: " + e.toString());
                    logExceptionToServer(e);
                }
                try {
                    publishProgress(R.string.synch_global_chat);
                    JSONArray globalChat = json.getJSONArray("global_chat");
                    // Like Tracks, FullChat is emptied before its transaction opens, so the delete
                    // stays committed even if the inserts are rolled back.
                    dbase.execSQL("delete from FullChat");
                    int size = globalChat.length();
                    dbase.beginTransaction();
                    // isAd is stored as the raw string, while Sender, fromArtist and the picture
                    // sizes are parsed to integers.
                    for (int g = 0; g < globalChat.length(); g++) {
                        JSONObject actual = globalChat.getJSONObject(g);
                        ContentValues val = new ContentValues();
                        val.put("Msg_ID", Integer.parseInt(actual.getString("Msg_ID")));
                        val.put("Testo", actual.getString("Text"));
                        val.put("ContentUrl", actual.getString("ContentUrl"));
                        val.put("TimeStamp", actual.getString("WhenStamp"));
                        val.put("Sender", Integer.parseInt(actual.getString("Sender")));
                        val.put("FromArtist", Integer.parseInt(actual.getString("fromArtist")));
                        val.put("ProfilePic", actual.getString("ProfilePicUrl"));
                        val.put("SenderName", actual.getString("Name"));
                        val.put("isAd", actual.getString("isAd"));
                        val.put("PicHeight", Integer.parseInt(actual.getString("picHeight")));
                        val.put("PicWidth", Integer.parseInt(actual.getString("picWidth")));
                        dbase.insert("FullChat", null, val);
                        // Integer percent of rows already handled: with 4 messages the values are
                        // 0, 25, 50 and 75. An empty array never enters the loop, so there is no
                        // division by zero.
                        int percentage = g * 100 / size;
                        publishProgress(R.string.synch_global_chat, percentage);
                    }
                    dbase.setTransactionSuccessful();
                    dbase.endTransaction();
                } catch (Exception e) {
                    Log.e("SYNCH", "Error: " + e.toString());
                    logExceptionToServer(e);
                    // Ends the open chat transaction without marking success, which rolls back the
                    // chat rows inserted so far.
                    if (dbase.inTransaction()) {
                        dbase.endTransaction();
                    }
                }
                try {
                    publishProgress(R.string.synch_private_chat);
                    // PrivateChat is not cleared before inserting, and these inserts are not
                    // grouped in a transaction.
                    JSONArray privateChat = json.getJSONArray("private_chat");
                    int size = privateChat.length();
                    for (int g = 0; g < privateChat.length(); g++) {
                        JSONObject actual = privateChat.getJSONObject(g);
                        ContentValues val = new ContentValues();
                        val.put("Msg_ID", Integer.parseInt(actual.getString("Msg_ID")));
                        val.put("Testo", actual.getString("Text"));
                        val.put("ContentUrl", actual.getString("ContentUrl"));
                        val.put("TimeStamp", actual.getString("WhenStamp"));
                        val.put("Sender", Integer.parseInt(actual.getString("Sender")));
                        val.put("Receiver", Integer.parseInt(actual.getString("Receiver")));
                        val.put("FromArtist", Integer.parseInt(actual.getString("fromArtist")));
                        val.put("ProfilePic", actual.getString("ProfilePicUrl"));
                        val.put("PicHeight", Integer.parseInt(actual.getString("picHeight")));
                        val.put("PicWidth", Integer.parseInt(actual.getString("picWidth")));
                        // Thread is always the other party's user id. If user 12 writes to 40,
                        // Thread is 40 (the receiver). If 40 writes to 12, Thread is again 40 (the
                        // sender), so both directions share one thread.
                        if (Integer.parseInt(actual.getString("Sender")) == store.getUserID(ctx)) {
                            val.put("Thread", Integer.parseInt(actual.getString("Receiver")));
                        } else {
                            val.put("Thread", Integer.parseInt(actual.getString("Sender")));
                        }
                        dbase.insert("PrivateChat", null, val);
                        int percentage = g * 100 / size;
                        publishProgress(R.string.synch_private_chat, percentage);
                    }
                } catch (Exception e) {
                    Log.e("SYNCH", "Error: " + e.toString());
                    logExceptionToServer(e);
                }
                try {
                    JSONArray myFriends = json.getJSONArray("friends");
                    // Friends is emptied first. insertOrThrow throws on a rejected row, which ends
                    // the section while keeping the friends already inserted.
                    dbase.execSQL("delete from Friends");
                    for (int i = 0; i < myFriends.length(); i++) {
                        JSONObject actual = myFriends.getJSONObject(i);
                        ContentValues friendRow = new ContentValues();
                        friendRow.put("FullName", actual.getString("Name"));
                        friendRow.put("User_ID", Integer.parseInt(actual.getString("User_ID")));
                        friendRow.put("Town", actual.getString("Town"));
                        try {
                            // A missing ProfilePicUrl is stored as an empty PicPath, and the
                            // friend row is still written.
                            friendRow.put("PicPath", actual.getString("ProfilePicUrl"));
                        } catch (Exception e) {
                            friendRow.put("PicPath", "");
                        }
                        try {
                            // Only a non-numeric Status falls back to 0. A missing Status key
                            // throws a JSONException, which skips the rest of the friends section.
                            friendRow.put("Status", Integer.parseInt(actual.getString("Status")));
                        } catch (NumberFormatException e) {
                            friendRow.put("Status", 0); // default 0
                        }
                        friendRow.put("Since", actual.getString("Since"));
                        dbase.insertOrThrow("Friends", null, friendRow);
                    }
                } catch (Exception e) {
                    Log.e("SYNCH", "Error: " + e.toString());
                    logExceptionToServer(e);
                }

                try {
                    // Hidden chat rows are added on top of the existing HiddenChat contents; each
                    // row holds a Msg_ID and a numeric Class.
                    JSONArray hidden = json.getJSONArray("hidden_chat");
                    for (int gg = 0; gg < hidden.length(); gg++) {
                        JSONObject actual = hidden.getJSONObject(gg);
                        ContentValues val = new ContentValues();
                        val.put("Msg_ID", Integer.parseInt(actual.getString("Msg_ID")));
                        val.put("Class", Integer.parseInt(actual.getString("Class")));
                        dbase.insert("HiddenChat", null, val);
                    }
                } catch (Exception e) {
                    Log.e("SYNCH-CHAT", "Error: " + e.toString());
                    logExceptionToServer(e);
                }

            } catch (JSONException e) {
                Log.e("PUSH", e.toString());
                logExceptionToServer(e);
                throw new RuntimeException(e.toString());
            }
            try {
                // The cursor is only used to log the row count.
                Cursor c = dbase.rawQuery("SELECT * FROM Tracks", null);
                // The count is only logged. A query failure is turned into a RuntimeException for
                // the outer catch.
                Log.d("PUSH", "There are " + c.getCount() + " songs");
                c.close();
            } catch (Exception ee) {
                Log.e("PUSH", ee.toString());
                logExceptionToServer(ee);
                throw new RuntimeException(ee.toString());
            }
            Log.e("PUSH", "Database Ready");
        } catch (Exception e) {
            logExceptionToServer(e);
            // A track that fails leaves the tracks transaction open: end it, rolling it back.
            if (dbase.inTransaction()) {
                dbase.endTransaction();
            }
        }
        // Runs after success and after failure.
        dbHelper.close();
        if (store == null) store = Storage.getInstance();
        // Runs after both success and failure, so the Storage value is set to 0 on every sync.
        store.setWhenLastGenerated(0);
        // The result is always null; onPostExecute ignores it.
        return null;
    }
}
