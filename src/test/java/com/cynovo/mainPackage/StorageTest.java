package com.cynovo.mainPackage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

	private Storage store;
	private SQLiteDatabase db;

	@Before
	public void setUp() {
		// The shared helper keeps the first Context it saw; each test has a new application
		DBHelper.instance = null;
		store = (Storage) RuntimeEnvironment.getApplication();
		db = DBHelper.getInstance(store).getWritableDatabase();
	}

	@After
	public void tearDown() {
		db.close();
		DBHelper.instance = null;
	}

	private void sql(String... statements) {
		for (String s : statements) db.execSQL(s);
	}

	/** Albums 1 Beta and 2 Alpha; tracks 12 Blu, 10 Cielo, 14 Ciao on album 1, 11 Zucchero on 2, 13 Zeta on unknown album 99. */
	private void catalogue() {
		sql("INSERT INTO Albums (Album_ID, Album, Artist) VALUES (1, 'Beta', 'A'), (2, 'Alpha', 'A')",
				"INSERT INTO Tracks (Track_ID, Title, Album_ID, Track_Number) VALUES (10, 'Cielo', 1, 2), (11, 'Zucchero', 2, 1),"
						+ " (12, 'Blu', 1, 1), (13, 'Zeta', 99, 1), (14, 'Ciao', 1, 3)",
				"INSERT INTO Videos (Video_ID, Title, isOfficial, Sort) VALUES (7, 'Live', 1, 0)");
	}

	private static int[] trackIds(Track[] tracks) {
		int[] ids = new int[tracks.length];
		for (int i = 0; i < ids.length; i++) ids[i] = tracks[i].track_id;
		return ids;
	}

	private static int[] topIds(TopItem[] items) {
		int[] ids = new int[items.length];
		for (int i = 0; i < ids.length; i++) ids[i] = items[i].getID();
		return ids;
	}

	@Test
	public void backStackPeekNeverNullAndPopsLastFirst() {
		assertEquals(StackAction.NULLABLE, store.getReadOnlyLastActionFromStack().action);
		store.deleteLastActionFromStack();
		store.addActionToBackStack(StackAction.NEWS_SINGLE, "4");
		store.addActionToBackStack(StackAction.LYRICS_TRACK, "10");
		assertEquals(StackAction.LYRICS_TRACK, store.getReadOnlyLastActionFromStack().action);
		assertEquals("10", store.getReadOnlyLastActionFromStack().value);
		store.deleteLastActionFromStack();
		assertEquals(StackAction.NEWS_SINGLE, store.getReadOnlyLastActionFromStack().action);
		store.deleteLastActionFromStack();
		assertEquals(StackAction.NULLABLE, store.getReadOnlyLastActionFromStack().action);
	}

	@Test
	public void searchHistoriesListNewestFirstAndRemove() {
		store.addToMyMusicSearches("Cielo%1%10", store);
		store.addToMyMusicSearches("Blu%1%12", store);
		store.addToMyMusicSearches("Cielo%1%10", store);
		assertArrayEquals(new String[] {"Cielo%1%10", "Blu%1%12"}, store.getMyMusicSearches(store));
		store.removeFromMyMusicSearches("Cielo%1%10", store);
		assertArrayEquals(new String[] {"Blu%1%12"}, store.getMyMusicSearches(store));
		store.removeAllFromMyMusicSearches(store);
		assertEquals(0, store.getMyMusicSearches(store).length);
		// Each history has its own table
		store.addToSearches("Alpha%0%2", store);
		store.addToVideoSearches("Live%0%7", store);
		assertArrayEquals(new String[] {"Alpha%0%2"}, store.getSearches(store));
		assertArrayEquals(new String[] {"Live%0%7"}, store.getVideoSearches(store));
		store.removeAllFromSearches(store);
		assertEquals(0, store.getSearches(store).length);
		assertEquals(1, store.getVideoSearches(store).length);
	}

	@Test
	public void myMusicSortsByTitleAlbumAndAddedAndFilters() {
		catalogue();
		sql("INSERT INTO MyTracks (Track_ID, TimeStamp) VALUES (10, 300), (11, 100), (12, 200), (13, 400)");
		// 13's album is unknown, so the sorted lists leave it out
		assertArrayEquals(new int[] {12, 10, 11}, trackIds(store.getMyTracksSortedTitle(store)));
		assertArrayEquals(new int[] {11, 12, 10}, trackIds(store.getMyTracksSortedAlbum(store)));
		assertArrayEquals(new int[] {10, 12, 11}, trackIds(store.getMyTracksSortedAdded(store)));
		// Only My Music tracks: 14 Ciao is not in it
		assertArrayEquals(new int[] {10, 11}, trackIds(store.filterMyMusic("c")));
	}

	@Test
	public void catalogueFiltersIgnoreCase() {
		catalogue();
		Album[] albums = store.filterAlbums("ALP");
		assertEquals(1, albums.length);
		assertEquals(2, albums[0].album_id);
		assertArrayEquals(new int[] {10, 14}, trackIds(store.filterTracks("CI")));
		assertEquals(0, store.filterTracks("nessuno").length);
	}

	@Test
	public void topListsFollowSpotAndSkipUnknownIds() {
		catalogue();
		sql("INSERT INTO Listened_Tracks (Track_ID, Trend, Spot) VALUES (10, 2, 2), (999, 0, 1), (12, 1, 3)",
				"INSERT INTO Voted_Albums (Album_ID, Trend, Spot) VALUES (1, 0, 2), (2, 1, 1)",
				"INSERT INTO Watched_Videos (Video_ID, Trend, Spot) VALUES (8, 0, 1), (7, 2, 2)");
		TopItem[] tracks = store.getTopListenedTracks(store);
		assertArrayEquals(new int[] {10, 12}, topIds(tracks));
		assertEquals(2, tracks[0].trend);
		assertArrayEquals(new int[] {2, 1}, topIds(store.getTopVotedAlbums(store)));
		assertArrayEquals(new int[] {7}, topIds(store.getTopWatchedVideos(store)));
		assertEquals(0, store.getTopVotedTracks(store).length);
	}

	@Test
	public void aSecondVoteReplacesTheFirstAndDeleteVoteRemovesIt() {
		store.sendAndSaveVote(store, new Vote(3, Vote.TRACK, 10));
		store.sendAndSaveVote(store, new Vote(5, Vote.TRACK, 10));
		assertEquals(5, store.getVote(Vote.TRACK, 10));
		assertEquals(1, DatabaseUtils.queryNumEntries(db, "Votes"));
		assertTrue(store.isVoted(Vote.TRACK, 10));
		assertFalse(store.isVoted(Vote.ALBUM, 10));
		store.deleteVote(store, 10, Vote.TRACK, 5);
		assertFalse(store.isVoted(Vote.TRACK, 10));
		assertEquals(0, store.getVote(Vote.TRACK, 10));
	}

	@Test
	public void averageIsNullWithoutARow() {
		sql("INSERT INTO Averages (Release_ID, Kind, Average) VALUES (2, 1, 4.5)");
		assertEquals(4.5, store.getAverage(Vote.ALBUM, 2), 0);
		assertNull(store.getAverage(Vote.TRACK, 2));
		assertNull(store.getAverage(Vote.ALBUM, 3));
		sql("INSERT INTO Averages (Release_ID, Kind, Average) VALUES (3, 1, 2.0)");
		store.loadAverages(store);
		assertEquals(2.0, store.getAverage(Vote.ALBUM, 3), 0);
	}

	private Message text(int id, String b64) {
		return new Message(id, 1, b64, "", "", "", 0, 0, "", 0, 0, store);
	}

	private static int[] ids(Message[] messages) {
		int[] ids = new int[messages.length];
		for (int i = 0; i < ids.length; i++) ids[i] = messages[i].message_id;
		return ids;
	}

	@Test
	public void pendingMessagesDeletedByTextOrUrlFirstMatchOnly() {
		store.addGlobalPending(text(-1, "Y2lhbw=="));
		store.addGlobalPending(text(-2, "Y2lhbw=="));
		store.addGlobalPending(new Message(-3, 1, "", Uri.parse("content://media/7"), "", "", 0, 10, 10, store));
		store.addGlobalPending(new Message(-4, 1, "", Uri.fromFile(new File("/sdcard/cynovo/f.jpg")), "", "", 0, 10, 10, store));
		Message image = text(-5, "");
		image.url = "chat/5.jpg";
		store.addGlobalPending(image);

		store.findAndDeleteGlobalPending("Y2lhbw==", false);
		store.findAndDeleteGlobalPending("Y2lhbw==", true);
		store.findAndDeleteGlobalPending(null, false);
		assertArrayEquals(new int[] {-2, -3, -4, -5}, ids(store.getGlobalPending()));
		store.findAndDeleteGlobalPending("content://media/7", true);
		store.findAndDeleteGlobalPending("/sdcard/cynovo/f.jpg", true);
		store.findAndDeleteGlobalPending("chat/5.jpg", true);
		assertArrayEquals(new int[] {-2}, ids(store.getGlobalPending()));

		store.addPrivatePending(5, text(-6, "Y2lhbw=="));
		store.addPrivatePending(6, text(-7, "Y2lhbw=="));
		store.findAndDeletePrivatePending(5, "Y2lhbw==", false);
		assertEquals(0, store.getPrivatePending(5).length);
		assertArrayEquals(new int[] {-7}, ids(store.getPrivatePending(6)));
	}

	@Test
	public void privateThreadSummaryCountsUnreadAndShowsLastMessage() {
		sql("INSERT INTO Friends (User_ID, FullName, Town, PicPath, Status) VALUES (5, 'Anna', 'Roma', NULL, 1), (7, 'Luca', '', 'p.jpg', 0)",
				"INSERT INTO PrivateChat (Msg_ID, Testo, ContentUrl, Thread) VALUES (3, 'dHJl', 'chat/3.jpg', 5), (1, 'dW5v', '', 5), (2, 'x', '', 6)",
				"INSERT INTO PrivatePending (Sender) VALUES (5), (5), (6)");
		PrivateChat anna = store.getPrivateChatByThread(5, store);
		assertNotNull(anna);
		assertEquals(2, anna.pending);
		assertEquals("dHJl", anna.lastText);
		assertEquals("chat/3.jpg", anna.lastUrl);
		assertEquals("", anna.friend.profilePic);
		PrivateChat luca = store.getPrivateChatByThread(7, store);
		assertEquals(0, luca.pending);
		assertEquals("", luca.lastText);
		assertEquals("", luca.lastUrl);
		// Thread 6 has messages but no Friends row
		assertNull(store.getPrivateChatByThread(6, store));
	}
}
