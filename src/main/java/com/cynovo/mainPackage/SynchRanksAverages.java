/*
 * Fetches rank and average data for the artist in R.string.artist_ref over HTTP, then rewrites the
 * local tables in doInBackground. The whole response is read into one string and parsed as a JSON
 * object; the Averages table is then replaced inside one transaction from the three vote arrays.
 * After that, six ranking tables are emptied and each is refilled from its own array in its own
 * try block. onPostExecute then runs on the UI thread and has Storage reload averages from the
 * database, whether or not the sync worked.
 */
package com.cynovo.mainPackage;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Object parameters and result are not used: doInBackground returns null on every path.
 */
public class SynchRanksAverages extends AsyncTask<Object, Object, Object> {

	/**
	 * Used for the database helper, the artist_ref resource and Storage.loadAverages.
	 */
	Context ctx;

	public SynchRanksAverages(Context ctx){
		this.ctx=ctx;		
	}

	@Override
	public Object doInBackground(Object... params) {
		// Refresh averages and rankings in the local DB.
		
		DBHelper dbHelper = DBHelper.getInstance(ctx);  
		// The helper is closed at the end in every case, because every exception below is caught
		// before that point.
		SQLiteDatabase dbase = dbHelper.getWritableDatabase();

		try {
			URL url = new URL("https://fanportal.example/web/apis/get_ranks_update.php?artist_ref="+ctx.getResources().getString(R.string.artist_ref));
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			// A connection or read failure here throws into the outer catch, so no table is
			// touched and the old rows stay.
			InputStream is = conn.getInputStream();

			BufferedReader rd = new BufferedReader(new InputStreamReader(is));
			StringBuffer response = new StringBuffer();
			String line;
			try {
				// Line breaks become '\r', which the JSON parser treats as whitespace.
				while ((line = rd.readLine()) != null) {
					response.append(line);
					response.append('\r');
				}
			} finally {
				// Runs even if reading fails, so the reader and connection are released before the
				// exception reaches the outer catch.
				rd.close();
				conn.disconnect();
			}

			String responseStr = response.toString();

			JSONObject mainJson;

			try {
				// A body that is not a JSON object fails here, before any delete, so every table
				// keeps its old rows.
				mainJson = new JSONObject(responseStr);
				// The transaction covers only the Averages delete and the inserts that follow it;
				// the ranking tables are handled outside it.
				dbase.beginTransaction();
				dbase.execSQL("delete from Averages");
				
				// All three vote arrays must be present. A missing key or one malformed entry
				// abandons the rest and rolls the delete back, so the old averages stay.
				try{
				JSONArray t_vote = mainJson.getJSONArray("t_vote");
				JSONObject t;
				JSONArray a_vote = mainJson.getJSONArray("a_vote");
				JSONObject a;
				JSONArray v_vote = mainJson.getJSONArray("v_vote");
				JSONObject v;

				for (int i=0;i<t_vote.length();i++) {
					t = t_vote.getJSONObject(i);
					ContentValues val = new ContentValues();


					// Kind codes are the Vote kinds, as TopItem uses them. IDs and votes arrive as
					// strings and are parsed here.
					val.put("Kind", Vote.TRACK);
					// Example: {"Track_ID":"42","Vote":"7.5"} becomes the row Kind TRACK,
					// Release_ID 42, Average 7.5; a non-numeric string throws
					// NumberFormatException into the catch below.
					val.put("Release_ID", Integer.parseInt(t.getString("Track_ID")));
					val.put("Average", Double.parseDouble(t.getString("Vote")));
					dbase.insert("Averages", null, val);
				}

				for (int i=0;i<a_vote.length();i++) {
					a = a_vote.getJSONObject(i);
					ContentValues val = new ContentValues();
					val.put("Kind", Vote.ALBUM);
					val.put("Release_ID", Integer.parseInt(a.getString("Album_ID")));
					val.put("Average", Double.parseDouble(a.getString("Vote")));
					dbase.insert("Averages", null, val);
				}

				for (int i=0;i<v_vote.length();i++) {
					v = v_vote.getJSONObject(i);
					ContentValues val = new ContentValues();
					val.put("Kind", Vote.VIDEO);
					val.put("Release_ID", Integer.parseInt(v.getString("Video_ID")));
					val.put("Average", Double.parseDouble(v.getString("Vote")));
					dbase.insert("Averages", null, val);
				}
				// Reached only when all three loops finish, so the new averages are committed all
				// together or not at all.
				dbase.setTransactionSuccessful();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Runs after the inner catch as well, so the transaction is closed whether it was
				// marked successful or not.
				dbase.endTransaction();
				// These deletes run outside the transaction and take effect at once, so the
				// rankings are emptied even when the Averages update rolled back.
				dbase.execSQL("delete from Voted_Tracks");
				dbase.execSQL("delete from Listened_Tracks");
				dbase.execSQL("delete from Voted_Albums");
				dbase.execSQL("delete from Listened_Albums");
				dbase.execSQL("delete from Voted_Videos");
				dbase.execSQL("delete from Watched_Videos");

				// Each ranking array has its own try: a missing key or bad entry stops only this
				// table, and rows already inserted before the failure remain.
				try{
					JSONArray t_most_voted = mainJson.getJSONArray("t_most_voted");
					JSONObject t;
					for (int i=0;i<t_most_voted.length();i++) {
						t = t_most_voted.getJSONObject(i);
						ContentValues val = new ContentValues();
						val.put("Track_ID", Integer.parseInt(t.getString("Track_ID")));
						val.put("Trend", Integer.parseInt(t.getString("Trend")));
						val.put("Spot", Integer.parseInt(t.getString("Spot")));
						// insertOrThrow throws on a constraint failure instead of returning -1 as
						// insert does, so such a row ends this array's loop through the catch.
						dbase.insertOrThrow("Voted_Tracks", null, val);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				try{
					// Same pattern as the voted tracks, filling Listened_Tracks from
					// t_most_listened.
					JSONArray t_most_listened = mainJson.getJSONArray("t_most_listened");
					JSONObject t;
					for (int i=0;i<t_most_listened.length();i++) {
						t = t_most_listened.getJSONObject(i);
						ContentValues val = new ContentValues();
						val.put("Track_ID", Integer.parseInt(t.getString("Track_ID")));
						val.put("Trend", Integer.parseInt(t.getString("Trend")));
						val.put("Spot", Integer.parseInt(t.getString("Spot")));
						dbase.insertOrThrow("Listened_Tracks", null, val);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				try{
					JSONArray a_most_voted = mainJson.getJSONArray("a_most_voted");
					JSONObject a;
					for (int i=0;i<a_most_voted.length();i++) {
						a = a_most_voted.getJSONObject(i);
						ContentValues val = new ContentValues();
						val.put("Album_ID", Integer.parseInt(a.getString("Album_ID")));
						val.put("Trend", Integer.parseInt(a.getString("Trend")));
						val.put("Spot", Integer.parseInt(a.getString("Spot")));
						dbase.insertOrThrow("Voted_Albums", null, val);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				try{
					// Same pattern, for album listens.
					JSONArray a_most_listened = mainJson.getJSONArray("a_most_listened");
					JSONObject a;
					for (int i=0;i<a_most_listened.length();i++) {
						a = a_most_listened.getJSONObject(i);
						ContentValues val = new ContentValues();
						val.put("Album_ID", Integer.parseInt(a.getString("Album_ID")));
						val.put("Trend", Integer.parseInt(a.getString("Trend")));
						val.put("Spot", Integer.parseInt(a.getString("Spot")));
						dbase.insertOrThrow("Listened_Albums", null, val);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				try{
					JSONArray v_most_voted = mainJson.getJSONArray("v_most_voted");
					JSONObject v;
					for (int i=0;i<v_most_voted.length();i++) {
						v = v_most_voted.getJSONObject(i);
						ContentValues val = new ContentValues();
						val.put("Video_ID", Integer.parseInt(v.getString("Video_ID")));
						val.put("Trend", Integer.parseInt(v.getString("Trend")));
						val.put("Spot", Integer.parseInt(v.getString("Spot")));
						dbase.insertOrThrow("Voted_Videos", null, val);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				try{
					// Same pattern, for the most-watched videos.
					JSONArray v_most_watched = mainJson.getJSONArray("v_most_watched");
					JSONObject v;
					for (int i=0;i<v_most_watched.length();i++) {
						v = v_most_watched.getJSONObject(i);
						ContentValues val = new ContentValues();
						val.put("Video_ID", Integer.parseInt(v.getString("Video_ID")));
						val.put("Trend", Integer.parseInt(v.getString("Trend")));
						val.put("Spot", Integer.parseInt(v.getString("Spot")));
						dbase.insertOrThrow("Watched_Videos", null, val);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		dbHelper.close();

		return null;

	}

	@Override
	protected void onPostExecute(Object result) {	
		// Runs on the UI thread after doInBackground, also when the sync failed, so memory
		// reflects whatever the database now holds.
		Storage store = Storage.getInstance();
		store.loadAverages(ctx);
	}
}
