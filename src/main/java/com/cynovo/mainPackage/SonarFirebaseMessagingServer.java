/*
 * Receives push data messages and acts on each one according to the numeric "action" value in its
 * payload. Most actions write to or delete from local SQLite tables, start the database sync
 * service, update the shared Storage singleton, post a notification that opens a screen through an
 * implicit intent, or do several of these. UI changes go through the main activity's
 * runOnUiThread, and only when Storage still holds a live activity or fragment. Each handler gets
 * its inputs from the same string map, so a missing or non-numeric field ends that handler at the
 * outer catch.
 */
package com.cynovo.mainPackage;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.codec.binary.Base64;

public class SonarFirebaseMessagingServer extends FirebaseMessagingService {

    /**
     * Besides naming the message kind, each of these values is the notification id and the
     * PendingIntent request code passed to showNotification. A second push of the same kind
     * therefore replaces the notification already showing instead of adding another.
     */
    public static final int NOT_NEW_TOUR_ALARM = 1;
    public static final int NOT_NEW_VIDEO = 2;
    public static final int NOT_NEW_NEWS = 3;
    public static final int NOT_NEW_ALBUM = 4;
    public static final int NOT_NEW_TOUR = 5;
    public static final int NOT_DEEP_TRACK = 6;
    public static final int NOT_DEEP_VIDEO = 7;
    public static final int NOT_DEEP_NEWS = 8;
    public static final int NOT_DEEP_TOUR = 9;
    public static final int NOT_APP_UPDATE = 10;
    public static final int NOT_GO_HOME = 11;
    /**
     * The chat codes sit apart from the content codes 1 to 11, so chat notifications never replace
     * content ones. Private chat notifications do not use NOT_NEW_PRIVATE_CHAT; they take an id
     * computed from the thread number.
     */
    public static final int NOT_NEW_GLOBAL_CHAT = 200;
    public static final int NOT_NEW_PRIVATE_CHAT = 300;

    /**
     * Storage is a process-wide singleton that holds the live activity, its fragments and the
     * settings helpers, and every handler reads or writes through it. Several cases fetch it again
     * when this reference is null before using it.
     */
    Storage store = Storage.getInstance();

    public SonarFirebaseMessagingServer() {
    }

    /**
     * Picks a whole number from min to max with both ends included. For example, randInt(8000,
     * 120000) gives a delay of 8 to 120 seconds in milliseconds, and randInt(5, 5) always gives 5.
     * If max is less than min, the bound passed to nextInt is zero or negative, and Random throws
     * IllegalArgumentException.
     */
    public static int randInt(int min, int max) {
        // NOTE: Usually this should be a field rather than a method
        // variable so that it is not re-seeded every call.
        Random rand = new Random();

        // nextInt is normally exclusive of the top value,
        // so add 1 to make it inclusive
        int randomNum = rand.nextInt((max - min) + 1) + min;
        return randomNum;
    }

