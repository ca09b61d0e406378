package com.cynovo.mainPackage;

import static com.cynovo.mainPackage.Host.get;
import static com.cynovo.mainPackage.Host.postTo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.widget.TextView;


import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The pushes the app handles, each queued at the stand-in server and handed to the push service as the host does. */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppScreenTest {

	/**
	 * The user id the tests post as when acting for the artist. It is also the artist's
	 * private-chat thread id.
	 */
	static final int ARTIST = 2;

	@Before
	public void dropQueued() throws Exception {
		get("https://appserver.example/push/queue?token=" + enc(token()));
	}

	@Test
	public void refreshedTokenIsKeptAndReachesTheServer() throws Exception {
		// After registration, the token is kept in the "prefs" file under "firebase_id".
		registerDevice();
		assertEquals(token(), store.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("firebase_id", null));
	}

	@Test
	public void syncPushesRefreshProfileAndRanks() throws Exception {
		// What changed on the server: the profile, and a vote from the artist's device
		String was = store.getProfileTown(store), town = "Torino-" + System.nanoTime();
		setTown(town);
		post(ARTIST, "sendAndSaveVote", "kind", 3, "release_id", 3, "vote", 5);
		// Action 9 makes the app start the sync service, which runSync then runs the way the
		// system would.
		push("action", 9);
		runSync();
		// Both the town and an average for kind 3, release 3 must arrive before the first average
		// is recorded.
		Host.until(() -> town.equals(store.getProfileTown(store)) && store.getAverage(3, 3) != null);
		Double before = store.getAverage(3, 3);
		// 16 with doNow=1 syncs at once
		post(ARTIST, "sendAndSaveVote", "kind", 3, "release_id", 3, "vote", 1);
		// A second vote of 1 changes the average. The wait passes once the synced value differs
		// from the one before.
		push("action", 16, "doNow", 1);
		runSync();
		Host.until(() -> !before.equals(store.getAverage(3, 3)));
		// The server as it was, for the other tests
		setTown(was);
		// Removes the artist's vote on kind 3, release 3 at the server.
		post(ARTIST, "deleteVote", "kind", 3, "release_id", 3, "vote", 1);
	}

	private void setTown(String town) throws Exception {
		// postTo gets no fields here, so the body is empty and everything travels in the query
		// string. URLEncoder writes a space as '+', which is turned into %20: "San Mauro" becomes
		// "San+Mauro" and then "San%20Mauro".
		postTo("https://musicapp.example/web/apis/update_profile.php?first=1&town=" + enc(town).replace("+", "%20") + "&user=1&artist_ref="
				+ store.getString(R.string.artist_ref));
	}

	@Test
	public void newContentPushesStoreItAndTheirNotificationsOpenIt() throws Exception {
		// Action 18 adds news 3, which becomes the first entry of the news array. A relative
		// Cover_Path gets the media base URL in front of it.
		push("action", 18, "Title", "Terza notizia", "Subtitle", "Sotto", "News_ID", 3, "Cover_Path", "news/2.jpg", "Text_Path", "news/2.txt",
				"title", "Nuova notizia", "text", "Leggi <b>ora</b>");
		News n = store.getNewsArray()[0];
		assertEquals(3, n.newsID);
		assertEquals("Terza notizia", n.title);
		assertEquals("https://media.example/web/artistapp/news/2.jpg", n.cover_path);
		// The notification's tap must start SINGLE_NEWS with news_id 3. The intent is kept so it
		// can be opened at the end of the test.
		Intent news = tap(SonarFirebaseMessagingServer.NOT_NEW_NEWS, "com.artistapp.SINGLE_NEWS", "news_id", 3);
		Notification shown = shadowOf(nm()).getNotification(SonarFirebaseMessagingServer.NOT_NEW_NEWS);
		assertEquals("Nuova notizia", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// The push text's HTML tags are dropped in the notification: "Leggi <b>ora</b>" shows as
		// "Leggi ora".
		assertEquals("Leggi ora", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// Action 19 adds video 4. Its absolute Video_Path is kept as given, the relative cover is
		// prefixed, and asso_Track_ID links it to track 5.
		push("action", 19, "Video_ID", 4, "Title", "Nuovo video", "Cover_Path", "videos/2.jpg", "Video_Path", "https://cdn.example/4.mp4",
				"Explicit", 0, "Secs", 30, "Artist", "Sample Artist", "Official", 0, "Width", 320, "Height", 176,
				"asso_Track_ID", 5, "asso_Video_ID", 4, "title", "Nuovo video", "text", "Guarda");
		Video v = store.getVideoByID(4);
		assertEquals("Nuovo video", v.title);
		assertEquals("https://media.example/web/artistapp/videos/2.jpg", v.cover_path);
		assertEquals("https://cdn.example/4.mp4", v.video_path);
		assertEquals(5, store.getVideoAssociatedTrack(store, 4).track_id);
		tap(SonarFirebaseMessagingServer.NOT_NEW_VIDEO, "com.artistapp.SINGLE_VIDEO", "video_id", 4);

		// Action 40 adds tour 3. WhenStamp is split into a day/month/year string without leading
		// zeros and an hours:minutes time, and a new tour is not marked as added.
		push("action", 40, "WhenStamp", "2031-03-14 20:30:00", "Tour_ID", 3, "Indirizzo_A", "Roma", "Indirizzo_B", "Circo Massimo",
				"Info_File_Path", "2.html", "BuyLink", "tickets.example/3", "title", "Nuova data", "text", "Roma");
		Tour t = store.getTourById(3, store);
		assertEquals("Roma", t.whereA);
		assertEquals("14/3/2031", t.symbolDate);
		assertEquals("20:30", t.time);
		assertEquals("https://media.example/web/artistapp/tourInfo/2.html", t.infoTourPath);
		assertFalse(t.added);
		Intent tour = tap(SonarFirebaseMessagingServer.NOT_NEW_TOUR, "com.artistapp.SINGLE_TOUR", "tour_id", 3);

		// A new album: the sync first, its notification 7 s later
		push("action", 17, "Album_ID", 60, "title", "Nuovo album", "text", "Ascolta");
		// The album push starts the sync first. Host.until's 20 s limit covers the 7 s delay
		// before NOT_NEW_ALBUM appears.
		assertSyncStarted();
		Host.until(() -> shadowOf(nm()).getNotification(SonarFirebaseMessagingServer.NOT_NEW_ALBUM) != null);
		tap(SonarFirebaseMessagingServer.NOT_NEW_ALBUM, "com.artistapp.SINGLE_ALBUM", "album_id", 60);

		// The taps open the new items
		store.setFirstStartDialogShown(store);
		// The news tap intent launches the activity, and the tour intent then arrives in it as a
		// new intent; each leaves its own id as the stack value.
		launch(news);
		assertEquals(StackAction.NEWS_SINGLE, top().action);
		assertEquals("3", top().value);
		newIntent(tour);
		assertEquals(StackAction.TOUR_SINGLE, top().action);
		assertEquals("3", top().value);
	}

	@Test
	public void videoPushForAStoredVideoUpdatesItsVideosRow() throws Exception {
		// Video 3 came with the sync: the push meets its key and the fallback replaces the Videos row
		int news = store.getNewsArray().length;
		push("action", 19, "Video_ID", 3, "Title", "Dietro le quinte (rimontato)", "Cover_Path", "videos/3.jpg", "Video_Path", "videos/3.mp4",
				"Explicit", 0, "Secs", 8, "Artist", "Sample Artist", "Official", 0, "Width", 320, "Height", 176,
				"asso_Track_ID", 5, "asso_Video_ID", 3, "title", "Nuovo video", "text", "Guarda");
		Video v = store.getVideoByID(3);
		assertEquals("Dietro le quinte (rimontato)", v.title);
		assertEquals(8, v.duration);
		// Updating a stored video leaves the number of news items unchanged.
		assertEquals(news, store.getNewsArray().length);
	}

	@Test
	public void pushesForStoredNewsVideoLinksAndToursUpdateThem() throws Exception {
		// News 2, video 1's track link and tour 2 came with the sync: each push meets its key and the fallback replaces the row
		push("action", 18, "Title", "Tour 2031", "Subtitle", "Nuove date", "News_ID", 2, "Cover_Path", "news/2.jpg", "Text_Path", "news/2.txt",
				"title", "Notizia", "text", "Leggi");
		assertEquals("Tour 2031", store.getNewsArray()[0].title);
		// Video_ID 90 differs from asso_Video_ID 1. The assertion checks that video 1's link row
		// now points to track 2.
		push("action", 19, "Video_ID", 90, "Title", "Prima Luce (acustica)", "Cover_Path", "videos/1.jpg", "Video_Path", "videos/1.mp4",
				"Explicit", 0, "Secs", 8, "Artist", "Sample Artist", "Official", 0, "Width", 320, "Height", 176,
				"asso_Track_ID", 2, "asso_Video_ID", 1, "title", "Nuovo video", "text", "Guarda");
		assertEquals(2, store.getVideoAssociatedTrack(store, 1).track_id);
		push("action", 40, "WhenStamp", "2031-03-14 20:30:00", "Tour_ID", 2, "Indirizzo_A", "Napoli", "Indirizzo_B", "Piazza del Plebiscito",
				"Info_File_Path", "2.html", "BuyLink", "tickets.example/2", "title", "Nuova data", "text", "Napoli");
		Tour t = store.getTourById(2, store);
		assertEquals("Napoli", t.whereA);
		assertEquals("14/3/2031", t.symbolDate);
	}

	@Test
	public void linkPushesNotifyWithTheScreenTheyName() throws Exception {
		// {action, id key, id, notification, intent action, extra}
		Object[][] cases = {
				{10, "tour_id", 1, SonarFirebaseMessagingServer.NOT_NEW_TOUR_ALARM, "com.artistapp.SINGLE_TOUR", "tour_id"},
				{42, "Track_ID", 4, SonarFirebaseMessagingServer.NOT_DEEP_TRACK, "com.artistapp.SINGLE_TRACK", "track_id"},
				{43, "Video_ID", 2, SonarFirebaseMessagingServer.NOT_DEEP_VIDEO, "com.artistapp.SINGLE_VIDEO", "video_id"},
				{44, "News_ID", 2, SonarFirebaseMessagingServer.NOT_DEEP_NEWS, "com.artistapp.SINGLE_NEWS", "news_id"},
				{45, "Tour_ID", 2, SonarFirebaseMessagingServer.NOT_DEEP_TOUR, "com.artistapp.SINGLE_TOUR", "tour_id"},
				{62, "x", 0, SonarFirebaseMessagingServer.NOT_GO_HOME, "com.artistapp.HOME", null}};
		// Each push carries its id under the key from its case. Case 62 has no extra name (null),
		// so tap skips the int check for it.
		for (Object[] c : cases) {
			push("action", c[0], c[1], c[2], "title", "Titolo " + c[0], "text", "Testo");
			tap((int) c[3], (String) c[4], (String) c[5], (int) c[2]);
			assertEquals("Titolo " + c[0], shadowOf(nm()).getNotification((int) c[3]).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		}
		// Each case leaves its own notification id, so the manager ends up with one notification
		// per case.
		assertEquals(cases.length, shadowOf(nm()).size());
	}

	@Test
	public void updateNoticeOnlyForANewerVersion() throws Exception {
		int installed = store.getPackageManager().getPackageInfo(store.getPackageName(), 0).versionCode;
		// A lastVersion equal to the installed versionCode leaves no notice, while one higher
		// posts NOT_APP_UPDATE. Its tap opens the store page with ACTION_VIEW.
		push("action", 51, "lastVersion", installed, "title", "Aggiorna", "text", "Nuova versione");
		assertNull(shadowOf(nm()).getNotification(SonarFirebaseMessagingServer.NOT_APP_UPDATE));
		push("action", 51, "lastVersion", installed + 1, "title", "Aggiorna", "text", "Nuova versione");
		Intent market = shadowOf(shadowOf(nm()).getNotification(SonarFirebaseMessagingServer.NOT_APP_UPDATE).contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.example.artistapp", market.getDataString());
	}

	@Test
	public void startupPromoPushShowsUnlessTheChatIsOpen() throws Exception {
		launch();
		// With the main screen up, action 21 shows the promo dialog with the pushed click text and
		// upper text.
		push("action", 21, "imageLink", "https://app.example/promo/p.jpg", "clickText", "Scopri", "upperText", "NOVITA'", "outLink", "",
				"innerLink", 1, "innerPar", 60);
		Dialog promo = ShadowDialog.getLatestDialog();
		assertTrue(promo.isShowing());
		assertEquals("Scopri", ((TextView) promo.findViewById(R.id.middle_textfield)).getText().toString());
		assertEquals("NOVITA'", ((TextView) promo.findViewById(R.id.upper_textfield)).getText().toString());
		promo.dismiss();
		// With the chat section open, a second promo push shows no new dialog, but its click text
		// is still stored.
		drawer(7);
		push("action", 21, "imageLink", "https://app.example/promo/q.jpg", "clickText", "Altro", "upperText", "", "outLink", "",
				"innerLink", 1, "innerPar", 59);
		assertEquals(promo, ShadowDialog.getLatestDialog());
		assertEquals("Altro", store.getFirstStartDialogClickText(store));
	}

	@Test
	public void adPushesAreRequestedStoredAndRollCallAnswered() throws Exception {
		// 41 asks the server for one audio and one video ad; its answers (35, 36) are stored
		push("action", 41);
		// The server answers the ad request with pushes 35 and 36 later, so each poll delivers
		// whatever has been queued since the last one.
		Host.until(() -> {
			deliver();
			return store.getStoredAudioAd(store) != null && store.getStoredVideoAd(store) != null;
		});
		SonarmusicTrackAd audio = store.getStoredAudioAd(store);
		// Each ad's click URL is the promo base followed by its ad_id.
		assertEquals("https://www.app.example/promo/" + audio.ad_id, audio.clickUrl);
		assertTrue(audio.track.path.startsWith("https://app.example/promo/audio_ads/"));
		assertTrue(store.getWhenLastAudioPromoChanged(store) > 0);
		SonarmusicVideoAd video = store.getStoredVideoAd(store);
		assertEquals("https://www.app.example/promo/" + video.ad_id, video.clickUrl);
		assertEquals(320, video.video.width);
		// 46: the roll call is answered upstream
		int rollCall = (int) (System.nanoTime() % 100000);
		push("action", 46, "rolecall_id", rollCall);
		Host.until(() -> upstream("75").stream().anyMatch(r -> r.optString("rolecall_id").equals(String.valueOf(rollCall))));
		// The most recent upstream record with action 75 carries this device's token.
		assertEquals(token(), upstream("75").get(upstream("75").size() - 1).optString("token"));
		// At least one upstream record each with actions 33 and 34 must exist.
		assertTrue(upstream("33").size() > 0 && upstream("34").size() > 0);
	}

	@Test
	public void catalogueEditPushesChangeLastAlbumMerchAndVideo() throws Exception {
		// Action 52 sets the last album by id, and its title is read back from the stored album
		// 59.
		push("action", 52, "last_album_id", 59);
		assertEquals("Primo Album", store.getLastAlbumTitle(store));

		push("action", 56, "Album_ID", 59, "ImageUrl", "merch/1.jpg", "ClickUrl", "https://www.app.example/merch/9", "Line_ID", 9);
		CoverPagerItem[] merch = store.getMerchItems(59, store);
		assertEquals(1, merch.length);
		assertEquals(9, merch[0].merchad_id);
		assertEquals("https://media.example/web/artistapp/merch/1.jpg", merch[0].imageUrl);
		push("action", 57, "Line_ID", 9);
		assertEquals(0, store.getMerchItems(59, store).length);

		// Action 64 edits video 3 in place, using lowercase keys. An explicit value of 1 reads
		// back as true.
		push("action", 64, "videoID", 3, "title", "Dietro le quinte (nuovo)", "artist", "Altro", "secs", 9, "explicit", 1,
				"coverPath", "videos/2.jpg", "videoPath", "https://cdn.example/3.mp4", "videoH", 200);
		Video v = store.getVideoByID(3);
		assertEquals("Dietro le quinte (nuovo)", v.title);
		assertEquals("Altro", v.artist);
		assertEquals(9, v.duration);
		assertTrue(v.explicit);
		assertEquals("https://media.example/web/artistapp/videos/2.jpg", v.cover_path);
		assertEquals("https://cdn.example/3.mp4", v.video_path);
		assertEquals(200, v.height);
	}

	@Test
	public void toastPushThenRemoteWipeBackToLogin() throws Exception {
		launch();
		push("action", 60, "text", "Ciao a tutti");
		assertEquals("Ciao a tutti", ShadowToast.getTextOfLatestToast());

		// The wipe takes the app's own data directory (the cache's parent), never more
		File data = store.getCacheDir().getParentFile();
		assertEquals(data, store.getFilesDir().getParentFile());
		// The data directory lies under java.io.tmpdir, so the wipe below can only reach
		// Robolectric's temporary files.
		assertTrue(data.getPath().startsWith(new File(System.getProperty("java.io.tmpdir")).getPath()));
		File saved = new File(store.getFilesDir(), "salvato.txt");
		assertTrue(saved.createNewFile());
		// Action 61 deletes the saved file, sets the user id to 0, starts the login screen and
		// finishes the activity.
		push("action", 61);
		assertFalse(saved.exists());
		assertEquals(0, store.getUserID(store));
		Intent login = shadowOf(act).getNextStartedActivity();
		assertEquals(ActivityLogin.class.getName(), store.getPackageManager().resolveActivity(login, 0).activityInfo.name);
		assertTrue(act.isFinishing());
	}

	@Test
	public void chatNotificationsFollowPushAndPrivateSettings() throws Exception {
		// Registration links this token to user 1 at the server, so messages for user 1 are queued
		// for this device.
		registerDevice();
		// The settings as the server may have left them: chat on, every public push, every private message
		setPref("chat_active", 1);
		setPref("chat_push", 1);
		setPref("chat_private", 1);
		// Public, chat not on screen: the decoded text, or the label of a picture; the tap opens the chat
		String text = b64("ciao " + System.nanoTime());
		post(ARTIST, "sendGlobalMessage", "text", text, "url", "");
		deliverUntil(() -> rows("FullChat WHERE Testo=?", text) == 1);
		Intent chat = tap(SonarFirebaseMessagingServer.NOT_NEW_GLOBAL_CHAT, "com.artistapp.GLOBAL_CHAT", null, 0);
		assertTrue(chat.getBooleanExtra("global_chat", false));
		Notification n = shadowOf(nm()).getNotification(SonarFirebaseMessagingServer.NOT_NEW_GLOBAL_CHAT);
		assertEquals("CHAT", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// The notification shows the decoded text, not the Base64 form.
		assertEquals(new String(Base64.decodeBase64(text)), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// A message with empty text and an image URL shows the immagine_text label instead.
		post(ARTIST, "sendGlobalMessage", "text", "", "url", "chat/" + System.nanoTime() + ".jpg");
		deliverUntil(() -> store.getString(R.string.immagine_text).equals(shadowOf(nm()).getNotification(SonarFirebaseMessagingServer.NOT_NEW_GLOBAL_CHAT)
				.extras.getCharSequence(Notification.EXTRA_TEXT).toString()));

		// Private, setting 1: stored, pending and notified under its thread
		int other = otherUser();
		String otherDevice = "altro-" + System.nanoTime();
		// The second user gets a device token of their own, so pushes meant for them queue apart
		// from this device's.
		post(other, "sendFirebaseIDToServer", "token", otherDevice);
		String one = b64("privato " + System.nanoTime());
		post(other, "sendPrivateMessage", "receiver", 1, "text", one, "url", "");
		deliverUntil(() -> rows("PrivateChat WHERE Testo=?", one) == 1);
		assertEquals(1, rows("PrivatePending WHERE Sender=?", other));
		// A private thread's notification id is 45600 times the sender's id; for user 2 that is
		// 91200.
		Intent priv = tap(45600 * other, "com.artistapp.PRIVATE_CHAT", "thread", other);
		assertTrue(priv.getBooleanExtra("private_chat", false));

		// Setting 2: the artist only; the other is told that private chat is off (push 54)
		setPref("chat_private", 2);
		String two = b64("rifiutato " + System.nanoTime());
		post(other, "sendPrivateMessage", "receiver", 1, "text", two, "url", "");
		// The refusal is sent to the other user's device, so its queue is read, and emptied, until
		// action 54 appears.
		Host.until(() -> {
			deliver();
			return queuedActions(otherDevice).contains("54");
		});
		assertEquals(0, rows("PrivateChat WHERE Testo=?", two));
		String three = b64("artista " + System.nanoTime());
		// With setting 2, a message from the artist is still stored.
		post(ARTIST, "sendPrivateMessage", "receiver", 1, "text", three, "url", "");
		deliverUntil(() -> rows("PrivateChat WHERE Testo=?", three) == 1);
		// Each conversation's notification opens its own thread
		tap(45600 * ARTIST, "com.artistapp.PRIVATE_CHAT", "thread", ARTIST);
		tap(45600 * other, "com.artistapp.PRIVATE_CHAT", "thread", other);

		// Setting 0: nobody
		setPref("chat_private", 0);
		// Cancelling everything first means any notification counted below comes from this
		// message.
		nm().cancelAll();
		String four = b64("nessuno " + System.nanoTime());
		post(ARTIST, "sendPrivateMessage", "receiver", 1, "text", four, "url", "");
		// The push arrives (deliver returns more than 0), yet nothing is stored and nothing is
		// shown.
		assertTrue(deliver() > 0);
		assertEquals(0, rows("PrivateChat WHERE Testo=?", four));
		assertEquals(0, shadowOf(nm()).size());
	}

	// ---- notifications ----

	private NotificationManager nm() {
		return (NotificationManager) store.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** The intent the notification's tap starts: its action and int extra, answered by MainActivity. */
	private Intent tap(int id, String action, String extra, int value) {
		Notification n = shadowOf(nm()).getNotification(id);
		assertNotNull("notification " + id, n);
		Intent i = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(action, i.getAction());
		if (extra != null) assertEquals(value, i.getIntExtra(extra, -1));
		assertEquals(MainActivity.class.getName(), store.getPackageManager().resolveActivity(i, 0).activityInfo.name);
		return i;
	}

	// ---- the push service and the system, as the host ----

	/** The push client finds the app's handler by the action it declares. */
	@SuppressWarnings("unchecked")
	private static Class<? extends Service> handler(String action) {
		// Looks up the service declared for the action within the app's own package. A missing
		// declaration fails with the action as the message.
		Context app = Storage.getInstance();
		ResolveInfo r = app.getPackageManager().resolveService(new Intent(action).setPackage(app.getPackageName()), 0);
		assertNotNull(action, r);
		try {
			return (Class<? extends Service>) Class.forName(r.serviceInfo.name);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Queues one push for this device at the server and delivers it. */
	private static void push(Object... kv) throws Exception {
		// Keys are appended as given and values are passed through String.valueOf and then
		// encoded; push("action", 9) adds "&action=9".
		StringBuilder url = new StringBuilder("https://appserver.example/push/send?token=" + enc(token()));
		for (int i = 0; i < kv.length; i += 2) url.append('&').append(kv[i]).append('=').append(enc(String.valueOf(kv[i + 1])));
		get(url.toString());
		// At least one push must be handed over, and then idle() runs the main looper before the
		// caller asserts.
		assertTrue(deliver() > 0);
		idle();
	}

	private static int deliver() {
		// Checked exceptions are wrapped in AssertionError, so deliver can be called inside
		// BooleanSupplier lambdas, which cannot throw them.
		try {
			return Host.deliverPushes(token(), handler("com.google.firebase.MESSAGING_EVENT"));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** The token refresh, as the push client starts it: this device becomes user 1's at the server. */
	private void registerDevice() throws Exception {
		// Starts the service declared for the token-refresh action, then polls the server's user
		// records until user 1 lists this token.
		Robolectric.buildService(handler("com.google.firebase.INSTANCE_ID_EVENT")).create().startCommand(0, 1);
		Host.until(() -> {
			try {
				JSONArray users = Host.records("users");
				for (int i = 0; i < users.length(); i++) {
					JSONObject u = users.getJSONObject(i);
					if (u.getInt("user_id") == 1 && u.getJSONArray("tokens").toString().contains(token())) return true;
				}
				return false;
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		// Pushes queued by the registration are dropped, so the test's later deliveries see only
		// its own.
		dropQueued();
	}

	private void assertSyncStarted() {
		Intent started;
		do {
			// Takes started services in order and skips others until SynchDBService appears. An
			// empty list fails the test, and the skipped entries are used up.
			started = shadowOf(store).getNextStartedService();
			assertNotNull("SynchDBService not started", started);
		} while (!SynchDBService.class.getName().equals(started.getComponent().getClassName()));
	}

	/** The system's part: the service the push started runs. */
	private void runSync() {
		assertSyncStarted();
		// The push only asks for the service to start; here it is built and started as the system
		// would.
		Robolectric.buildService(SynchDBService.class).create().startCommand(0, 1);
	}

	// ---- server and database ----

	private java.util.List<JSONObject> upstream(String action) {
		java.util.List<JSONObject> out = new java.util.ArrayList<>();
		try {
			JSONArray all = Host.records("upstream");
			for (int i = 0; i < all.length(); i++) {
				// Keeps the upstream records whose action matches, compared as strings.
				if (all.getJSONObject(i).optString("action").equals(action)) out.add(all.getJSONObject(i));
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		return out;
	}

	/** The actions queued for another device (taken from its queue). */
	private static java.util.List<String> queuedActions(String device) {
		java.util.List<String> out = new java.util.ArrayList<>();
		try {
			JSONArray q = new JSONArray(get("https://appserver.example/push/queue?token=" + enc(device)));
			for (int i = 0; i < q.length(); i++) out.add(q.getJSONObject(i).optString("action"));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		return out;
	}

	private void setPref(String key, int value) {
		// commit() writes the value before returning, so it is in place before the next delivery
		// reads it.
		store.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putInt(key, value).commit();
	}

	private int rows(String tableWhere, Object... args) {
		String[] a = new String[args.length];
		// Arguments are passed as strings for the ? placeholders. The text is appended after
		// SELECT COUNT(*) FROM, for example "FullChat WHERE Testo=?", and an empty cursor counts
		// as 0.
		for (int i = 0; i < args.length; i++) a[i] = String.valueOf(args[i]);
		try (Cursor c = DBHelper.getInstance(store).getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + tableWhere, a)) {
			return c.moveToFirst() ? c.getInt(0) : 0;
		}
	}

	private static String b64(String s) {
		// encodeBase64 with one argument gives unchunked output with no line breaks.
		return new String(Base64.encodeBase64(s.getBytes(StandardCharsets.UTF_8)));
	}

	/** A user who is not the artist, signed up once per server run. */
	private static int otherUser() throws Exception {
		// Signs up on the first call. When the code is not 200 it logs in with the same
		// credentials, and in either case user_id is read as a string and parsed.
		JSONObject r = new JSONObject(postTo("https://app.example/web/apis/v2/add_user.php", "email", "amico.push@app.example", "pwd", "amico123", "name", "Amico"));
		if (r.optInt("code") != 200) {
			r = new JSONObject(postTo("https://app.example/web/apis/v2/login_user.php", "email", "amico.push@app.example", "pwd", "amico123"));
		}
		return Integer.parseInt(r.getString("user_id"));
	}

	private static String enc(String s) throws Exception {
		// Form encoding, so spaces come out as '+'.
		return URLEncoder.encode(s, "UTF-8");
	}
}
