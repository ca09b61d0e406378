package com.cynovo.mainPackage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.exoplayer.ExoPlayer;
import com.google.firebase.iid.FirebaseInstanceId;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The audio player: the service MainActivity binds, the player screen, its notification, calls, lyrics, radio and promos. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest extends AppScreenTest {

	/**
	 * Track paths from the server start with these bases. The URLs given to addMedia must match
	 * them, or the players cannot open the media.
	 */
	static final String MEDIA = "https://media.example/web/artist/";
	static final String PROMO = "https://app.example/promo/audio_ads/";

	ServiceController<AudioPlayerService> serviceController;
	AudioPlayerService service;

	@Before
	public void setUpPlayer() {
		// The device's media framework: every track lasts 5 s, the promos as the server says
		Host.addMedia(5000, MEDIA + "tracks/59/01.mp3", MEDIA + "tracks/59/02.mp3", MEDIA + "tracks/59/03.mp3",
				MEDIA + "tracks/60/01.mp3", MEDIA + "tracks/60/02.mp3", PROMO + "ad_2.mp3");
		// The 20 s promo is longer than any track, so the promo test plays for its own duration.
		Host.addMedia(20000, PROMO + "ad_1.mp3");
		// The system's part in binding: MainActivity's bindService reaches this service
		serviceController = audioService();
		// This is the instance MainActivity binds to, as the assertSame in the first test checks.
		service = serviceController.get();
		// A promo was just heard: none is due unless a test says so
		store.updateWhenLastAudioPromoHeard(System.currentTimeMillis(), store);
	}

	/** Time passes: the media plays on and the service's 100 ms loop runs. */
	static void play(int ms) {
		// Moving the looper clock also moves ShadowMediaPlayer's position and fires its
		// completions.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** A tap on a row of Home's most listened tracks. */
	void tapTopTrack(int trackId) {
		act.findViewById(R.id.home_top_tracks).performClick();
		// dummy_id_2 is the row that opens the most listened tracks.
		ShadowDialog.getLatestDialog().findViewById(R.id.dummy_id_2).performClick();
		idle();
		ListView list = (ListView) store.getTopHitsFragment().getView().findViewById(R.id.listview_top_hits);
		// The row is found by track id, since the order follows the server's counts.
		tapRow(list, trackId);
	}

	static void tapRow(ListView list, int trackId) {
		for (int i = 0; i < list.getCount(); i++) {
			if (((Track) list.getItemAtPosition(i)).track_id == trackId) {
				list.performItemClick(null, i, i);
				idle();
				return;
			}
		}
		// A missing track fails the test instead of tapping a wrong row.
		fail("no row for track " + trackId);
	}

	View view(int id) {
		return store.getPlayerFragment().getView().findViewById(id);
	}

	String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	void click(int id) {
		view(id).performClick();
		idle();
	}

	int playing() {
		// 0 means nothing loaded; track ids start at 1 here.
		return service.getTrack() == null ? 0 : service.getTrack().track_id;
	}

	MediaPlayer mediaPlayer() {
		return ReflectionHelpers.getField(service.exo_p, "player");
	}

	/** The media framework's buffering report, which the shadow never makes. */
	void buffered(int percent) {
		Host.buffered(mediaPlayer(), percent);
	}

	boolean sounds() {
		return mediaPlayer().isPlaying();
	}

	/** What the service receives from a tap on one of the notification's actions (0 previous, 1 play/pause, 2 next). */
	void notificationAction(int i) {
		Notification n = shadowOf(service).getLastForegroundNotification();
		// Delivers the action's saved intent to the same service with start id 2, as the system
		// would.
		serviceController.withIntent(shadowOf(n.actions[i].actionIntent).getSavedIntent()).startCommand(0, 2);
		idle();
	}

	static boolean recorded(String kind, String... parts) {
		return recorded(kind, 0, parts);
	}

	/** Whether the server has a record of that kind, from the given index on, with these key/value pairs. */
	static boolean recorded(String kind, int from, String... parts) {
		try {
			JSONArray records = Host.records(kind);
			for (int i = from; i < records.length(); i++) {
				boolean all = true;
				for (int j = 0; j < parts.length; j += 2) {
					// Parts come as key/value pairs. optString gives "" for a missing key, so a
					// missing key matches only an expected "".
					all &= parts[j + 1].equals(records.getJSONObject(i).optString(parts[j]));
				}
				if (all) return true;
			}
			return false;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void aTrackTapBindsTheServiceAndStreamsTheTrackWithItsInfoAndLogs() throws Exception {
		launch();
		// Counts are taken before the tap, so newRecord waits for records this test causes.
		int plays = Host.records("plays").length(), listened = Host.records("listened").length();
		tapTopTrack(1);
		assertSame(service, store.getPlayerService());
		assertNotNull(store.getPlayerFragment());
		assertEquals(DataSource.toDataSource(MEDIA + "tracks/59/01.mp3"), shadowOf(mediaPlayer()).getDataSource());
		assertTrue(sounds());

		// 2100 ms into a 5000 ms track: 0:02 done, 2900 ms left shown as -0:02, and the bar at
		// 2100/5000 of 10000 = 4200.
		play(2100);
		assertEquals("Prima Luce", text(R.id.title_song));
		assertEquals("Prima Luce", text(R.id.title_reduced));
		assertEquals(store.getAlbumMapValue(59).title, text(R.id.album_song));
		assertEquals(act.getString(R.string.are_listening), text(R.id.dummy_are_listening));
		assertNotNull(((android.widget.ImageView) view(R.id.coverImage)).getDrawable());
		assertEquals("0:02", text(R.id.track_done));
		assertEquals("-0:02", text(R.id.track_length));
		assertEquals(4200, ((SeekBar) view(R.id.progress_big)).getProgress(), 200);
		assertEquals("1", Host.newRecord("plays", plays).getString("track_id"));

		// The listened time goes with the stop
		click(R.id.close_image);
		JSONObject log = Host.newRecord("listened", listened);
		assertEquals("1", log.getString("track_id"));
		assertEquals("1", log.getString("user_id"));
		// The listened time equals the play time within 100 ms, since the close follows right
		// after.
		assertEquals(2100, log.getLong("millis"), 100);
	}

	@Test
	public void theTopTracksListShowsThePlayingMarkInPlaceOfTheRank() {
		launch();
		tapTopTrack(2);
		ListView list = (ListView) store.getTopHitsFragment().getView().findViewById(R.id.listview_top_hits);
		for (int i = 0; i < list.getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			boolean isPlaying = ((Track) list.getItemAtPosition(i)).track_id == 2;
			assertEquals(isPlaying ? View.VISIBLE : View.GONE, row.findViewById(R.id.gifImage).getVisibility());
			assertEquals(isPlaying ? View.GONE : View.VISIBLE, row.findViewById(R.id.numero_track).getVisibility());
		}
	}

	@Test
	public void controlsPlayPauseNextPreviousEndOfTrackTogglesSmallBigAndClose() {
		launch();
		tapTopTrack(1);
		// Two taps: the first pauses and the second resumes.
		click(R.id.play_pause);
		assertFalse(sounds());
		click(R.id.play_pause);
		assertTrue(sounds());

		// Shuffle starts on (one tap on the shuffler turns it off below), so next is another track
		// of album 59.
		click(R.id.next);
		int second = playing();
		assertEquals(59, service.getTrack().album_id);
		assertNotEquals(1, second);
		assertEquals(service.getTrack().title, text(R.id.title_song));
		click(R.id.previous);
		assertEquals(1, playing());
		// The end of the track starts the next one
		play(5100);
		assertEquals(second, playing());
		assertTrue(sounds());

		click(R.id.shuffler);
		assertFalse(service.isShuffling());
		click(R.id.repeater);
		assertTrue(service.isRepeating());

		// Small: a bar at the bottom, the screen under it usable; a tap on the bar makes it big again
		click(R.id.reduce_image);
		View frame = act.findViewById(R.id.player_frame);
		assertEquals(View.VISIBLE, view(R.id.smallPlayer).getVisibility());
		// 64 dp in pixels, truncated to int.
		assertEquals((int) (64 * act.getResources().getDisplayMetrics().density), frame.getLayoutParams().height);
		click(R.id.smallPlayer);
		assertEquals(View.VISIBLE, view(R.id.bigPlayer).getVisibility());
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, frame.getLayoutParams().height);
		// A screen opened from the player's menu shows with the player made small
		click(R.id.menu);
		pick(act.getString(R.string.opt_go_album));
		assertTrue(store.getPlayerFragment().isReduced());
		assertEquals(StackAction.ALBUM_SINGLE, top().action);

		click(R.id.close_image);
		assertNull(store.getPlayerFragment());
		// Close unbinds and releases the service, removes the player fragment and leaves the
		// foreground.
		assertNull(store.getPlayerService());
		assertNull(act.getSupportFragmentManager().findFragmentById(R.id.player_frame));
		assertFalse(sounds());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void aTrackStartedAfterAPauseIsPlayingForThePlayButtonAndTheList() {
		launch();
		// The pause comes first so that next, not play, is what starts the sound.
		tapTopTrack(1);
		click(R.id.play_pause);
		click(R.id.next);
		assertTrue(sounds());
		// The list under the player marks the new track
		ListView list = (ListView) store.getTopHitsFragment().getView().findViewById(R.id.listview_top_hits);
		int row = 0;
		while (((Track) list.getItemAtPosition(row)).track_id != playing()) row++;
		assertEquals(View.VISIBLE, list.getAdapter().getView(row, null, list).findViewById(R.id.gifImage).getVisibility());
		// The first tap on play pauses it
		click(R.id.play_pause);
		assertFalse(sounds());
	}

	@Test
	public void theNotificationsActionsReachTheServiceAndItsTapShowsThePlayer() {
		launch();
		tapTopTrack(1);
		Notification n = shadowOf(service).getLastForegroundNotification();
		assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals("Prima Luce", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(3, n.actions.length);
		// Actions 0, 1 and 2 (previous, play/pause, next) carry the action strings 20, 30 and 10.
		assertEquals("20", shadowOf(n.actions[0].actionIntent).getSavedIntent().getAction());
		assertEquals("30", shadowOf(n.actions[1].actionIntent).getSavedIntent().getAction());
		assertEquals("10", shadowOf(n.actions[2].actionIntent).getSavedIntent().getAction());

		notificationAction(1);
		assertFalse(sounds());
		notificationAction(1);
		assertTrue(sounds());
		notificationAction(2);
		assertNotEquals(1, playing());
		assertEquals(service.getTrack().title, text(R.id.title_song));
		notificationAction(0);
		assertEquals(1, playing());

		// The tap opens the app on the player, big
		click(R.id.reduce_image);
		Intent tap = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), act.getPackageManager().resolveActivity(tap, 0).activityInfo.name);
		// The notification's intent reaches the running activity as a new intent and makes the
		// player big.
		newIntent(tap);
		assertFalse(store.getPlayerFragment().isReduced());
		assertEquals(View.VISIBLE, view(R.id.bigPlayer).getVisibility());
	}

	@Test
	public void thePlayersAddButtonKeepsTheTrackInMyMusicWithAShortConfirmation() {
		launch();
		tapTopTrack(2);
		Track t = store.getTrackMapValue(2);
		click(R.id.add_to);
		assertTrue(t.isInMyTracks(act));
		assertEquals(View.VISIBLE, view(R.id.toast_layout).getVisibility());
		assertEquals(act.getString(R.string.song_added), text(R.id.toast_text));
		// The confirmation hides within 1 s of looper time.
		play(1000);
		assertEquals(View.GONE, view(R.id.toast_layout).getVisibility());

		click(R.id.add_to);
		assertFalse(t.isInMyTracks(act));
		assertEquals(act.getString(R.string.song_removed), text(R.id.toast_text));

		// The player's menu: the track's options but play
		click(R.id.menu);
		ListView options = options();
		for (int i = 0; i < options.getCount(); i++) {
			// Options are listed as strings, and play must not be among them.
			assertNotEquals(act.getString(R.string.opt_play), options.getItemAtPosition(i));
		}
		pick(act.getString(R.string.opt_add_my_music));
		assertTrue(t.isInMyTracks(act));
		// The player's own icon follows
		assertTrue(shows(store.getPlayerFragment().getView(), R.id.add_to, R.drawable.song_added_player));
	}

	@Test
	public void lyricsInThePlayerShowTheTextAfterTheSplitterOrTheNotAvailableDialog() throws Exception {
		launch();
		tapTopTrack(1);
		click(R.id.lyrics);
		// Lyrics load from the server, so the test waits for them.
		Host.until(() -> view(R.id.lyrics_scroller).getVisibility() == View.VISIBLE);
		String lyrics = text(R.id.lyrics_textview_player);
		assertTrue(lyrics, lyrics.startsWith("Prima luce sul mare"));
		// The server's text is cut at the splitter; the part holding "Testo e musica" must not
		// show.
		assertFalse(lyrics.contains("Testo e musica"));
		back();
		assertEquals(View.GONE, view(R.id.lyrics_scroller).getVisibility());
		// Back closes the lyrics without making the player small.
		assertFalse(store.getPlayerFragment().isReduced());

		// The next track of the album has none
		click(R.id.next);
		// The dialog before the tap is kept, so the wait can tell the new one apart.
		Dialog before = ShadowDialog.getLatestDialog();
		click(R.id.lyrics);
		Host.until(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
		Dialog notAvailable = ShadowDialog.getLatestDialog();
		assertEquals("Testo non disponibile per questo brano", find(notAvailable.getWindow().getDecorView(), TextView.class).getText().toString());
		notAvailable.cancel();
		idle();
		assertEquals(View.GONE, view(R.id.lyrics_scroller).getVisibility());
	}

	@Test
	public void theLyricsScreenListsTheAlbumThenOneTracksLyricsWhoseTitlePlaysIt() throws Exception {
		launch();
		act.showAlbumDialog(store.getAlbumMapValue(59));
		pick(act.getString(R.string.opt_lyrics));
		LyricsFragment lyrics = store.getLyricsFragment();
		ListView list = (ListView) lyrics.getView().findViewById(R.id.lyrics_album_list);
		// Album 59 has three tracks, the same three registered in setUpPlayer.
		assertEquals(3, list.getCount());
		// The stack top under the lyrics, which one back must return to.
		StackAction under = top().action;
		list.performItemClick(null, 0, 0);
		View text = lyrics.getView().findViewById(R.id.lyrics_textview);
		Host.until(() -> lyrics.getView().findViewById(R.id.lyrics_scroller_fragment).getVisibility() == View.VISIBLE);
		assertTrue(((TextView) text).getText().toString().startsWith("Prima luce sul mare"));
		assertEquals(StackAction.LYRICS_TRACK, top().action);

		// Turned with the lyrics shown: they stay over the album's list, and one back closes them
		act = controller.recreate().get();
		idle();
		assertEquals(View.VISIBLE, lyrics.getView().findViewById(R.id.lyrics_scroller_fragment).getVisibility());
		list = (ListView) lyrics.getView().findViewById(R.id.lyrics_album_list);
		assertNull(list.getAdapter().getView(0, null, list).findViewById(R.id.layoutBase));
		back();
		assertEquals(View.GONE, lyrics.getView().findViewById(R.id.lyrics_scroller_fragment).getVisibility());
		assertEquals(under, top().action);
		// Turned on the list: the list stays
		act = controller.recreate().get();
		idle();
		assertEquals(View.GONE, lyrics.getView().findViewById(R.id.lyrics_scroller_fragment).getVisibility());
		assertEquals(under, top().action);
		list = (ListView) lyrics.getView().findViewById(R.id.lyrics_album_list);
		list.performItemClick(null, 0, 0);
		Host.until(() -> lyrics.getView().findViewById(R.id.lyrics_scroller_fragment).getVisibility() == View.VISIBLE);

		// The title plays the shown track, which is track 1 of row 0.
		lyrics.getView().findViewById(R.id.titleTap).performClick();
		idle();
		assertEquals(1, playing());
		assertTrue(sounds());
		// The playing mark follows in the list under the player
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(View.VISIBLE, row.findViewById(R.id.gifImage).getVisibility());

		// The system recreates the screen after its process died: the lyrics screen, which knows no album now, closes with its back arrow
		Bundle state = new Bundle();
		controller.saveInstanceState(state).pause().stop().destroy();
		// controller is reassigned, so later steps and recreates use the rebuilt activity.
		act = (controller = Robolectric.buildActivity(MainActivity.class, act.getIntent()).setup(state)).get();
		idle();
		store.getLyricsFragment().getView().findViewById(R.id.back_image_lyrics).performClick();
		idle();
		assertNull(store.getLyricsFragment());
	}

	@Test
	public void theDrawersRadioRowShufflesTheWholeLibrary() {
		launch();
		// Row 11 is the radio; it starts the player shuffled and keeps section 1.
		drawer(11);
		assertNotNull(store.getPlayerFragment());
		assertTrue(service.isShuffling());
		assertEquals(1, act.section);
		Set<Integer> heard = new HashSet<>();
		for (int i = 0; i < 5; i++) {
			heard.add(playing());
			click(R.id.next);
		}
		// Five nexts over five tracks give all of 1 to 5, so no track came twice.
		assertEquals(Set.of(1, 2, 3, 4, 5), heard);
	}

	@Test
	public void myMusicPlaysItsOwnTracksShuffledFromTheTappedOne() {
		launch();
		store.getTrackMapValue(2).addToMyTracks(store);
		store.getTrackMapValue(4).addToMyTracks(store);
		drawer(8);
		ListView list = (ListView) section().getView().findViewById(R.id.listview_my_music);
		tapRow(list, 4);
		assertEquals(4, playing());
		assertTrue(service.isShuffling());
		click(R.id.next);
		// Only tracks 2 and 4 are in My Music, so after 4 the next is 2.
		assertEquals(2, playing());
	}

	@Test
	public void aCallPausesTheAudioAndTheVideoAndItsEndResumesThem() {
		launch();
		tapTopTrack(1);
		// A video player as the video screen registers it, playing
		VideoFragment video = new VideoFragment(store.getVideoByID(1));
		video.playerVideo = ExoPlayer.Factory.newInstance(2);
		video.playerVideo.setPlayWhenReady(true);

		TelephonyManager phone = (TelephonyManager) act.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		// Idling lets the call-state listener run before the checks.
		idle();
		assertFalse(sounds());
		assertFalse(video.playerVideo.getPlayWhenReady());
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		idle();
		assertTrue(sounds());
		assertEquals(1, playing());
		assertTrue(video.playerVideo.getPlayWhenReady());
	}

	@Test
	public void aPromoDuePlaysBeforeTheTrackWithTheAdLayoutAndANewOneIsStoredFromPush35() throws Exception {
		// 0 puts the last promo at the epoch, so a promo is due.
		store.updateWhenLastAudioPromoHeard(0, store);
		int upstream = Host.records("upstream").length();
		launch();
		// The service asks for a new promo (action 33); the server answers with push 35
		play(200);
		Host.until(() -> recorded("upstream", upstream, "action", "33", "user_id", "1"));
		// The promo is stored only once the queued push is delivered.
		assertTrue(Host.deliverPushes(FirebaseInstanceId.getInstance().getToken(), SonarFirebaseMessagingServer.class) > 0);
		SonarmusicTrackAd promo = store.getStoredAudioAd(store);
		// Either of the server's two promos may come.
		assertTrue(promo.ad_id == 11 || promo.ad_id == 12);

		tapTopTrack(1);
		assertTrue(service.isShowingAd);
		assertEquals(DataSource.toDataSource(promo.track.path), shadowOf(mediaPlayer()).getDataSource());
		// Starting the promo records the current time as the last one heard.
		assertTrue(System.currentTimeMillis() - store.getWhenLastAudioPromoHeard(store) < 60 * 1000);
		assertEquals("Promo Studio", text(R.id.ad_maker));
		assertEquals(act.getString(R.string.ad_from), text(R.id.dummy_are_listening));
		// INVISIBLE, not GONE, so the layout keeps the controls' space.
		assertEquals(View.INVISIBLE, view(R.id.commandBarLayout).getVisibility());
		assertEquals(View.INVISIBLE, view(R.id.next).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.nativeAdLayout).getVisibility());
		Host.until(() -> recorded("upstream", upstream, "action", "71", "ad_id", String.valueOf(promo.ad_id)));

		// No skip, no seek
		notificationAction(2);
		assertTrue(service.isShowingAd);
		buffered(100);
		// Even fully buffered, a drag to 5000 of 10000 leaves the promo at 0 within 100 ms.
		drag(5000);
		assertEquals(0, service.getActualPosition(), 100);

		// The cover opens the promo's link, and the server hears of it
		click(R.id.coverImage);
		Intent link = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("https://www.app.example/promo/" + promo.ad_id, link.getDataString());
		Host.until(() -> recorded("upstream", upstream, "action", "72", "ad_id", String.valueOf(promo.ad_id)));

		// Once the promo's own duration has passed, the tapped track starts with the controls
		// back.
		play((int) promo.track.duration + 100);
		assertFalse(service.isShowingAd);
		assertEquals(1, playing());
		assertTrue(sounds());
		assertEquals("Prima Luce", text(R.id.title_song));
		assertEquals(View.VISIBLE, view(R.id.commandBarLayout).getVisibility());
	}

	@Test
	public void demoActivityIsDeclaredAndShowsNoPlayerWhenNoneIsOn() {
		launch();
		Intent demo = new Intent(act, DemoActivity.class);
		assertNotNull(act.getPackageManager().resolveActivity(demo, 0));
		FragmentActivity shown = Robolectric.buildActivity(DemoActivity.class, demo).setup().get();
		assertEquals(0, ((ViewGroup) shown.findViewById(R.id.fragment_container)).getChildCount());
	}

	// The rules

	/** A user's drag of the big seek bar to a value out of 10000. */
	void drag(int value) {
		// Calls the listener itself with fromUser true, since setProgress alone is not a user's
		// drag.
		SeekBar bar = (SeekBar) view(R.id.progress_big);
		bar.setProgress(value);
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, value, true);
		idle();
	}

	@Test
	public void nextAndPreviousFollowTheShuffleWhenOnAndTheAlbumOrderWhenOff() {
		launch();
		tapTopTrack(1);
		// On: the album shuffled from the tapped track
		click(R.id.next);
		int second = playing();
		click(R.id.next);
		int third = playing();
		assertEquals(Set.of(1, 2, 3), new HashSet<>(Arrays.asList(1, second, third)));
		click(R.id.previous);
		assertEquals(second, playing());
		click(R.id.previous);
		assertEquals(1, playing());
		// Before the first nothing: the player pauses
		click(R.id.previous);
		assertEquals(1, playing());
		assertFalse(sounds());

		// Off: the album's order, with a pause at either end
		click(R.id.shuffler);
		click(R.id.next);
		assertEquals(2, playing());
		click(R.id.next);
		assertEquals(3, playing());
		// At the last track, next keeps track 3 and pauses.
		click(R.id.next);
		assertEquals(3, playing());
		assertFalse(sounds());
		click(R.id.previous);
		assertEquals(2, playing());
	}

	@Test
	public void theEndOfAShuffleGoesToTheNextAlbumOrWithRepeatStartsTheLibraryShuffled() {
		launch();
		tapTopTrack(1);
		click(R.id.next);
		click(R.id.next);
		// Without repeat: the next album
		click(R.id.next);
		// After album 59's three tracks, next goes to track 4 of the next album.
		assertEquals(4, playing());
		click(R.id.repeater);
		click(R.id.next);
		assertEquals(5, playing());
		// With repeat: every track of the library once more, in a new order
		click(R.id.next);
		Set<Integer> heard = new HashSet<>();
		for (int i = 0; i < 5; i++) {
			heard.add(playing());
			assertTrue(sounds());
			click(R.id.next);
		}
		assertEquals(Set.of(1, 2, 3, 4, 5), heard);
	}

	@Test
	public void aSeekReachesOnlyWhatIsBuffered() {
		launch();
		tapTopTrack(1);
		// 40% of 5000 ms = 2000 ms reachable. 3000 of 10000 is 1500 ms and seeks there; 6000 is
		// 3000 ms, beyond the buffer, so the position stays at 1500.
		buffered(40);
		drag(3000);
		assertEquals(1500, service.getActualPosition(), 50);
		drag(6000);
		assertEquals(1500, service.getActualPosition(), 50);
		buffered(100);
		drag(6000);
		assertEquals(3000, service.getActualPosition(), 50);
	}

	@Test
	public void noPromoPlaysWithin12MinutesOfTheLastOne() {
		// 11 minutes ago is inside the 12 minute window, so no promo is due.
		store.updateWhenLastAudioPromoHeard(System.currentTimeMillis() - 11 * 60 * 1000, store);
		launch();
		tapTopTrack(1);
		assertFalse(service.isShowingAd);
		assertEquals(1, playing());
	}
}
