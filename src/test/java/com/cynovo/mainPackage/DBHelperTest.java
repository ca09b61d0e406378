/*
 * Robolectric tests that DBHelper builds the version 4 schema on a fresh install and brings older
 * databases up to it. The helpers list table or column names by running a query and collecting
 * each row's "name" field. To fake an old install, a fresh version 4 database is stripped of what
 * later versions added and stamped with the old version number. A new helper then opens it, which
 * drives the upgrade path.
 */
package com.cynovo.mainPackage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {

	private final Context ctx = RuntimeEnvironment.getApplication();

	/**
	 * Runs the query and gathers its "name" column into a set. The try-with-resources closes the
	 * cursor even when getColumnIndexOrThrow fails because a result has no such column.
	 */
	private static Set<String> names(SQLiteDatabase db, String sql) {
		Set<String> out = new HashSet<>();
		try (Cursor c = db.rawQuery(sql, null)) {
			while (c.moveToNext()) out.add(c.getString(c.getColumnIndexOrThrow("name")));
		}
		return out;
	}

	private static Set<String> tables(SQLiteDatabase db) {
		return names(db, "SELECT name FROM sqlite_master WHERE type='table'");
	}

	private static Set<String> columns(SQLiteDatabase db, String table) {
		return names(db, "PRAGMA table_info(" + table + ")");
	}

	@Test
	public void freshInstallHasVersion4Schema() {
		SQLiteDatabase db = new DBHelper(ctx).getWritableDatabase();
		assertEquals(4, db.getVersion());
		Set<String> t = tables(db);
		for (String name : new String[] {"Tracks", "Albums", "MyTracks", "Videos", "Tours", "News", "Votes",
				"Averages", "Voted_Albums", "Voted_Tracks", "Voted_Videos", "Listened_Albums", "Listened_Tracks",
				"Watched_Videos", "VideosToTracks", "Wallpapers", "eCards", "Merch", "DiscoSearches", "VideoSearches",
				"MyMusicSearches", "FullChat", "PrivateChat", "Friends", "PrivatePending", "SignalSpam", "HiddenChat",
				"ChatSearches"}) {
			// The table name doubles as the assertion message, so a failure says which table is
			// missing.
			assertTrue(name, t.contains(name));
		}
		assertTrue(columns(db, "Videos").contains("Sort"));
		assertTrue(columns(db, "FullChat").containsAll(Set.of("Msg_ID", "Testo", "ContentUrl", "PicWidth", "PicHeight")));
		// As an upgrade from version 1 leaves it
		assertTrue(columns(db, "News").contains("TimeStamp"));
	}

	/** Turns a fresh database back into the given old version, then lets DBHelper upgrade it. */
	private SQLiteDatabase upgradeFrom(int version) {
		// Version 3 loses only ChatSearches, version 2 also loses HiddenChat, and version 1 also
		// gets Videos without Sort and News without TimeStamp.
		SQLiteDatabase old = new DBHelper(ctx).getWritableDatabase();
		old.execSQL("DROP TABLE ChatSearches");
		if (version <= 2) old.execSQL("DROP TABLE HiddenChat");
		if (version == 1) {
			old.execSQL("DROP TABLE Videos");
			old.execSQL("CREATE TABLE Videos(Video_ID INTEGER PRIMARY KEY,Title TEXT,Artist TEXT,Secs INTEGER,"
					+ "Explicit INTEGER,Rated INTEGER,Cover_Path TEXT,Video_Path TEXT,isOfficial INTEGER,"
					+ "Width INTEGER,Height INTEGER)");
			old.execSQL("DROP TABLE News");
			old.execSQL("CREATE TABLE News(News_ID INTEGER PRIMARY KEY,Title TEXT,Subtitle TEXT,Cover_Path TEXT,Full_Text_Path TEXT)");
		}
		// Once the stored version is 1 to 3, the next open sees a version below 4 and must
		// upgrade.
		old.setVersion(version);
		// DBHelper.close() keeps the database open, so close the handle itself
		old.close();
		SQLiteDatabase db = new DBHelper(ctx).getWritableDatabase();
		assertEquals(4, db.getVersion());
		return db;
	}

	@Test
	public void upgradeFromEachOldVersionRestoresTheTables() {
		for (int version = 1; version <= 3; version++) {
			// Deleting first means each pass rebuilds from a fresh install rather than reusing the
			// last pass's database.
			ctx.deleteDatabase("Sonarmusic_Database");
			SQLiteDatabase db = upgradeFrom(version);
			Set<String> t = tables(db);
			assertTrue("v" + version, t.contains("ChatSearches"));
			assertTrue("v" + version, t.contains("HiddenChat"));
			assertTrue("v" + version, columns(db, "Videos").contains("Sort"));
			assertTrue("v" + version, columns(db, "News").contains("TimeStamp"));
			db.close();
		}
	}
}
