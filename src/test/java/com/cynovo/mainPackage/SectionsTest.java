/*
 * Drives the app's drawer sections under Robolectric, using launch() and drawer(n) inherited from
 * AppScreenTest, then clicks through the current section's views. It checks the views, the
 * navigation stack's top entry, the store and the intents the activity starts. Each click helper
 * idles the main looper afterwards, so work the click posts has run before the asserts. There are
 * two kinds of wait: frames() advances the virtual clock and also sleeps for real, so Glide loads
 * and uploads on other threads can land, while Host.until is used for text that comes from the
 * server. The DeviceWallpaper shadow keeps the last bitmap handed to the wallpaper service in a
 * static field that all tests in this class share.
 */
package com.cynovo.mainPackage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The sections from the drawer: last album (wallpapers, eCards), My Music, News, Tours with their reminders. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = SectionsTest.DeviceWallpaper.class)
public class SectionsTest extends AppScreenTest {

	/** The phone's wallpaper service (Robolectric 4.18.1's own shadow needs an API 36 class, absent on sdk 35). */
	@Implements(WallpaperManager.class)
	public static class DeviceWallpaper {
		/**
		 * Last bitmap passed to setBitmap; being static it outlives a test, so a test must clear
		 * it before waiting on it.
		 */
		static Bitmap wallpaper;

		/**
		 * Fixed desired size of 360 by 640 reported to the app; wallpaperIsSetAsThePhonesWallpaper
		 * expects a bitmap of exactly this size back.
		 */
		@Implementation
		protected int getDesiredMinimumWidth() {
			return 360;
		}

		@Implementation
		protected int getDesiredMinimumHeight() {
			return 640;
		}

		/**
		 * Only records the bitmap, so a test can inspect what the app produced.
		 */
		@Implementation
		protected void setBitmap(Bitmap b) {
			wallpaper = b;
		}
	}

	/**
	 * Base that the viewer's wallpaper loads are expected under, with walls/1.jpg to walls/3.jpg
	 * appended.
	 */
	static final String ARTIST = "https://artist-app.example/web/artist/";

