/*
 * Fetches the full text of one news item from the given News's relative full_text_path under the
 * artist web root, and passes it to the news fragment registered in Storage. The text is read with
 * the platform default charset and rejoined with newlines.
 */
package com.cynovo.mainPackage;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

public class LoadSingleNewsAsynch extends AsyncTask<Object, Object, Object> {

	String response = "";
	News n;
	Context ctx;
	Storage store = Storage.getInstance();
	int code = 200;

	public LoadSingleNewsAsynch(News news, Context ctx) {
		n = news;
		this.ctx = ctx;
	}

	@Override
	public Object doInBackground(Object... params) {
		try {

			URL url = new URL("https://app.example/web/artist/" + n.full_text_path);
			Log.e("NEWS", "Url: https://app.example/web/artist/" + n.full_text_path);
			BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));

			String str = "";
			try {
				while ((str = in.readLine()) != null) {
					response += str + "\n";
				}
			} finally {
				in.close();
			}
			// Removes the trailing newline. An empty body throws and is swallowed, leaving
			// response "" and code at 200.
			response = response.substring(0, response.length() - 1);

		} catch (IOException ioe) {
			Log.e("NEWS", "NOT FOUND");
			// A 400 code keeps onPostExecute from showing any partial text read before the
			// failure.
			code = 400;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public void onPostExecute(Object object) {
		if (code == 200) {
			if (store.getNewsFragment() != null)
				store.getNewsFragment().showNewsText(response);
		}
	}

}
