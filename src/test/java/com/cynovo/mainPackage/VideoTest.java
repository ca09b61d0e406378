package com.cynovo.mainPackage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.TextureView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The video section, its search, the player over the sections and the promo before a video, from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class VideoTest extends AppScreenTest {

	// The media framework's players, in the order the app makes them
	private final List<MediaPlayer> players = new ArrayList<>();

	@Before
	public void media() {
		// Each listed video gets 5000 ms of media, under its path and its "?720" variant, so
		// play(6000) always runs past an end.
		for (Video v : store.getOfficialVideoArray()) Host.addMedia(5000, v.video_path, v.video_path + "?720");
		for (Video v : store.getNonOfficialVideoArray()) Host.addMedia(5000, v.video_path, v.video_path + "?720");
		// Every MediaPlayer the app makes lands here. An unchanged size shows that no new player
		// was made, and the last entry belongs to the current video.
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(mp));
	}

	/** Time passes: the player plays on and the app's 100 ms loop follows it. */
	private static void play(long ms) {
		// Advances the main looper's clock and runs whatever the app posted within that span.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private VideoFragment video() {
		return store.getVideoFragment();
	}

	private void tap(int id) {
		video().getView().findViewById(id).performClick();
		idle();
	}

	private void openRow(int position) {
		((ListView) act.findViewById(R.id.video_list)).performItemClick(null, position, position);
		idle();
	}

	/** The compositor's part: the player's TextureView gets its surface, and the video starts on it. */
	private void surface() {
		TextureView view = (TextureView) video().getView().findViewById(R.id.textureView);
		// Called directly because no compositor runs under Robolectric; the tests repeat it after
		// every switch to another video.
		view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 176);
		idle();
	}

	/** The media framework reports how much of the playing video is buffered. */
	private void buffered(int percent) {
		// The newest player belongs to the video opened last.
		Host.buffered(players.get(players.size() - 1), percent);
	}

	/** The user's finger moves the bar: the thumb goes there and the bar reports a change from the user. */
	private static void drag(SeekBar bar, int progress) {
		bar.setProgress(progress);
		// setProgress alone reports fromUser false; only this second call is marked as the user's.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
		idle();
	}

	private long position() {
		return video().playerVideo.getCurrentPosition();
	}

	@Test
	public void sectionListsOfficialAndOtherVideosAndATapPlaysOne() {
		launch();
		drawer(6);
		ListView list = (ListView) act.findViewById(R.id.video_list);
		// The official tab holds two videos with id 2 first; the other tab holds only id 3.
		assertEquals(2, list.getCount());
		assertEquals(2, ((Video) list.getItemAtPosition(0)).video_id);
		act.findViewById(R.id.video_tab_other).performClick();
		assertEquals(1, list.getCount());
		assertEquals(3, ((Video) list.getItemAtPosition(0)).video_id);
		list.getAdapter().getView(0, null, list).findViewById(R.id.share_video).performClick();
		assertEquals(act.getString(R.string.opt_vote), options().getItemAtPosition(1));
		ShadowDialog.getLatestDialog().dismiss();

		openRow(0);
		assertNotNull(video());
		assertEquals(3, video().getPlayingVideoID());
		assertEquals("Dietro le quinte", ((TextView) video().getView().findViewById(R.id.videoTitle)).getText().toString());
		assertEquals(StackAction.VIDEO_SINGLE, top().action);
		assertEquals("3", top().value);
		play(1000);
		assertTrue(position() > 0);
		assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.video_histo).getVisibility());

		// The system recreates the screen after its process died, the player shown: a tap plays again
		Bundle state = new Bundle();
		// The old activity is torn down with its saved state and a new one is built from that
		// Bundle, so every view must be looked up again from the new act.
		controller.saveInstanceState(state).pause().stop().destroy();
		act = (controller = Robolectric.buildActivity(MainActivity.class, act.getIntent()).setup(state)).get();
		idle();
		list = (ListView) act.findViewById(R.id.video_list);
		openRow(0);
		assertEquals(((Video) list.getItemAtPosition(0)).video_id, video().getPlayingVideoID());
	}

	@Test
	public void searchOpensTheFoundVideoAndKeepsItInTheHistory() throws Exception {
		launch();
		drawer(6);
		act.findViewById(R.id.video_search).performClick();
		assertEquals(StackAction.VIDEO_SEARCH, top().action);
		ListView results = (ListView) act.findViewById(R.id.video_search_list);
		assertEquals(0, results.getCount());
		EditText field = (EditText) act.findViewById(R.id.video_search_field);
		field.setText("nessuno");
		// Search results arrive later, so the test waits for them instead of asserting at once.
		Host.until(() -> act.findViewById(R.id.video_search_none).getVisibility() == View.VISIBLE);
		field.setText("ritorno");
		Host.until(() -> results.getCount() == 1);
		results.performItemClick(null, 0, 0);
		idle();
		assertEquals(2, video().getPlayingVideoID());
		assertEquals(StackAction.VIDEO_SINGLE, top().action);
		back();
		// Back from a player opened by search shrinks it and returns to the search, not to the
		// section.
		assertTrue(video().isReduced);
		assertEquals(StackAction.VIDEO_SEARCH, top().action);

		field.setText("luce");
		Host.until(() -> results.getCount() == 1 && "Prima Luce (video ufficiale)".equals(results.getItemAtPosition(0)));
		results.performItemClick(null, 0, 0);
		idle();
		assertEquals(1, video().getPlayingVideoID());
		assertFalse(video().isReduced);
		back();

		// The history: the picks, newest first, then the row that deletes them all
		act.findViewById(R.id.video_search_clear).performClick();
		// Two picks plus the delete-all row.
		assertEquals(3, results.getCount());
		assertEquals("Prima Luce (video ufficiale)", results.getItemAtPosition(0));
		assertEquals("Ritorno (live)", results.getItemAtPosition(1));
		results.getAdapter().getView(1, null, results).findViewById(R.id.deleteHistory).performClick();
		assertEquals(2, results.getCount());
		// After one pick is deleted, row 1 is the delete-all row.
		results.performItemClick(null, 1, 1);
		assertEquals(0, results.getCount());
		assertEquals(0, store.getVideoSearches(act).length);

		back();
		assertEquals(View.GONE, act.findViewById(R.id.video_search_layout).getVisibility());
		assertEquals(StackAction.VIDEO_MAIN, top().action);
	}

	@Test
	public void playerPlaysOnSkipsShrinksGoesFullscreenShowsLyricsClosesAndLogs() throws Exception {
		launch();
		drawer(6);
		openRow(0);
		tap(R.id.play_pause_video);
		assertFalse(video().playerVideo.getPlayWhenReady());
		tap(R.id.play_pause_video);
		assertTrue(video().playerVideo.getPlayWhenReady());

		// At the end the next video of the list starts; previous and next move along it
		play(6000);
		assertEquals(1, video().getPlayingVideoID());
		surface();
		tap(R.id.previous_video);
		assertEquals(2, video().getPlayingVideoID());
		surface();
		tap(R.id.next_video);
		assertEquals(1, video().getPlayingVideoID());
		surface();
		ListView under = (ListView) video().getView().findViewById(R.id.single_video_list);
		assertEquals(2, under.getCount());
		assertEquals(View.VISIBLE, under.getAdapter().getView(1, null, under).findViewById(R.id.video_histo).getVisibility());

		// Small in a corner, without its back entry, then full again
		tap(R.id.videoSmallifier);
		assertTrue(video().isReduced);
		assertEquals(View.GONE, under.getVisibility());
		assertEquals(StackAction.VIDEO_MAIN, top().action);
		video().getView().findViewById(R.id.textureView).performClick();
		assertFalse(video().isReduced);
		assertEquals(StackAction.VIDEO_SINGLE, top().action);

		tap(R.id.video_resize);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, act.getRequestedOrientation());
		// The forced landscape is lifted again within 1600 ms.
		play(1600);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, act.getRequestedOrientation());
		// Turned, the screen is made again around the same player, without the system bars; paused, it stays so
		VideoFragment player = video();
		tap(R.id.play_pause_video);
		// Landscape qualifiers, then a configuration change; assertSame below proves the same
		// fragment instance survives it.
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();
		act = controller.get();
		idle();
		assertSame(player, act.getSupportFragmentManager().findFragmentById(R.id.video_frame));
		assertEquals(1, video().getPlayingVideoID());
		assertNotEquals(0, act.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
		surface();
		assertFalse(video().playerVideo.getPlayWhenReady());
		tap(R.id.play_pause_video);

		// Lyrics over the video; back closes them first
		new LyricsGetAsync(store.getTrackMapValue(1), true, act).execute();
		Host.until(() -> video().lyricsVisibility() == View.VISIBLE);
		back();
		assertEquals(View.GONE, video().lyricsVisibility());
		assertFalse(video().isReduced);

		tap(R.id.videoCloser);
		assertNull(video());
		// Closing must stop the 100 ms progress loop, or it would keep running for a fragment that
		// is no longer shown.
		assertFalse(player.handlerProgressVideo.hasMessagesOrCallbacks());
		assertEquals(0, act.getWindow().getDecorView().getSystemUiVisibility());
		assertNull(act.getSupportFragmentManager().findFragmentById(R.id.video_frame));
		assertEquals(StackAction.VIDEO_MAIN, top().action);

		// Watch times and starts reach the server, which ranks the watched videos by starts
		Set<Integer> watched = new HashSet<>();
		// watched lives outside the lambda, so ids found in earlier polls are kept between tries.
		Host.until(() -> {
			try {
				JSONArray logs = Host.records("watch");
				for (int i = 0; i < logs.length(); i++) watched.add(logs.getJSONObject(i).getInt("video_id"));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			return watched.contains(1) && watched.contains(2);
		});
		// get throws TimeoutException after 20 s instead of hanging the run.
		new SynchRanksAverages(store).execute().get(20, TimeUnit.SECONDS);
		Set<Integer> ranked = new HashSet<>();
		for (TopItem item : store.getTopWatchedVideos(act)) ranked.add(item.v.video_id);
		assertTrue(ranked.contains(1) && ranked.contains(2));
	}

	@Test
	public void promoIsAskedBeforeAVideoOnceIn15MinutesAndTheVideoPlaysWhenItDoesNotFill() {
		// At 720p, video 2 lasts 40 s, so the next promo is prepared only after about 5 s: at 6 s
		// played, 34 s remain, under the 35 s mark. With the 5 s default it would be prepared at
		// once, and the null check after the promo would fail.
		Host.addMedia(40000, store.getVideoByID(2).video_path + "?720");
		launch();
		drawer(6);
		// 0 means no promo was ever shown.
		assertEquals(0, store.getWhenLastVideoPromoShown(act));
		((ListView) act.findViewById(R.id.video_list)).performItemClick(null, 0, 0);
		View adFrame = act.findViewById(R.id.ad_frame);
		assertEquals(View.VISIBLE, adFrame.getVisibility());
		assertTrue(video().isShowingAd);
		assertFalse(video().playerVideo.getPlayWhenReady());
		long shown = store.getWhenLastVideoPromoShown(act);
		assertNotEquals(0, shown);
		act.onBackPressed();
		assertFalse(video().isReduced);

		idle();
		assertEquals(View.GONE, adFrame.getVisibility());
		assertFalse(video().isShowingAd);
		assertTrue(video().playerVideo.getPlayWhenReady());
		assertNull(act.imaPlayer);

		// 35 s before the end the next promo is prepared
		play(6000);
		assertNotNull(act.imaPlayer);
		assertTrue(act.imaRecreated);

		// Within 15 minutes no promo; after them the prepared one is asked
		tap(R.id.next_video);
		assertEquals(View.GONE, adFrame.getVisibility());
		assertFalse(video().isShowingAd);
		assertEquals(shown, store.getWhenLastVideoPromoShown(act));
		// Moving the time back by 16 * 60 * 1000 = 960000 ms puts the last promo outside the
		// 15-minute window.
		store.updateWhenLastVideoPromoShown(shown - 16 * 60 * 1000, act);
		video().getView().findViewById(R.id.previous_video).performClick();
		assertEquals(2, video().getPlayingVideoID());
		assertEquals(View.VISIBLE, adFrame.getVisibility());
		idle();
		assertEquals(View.GONE, adFrame.getVisibility());
		assertTrue(video().playerVideo.getPlayWhenReady());
		assertNull(act.imaPlayer);
	}

	@Test
	public void previousAndNextStayWithinTheList() {
		launch();
		drawer(6);
		openRow(0);
		play(3000);
		int made = players.size();
		// Between 2 and 10 s previous starts the video again; under 2 s the first video has none before it
		tap(R.id.previous_video);
		assertEquals(2, video().getPlayingVideoID());
		assertTrue(position() < 1000);
		tap(R.id.previous_video);
		assertEquals(2, video().getPlayingVideoID());
		// An unchanged count shows that previous at the first video made no new player.
		assertEquals(made, players.size());

		tap(R.id.next_video);
		assertEquals(1, video().getPlayingVideoID());
		surface();
		made = players.size();
		tap(R.id.next_video);
		assertEquals(1, video().getPlayingVideoID());
		// Next at the last video does nothing; at its end, playback stays at 5000 and no other
		// player is made.
		play(6000);
		assertEquals(1, video().getPlayingVideoID());
		assertEquals(5000, position());
		assertEquals(made, players.size());
	}

	@Test
	public void aVideoPickedFromTheListUnderThePlayerBecomesThePlayingOne() throws Exception {
		launch();
		drawer(6);
		openRow(0);
		ListView under = (ListView) video().getView().findViewById(R.id.single_video_list);
		under.performItemClick(null, 1, 1);
		idle();
		assertEquals(1, video().getPlayingVideoID());
		surface();
		play(1000);
		// Previous logs the picked video's watch time and goes to the one before it in the list
		int logs = Host.records("watch").length();
		tap(R.id.previous_video);
		assertEquals(2, video().getPlayingVideoID());
		assertEquals(1, Host.newRecord("watch", logs).getInt("video_id"));
	}

	@Test
	public void aForwardSeekIsNotSubtractedAfterARestartNorFromTheNextVideosWatchTime() throws Exception {
		launch();
		drawer(6);
		openRow(0);
		play(500);
		buffered(100);
		SeekBar bar = (SeekBar) video().getView().findViewById(R.id.progressVideo);
		// The bar spans 0 to 10000 over the whole video: 6000 is 3000 ms of 5000, inside the 2 to
		// 10 s restart range.
		drag(bar, 6000);
		int logs = Host.records("watch").length();
		// Previous between 2 and 10 s restarts the video: its next log counts from there
		tap(R.id.previous_video);
		play(1000);
		drag(bar, 8000);
		tap(R.id.next_video);
		JSONObject log = Host.newRecord("watch", logs + 1);
		assertEquals(2, log.getInt("video_id"));
		// Only the 1000 ms played since the restart counts, not the jump made by the 8000 drag;
		// 100 ms of slack.
		assertEquals(1000, log.getLong("millis"), 100);
		surface();
		play(1000);
		tap(R.id.videoCloser);
		log = Host.newRecord("watch", logs + 2);
		assertEquals(1, log.getInt("video_id"));
		// The next video's log counts from that video's own start: again 1000 ms.
		assertEquals(1000, log.getLong("millis"), 100);
	}

	@Test
	public void seekGoesOnlyWithinWhatIsBuffered() {
		launch();
		drawer(6);
		openRow(0);
		play(500);
		SeekBar bar = (SeekBar) video().getView().findViewById(R.id.progressVideo);
		// 40 % of 5000 ms buffers up to 2000 ms.
		buffered(40);
		// The user drags to 60 %: beyond the buffer, the playhead stays
		drag(bar, 6000);
		assertTrue(position() < 1000);
		// 3000 is 30 %, i.e. 1500 ms, which is inside the buffer, so the playhead moves there.
		drag(bar, 3000);
		assertTrue(position() >= 1500 && position() < 2000);
	}
}
