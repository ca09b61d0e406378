/*
 * Robolectric tests that drive the discography screens in the activity set up by AppScreenTest:
 * the album list, an album's page, and the search with its stored history. Each test launches the
 * app, opens the screen from the drawer, clicks views or list rows, then checks the top of the
 * stack, view visibility and the state held by store. Search results and history rows carry a
 * type, where 0 is an album and 1 is a track, plus an id. History is stored as "title%type%id"
 * strings, newest first.
 */
package com.cynovo.mainPackage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The discography from the drawer: the album list, an album's page, the search and its history. */
@RunWith(RobolectricTestRunner.class)
public class DiscoTest extends AppScreenTest {

	@Before
	public void setUpPlayer() {
		// Sets up the audio service and registers two track files, then records the audio promo as
		// heard at the current time.
		audioService();
		Host.addMedia(5000, PlayerTest.MEDIA + "tracks/60/01.mp3", PlayerTest.MEDIA + "tracks/59/02.mp3");
		store.updateWhenLastAudioPromoHeard(System.currentTimeMillis(), store);
	}

	private View view(int id) {
		return act.findViewById(id);
	}

	private ListView albums() {
		// The album list lives inside the fragment in disco_list_frame, so it is found through
		// that fragment's view.
		DiscografiaFragment list = (DiscografiaFragment) act.getSupportFragmentManager().findFragmentById(R.id.disco_list_frame);
		return (ListView) list.getView().findViewById(R.id.disco_albums);
	}

	private ListView searchList() {
		return (ListView) view(R.id.disco_search_list);
	}

	private SearchAdapter searchAdapter() {
		// Returns null while a search has no results, because the list's adapter is then null.
		return (SearchAdapter) searchList().getAdapter();
	}

	private void openSearch() {
		drawer(5);
		view(R.id.disco_search_open).performClick();
		idle();
	}

	private void type(String text) throws Exception {
		final ListAdapter before = searchList().getAdapter();
		((EditText) view(R.id.disco_search_field)).setText(text);
		// Results arrive either as a new adapter or, when nothing matches, as the empty view
		// shown. Waiting on either covers both cases; for example, "zzz" leaves the adapter null
		// and shows disco_search_empty.
		Host.until(() -> searchList().getAdapter() != before || view(R.id.disco_search_empty).getVisibility() == View.VISIBLE);
	}

	private void click(ListView list, int position) {
		// performItemClick needs a row view, so one is built from the adapter, with the position
		// also passed as the id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		idle();
	}

	@Test
	public void albumListShowsEveryAlbumAndOpensItsPage() {
		launch();
		drawer(5);
		ListView list = albums();
		assertEquals(2, list.getCount());
		// Row 1 is the album whose id is 60, as the click below shows.
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("Nuove Strade", ((TextView) row.findViewById(R.id.disco_album_title)).getText().toString());
		assertEquals("2019", ((TextView) row.findViewById(R.id.disco_album_year)).getText().toString());

		row.findViewById(R.id.disco_album_dots).performClick();
		assertEquals(act.getString(R.string.opt_play), options().getItemAtPosition(0));

		// Opening an album pushes ALBUM_SINGLE with the album id as text and swaps the list frame
		// for the album page. Back swaps them again.
		click(list, 1);
		assertEquals(StackAction.ALBUM_SINGLE, top().action);
		assertEquals("60", top().value);
		assertEquals(View.VISIBLE, view(R.id.disco_album_page).getVisibility());
		assertEquals(View.GONE, view(R.id.disco_list_frame).getVisibility());

		back();
		assertEquals(StackAction.DISCOGRAFIA, top().action);
		assertEquals(View.VISIBLE, view(R.id.disco_list_frame).getVisibility());
		assertEquals(View.GONE, view(R.id.disco_album_page).getVisibility());
	}

	@Test
	public void albumPageShowsCoverBannersAndTracksWithTheirDialog() {
		launch();
		drawer(5);
		click(albums(), 1);

		ViewPager covers = (ViewPager) view(R.id.disco_album_covers);
		assertEquals(2, covers.getAdapter().getCount());
		// instantiateItem builds page 1's view directly, without scrolling the pager.
		View banner = (View) covers.getAdapter().instantiateItem(covers, 1);
		banner.performClick();
		Intent open = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(Uri.parse("https://www.app.example/merch/1"), open.getData());
		assertEquals("Nuove Strade", ((TextView) view(R.id.disco_album_page_title)).getText().toString());
		assertEquals("Sample Artist", ((TextView) view(R.id.disco_album_page_artist)).getText().toString());

		ListView tracks = (ListView) view(R.id.disco_album_tracks);
		// The track list has header views, so its adapter is a HeaderViewListAdapter. Unwrapping
		// it gives positions that start at the first track.
		ListAdapter rows = ((HeaderViewListAdapter) tracks.getAdapter()).getWrappedAdapter();
		assertTrue(rows instanceof TrackAdapter);
		assertEquals(2, rows.getCount());
		View row = rows.getView(0, null, tracks);
		assertEquals("Ritorno", ((TextView) row.findViewById(R.id.titolo_track)).getText().toString());
		assertEquals("1", ((TextView) row.findViewById(R.id.numero_track)).getText().toString());
		assertEquals("Mare Aperto", ((Track) rows.getItem(1)).title);
		row.findViewById(R.id.layoutBase).performClick();
		idle();
		assertEquals(4, store.getPlayerService().getTrack().track_id);
		// The row is built again because the old one was made before playback started. The new one
		// shows gifImage on the track that is playing.
		assertEquals(View.VISIBLE, rows.getView(0, null, tracks).findViewById(R.id.gifImage).getVisibility());

		row.findViewById(R.id.tre_dots_track).performClick();
		pick(act.getString(R.string.opt_add_my_music));
		assertTrue(store.getTrackMapValue(4).isInMyTracks(act));
	}