	/**
	 * Searches only the current section fragment's view, so ids of dialogs or of other sections
	 * give null here and fail in text() or click().
	 */
	private View view(int id) {
		return section().getView().findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private void click(int id) {
		view(id).performClick();
		idle();
	}

	/**
	 * Builds the row view through the adapter and passes position as both position and id, so a
	 * row works even if it is not laid out on screen.
	 */
	private static void click(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		idle();
	}

	/** Time passes frame by frame (layout, Glide's loads) until the condition holds. */
	private static void frames(BooleanSupplier condition) throws InterruptedException {
		// Each round gives 50 ms of looper time, so delayed main-thread work runs, then 50 ms of
		// real sleep, so background threads can deliver; the message counts looper time only, 400
		// × 50 ms = 20 s.
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.getAsBoolean()) return;
			Thread.sleep(50);
		}
		throw new AssertionError("not reached in 20 s");
	}

	/**
	 * Waits until the activity has started something, then takes it off the queue; peek leaves it
	 * in place, so the get that follows still finds it.
	 */
	private Intent started() throws InterruptedException {
		frames(() -> shadowOf(act).peekNextStartedActivity() != null);
		return shadowOf(act).getNextStartedActivity();
	}

	/**
	 * Unwraps a share chooser, checks both layers, and returns the inner SEND intent whose extras
	 * carry the shared text.
	 */
	private static Intent shared(Intent chooser) {
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send;
	}

	// ---- Last album ----

	/** The wallpaper the viewer loads (Glide keeps its request on the view). */
	private String shownWallpaper() {
		// Reads the private model field of the request object Glide keeps as the view's tag, which
		// is what it was asked to load; this fails if no load has been set on the view.
		return ReflectionHelpers.getField(view(R.id.current_wallpaper).getTag(), "model");
	}

	/**
	 * Sends down, a move at the midpoint and up, 10 ms apart at y 100; a toX smaller than fromX is
	 * a leftward swipe, which the arrows test expects to move to the next picture.
	 */
	private void swipe(float fromX, float toX) {
		View v = view(R.id.current_wallpaper);
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 100, 0));
		idle();
	}

	@Test
	public void lastAlbumShowsItsTitleAndOpensItsPageAndLyrics() {
		launch();
		// Drawer key 2 opens the last album section.
		drawer(2);
		assertTrue(section() instanceof LastAlbumFragment);
		assertEquals("Nuove Strade", text(R.id.dummy_last_album_title));

		// Both items open the album page with value 60, and back must return to this section each
		// time.
		for (int item : new int[]{R.id.item_1, R.id.item_4}) {
			click(item);
			assertEquals(StackAction.ALBUM_SINGLE, top().action);
			assertEquals("60", top().value);
			assertEquals(View.VISIBLE, act.findViewById(R.id.disco_album_page).getVisibility());
			back();
			assertEquals(StackAction.ESSENZA_MAIN, top().action);
			assertTrue(section() instanceof LastAlbumFragment);
		}

		// The store holds the lyrics fragment only while it is shown, so back leaves it null.
		click(R.id.item_5);
		assertEquals(StackAction.LYRICS_ALBUM, top().action);
		assertEquals("60", top().value);
		assertNotNull(store.getLyricsFragment());
		back();
		assertNull(store.getLyricsFragment());
		assertEquals(StackAction.ESSENZA_MAIN, top().action);
	}

	@Test
	public void wallpaperIsSetAsThePhonesWallpaper() throws Exception {
		launch();
		drawer(2);
		click(R.id.item_2);
		assertEquals(View.VISIBLE, view(R.id.wallpapers_layout).getVisibility());
		assertEquals(ARTIST + "walls/1.jpg", shownWallpaper());
		click(R.id.next_wallpaper);
		assertEquals(ARTIST + "walls/2.jpg", shownWallpaper());

		click(R.id.wallpaper_set_text);
		// Cleared after the click so the wait passes only on a bitmap from this click, not one
		// left by an earlier test; this works only because the bitmap arrives after the click's
		// own idle().
		DeviceWallpaper.wallpaper = null;
		frames(() -> DeviceWallpaper.wallpaper != null);
		assertEquals(act.getString(R.string.toast_wallpaper_set), ShadowToast.getTextOfLatestToast());
		// The picture sits unscaled in the middle of the wallpaper the phone asks for
		Bitmap set = DeviceWallpaper.wallpaper;
		assertEquals(360, set.getWidth());
		assertEquals(640, set.getHeight());
		Bitmap wall;
		// The file on disk that the server serves as walls/2.jpg, read here to compare pixels.
		try (InputStream in = new FileInputStream("stubs/server/data/artist/walls/2.jpg")) {
			wall = BitmapFactory.decodeStream(in);
		}
		// Picture pixel (90, 160) is expected at wallpaper pixel (180, 320), the centre of 360 ×
		// 640, which is an offset of 90 and 160 at scale 1. Shifts 0, 8 and 16 compare blue, green
		// and red, skipping alpha, each within 8: RGB 565 keeps 5 or 6 bits per channel and so
		// loses up to 7 in the low bits.
		int a = wall.getPixel(90, 160), b = set.getPixel(180, 320);
		// Glide decodes as RGB 565
		for (int shift = 0; shift < 24; shift += 8) assertEquals(a >> shift & 255, b >> shift & 255, 8);
		// A corner outside the centred picture stays fully transparent, which is 0 in ARGB.
		assertEquals(0, set.getPixel(10, 10));
		// A phone lets only apps that ask for it set the wallpaper
		String[] asked = act.getPackageManager().getPackageInfo(act.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
		assertTrue(java.util.Arrays.asList(asked).contains(android.Manifest.permission.SET_WALLPAPER));

		// Back closes the viewer and puts the section's main entry on top of the stack again.
		back();
		assertEquals(View.GONE, view(R.id.wallpapers_layout).getVisibility());
		assertEquals(StackAction.ESSENZA_MAIN, top().action);
	}

	@Test
	public void wallpapersStopAtBothEndsWithArrowsAndSwipes() {
		launch();
		drawer(2);
		click(R.id.item_2);
		// Trace: starting at 1, prev and a rightward swipe both stay on 1; next goes to 2 and a
		// leftward swipe to 3; next and a leftward swipe both stay on 3; a rightward swipe returns
		// to 2.
		click(R.id.prev_wallpaper);
		swipe(50, 400);
		assertEquals(ARTIST + "walls/1.jpg", shownWallpaper());
		click(R.id.next_wallpaper);
		swipe(400, 50);
		assertEquals(ARTIST + "walls/3.jpg", shownWallpaper());
		click(R.id.next_wallpaper);
		swipe(400, 50);
		assertEquals(ARTIST + "walls/3.jpg", shownWallpaper());
		swipe(50, 400);
		assertEquals(ARTIST + "walls/2.jpg", shownWallpaper());
		// The viewer's own back arrow closes it as the system back does.
		click(R.id.back_image_wallpapers);
		assertEquals(View.GONE, view(R.id.wallpapers_layout).getVisibility());
	}

	@Test
	public void eCardIsComposedUploadedAndItsLinkShared() throws Exception {
		launch();
		drawer(2);
		click(R.id.item_3);
		assertEquals(View.VISIBLE, view(R.id.ecard_step1_layout).getVisibility());
		ListView cards = (ListView) view(R.id.listview_ecard_pick);
		// Two cards are offered; picking the second moves on to the text step.
		assertEquals(2, cards.getCount());
		click(cards, 1);
		assertEquals(View.VISIBLE, view(R.id.ecard_step2_layout).getVisibility());

		EditText field = (EditText) view(R.id.ecard_edittext);
		field.setText("Ci vediamo al concerto");
		// color1 is expected to turn the typed text black.
		click(R.id.color1);
		assertEquals(Color.BLACK, field.getCurrentTextColor());
		frames(() -> field.getLayout() != null);
		click(R.id.ecard_preview_text);
		frames(() -> view(R.id.ecard_step3_layout).getVisibility() == View.VISIBLE);
		ImageView preview = (ImageView) view(R.id.ecard_preview_pic);
		assertTrue(preview.getDrawable() instanceof BitmapDrawable);

		// Approving uploads the card and then offers its link through a share chooser; started()
		// keeps the clock running until that chooser appears.
		click(R.id.ecard_preview_thumb_up);
		String url = shared(started()).getStringExtra(Intent.EXTRA_TEXT);
		// The shared link must end in a numeric card id.
		assertTrue(url, url.matches("https://musicapp\\.example/share/someartist/ecard/\\d+"));
		// The link serves the uploaded card, as big as the preview
		Bitmap sent;
		// Downloads the card from the link that was just shared.
		try (InputStream in = new URL(url).openStream()) {
			sent = BitmapFactory.decodeStream(in);
		}
		Bitmap shown = ((BitmapDrawable) preview.getDrawable()).getBitmap();
		assertEquals(shown.getWidth(), sent.getWidth());
		assertEquals(shown.getHeight(), sent.getHeight());

		// Back from the share: the card list again
		controller.pause().resume();
		// A pause and resume, as when returning from the share sheet, puts the card flow back at
		// its list step, so both later steps are hidden.
		idle();
		assertEquals(View.GONE, view(R.id.ecard_step3_layout).getVisibility());
		assertEquals(View.GONE, view(R.id.ecard_step2_layout).getVisibility());
		// Back from the list step closes the eCard flow and leaves the album section in view.
		back();
		assertEquals(View.GONE, view(R.id.ecard_step1_layout).getVisibility());
		assertTrue(section() instanceof LastAlbumFragment);
	}

	// ---- My Music ----

	private void myMusic(int... trackIds) throws InterruptedException {
		// Starts the audio service and registers three tracks with Host before the screen exists.
		audioService();
		Host.addMedia(5000, PlayerTest.MEDIA + "tracks/60/01.mp3", PlayerTest.MEDIA + "tracks/59/01.mp3", PlayerTest.MEDIA + "tracks/60/02.mp3");
		store.updateWhenLastAudioPromoHeard(System.currentTimeMillis(), store);
		// The 5 ms sleep gives each add a different time, so the newest-first order is fixed:
		// adding 4, 1, 5 lists as 5, 1, 4.
		for (int id : trackIds) {
			store.getTrackMapValue(id).addToMyTracks(store);
			Thread.sleep(5);
		}
		launch();
		// Drawer key 8 opens My Music.
		drawer(8);
	}

	/**
	 * Track ids in list order, read from the adapter's Track items.
	 */
	private int[] rows() {
		ListView list = (ListView) view(R.id.listview_my_music);
		int[] ids = new int[list.getCount()];
		for (int i = 0; i < ids.length; i++) ids[i] = ((Track) list.getItemAtPosition(i)).track_id;
		return ids;
	}

	@Test
	public void myMusicListsSortsPlaysAndOpensTheTrackDialog() throws Exception {
		myMusic(4, 1, 5);
		assertArrayEquals(new int[]{5, 1, 4}, rows());
		ListView list = (ListView) view(R.id.listview_my_music);
		// In the initial order, row 2 is track 4.
		View row = list.getAdapter().getView(2, null, list);
		assertEquals("Ritorno", ((TextView) row.findViewById(R.id.titolo_track)).getText().toString());
		assertEquals("Nuove Strade", ((TextView) row.findViewById(R.id.album_track)).getText().toString());

		// Each entry holds the sort dialog's option id, then the three track ids expected after
		// choosing it.
		int[][] sorted = {{R.id.dummy_id_3, 4, 5, 1}, {R.id.dummy_id_54, 5, 1, 4}, {R.id.dummy_id_2, 5, 1, 4}};
		for (int[] s : sorted) {
			click(R.id.tre_dots_my);
			Dialog sort = ShadowDialog.getLatestDialog();
			sort.findViewById(s[0]).performClick();
			idle();
			assertFalse(sort.isShowing());
			assertArrayEquals(new int[]{s[1], s[2], s[3]}, rows());
		}

		// After the last sort the order is 5, 1, 4, so position 2 plays track 4.
		click(list, 2);
		assertEquals(4, store.getPlayerService().getTrack().track_id);
		back();
		// Back shrinks the player to its reduced form rather than closing it.
		assertTrue(store.getPlayerFragment().isReduced());

		// Removing row 0, track 5, through its own menu leaves 1 and 4.
		list.getAdapter().getView(0, null, list).findViewById(R.id.tre_dots_track).performClick();
		idle();
		pick(act.getString(R.string.opt_remove_my_music));
		assertArrayEquals(new int[]{1, 4}, rows());
	}

	@Test
	public void myMusicSearchPlaysThePickAndKeepsItsHistory() throws Exception {
		myMusic(4, 1, 5);
		click(R.id.search_my);
		assertEquals(View.VISIBLE, view(R.id.searchFakeMy).getVisibility());
		ListView results = (ListView) view(R.id.search_list_my_music);
		// The history is empty at first, so the results list has no rows.
		assertEquals(0, results.getCount());

		((EditText) view(R.id.search_field_my_music)).setText("ri");
		// "ri" matches two titles; the list fills later, so the test waits for it.
		Host.until(() -> results.getCount() == 2);
		assertEquals("Prima Luce", results.getItemAtPosition(0));
		assertEquals("Ritorno", results.getItemAtPosition(1));
		click(results, 1);
		assertEquals(4, store.getPlayerService().getTrack().track_id);
		assertEquals(View.GONE, view(R.id.searchFakeMy).getVisibility());
		// A picked result is stored in the My Music history as the title and two numbers joined by
		// %, and the general search history stays empty.
		assertArrayEquals(new String[]{"Ritorno%1%4"}, store.getMyMusicSearches(act));
		assertEquals(0, store.getSearches(act).length);
		back();

		// The history: a row plays again, the last row clears it
		click(R.id.search_my);
		// Two rows: the saved search at 0 and the clearing row at 1.
		assertEquals(2, results.getCount());
		assertEquals("Ritorno", results.getItemAtPosition(0));
		click(results, 1);
		assertEquals(0, store.getMyMusicSearches(act).length);
		click(R.id.search_my);
		assertEquals(0, results.getCount());
		back();
		assertEquals(View.VISIBLE, view(R.id.baseFakeMyMusic).getVisibility());
		assertEquals(StackAction.MY_MUSIC, top().action);

		// A title with a percent sign keeps its history row whole
		store.addToMyMusicSearches("100% Ritorno%1%4", act);
		click(R.id.search_my);
		// Only the two trailing % fields are cut off, so the % inside the title remains.
		assertEquals("100% Ritorno", results.getItemAtPosition(0));
	}

	// ---- News ----

	@Test
	public void newsListOpensOneNewsWithItsFullTextAndHasItsBanner() throws Exception {
		launch();
		// Drawer key 3 opens News, with two items from the server.
		drawer(3);
		ListView list = (ListView) view(R.id.news_list);
		assertEquals(2, list.getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Tour 2030", ((TextView) row.findViewById(R.id.news_title)).getText().toString());
		assertEquals("Le date del tour", ((TextView) row.findViewById(R.id.news_subtitle)).getText().toString());
		// The banner's ad service never fills: the list stays as it is
		assertNotNull(view(R.id.adViewNews));
		// One second of looper time gives an ad load the chance to finish before the banner is
		// checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(0, ((android.view.ViewGroup) view(R.id.adViewNews)).getChildCount());

		// core1 is the clickable body of row 1.
		list.getAdapter().getView(1, null, list).findViewById(R.id.core1).performClick();
		idle();
		assertEquals(View.VISIBLE, view(R.id.single_news_layout).getVisibility());
		assertEquals(StackAction.NEWS_SINGLE, top().action);
		assertEquals("Nuovo album", text(R.id.single_news_title));
		assertEquals("Nuove Strade è uscito", text(R.id.single_news_subtitle));
		// The full text arrives after the title and subtitle are set.
		Host.until(() -> text(R.id.single_news_textview).contains("Cinque anni dopo il debutto"));
		assertTrue(text(R.id.single_news_textview).startsWith("Nuove Strade è uscito!"));
		// Only the joining newline is cut: the text keeps its last character
		assertTrue(text(R.id.single_news_textview).endsWith("sezione Musica."));

		back();
		assertEquals(View.GONE, view(R.id.single_news_layout).getVisibility());
		assertEquals(StackAction.NEWS_MAIN, top().action);
	}

	// ---- Tours ----

	private void openTour(int position) {
		// Drawer key 4 lists the tours; the click opens the tour at the given position.
		launch();
		drawer(4);
		click((ListView) view(R.id.listview_tours), position);
	}

	/**
	 * Fills the reminder dialog: year spinner index 1 when nextYear, otherwise its default; hour
	 * and minute spinner positions are the clock values themselves, as the push test passes the
	 * current time; dummy_id_16 confirms.
	 */
	private void reminder(boolean nextYear, int hour, int minute) {
		click(R.id.dummy_bar_3);
		Dialog d = ShadowDialog.getLatestDialog();
		if (nextYear) ((Spinner) d.findViewById(R.id.year_spinner)).setSelection(1);
		((Spinner) d.findViewById(R.id.hour_spinner)).setSelection(hour);
		((Spinner) d.findViewById(R.id.minute_spinner)).setSelection(minute);
		d.findViewById(R.id.dummy_id_16).performClick();
		idle();
	}

	@Test
	public void tourPageShowsItsInfoAndBuysMapsAndShares() throws Exception {
		launch();
		drawer(4);
		ListView list = (ListView) view(R.id.listview_tours);
		assertEquals(2, list.getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("5/7/2030", ((TextView) row.findViewById(R.id.tour_item_when)).getText().toString());
		assertEquals("Milano", ((TextView) row.findViewById(R.id.tour_item_where)).getText().toString());

		click(list, 0);
		assertEquals(View.VISIBLE, view(R.id.single_tour_layout).getVisibility());
		assertEquals(StackAction.TOUR_SINGLE, top().action);
		// The row's month 7 shows as months[6] because the arrays are zero-based.
		assertEquals("5 " + act.getResources().getStringArray(R.array.months)[6] + " 2030", text(R.id.single_tour_when));
		assertEquals("Piazza del Duomo, Milano", text(R.id.single_tour_where));
		assertEquals("5 " + act.getResources().getStringArray(R.array.months_short)[6] + " 2030 - ore 21:00", text(R.id.lower_bar_when));
		assertEquals(act.getString(R.string.add_event_to_calendar), text(R.id.dummy_text_45));
		Host.until(() -> text(R.id.tour_textview).contains("Apertura porte ore 19:00"));

		click(R.id.buy_ticket_layout);
		// Each started intent is taken off the queue right after its click, so the next get sees
		// only the next one.
		Intent buy = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, buy.getAction());
		assertEquals(Uri.parse("http://tickets.example/1"), buy.getData());
		click(R.id.dummy_bar_2);
		Intent map = shadowOf(act).getNextStartedActivity();
		// The map intent carries a geo query for the place and is pinned to one maps app package.
		assertEquals(Uri.parse("geo:0,0?q=Piazza del Duomo, Milano"), map.getData());
		assertEquals("com.google.android.apps.maps", map.getPackage());
		click(R.id.dummy_bar_4);
		assertEquals("https://share.example/share/artist/tour/1", shared(shadowOf(act).getNextStartedActivity()).getStringExtra(Intent.EXTRA_TEXT));

		back();
		assertEquals(View.VISIBLE, view(R.id.home_tour_layout).getVisibility());
		assertEquals(View.GONE, view(R.id.single_tour_layout).getVisibility());
		assertEquals(StackAction.TOUR, top().action);
		// Turned after going back: still the list
		act = controller.recreate().get();
		idle();
		assertEquals(View.GONE, view(R.id.single_tour_layout).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.home_tour_layout).getVisibility());
	}

	@Test
	public void reminderIsSetAndRemoved() throws Exception {
		openTour(0);
		// Next year at 20:00, unlike the push test's current minute, so this reminder is not yet
		// due.
		reminder(true, 20, 0);
		Host.until(() -> text(R.id.dummy_text_45).equals(act.getString(R.string.event_added_to_calendar)));
		assertTrue(store.getTourById(1, act).added);

		// With a reminder set, the same bar opens a removal dialog that is confirmed with the same
		// dummy_id_16.
		click(R.id.dummy_bar_3);
		Dialog remove = ShadowDialog.getLatestDialog();
		remove.findViewById(R.id.dummy_id_16).performClick();
		idle();
		assertFalse(remove.isShowing());
		Host.until(() -> text(R.id.dummy_text_45).equals(act.getString(R.string.add_event_to_calendar)));
		assertFalse(store.getTourById(1, act).added);
	}

	@Test
	public void reminderArrivesAsPushTenAndClearsTheTour() throws Exception {
		String token = FirebaseInstanceId.getInstance().getToken();
		openTour(1);
		// This device is user 1's, as the login told the server
		store.sendFirebaseIDToServer(token, act);
		Calendar now = Calendar.getInstance();
		// The current hour and minute of this year make the reminder due at once.
		reminder(false, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
		Host.until(() -> text(R.id.dummy_text_45).equals(act.getString(R.string.event_added_to_calendar)));
		assertTrue(store.getTourById(2, act).added);

		NotificationManager nm = (NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE);
		// Each poll delivers whatever the server has queued for this token to the messaging
		// service, until the push for tour 2 clears its added flag; a failed delivery fails the
		// test.
		Host.until(() -> {
			try {
				Host.deliverPushes(token, SonarFirebaseMessagingServer.class);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
			return !store.getTourById(2, act).added;
		});
		// Idles so the screen refreshes its bar label after the flag changes.
		idle();
		assertEquals(act.getString(R.string.add_event_to_calendar), text(R.id.dummy_text_45));
		// The push also posts a notification with this title.
		assertTrue(shadowOf(nm).getAllNotifications().stream().anyMatch(n -> "Promemoria concerto".equals(String.valueOf(n.extras.getCharSequence("android.title")))));
	}
}
