/*
 * Reads the tour info text from the complete URL in the given Tour's infoTourPath as Latin-1. When
 * the read succeeded, it passes the text to the tours fragment registered in Storage.
 */
package com.cynovo.mainPackage;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

public class LoadTourInfoAsynch extends AsyncTask<Object, Object, Object> {

	String response = "";
	Tour t;
	Storage store = Storage.getInstance();
	int code = 200;
	Context ctx;

	public LoadTourInfoAsynch(Tour tour, Context ctx) {
		t = tour;
		this.ctx = ctx;
	}

	@Override
	public Object doInBackground(Object... params) {
		try {
			URL url = new URL(t.infoTourPath);
			BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream(), "latin1"));

			String str = "";
			try {
				// Every line, including the last, gets a newline appended and none is stripped, so
				// lines a and b give "a\nb\n".
				while ((str = in.readLine()) != null)
					response += str + "\n";
			} finally {
				in.close();
			}
		} catch (IOException ioe) {
			Log.e("NEWS", "NOT FOUND");
			code = 400;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public void onPostExecute(Object object) {
		if (code == 200) {
			if (store.getToursFragment() != null) {
				store.getToursFragment().setTourInfo(response);
			}
		}
	}

}
