/*
 * Fetches a track's lyrics text in the background and hands it to whichever lyrics-showing
 * fragment Storage currently holds. doInBackground downloads the text, splits it at a fixed marker
 * into a first part and the lyrics, and records failure in code. onPostExecute then routes on the
 * player flag, to the player or video fragment or else to the lyrics fragment, showing either the
 * lyrics or a not-available dialog.
 */
package com.cynovo.mainPackage;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

public class LyricsGetAsync extends AsyncTask<Object,Object,Object> {
	String response = "";
	String firstLine = "";
	boolean player = false;
	Storage store = Storage.getInstance();
	Track track;
	Context ctx;
	/**
	 * Starts at 200 for success; only an IOException changes it to 400, which makes onPostExecute
	 * show the not-available dialog.
	 */
	int code = 200;

	public LyricsGetAsync(Track track, boolean player, Context ctx) {
		this.player = player;
		this.track = track;
		this.ctx = ctx;
		Log.e("LYRICS", "player is: " + player);
	}

	@Override
	public Object doInBackground(Object... arg0) {
		URL url;
		try {
			url = new URL("https://music.example/web/artist/lyrics/track_" + track.track_id + ".txt");
			// The body is read as Latin-1 and rebuilt line by line, each line ending in "\n".
			BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream(), "latin1"));
			String tmp = "";
			try {
				while ((tmp = in.readLine()) != null) {
					response += tmp + "\n";
				}
			} finally {
				in.close();
			}
			// The part before the marker goes to firstLine and the part after it to response; with
			// no marker, halfs[1] throws, the generic catch only prints it, code stays 200 and
			// response keeps the whole body.
			String[] halfs = response.split("sonarmusicsplitter");
			firstLine = halfs[0];
			response = halfs[1];
		} catch (IOException e) {
			Log.e("LYRICS", "NOT FOUND");
			code = 400;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	@Override
	public void onPostExecute(Object o) {
		if (code == 200) {
			if (player) {
				if (store.getPlayerFragment() != null) {
					store.getPlayerFragment().showLyrics();
					store.getPlayerFragment().setLyrics(response);
				} else if (store.getVideoFragment() != null) {
					store.getVideoFragment().showLyrics();
					store.getVideoFragment().setLyrics(response);
				}
			} else {
				if (store.getLyricsFragment() != null)
					store.getLyricsFragment().setLyrics(response, firstLine, track.track_id);
			}
		} else {
			if (player) {
				if (store.getPlayerFragment() != null)
					store.getPlayerFragment().showLyricsNotAvailDialog(ctx);
				else if (store.getVideoFragment() != null)
					store.getVideoFragment().showLyricsNotAvailDialog(ctx);
			} else {
				if (store.getLyricsFragment() != null)
					store.getLyricsFragment().showLyricsNotAvailDialog();
			}
		}

	}

}