    /**
     * Runs once for each incoming message. The switch on "action" picks one handler, and an
     * exception thrown anywhere inside the switch is printed and dropped, so one bad payload never
     * stops later messages from being handled.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // This helper and its writable database serve the handlers that use dbase (news, videos
        // and tours). The close at the end of the method runs after the switch, whichever case ran
        // and whether or not it threw.
        DBHelper dbHelper = DBHelper.getInstance(getApplicationContext());
        SQLiteDatabase dbase = dbHelper.getWritableDatabase();
        Log.d("SERVER A", "From: " + remoteMessage.getFrom());
        Map<String, String> data = remoteMessage.getData();
        // Logs every key and value in the payload, which shows exactly which fields a message
        // carried when a handler fails on a missing one.
        for (Map.Entry<String, String> entry : data.entrySet()) {
            Log.d("SERVER A", (entry.getKey() + "/" + entry.getValue()));
        }
        Log.e("FIREBASE", "ACTION IS: " + data.get("action"));
        try {
            // A missing "action" key gives parseInt a null, which throws NumberFormatException,
            // and the outer catch drops it. An action number with no case falls to default and
            // does nothing.
            switch (Integer.parseInt(data.get("action"))) {

                // Only starts the sync service, which brings the local database up to date. No
                // notification is shown and no table is written here.
                case 9:
                    Intent serv = new Intent(getApplicationContext(), SynchDBService.class);
                    startService(serv);
                    break;

                // Tour reminder. The notification opens the single-tour screen for tour_id. The
                // tour's Added flag is then set to 0, and if the tours fragment is showing that
                // same tour, it is told on the UI thread that the tour was removed.
                case 10:
                    Intent tour_single = new Intent("com.artistapp.SINGLE_TOUR");
                    tour_single.putExtra("tour_id", Integer.parseInt(data.get("tour_id")));
                    showNotification(tour_single, data.get("title"), data.get("text"), null, NOT_NEW_TOUR_ALARM);
                    DBHelper curDb2 = DBHelper.getInstance(getApplicationContext());
                    SQLiteDatabase mydb1 = dbHelper.getWritableDatabase();
                    // tour_id goes through parseInt before it is joined into the SQL text, so only
                    // a whole number can reach the statement. A non-numeric value throws before
                    // any SQL runs.
                    mydb1.execSQL("UPDATE Tours SET Added=" + 0 + " WHERE Tour_ID=" + Integer.parseInt(data.get("tour_id")));
                    curDb2.close();
                    if (store.getToursFragment() != null) {
                        if (store.getToursFragment().actualTour != null) {
                            // The UI is touched only when the fragment, its current tour and the
                            // main activity all exist and the ids match. Each failed check is
                            // logged under its own message, which shows which condition stopped
                            // the update.
                            if (store.getToursFragment().actualTour.tour_id == Integer.parseInt(data.get("tour_id"))) {
                                // The id is copied into a final local because the anonymous
                                // Runnable can capture only final or effectively final variables.
                                final int tour = Integer.parseInt(data.get("tour_id"));
                                if (store.getMainActivity() != null) {
                                    store.getMainActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            store.getToursFragment().setTourRemoved(tour);
                                        }
                                    });

                                }
                            } else {
                                Log.e("PUSH", "Not the same");
                            }
                        } else {
                            Log.e("PUSH", "Actual is null");
                        }
                    } else {
                        Log.e("PUSH", "Frag is null");
                    }
                    break;
                // Sync request. With doNow equal to 1 the service starts at once. With any other
                // doNow value, or with no doNow key at all, it starts after a random delay of 8 to
                // 120 seconds, so each device that receives the same push picks its own start
                // time.
                case 16:

                    if (data.containsKey("doNow")) {
                        // A non-numeric doNow throws here, so the outer catch drops the message
                        // and no sync starts, not even a delayed one.
                        if (Integer.parseInt(data.get("doNow")) == 1) {
                            final Intent sync = new Intent(getApplicationContext(), SynchDBService.class);
                            startService(sync);
                        } else {

                            // Each schedule call creates its own Timer thread. The task runs off
                            // the main thread and only starts the service.
                            new Timer().schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    Intent sync = new Intent(getApplicationContext(), SynchDBService.class);
                                    startService(sync);
                                }


                            }, randInt(8000, 120000));
                        }
                    } else {
                        new Timer().schedule(new TimerTask() {
                            @Override
                            public void run() {
                                Intent sync = new Intent(getApplicationContext(), SynchDBService.class);
                                startService(sync);
                            }


                        }, randInt(8000, 120000));
                    }
                    break;
                // New album. setWhenLastGenerated(0) resets the stored generation time before the
                // sync service starts. The album notification is posted 7000 ms later from a Timer
                // thread and opens the single-album screen for Album_ID.
                case 17:
                    if (store == null) {
                        store = Storage.getInstance();
                    }
                    store.setWhenLastGenerated(0);
                    Intent curIn1 = new Intent(getApplicationContext(), SynchDBService.class);
                    startService(curIn1);

                    Intent album = new Intent("com.artistapp.SINGLE_ALBUM");
                    album.putExtra("album_id", Integer.parseInt(data.get("Album_ID")));

                    // The intent, title and text are copied into final locals so the TimerTask can
                    // use them after this method has already returned.
                    final Intent finalAlbumIntent = album;
                    final String finalTitle = data.get("title");
                    final String finalText = data.get("text");
                    new Timer().schedule(new TimerTask() {

                        @Override
                        public void run() {
                            showNotification(finalAlbumIntent, finalTitle, finalText, null, NOT_NEW_ALBUM);
                        }

                    }, 7000);

                    break;
                // New news item. The row is inserted into News with Cover_Path made by joining the
                // media base URL to the payload path, and the notification is posted only when the
                // insert succeeds.
                case 18:
                    if (store == null) {
                        store = Storage.getInstance();
                    }
                    store.setWhenLastGenerated(0);
                    ContentValues ne = new ContentValues();
                    ne.put("Title", data.get("Title"));
                    ne.put("Subtitle", data.get("Subtitle"));
                    ne.put("News_ID", Integer.parseInt(data.get("News_ID")));
                    ne.put("Cover_Path", "https://media.example/web/artistapp/" + data.get("Cover_Path"));
                    ne.put("Full_Text_Path", data.get("Text_Path"));
                    // insertOrThrow throws on a conflict such as an existing News_ID. The row is
                    // then written with replace, and the exception is rethrown, so the outer catch
                    // ends the handler and no notification is shown for a news item that already
                    // existed.
                    try {
                        dbase.insertOrThrow("News", null, ne);
                        Intent news = new Intent("com.artistapp.SINGLE_NEWS");
                        news.putExtra("news_id", Integer.parseInt(data.get("News_ID")));
                        showNotification(news, data.get("title"), data.get("text"), null, NOT_NEW_NEWS);
                    } catch (Exception e) {
                        dbase.replace("News", null, ne);
                        Log.e("PUSH", e.toString());
                        e.printStackTrace();
                        throw new RuntimeException(e.toString());
                    }
                    break;
                // New video. The handler stores the video row, then the row linking a track to a
                // video, and then posts a notification that opens the single-video screen for
                // Video_ID. Rated and Sort start at 0.
                case 19:
                    if (store == null) {
                        store = Storage.getInstance();
                    }
                    store.setWhenLastGenerated(0);
                    ContentValues nVid = new ContentValues();
                    nVid.put("Video_ID", Integer.parseInt(data.get("Video_ID")));
                    nVid.put("Title", data.get("Title"));
                    String cpa = "https://media.example/web/artistapp/" + data.get("Cover_Path");
                    String vpa = "https://media.example/web/artistapp/" + data.get("Video_Path");
                    if (data.get("Cover_Path").contains("http")) {
                        cpa = data.get("Cover_Path");
                    }
                    if (data.get("Video_Path").contains("http")) {
                        vpa = data.get("Video_Path");
                    }
                    nVid.put("Cover_Path", cpa);
                    nVid.put("Video_Path", vpa);
                    nVid.put("Explicit", Integer.parseInt(data.get("Explicit")));
                    nVid.put("Rated", 0);
                    nVid.put("Secs", Integer.parseInt(data.get("Secs")));
                    nVid.put("Artist", data.get("Artist"));
                    nVid.put("isOfficial", Integer.parseInt(data.get("Official")));
                    nVid.put("Width", Integer.parseInt(data.get("Width")));
                    nVid.put("Height", Integer.parseInt(data.get("Height")));
                    nVid.put("Sort", 0);
                    // On a conflict the video row is replaced with the new values. The exception
                    // is then rethrown, so the link row and the notification below are skipped.
                    try {
                        dbase.insertOrThrow("Videos", null, nVid);
                    } catch (Exception e) {
                        dbase.replace("Videos", null, nVid);
                        Log.e("PUSH", e.toString());
                        e.printStackTrace();
                        throw new RuntimeException(e.toString());
                    }

                    // Links the video to a track through asso_Track_ID and asso_Video_ID. These
                    // fields are separate from Video_ID above.
                    ContentValues vtT = new ContentValues();
                    vtT.put("Track_ID", Integer.parseInt(data.get("asso_Track_ID")));
                    vtT.put("Video_ID", Integer.parseInt(data.get("asso_Video_ID")));
                    // The link row follows the same pattern, and ll is the new row id returned by
                    // insertOrThrow. If this insert fails, the video row above stays stored but no
                    // notification is posted.
                    try {
                        long ll = dbase.insertOrThrow("VideosToTracks", null, vtT);
                        Log.e("ECHO", "LL:" + ll);
                    } catch (Exception e) {
                        dbase.replace("VideosToTracks", null, vtT);
                        Log.e("PUSH", e.toString());
                        e.printStackTrace();
                        throw new RuntimeException(e.toString());
                    }

                    Intent video = new Intent("com.artistapp.SINGLE_VIDEO");
                    video.putExtra("video_id", Integer.parseInt(data.get("Video_ID")));
                    showNotification(video, data.get("title"), data.get("text"), null, NOT_NEW_VIDEO);
                    break;
                // Promo dialog. The image, texts, outside link and the inner link type and
                // parameter are stored in Storage for the first-start dialog. The dialog is shown
                // on the UI thread if a video fragment exists with nothing playing, or if neither
                // a video fragment nor a chat fragment exists.
                case 21:
                    // innerLink and innerPar are parsed once for this log and again in the call
                    // below, so a non-numeric value stops the handler before the dialog data is
                    // stored.
                    Log.e("PUSH", "FB -> Type: " + Integer.parseInt(data.get("innerLink")) + "Par: " + Integer.parseInt(data.get("innerPar")));
                    store.setUpFirstStartDialogImage(data.get("imageLink"), "", data.get("clickText"), data.get("upperText"), data.get("outLink"),
                            Integer.parseInt(data.get("innerLink")), Integer.parseInt(data.get("innerPar")), this);
                    if (store.getMainActivity() != null) {
                        store.getMainActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (store.getVideoFragment() != null) {
                                    if (store.getVideoFragment().getPlayingVideo() == null) {
                                        store.getMainActivity().showFullFirstStartDialog();
                                    }
                                } else if (store.getChatFragment() == null) {
                                    store.getMainActivity().showFullFirstStartDialog();
                                }
                            }
                        });

                    }

                    break;
                // Friend status change. The values go into the Friends update as bound parameters,
                // not joined into the SQL text. The friends list is reloaded only when the chat
                // fragment exists and its friends view is on.
                case 24://chat
                    DBHelper curDb3 = DBHelper.getInstance(getApplicationContext());
                    SQLiteDatabase mydb2 = curDb3.getWritableDatabase();
                    mydb2.execSQL("UPDATE Friends SET Status=? WHERE User_ID=?", new Object[]{data.get("status"), data.get("user")});
                    curDb3.close();

                    if (store.getMainActivity() != null && store.getChatFragment() != null) {
                        store.getMainActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (store.getChatFragment().isFriendsOn()) {
                                    store.getChatFragment().reloadFriends();
                                }
                            }
                        });
                    }
                    break;

                // Global chat message. It is handled only when the chat-active setting is 1. The
                // message is stored in FullChat, and if it is the user's own message, the matching
                // pending entry is cleared. Then either the open chat view is refreshed or a
                // notification may be posted.
                case 25:
                    //chat
                    if (store.getChatActiveSetting(getApplicationContext()) == 1) {

                        DBHelper curDb = DBHelper.getInstance(getApplicationContext());
                        SQLiteDatabase myDb = curDb.getWritableDatabase();
                        ContentValues nChat = new ContentValues();
                        nChat.put("Msg_ID", Integer.parseInt(data.get("msg_id")));
                        nChat.put("Testo", data.get("text"));
                        nChat.put("ContentUrl", data.get("url"));
                        nChat.put("TimeStamp", data.get("timeStamp"));
                        nChat.put("Sender", Integer.parseInt(data.get("sender")));
                        nChat.put("FromArtist", Integer.parseInt(data.get("fromArtist")));
                        nChat.put("ProfilePic", data.get("profilePic"));
                        nChat.put("SenderName", data.get("senderName"));
                        nChat.put("PicHeight", Integer.parseInt(data.get("picHeight")));
                        nChat.put("PicWidth", Integer.parseInt(data.get("picWidth")));
                        nChat.put("isAd", data.get("isAd"));
                        // insert, unlike insertOrThrow, reports a failure by returning -1 instead
                        // of throwing, so a message that is already stored does not stop the steps
                        // after it.
                        myDb.insert("FullChat", null, nChat);
                        curDb.close();

                        // The user's own messages that come back from the server clear their local
                        // pending copy. The lookup is by text for plain messages and by url when a
                        // url was sent. The boolean tells Storage which of the two is being
                        // matched.
                        if (Integer.parseInt(data.get("sender")) == store.getUserID(getApplicationContext())) {
                            if (data.get("url").equals("")) {
                                store.findAndDeleteGlobalPending(data.get("text"), false);
                            } else {
                                store.findAndDeleteGlobalPending(data.get("url"), true);
                            }

                        }


                        // While the activity and chat fragment are alive, no notification is
                        // posted, even when the global chat view is not the one on screen. In that
                        // case nothing visible happens.
                        if (store.getMainActivity() != null && store.getChatFragment() != null) {
                            store.getMainActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (store.getChatFragment().isGlobalChatOn()) {
                                        store.getChatFragment().reloadGlobalChat();

                                    }
                                }
                            });
                        } else {


                            // The notification text is the Base64-decoded message. An empty result
                            // is replaced by the image label string, and a url that contains
                            // "frame" is replaced by the video label string. The video check runs
                            // last, so it wins when both apply.
                            if (shouldNotifiyPublic(Integer.parseInt(data.get("fromArtist")), getApplicationContext())) {
                                Intent public_chat = new Intent("com.artistapp.GLOBAL_CHAT");
                                public_chat.putExtra("global_chat", true);
                                String tt = new String(Base64.decodeBase64(data.get("text").getBytes()));
                                if (tt.equals("")) {
                                    tt = getApplicationContext().getResources().getString(R.string.immagine_text);
                                }
                                if (data.get("url").contains("frame")) {
                                    tt = getApplicationContext().getResources().getString(R.string.video_text);
                                }
                                showNotification(public_chat, "CHAT", tt, null, NOT_NEW_GLOBAL_CHAT);
                            }
                        }
                    }

                    break;
                // New friend. The row is inserted into Friends, and the friends list is reloaded
                // if it is on screen.
                case 27:
                    //chat
                    DBHelper curDb4 = DBHelper.getInstance(getApplicationContext());
                    SQLiteDatabase mydb4 = curDb4.getWritableDatabase();
                    ContentValues nv = new ContentValues();
                    nv.put("FullName", data.get("name"));
                    nv.put("User_ID", Integer.parseInt(data.get("user")));
                    nv.put("Town", data.get("town"));
                    nv.put("PicPath", data.get("path"));
                    // parseInt throws NumberFormatException for both non-numeric and null input,
                    // so a bad or missing status is stored as 0 instead of ending the handler.
                    try {
                        nv.put("Status", Integer.parseInt(data.get("status")));
                    } catch (NumberFormatException n) {
                        nv.put("Status", 0);
                    }
                    nv.put("Since", data.get("since"));
                    mydb4.insert("Friends", null, nv);
                    curDb4.close();
                    if (store.getMainActivity() != null && store.getChatFragment() != null) {
                        store.getMainActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (store.getChatFragment().isFriendsOn()) {
                                    store.getChatFragment().reloadFriends();

                                }
                            }
                        });
                    }
                    break;
                // Private chat message. When the private-chat setting allows it, the message is
                // stored under a thread keyed by the other party's user id, and then the screens
                // are refreshed or a notification is posted. When the setting does not allow it,
                // the other party is told that private chat is disabled.
                case 31:
                    if (shouldReceivePrivate(Integer.parseInt(data.get("fromArtist")), getApplicationContext())) {
                        //chat
                        DBHelper curDb5 = DBHelper.getInstance(getApplicationContext());
                        SQLiteDatabase mydb5 = curDb5.getWritableDatabase();
                        ContentValues np = new ContentValues();
                        np.put("Msg_ID", Integer.parseInt(data.get("msg_id")));
                        np.put("Testo", data.get("text"));
                        np.put("ContentUrl", data.get("url"));
                        np.put("TimeStamp", data.get("timeStamp"));
                        np.put("Sender", Integer.parseInt(data.get("sender")));
                        np.put("Receiver", Integer.parseInt(data.get("receiver")));
                        np.put("FromArtist", Integer.parseInt(data.get("fromArtist")));
                        np.put("ProfilePic", data.get("profilePic"));
                        np.put("PicHeight", Integer.parseInt(data.get("picHeight")));
                        np.put("PicWidth", Integer.parseInt(data.get("picWidth")));
                        // The thread is always the other person. When the user is the sender, the
                        // thread is the receiver; otherwise it is the sender. For example, with
                        // user id 7, sender 7 and receiver 12 give thread 12, and sender 12 and
                        // receiver 7 also give thread 12.
                        int threadTemp;
                        if (Integer.parseInt(data.get("sender")) == store.getUserID(getApplicationContext())) {
                            np.put("Thread", Integer.parseInt(data.get("receiver")));
                            threadTemp = Integer.parseInt(data.get("receiver"));
                        } else {
                            np.put("Thread", Integer.parseInt(data.get("sender")));
                            threadTemp = Integer.parseInt(data.get("sender"));
                        }

                        Log.e("CHAT-PENDING", "sender: " + Integer.parseInt(data.get("sender")) + " url: " + data.get("url"));
                        // Pending copies of the user's own messages are cleared before the insert.
                        // They are cleared even when the insert below fails as a duplicate.
                        if (Integer.parseInt(data.get("sender")) == store.getUserID(getApplicationContext())) {
                            if (data.get("url").equals("")) {
                                store.findAndDeletePrivatePending(threadTemp, data.get("text"), false);
                            } else {
                                store.findAndDeletePrivatePending(threadTemp, data.get("url"), true);
                            }
                        }
                        boolean inserted = true;
                        // A failed insert, for example a Msg_ID that already exists, only clears
                        // the flag. The handler keeps going so the screens and notification logic
                        // below still run.
                        try {
                            mydb5.insertOrThrow("PrivateChat", null, np);
                        } catch (Exception e) {
                            inserted = false;
                        }
                        final int threadId = threadTemp;
                        // The break statements in this block leave the whole switch. With the
                        // private list on screen, nothing below runs, and when inserted is false
                        // nothing at all happens and the database is left open. With the matching
                        // thread open, the thread is reloaded without a pending row or a
                        // notification.
                        if (store.getMainActivity() != null && store.getChatFragment() != null) {

                            if (store.getChatFragment().isPrivateMainOn()) {
                                Log.e("PRIVATE", "1: " + inserted);
                                if (inserted) {
                                    store.getMainActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The pending row for this thread and the database
                                            // close run on the UI thread, before the list and
                                            // badge are reloaded. In this path the handler has
                                            // already returned by the time they run.
                                            ContentValues pending = new ContentValues();
                                            pending.put("Sender", threadId);
                                            mydb5.insert("PrivatePending", null, pending);
                                            curDb5.close();
                                            store.getChatFragment().reloadPrivateMain();
                                            store.getChatFragment().reloadPrivateBadge();
                                        }
                                    });

                                }
                                break;
                            } else if (store.getChatFragment().isPrivateSingleOn() && store.getChatFragment().isPrivateWithOn() == threadId) {
                                Log.e("PRIVATE", "2");
                                curDb5.close();
                                store.getMainActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        store.getChatFragment().reloadPrivateSingle(store.getPrivateChatByThread(threadId, getApplicationContext()));

                                    }
                                });
                                break;
                            }
                        }
                        // This path is reached when the chat UI is absent, or when neither the
                        // private list nor this message's thread is on screen. It records a
                        // pending row for the thread and updates the badge if the UI exists.
                        Log.e("PRIVATE", "4");
                        ContentValues pending = new ContentValues();
                        pending.put("Sender", threadId);
                        mydb5.insert("PrivatePending", null, pending);
                        curDb5.close();
                        if (store.getMainActivity() != null && store.getChatFragment() != null) {
                            store.getMainActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    store.getChatFragment().reloadPrivateBadge();
                                }
                            });
                        }

                        Intent private_chat = new Intent("com.artistapp.PRIVATE_CHAT");
                        private_chat.putExtra("private_chat", true);
                        private_chat.putExtra("thread", threadId);
                        String tt = new String(Base64.decodeBase64(data.get("text").getBytes()));
                        if (tt.equals("")) {
                            tt = getApplicationContext().getResources().getString(R.string.immagine_text);
                        }
                        if (data.get("url").contains("frame")) {
                            tt = getApplicationContext().getResources().getString(R.string.video_text);
                        }
                        // If the friend lookup throws, for example because the sender is not
                        // stored as a friend, the notification title stays an empty string.
                        String mName = "";
                        try {
                            mName = store.getFriendById(threadId, getApplicationContext()).name;
                        } catch (Exception e) {

                        }

                        // The notification id is 45600 times the thread, so each conversation has
                        // its own notification, and a newer message in the same thread replaces
                        // the older one. For example, thread 3 uses id 136800.
                        showNotification(private_chat, mName, tt, null, 45600 * threadId);
                    } else {
                        // The disabled notice goes to the other party: the sender when someone
                        // else wrote, or the receiver when the echoed message was the user's own.
                        if (Integer.parseInt(data.get("sender")) != store.getUserID(getApplicationContext())) {
                            store.sendPrivateDisabled(Integer.parseInt(data.get("sender")), getApplicationContext());
                        } else {
                            store.sendPrivateDisabled(Integer.parseInt(data.get("receiver")), getApplicationContext());

                        }
                    }
                    break;
                // Stores the new audio ad and records the current time as the moment the audio
                // promo changed. ad_duration is parsed as a long.
                case 35://Audio Ad
                    store.storeNewAudioAd(Integer.parseInt(data.get("ad_id")), data.get("ad_cover"), data.get("ad_link"), data.get("ad_audio"), data.get("ad_owner"), Long.parseLong(data.get("ad_duration")), getApplicationContext());
                    store.updateWhenLastAudioPromoChanged(System.currentTimeMillis(), getApplicationContext());
                    break;
                // Stores the new video ad. Its duration, width and height must parse as ints, or
                // the handler stops before anything is stored.
                case 36://Video ad
                    store.storeNewVideoAd(Integer.parseInt(data.get("ad_id")), Integer.parseInt(data.get("ad_duration")), Integer.parseInt(data.get("ad_width")), Integer.parseInt(data.get("ad_height")), data.get("ad_video"), data.get("ad_link"), data.get("ad_owner"), getApplicationContext());
                    break;
                // Friend removal. A failed delete is caught and logged here, so the database is
                // still closed and the friends list still refreshes. A non-numeric oldFriend
                // throws inside this same try.
                case 38:
                    DBHelper curDb5 = DBHelper.getInstance(getApplicationContext());
                    SQLiteDatabase mydb6 = curDb5.getWritableDatabase();
                    try {
                        mydb6.execSQL("DELETE FROM " + "Friends" + " WHERE " + "User_ID" + "=" + Integer.parseInt(data.get("oldFriend")));
                    } catch (Exception e) {
                        Log.e("FIREBASE", "Exception " + e.toString());
                        e.printStackTrace();
                    }
                    curDb5.close();
                    if (store.getMainActivity() != null && store.getChatFragment() != null) {
                        store.getMainActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (store.getChatFragment().isFriendsOn()) {
                                    store.getChatFragment().reloadFriends();
                                }
                            }
                        });
                    }
                    break;
                // New tour date. WhenStamp is parsed and turned into long, short and numeric date
                // strings plus an HH:mm time. The row is inserted into Tours with Added set to 0,
                // and a notification is posted only for a tour that was not already stored.
                case 40:
                    if (store == null) {
                        store = Storage.getInstance();
                    }
                    store.setWhenLastGenerated(0);
                    SimpleDateFormat df1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    SimpleDateFormat dg1 = new SimpleDateFormat("HH:mm");
                    try {
                        ContentValues curVal = new ContentValues();
                        String zt = data.get("WhenStamp");
                        Log.e("DATER", data.get("WhenStamp") + " -> " + zt);
                        // df1 expects "yyyy-MM-dd HH:mm:ss". A stamp in any other shape makes
                        // parse throw ParseException, which the catch at the end of this case
                        // drops, so nothing is stored.
                        Date dp = df1.parse(zt);
                        String ora = dg1.format(dp);
                        Log.e("DATER", "bis " + df1.format(dp));
                        Calendar c = Calendar.getInstance();
                        c.setTime(dp);
                        // Calendar.MONTH counts from 0, so it indexes the months arrays directly,
                        // while symbolDate adds 1. For the third month, index 2 picks the third
                        // name from each array, and the numeric form shows 3.
                        String fullDate = c.get(Calendar.DAY_OF_MONTH) + " " + getBaseContext().getResources().getStringArray(R.array.months)[c.get(Calendar.MONTH)] + " " + c.get(Calendar.YEAR);
                        String shortDate = c.get(Calendar.DAY_OF_MONTH) + " " + getBaseContext().getResources().getStringArray(R.array.months_short)[c.get(Calendar.MONTH)] + " " + c.get(Calendar.YEAR);
                        String symbolDate = c.get(Calendar.DAY_OF_MONTH) + "/" + (c.get(Calendar.MONTH) + 1) + "/" + c.get(Calendar.YEAR);
                        Log.e("DATER", symbolDate);
                        curVal.put("Tour_ID", Integer.parseInt(data.get("Tour_ID")));
                        curVal.put("WhereA", data.get("Indirizzo_A"));
                        curVal.put("WhereB", data.get("Indirizzo_B"));
                        curVal.put("FullDate", fullDate);
                        curVal.put("ShortDate", shortDate);
                        curVal.put("SymbolDate", symbolDate);
                        curVal.put("Time", ora);
                        curVal.put("Info_Path", "https://media.example/web/artistapp/tourInfo/" + data.get("Info_File_Path"));
                        curVal.put("Buy_Ticket", data.get("BuyLink"));
                        curVal.put("Added", 0);
                        try {
                            dbase.insertOrThrow("Tours", null, curVal);
                            Intent touray = new Intent("com.artistapp.SINGLE_TOUR");
                            touray.putExtra("tour_id", Integer.parseInt(data.get("Tour_ID")));
                            showNotification(touray, data.get("title"), data.get("text"), null, NOT_NEW_TOUR);
                        } catch (Exception e) {

                            // replace overwrites the existing tour with the new values. The
                            // RuntimeException thrown right after is caught by the handler below
                            // it, so this case ends quietly with the row updated and no
                            // notification shown.
                            try {
                                dbase.replace("Tours", null, curVal);
                                Log.e("PUSH", e.toString());
                                e.printStackTrace();
                                throw new RuntimeException(e.toString());
                            } catch (Exception c1) {
                                c1.printStackTrace();
                            }


                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                // Asks for a new audio ad and a new video ad, each through its own helper
                // instance.
                case 41:


                    if (store == null) {
                        store = Storage.getInstance();
                    }

                    SonarmusicAdHelper mm1 = new SonarmusicAdHelper();
                    mm1.requireNewAudioAd(getBaseContext());
                    SonarmusicAdHelper mm2 = new SonarmusicAdHelper();
                    mm2.requireNewVideoAd(getBaseContext());


                    break;
                // Deep-link notifications. Each of these four cases only posts a notification that
                // opens one item by its id, and none of them writes to the database.
                case 42://new Track
                    Intent track = new Intent("com.artistapp.SINGLE_TRACK");
                    track.putExtra("track_id", Integer.parseInt(data.get("Track_ID")));
                    showNotification(track, data.get("title"), data.get("text"), null, NOT_DEEP_TRACK);
                    break;
                case 43://new Video
                    Intent video2 = new Intent("com.artistapp.SINGLE_VIDEO");
                    video2.putExtra("video_id", Integer.parseInt(data.get("Video_ID")));
                    showNotification(video2, data.get("title"), data.get("text"), null, NOT_DEEP_VIDEO);
                    break;
                case 44://new News
                    Intent news2 = new Intent("com.artistapp.SINGLE_NEWS");
                    news2.putExtra("news_id", Integer.parseInt(data.get("News_ID")));
                    showNotification(news2, data.get("title"), data.get("text"), null, NOT_DEEP_NEWS);
                    break;
                case 45://new Tour
                    Intent tour2 = new Intent("com.artistapp.SINGLE_TOUR");
                    tour2.putExtra("tour_id", Integer.parseInt(data.get("Tour_ID")));
                    showNotification(tour2, data.get("title"), data.get("text"), null, NOT_DEEP_TOUR);
                    break;
                // Role-call reply. Any failure, including a missing or non-numeric rolecall_id, is
                // swallowed here without logging.
                case 46:
                    try {

                        if (store == null) {
                            store = Storage.getInstance();
                        }
                        store.sendRoleCallReplyFirebase(Integer.parseInt(data.get("rolecall_id")), getBaseContext());

                    } catch (Exception e) {
                    }
                    break;

                // Update prompt. The store-page notification is shown only when the server's
                // lastVersion is higher than the installed versionCode. For example, lastVersion
                // 42 against installed 40 notifies, while 40 or lower does not.
                case 51:


                    if (store == null) {
                        store = Storage.getInstance();
                    }

                    Uri uri = Uri.parse("market://details?id=com.example.artistapp");
                    final Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    // The flags open the store page in its own document task and keep it out of
                    // the back stack once the user leaves it.
                    goToMarket.addFlags(
                            Intent.FLAG_ACTIVITY_NO_HISTORY |
                                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    PackageInfo info;
                    try {
                        info = getBaseContext().getPackageManager().getPackageInfo(getPackageName(), 0);
                        int versionCode = info.versionCode;
                        if (Integer.parseInt(data.get("lastVersion")) > versionCode) {
                            showNotification(goToMarket, data.get("title"), data.get("text"), null, NOT_APP_UPDATE);
                        }
                    } catch (Exception e) {
                        Log.e("FIREBASE", e.toString());
                        e.printStackTrace();
                    }

                    break;
                // Saves the newest album id sent by the server in Storage through the given
                // context.
                case 52:
                    int lastAlbum = Integer.parseInt(data.get("last_album_id"));
                    Log.e("LAST", "id: " + lastAlbum);
                    if (store == null) {
                        store = Storage.getInstance();
                    }
                    store.setLastAlbumID(lastAlbum, getBaseContext());
                    break;
                // Tells the main activity on the UI thread that private chat is disabled, which is
                // the counterpart of the notice sent by sendPrivateDisabled.
                case 54:

                    if (store.getMainActivity() != null) {
                        store.getMainActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                store.getMainActivity().privateDisabled();
                                Log.e("FIREBASE", "Chat disabled SENT");

                            }
                        });
                    }


                    break;
                // Merch banner. The row is stored with ImageUrl made by joining the media base URL
                // to the payload path. Line_ID becomes MerchAd_ID, the key that the removal action
                // below deletes by.
                case 56:
                    DBHelper curDb8 = DBHelper.getInstance(getApplicationContext());
                    SQLiteDatabase mydb7 = curDb8.getWritableDatabase();
                    ContentValues cv34 = new ContentValues();
                    cv34.put("Album_ID", Integer.parseInt(data.get("Album_ID")));
                    cv34.put("ImageUrl", "https://media.example/web/artistapp/" + data.get("ImageUrl"));
                    cv34.put("ClickUrl", data.get("ClickUrl"));
                    cv34.put("MerchAd_ID", Integer.parseInt(data.get("Line_ID")));
                    mydb7.insert("Merch", null, cv34);
                    curDb8.close();
                    break;
                // Removes merch rows by MerchAd_ID. Line_ID is parsed as an int before it goes
                // into the SQL text.
                case 57:
                    DBHelper curDb89 = DBHelper.getInstance(getApplicationContext());
                    SQLiteDatabase mydb71 = curDb89.getWritableDatabase();
                    mydb71.execSQL("delete from " + "Merch" + " WHERE MerchAd_ID=" + Integer.parseInt(data.get("Line_ID")));
                    curDb89.close();

                    break;

                // Removes a global chat message by Msg_ID. The open chat view is not reloaded
                // here.
                case 58:
                    DBHelper curDb80 = DBHelper.getInstance(getApplicationContext());
                    SQLiteDatabase mydb710 = curDb80.getWritableDatabase();
                    mydb710.execSQL("delete from " + "FullChat" + " WHERE Msg_ID=" + Integer.parseInt(data.get("Line_ID")));
                    curDb80.close();

                    break;

                // Removes a private chat message by Msg_ID. The thread screen is not refreshed
                // either.
                case 59:
                    DBHelper curDb81 = DBHelper.getInstance(getApplicationContext());
                    SQLiteDatabase mydb711 = curDb81.getWritableDatabase();
                    mydb711.execSQL("delete from " + "PrivateChat" + " WHERE Msg_ID=" + Integer.parseInt(data.get("Line_ID")));
                    curDb81.close();

                    break;

                // Shows the payload text as a toast when the main activity is alive. With no
                // activity the message is dropped.
                case 60:
                    final String stringText = data.get("text");
                    if (store.getMainActivity() != null) {
                        store.getMainActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                store.getMainActivity().showGeneralToast(stringText);
                            }
                        });
                    }
                    break;
                // Reset. It deletes every file and folder in the app's data directory except lib,
                // clears the "prefs" preferences with commit, which writes before returning, and
                // then sends the main activity to login.
                case 61:
                    clearApplicationData();
                    SharedPreferences settings = getApplicationContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
                    settings.edit().clear().commit();
                    if (store.getMainActivity() != null) {
                        store.getMainActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                store.getMainActivity().goLogin();
                            }
                        });
                    }
                    break;
                case 62:
                    Intent goHome = new Intent("com.artistapp.HOME");
                    showNotification(goHome, data.get("title"), data.get("text"), null, NOT_GO_HOME);
                    break;
                // Video metadata update. It uses a new DBHelper instead of the shared instance.
                // Strings are bound as parameters, and the numeric fields are parsed before they
                // are joined into the SQL text. Afterwards the generation time is reset and the
                // track and album list is rebuilt.
                case 64:
                    DBHelper curDb88 = new DBHelper(getApplicationContext());
                    SQLiteDatabase mydb72 = curDb88.getWritableDatabase();
                    // A failure inside this block is logged and skipped, so the rebuild below
                    // still runs. The path rule is the same as for new videos: values that contain
                    // "http" are kept as sent.
                    try {
                        String coverPath = "https://media.example/web/artistapp/" + data.get("coverPath");
                        String videoPath = "https://media.example/web/artistapp/" + data.get("videoPath");
                        if (data.get("coverPath").contains("http")) {
                            coverPath = data.get("coverPath");
                        }
                        if (data.get("videoPath").contains("http")) {
                            videoPath = data.get("videoPath");
                        }
                        mydb72.execSQL("UPDATE Videos SET Title=?, Artist=?, Secs=" + Integer.parseInt(data.get("secs")) + ", Explicit=" + Integer.parseInt(data.get("explicit")) + ", Cover_Path=?, Video_Path=?, Height=" + Integer.parseInt(data.get("videoH")) + " WHERE Video_ID=" + Integer.parseInt(data.get("videoID")),
                                new Object[]{data.get("title"), data.get("artist"), coverPath, videoPath});
                    } catch (Exception e) {
                        Log.e("DB", "UPDATE error");
                        e.printStackTrace();

                    }


                    mydb72.close();
                    curDb88.close();
                    store.setWhenLastGenerated(0);
                    store.makeNewTrackAlbumList(getApplicationContext(), null);
                    break;

                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        dbHelper.close();

    }

    /**
     * Builds and posts one auto-cancelling notification with the default notification sound.
     * Tapping it starts the given intent as an activity. The not_code value is both the
     * PendingIntent request code and the notification id, so a later call with the same code
     * replaces the earlier notification.
     */
    private void showNotification(Intent intent, String title, String contentText, Bitmap largeIcon, int not_code) {
        Log.e("NOT", "SHOWN");
        NotificationManager mNotManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        PendingIntent pIntent = null;
        if (intent != null) {
            // The request code is the notification's own code, so each notification slot keeps its
            // extras; FLAG_UPDATE_CURRENT replaces them only for the notification it replaces.
            pIntent = PendingIntent.getActivity(this, not_code, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ico_notifica)
                .setContentTitle(Html.fromHtml(title))
                .setContentText(Html.fromHtml(contentText))
                .setAutoCancel(true)
                .setLargeIcon(largeIcon)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        if (pIntent != null) {
            mBuilder.setContentIntent(pIntent);
        }

        mNotManager.notify(not_code, mBuilder.build());

    }

    /**
     * Maps the chat push setting to a decision: 0 never notifies, 1 always notifies, and 2
     * notifies only for messages with fromArtist equal to 1. Any other setting value leaves the
     * result false.
     */
    private boolean shouldNotifiyPublic(int fromArtist, Context ctx) {
        boolean not = false;
        if (store.getChatPushSetting(ctx) == 0) {
            not = false;
        } else if (store.getChatPushSetting(ctx) == 1) {
            not = true;
        } else if (store.getChatPushSetting(ctx) == 2) {
            if (fromArtist == 1) {
                not = true;
            } else {
                not = false;
            }
        }
        return not;
    }

    /**
     * Uses the same mapping as the public check, but reads the private-chat setting, and the
     * result decides whether a private message is stored at all. A false result leads to the
     * disabled notice.
     */
    private boolean shouldReceivePrivate(int fromArtist, Context ctx) {
        boolean not = false;
        if (store.getPrivateChatSetting(ctx) == 0) {
            not = false;
        } else if (store.getPrivateChatSetting(ctx) == 1) {
            not = true;
        } else if (store.getPrivateChatSetting(ctx) == 2) {
            if (fromArtist == 1) {
                not = true;
            } else {
                not = false;
            }
        }
        return not;
    }

    /**
     * Treats the parent of the cache directory as the app's data directory and removes each entry
     * in it recursively, except the one named lib.
     */
    public void clearApplicationData() {
        File cacheDirectory = Storage.getInstance().getCacheDir();
        File applicationDirectory = new File(cacheDirectory.getParent());
        if (applicationDirectory.exists()) {
            String[] fileNames = applicationDirectory.list();
            for (String fileName : fileNames) {
                if (!fileName.equals("lib")) {
                    deleteDir(new File(applicationDirectory, fileName));
                    Log.i("TAG", "File /data/data/APP_PACKAGE/" + fileName + " DELETED");
                }
            }
        }
    }

    /**
     * Deletes depth-first: every child is deleted before the directory itself, and a plain file is
     * deleted directly. The first child that fails stops the walk and returns false, so the
     * remaining children and the directory stay on disk.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

}
