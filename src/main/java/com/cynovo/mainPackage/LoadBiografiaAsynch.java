/*
 * Downloads a fixed biography text file as Latin-1 in the background and hands it to the biography
 * fragment registered in Storage, if there is one. Lines are rejoined with newline separators.
 */
package com.cynovo.mainPackage;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

public class LoadBiografiaAsynch extends AsyncTask<Object, Object, Object> {

	Storage store = Storage.getInstance();
	String response = "";
	int code = 200;

	public LoadBiografiaAsynch() {

	}

	@Override
	protected Object doInBackground(Object... params) {
		try {

			URL url = new URL("https://app.example/web/artist/biografia.txt");
			BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream(), "latin1"));

			String str = "";
			try {
				while ((str = in.readLine()) != null) {
					response += str + "\n";
				}
			} finally {
				in.close();
			}
			// Removes the trailing newline. An empty body makes substring throw, which the
			// generic catch handles, and response stays "".
			response = response.substring(0, response.length() - 1);

		} catch (IOException ioe) {
			Log.e("LYRICS", "NOT FOUND");
			// onPostExecute does not check code, so after a failed read the fragment still gets
			// response, which is empty or holds the lines read before the failure.
			code = 400;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onPostExecute(Object object) {
		if (store.getBiografiaFragment() != null)
			store.getBiografiaFragment().setBioText(response);
	}
}