	@Test
	public void searchResultOpensItsAlbumOrTrackAndIsKeptInTheHistory() throws Exception {
		launch();
		openSearch();
		assertEquals(StackAction.DISCO_SEARCH, top().action);
		assertEquals(View.VISIBLE, view(R.id.disco_search).getVisibility());

		// "strade" matches the album Nuove Strade (type 0, id 60) and the track Strade (type 1, id
		// 2).
		type("strade");
		SearchAdapter results = searchAdapter();
		assertEquals(2, results.getCount());
		assertEquals(0, results.getType(0));
		assertEquals(60, results.getId(0));
		assertEquals(1, results.getType(1));
		assertEquals(2, results.getId(1));

		// A track result starts playback and closes the search back to DISCOGRAFIA.
		click(searchList(), 1);
		assertEquals(2, store.getPlayerService().getTrack().track_id);
		assertEquals(StackAction.DISCOGRAFIA, top().action);
		assertEquals(View.GONE, view(R.id.disco_search).getVisibility());
		// The player came up big: back makes it the small bar
		back();
		assertTrue(store.getPlayerFragment().isReduced());

		openSearch();
		type("nuove");
		click(searchList(), 0);
		assertEquals(StackAction.ALBUM_SINGLE, top().action);
		assertEquals("60", top().value);
		assertEquals(View.VISIBLE, view(R.id.disco_album_page).getVisibility());
		assertEquals(View.GONE, view(R.id.disco_search).getVisibility());
		// The album opened last comes first: "Nuove Strade%0%60" is ahead of "Strade%1%2".
		assertArrayEquals(new String[]{"Nuove Strade%0%60", "Strade%1%2"}, store.getSearches(act));

		back();
		assertEquals(StackAction.DISCOGRAFIA, top().action);
		openSearch();
		// With an empty field, the list shows the two stored searches plus a delete-all row at the
		// end.
		assertEquals(3, searchAdapter().getCount());
		assertEquals("Nuove Strade", searchAdapter().getItem(0));
		assertEquals(act.getString(R.string.delete_all_searches), searchAdapter().getItem(2));
		// Choosing a history row moves that search to the front.
		click(searchList(), 1);
		assertArrayEquals(new String[]{"Strade%1%2", "Nuove Strade%0%60"}, store.getSearches(act));
	}

	@Test
	public void searchWithNoResultSaysSoAndStoresNothing() throws Exception {
		launch();
		openSearch();
		type("zzz");
		assertEquals(View.VISIBLE, view(R.id.disco_search_empty).getVisibility());
		assertNull(searchList().getAdapter());
		assertEquals(0, store.getSearches(act).length);

		type("");
		assertEquals(View.GONE, view(R.id.disco_search_empty).getVisibility());
		// Clearing the field hides the empty view and shows the history, which is empty here
		// because a search with no result saves nothing.
		assertEquals(0, searchList().getAdapter().getCount());
		back();
		assertEquals(StackAction.DISCOGRAFIA, top().action);
		assertEquals(View.GONE, view(R.id.disco_search).getVisibility());
	}

	@Test
	public void historyRowsAreDeletedOneByOneOrAllAtOnce() {
		// A name may hold a percent sign
		store.addToSearches("Prima Luce 100%%1%1", store);
		// Newest first, the list reads Ritorno, Primo Album, Prima Luce 100%, then delete-all,
		// which makes four rows.
		store.addToSearches("Primo Album%0%59", store);
		store.addToSearches("Ritorno%1%4", store);
		launch();
		openSearch();
		assertEquals(4, searchAdapter().getCount());
		View row = searchAdapter().getView(1, null, searchList());
		assertEquals(View.VISIBLE, row.findViewById(R.id.deleteHistory).getVisibility());
		row.findViewById(R.id.deleteHistory).performClick();
		// Deleting row 1 removes Primo Album. The title of "Prima Luce 100%%1%1" still reads
		// "Prima Luce 100%", so only the last two % fields are taken as type and id.
		assertArrayEquals(new String[]{"Ritorno%1%4", "Prima Luce 100%%1%1"}, store.getSearches(act));
		assertEquals("Prima Luce 100%", searchAdapter().getItem(1));
		assertEquals(3, searchAdapter().getCount());

		View last = searchAdapter().getView(2, null, searchList());
		// The delete-all row has no delete button of its own. Clicking it empties the history and
		// leaves the search open.
		assertEquals(View.GONE, last.findViewById(R.id.deleteHistory).getVisibility());
		click(searchList(), 2);
		assertEquals(0, store.getSearches(act).length);
		assertEquals(0, searchAdapter().getCount());
		assertEquals(StackAction.DISCO_SEARCH, top().action);
	}
}
