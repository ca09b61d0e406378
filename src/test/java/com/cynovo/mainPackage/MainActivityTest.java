package com.cynovo.mainPackage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** MainActivity's jobs, from the HOME intent that the login starts, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppScreenTest {

	@Test
	public void drawerShowsProfileAndOpensEachSectionByKey() {
		// Position 0 of the drawer list is the profile row. The user name is checked on the item
		// and again on the row view the adapter builds for it.
		launch();
		ListView list = drawerList();
		DrawerItem profile = (DrawerItem) list.getItemAtPosition(0);
		assertEquals(store.getUserName(act), profile.text);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(store.getUserName(act), ((TextView) row.findViewById(R.id.text_name)).getText().toString());

		// Each row holds a drawer key, the section fragment class it should show and the stack
		// action it should leave on top. Keys 0 and 12 both lead to settings.
		Object[][] sections = {{2, LastAlbumFragment.class, StackAction.ESSENZA_MAIN}, {3, NewsFragment.class, StackAction.NEWS_MAIN},
				{4, ToursFragment.class, StackAction.TOUR}, {7, ChatFragment.class, StackAction.CHAT_PUBLIC},
				{8, MyMusicFragment.class, StackAction.MY_MUSIC}, {9, BiografiaFragment.class, StackAction.BIOGRAFIA},
				{12, SettingsFragment.class, StackAction.SETTINGS}, {0, SettingsFragment.class, StackAction.SETTINGS}};
		for (Object[] s : sections) {
			drawer((Integer) s[0]);
			// Concatenating the class with "" turns it into the failure message, so a failed row
			// names the expected fragment.
			assertTrue(s[1] + "", ((Class<?>) s[1]).isInstance(section()));
			assertEquals(s[2], top().action);
			// Every section pick hides the home view.
			assertEquals(View.GONE, act.findViewById(R.id.home_view).getVisibility());
		}
		// Each pick starts the back stack again
		store.deleteLastActionFromStack();
		// Eight picks were made, yet one removal already leaves NULLABLE. This holds only if each
		// pick replaced the stack instead of adding to it.
		assertEquals(StackAction.NULLABLE, top().action);

		// Keys 5 and 6 show views inside the activity rather than a section fragment, so section()
		// is null while their own views become visible.
		drawer(5);
		assertNull(section());
		assertEquals(View.VISIBLE, act.findViewById(R.id.disco_view).getVisibility());
		assertEquals(StackAction.DISCOGRAFIA, top().action);
		drawer(6);
		assertEquals(View.VISIBLE, act.findViewById(R.id.video_list_view).getVisibility());
		assertEquals(StackAction.VIDEO_MAIN, top().action);
		// After picking key 6, only the item whose functionKey is 6 is marked selected.
		for (int i = 0; i < list.getCount(); i++) {
			DrawerItem item = (DrawerItem) list.getItemAtPosition(i);
			assertEquals(item.functionKey == 6, item.selected);
		}
		// Only its row, as laid out again, shows pressed
		for (int i = 0; i < list.getChildCount(); i++) {
			View menu = list.getChildAt(i).findViewById(R.id.menu_item);
			// A row counts as pressed only if its background is a ColorDrawable with exactly the
			// drawer_pressed colour.
			boolean pressed = menu.getBackground() instanceof ColorDrawable
					&& ((ColorDrawable) menu.getBackground()).getColor() == act.getResources().getColor(R.color.drawer_pressed);
			// Child i of the ListView is adapter position getFirstVisiblePosition() + i, so each
			// laid-out row is compared with its own item.
			assertEquals(((DrawerItem) list.getItemAtPosition(list.getFirstVisiblePosition() + i)).selected, pressed);
		}
		// Key 1 goes home and leaves the stack at NULLABLE.
		drawer(1);
		assertEquals(View.VISIBLE, act.findViewById(R.id.home_view).getVisibility());
		assertEquals(StackAction.NULLABLE, top().action);
	}

	@Test
	public void backClosesDrawerThenOverlaysInOrderThenStackThenLeaves() {
		launch();
		DrawerLayout drawerLayout = (DrawerLayout) act.findViewById(R.id.drawer_layout);
		act.findViewById(R.id.home_menu).performClick();
		// The drawer's open state is read only after slide(drawerLayout), both after the menu
		// click and after back.
		slide(drawerLayout);
		assertTrue(drawerLayout.isDrawerOpen(GravityCompat.START));
		back();
		slide(drawerLayout);
		assertFalse(drawerLayout.isDrawerOpen(GravityCompat.START));

		// Tours, one tour's page, then album lyrics over it
		act.showSingleTour(1);
		idle();
		assertEquals(StackAction.TOUR_SINGLE, top().action);
		// Album 59's lyrics option puts LYRICS_ALBUM on top of TOUR_SINGLE, giving three layers
		// for back to peel off.
		act.showAlbumDialog(store.getAlbumMapValue(59));
		pick(act.getString(R.string.opt_lyrics));
		assertNotNull(store.getLyricsFragment());
		assertEquals(StackAction.LYRICS_ALBUM, top().action);

		// The first back drops the lyrics fragment only, leaving the tour page on top.
		back();
		assertNull(store.getLyricsFragment());
		assertEquals(StackAction.TOUR_SINGLE, top().action);
		back();
		assertEquals(StackAction.TOUR, top().action);
		assertTrue(section() instanceof ToursFragment);
		// Back from the tours list reaches home: the stack is NULLABLE and the tours fragment is
		// released.
		back();
		assertEquals(StackAction.NULLABLE, top().action);
		assertNull(section());
		assertNull(store.getToursFragment());
		assertEquals(View.VISIBLE, act.findViewById(R.id.home_view).getVisibility());

		// Home with an empty stack: the app goes to the background and stays alive
		assertFalse(shadowOf(act).isTaskMovedToBack());
		// With NULLABLE on top and nothing open, back moves the task to the background instead of
		// finishing the activity.
		back();
		assertTrue(shadowOf(act).isTaskMovedToBack());
		assertFalse(act.isFinishing());
	}

	@Test
	public void backPopsTheStackAndReopensTheScreenItNames() {
		launch();
		drawer(3);
		// Track 4's go-to-album option opens album 60. It releases the news fragment, which back
		// has to rebuild from the NEWS_MAIN entry.
		act.showTrackDialog(store.getTrackMapValue(4));
		pick(act.getString(R.string.opt_go_album));
		assertEquals(StackAction.ALBUM_SINGLE, top().action);
		// Stack values are strings, so the album id is compared as "60".
		assertEquals("60", top().value);
		assertNull(store.getNewsFragment());

		back();
		assertEquals(StackAction.NEWS_MAIN, top().action);
		assertTrue(section() instanceof NewsFragment);
		assertEquals(View.GONE, act.findViewById(R.id.disco_view).getVisibility());
	}

	@Test
	public void intentsOpenTheScreenTheyName() {
		// Each intent action names a screen and carries its id as an int extra. Later intents
		// arrive through newIntent into the running activity.
		launch(new Intent("com.artistapp.SINGLE_NEWS").putExtra("news_id", 1));
		assertTrue(section() instanceof NewsFragment);
		assertEquals(StackAction.NEWS_SINGLE, top().action);
		assertEquals(View.VISIBLE, act.findViewById(R.id.single_news_layout).getVisibility());

		newIntent(new Intent("com.artistapp.SINGLE_TOUR").putExtra("tour_id", 1));
		assertTrue(section() instanceof ToursFragment);
		assertEquals(StackAction.TOUR_SINGLE, top().action);
		assertEquals("1", top().value);

		newIntent(new Intent("com.artistapp.SINGLE_ALBUM").putExtra("album_id", 59));
		assertEquals(View.VISIBLE, act.findViewById(R.id.disco_view).getVisibility());
		assertEquals("59", top().value);

		newIntent(new Intent("com.artistapp.GLOBAL_CHAT").putExtra("global_chat", true));
		assertTrue(section() instanceof ChatFragment);
		assertEquals(StackAction.CHAT_PUBLIC, top().action);

		newIntent(new Intent("com.artistapp.HOME"));
		// A HOME intent received while the chat is shown leaves ChatFragment as the section.
		assertTrue(section() instanceof ChatFragment);
		newIntent(new Intent("com.artistapp.PRIVATE_CHAT").putExtra("private_chat", true).putExtra("thread", 2));
		assertTrue(section() instanceof ChatFragment);
	}

	@Test
	public void homeTopListsOpenThroughThePickDialogAndTheirRowsOpenTheItem() {
		launch();
		act.findViewById(R.id.home_top_albums).performClick();
		// Clicking home_top_albums opens a pick dialog titled title_top_albums. Its dummy_id_2
		// view then opens the top-listened list.
		Dialog pick = ShadowDialog.getLatestDialog();
		assertEquals(act.getString(R.string.title_top_albums), ((TextView) pick.findViewById(R.id.dummy_text_1)).getText().toString());
		pick.findViewById(R.id.dummy_id_2).performClick();
		idle();
		TopHitsFragment hits = store.getTopHitsFragment();
		assertNotNull(hits);
		assertEquals(StackAction.ALBUM_TOP_LISTENED, top().action);
		ListView list = (ListView) hits.getView().findViewById(R.id.listview_top_hits);
		// The list shows exactly the store's top-listened albums, and at least one.
		assertEquals(store.getTopListenedAlbums(act).length, list.getCount());
		assertTrue(list.getCount() > 0);

		Album first = (Album) list.getItemAtPosition(0);
		// The item click is given no view, position 0 and id 0. The album's id becomes the stack
		// value and the hits fragment is released.
		list.performItemClick(null, 0, 0);
		idle();
		assertNull(store.getTopHitsFragment());
		assertEquals(StackAction.ALBUM_SINGLE, top().action);
		assertEquals(String.valueOf(first.album_id), top().value);

		// Back from the album reopens the list; its back arrow closes it
		back();
		assertNotNull(store.getTopHitsFragment());
		assertEquals(StackAction.ALBUM_TOP_LISTENED, top().action);
		// The list's own back arrow pops to NULLABLE rather than going back to the album.
		store.getTopHitsFragment().getView().findViewById(R.id.back_image_top_hits).performClick();
		idle();
		assertNull(store.getTopHitsFragment());
		assertEquals(StackAction.NULLABLE, top().action);
	}

	@Test
	public void optionDialogsShareAndKeepMyMusic() throws Exception {
		launch();
		Track t = store.getTrackMapValue(2);
		act.showTrackDialog(t);
		// Adding and removing the same track toggles isInMyTracks. Adding also shows the
		// song_added toast.
		pick(act.getString(R.string.opt_add_my_music));
		assertTrue(t.isInMyTracks(act));
		assertEquals(act.getString(R.string.song_added), ShadowToast.getTextOfLatestToast());
		act.showTrackDialog(t);
		pick(act.getString(R.string.opt_remove_my_music));
		assertFalse(t.isInMyTracks(act));

		act.showTrackDialog(t);
		pick(act.getString(R.string.opt_share));
		// Share starts a chooser that wraps an ACTION_SEND. Its text is URL_SHARE_TRACK followed
		// by the track id, for example the id 2 here.
		Intent chooser = shadowOf(act).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Utils.URL_SHARE_TRACK + 2, send.getStringExtra(Intent.EXTRA_TEXT));

		// A video without a track hides rows 0 and 3
		act.showVideoDialog(store.getVideoByID(3));
		// Rows are built straight from the adapter with getView, so their visibility is read
		// without laying out the dialog.
		ListView list = options();
		assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.mainLayout).getVisibility());
		assertEquals(View.VISIBLE, list.getAdapter().getView(1, null, list).findViewById(R.id.mainLayout).getVisibility());
		assertEquals(View.GONE, list.getAdapter().getView(3, null, list).findViewById(R.id.mainLayout).getVisibility());
		// Video 1 has a track, so row 3 shows, and its go-to-album option leads to album 59.
		act.showVideoDialog(store.getVideoByID(1));
		list = options();
		assertEquals(View.VISIBLE, list.getAdapter().getView(3, null, list).findViewById(R.id.mainLayout).getVisibility());
		pick(act.getString(R.string.opt_go_album));
		assertEquals("59", top().value);
	}

	@Test
	public void voteIsSentAndSavedThenCanBeTakenBack() throws Exception {
		launch();
		act.showAlbumDialog(store.getAlbumMapValue(60));
		pick(act.getString(R.string.opt_vote));
		Dialog vote = ShadowDialog.getLatestDialog();
		assertEquals("Nuove Strade", ((TextView) vote.findViewById(R.id.vote_titler)).getText().toString());
		assertEquals(act.getString(R.string.vote_kind_album), ((TextView) vote.findViewById(R.id.rated_classification)).getText().toString());
		// Vote 4 on album 60 is saved under kind 1. Kind 2 for the same id stays unvoted, so votes
		// are keyed by kind as well as id.
		vote.findViewById(R.id.vote_4).performClick();
		assertTrue(store.isVoted(1, 60));
		assertEquals(4, store.getVote(1, 60));
		assertFalse(store.isVoted(2, 60));

		act.showAlbumDialog(store.getAlbumMapValue(60));
		pick(act.getString(R.string.opt_vote));
		vote = ShadowDialog.getLatestDialog();
		// On a second vote the dialog shows the my_vote header. Clicking dummy_id_578 and idling
		// removes the saved vote.
		assertEquals(act.getString(R.string.my_vote), ((TextView) vote.findViewById(R.id.dummy_id_1)).getText().toString());
		vote.findViewById(R.id.dummy_id_578).performClick();
		idle();
		assertFalse(store.isVoted(1, 60));
	}

	@Test
	public void startupPromoShowsOnceAfterTheSyncAndOpensItsAlbum() {
		// This launch uses the com.exampleartist.HOME action, and the promo dialog is already
		// showing when launch returns.
		launch(new Intent("com.exampleartist.HOME"));
		Dialog promo = ShadowDialog.getLatestDialog();
		assertTrue(promo.isShowing());
		assertEquals("Ascolta ora", ((TextView) promo.findViewById(R.id.middle_textfield)).getText().toString());
		// Clicking the promo image closes the dialog and opens album 59.
		promo.findViewById(R.id.startup_image).performClick();
		idle();
		assertFalse(promo.isShowing());
		assertEquals(StackAction.ALBUM_SINGLE, top().action);
		assertEquals("59", top().value);

		launch(new Intent("com.exampleartist.HOME"));
		// After a second launch the latest dialog is still the first one, so the promo was not
		// shown again.
		assertEquals(promo, ShadowDialog.getLatestDialog());
	}

	@Test
	public void biographyShowsTheServersText() throws Exception {
		launch();
		drawer(9);
		BiografiaFragment bio = store.getBiografiaFragment();
		assertNotNull(bio);
		TextView text = (TextView) bio.getView().findViewById(R.id.bio_text);
		// The biography text fills in asynchronously. Host.until idles the main looper and polls
		// until the text starts with the expected opening, failing after 20 s.
		Host.until(() -> text.getText().toString().startsWith("Sample Artist nasce a Milano"));
		assertTrue(text.getText().toString().endsWith("in tutta Italia."));
		// Leaving for home releases the biography fragment.
		drawer(1);
		assertNull(store.getBiografiaFragment());
	}

	@Test
	public void messagesAndTheWipesWayBackToLogin() {
		launch();
		act.privateDisabled();
		assertEquals(act.getString(R.string.private_disabled), ShadowToast.getTextOfLatestToast());
		act.showToast(R.string.video_not_uploaded_bad_connection);
		assertEquals(act.getString(R.string.video_not_uploaded_bad_connection), ShadowToast.getTextOfLatestToast());
		// No interstitial is ready, and none is up after a section pick.
		assertFalse(act.isInterstitialReady());
		drawer(3);
		assertFalse(act.isInterstitialUp);

		act.goLogin();
		Intent login = shadowOf(act).getNextStartedActivity();
		// The started intent is resolved through the package manager, so the check holds whether
		// it names the class or only an action.
		assertEquals(ActivityLogin.class.getName(), act.getPackageManager().resolveActivity(login, 0).activityInfo.name);
		assertTrue(act.isFinishing());
		assertNull(store.getMainActivity());
	}
}
