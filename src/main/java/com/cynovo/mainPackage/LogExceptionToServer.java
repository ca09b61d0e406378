/*
 * Sends a log message in the background to the server's Android log endpoint as a form-encoded
 * POST. The message is either a given string or an exception's full stack trace. The constructors
 * capture the user ID and the message; doInBackground prefixes the message, builds the body with
 * hashMapToUrl and posts it through Request.post.
 */
package com.cynovo.mainPackage;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class LogExceptionToServer extends AsyncTask<Object, Object, Object> {

	String response;
	Storage store = Storage.getInstance();
	int user;
	String message;
	Context ctx;

	public LogExceptionToServer(Exception e, Context ctx) {
		user = store.getUserID(ctx);
		StringWriter errors = new StringWriter();
		e.printStackTrace(new PrintWriter(errors));
		this.message = errors.toString();
		this.ctx = ctx;
	}

	public LogExceptionToServer(String msg, Context ctx) {
		this.message = msg;
		user = store.getUserID(ctx);
		this.ctx = ctx;
	}

	@Override
	protected Object doInBackground(Object... params) {
		// The ID is read again here, so this prefix can differ from the user_id field captured in
		// the constructor.
		message = store.getUserID(ctx) + " " + message;
		HashMap<String, String> detail = new HashMap<String, String>();
		detail.put("user_id", String.valueOf(user));
		detail.put("log", message);

		try {
			String dataToSend = hashMapToUrl(detail);
			response = Request.post("https://app.example/web/apis/logFromAndroid.php?artist_ref=" + ctx.getResources().getString(R.string.artist_ref), dataToSend);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onPostExecute(Object object) {
		Log.e("LOGGER", "Log sent: " + message);
	}

	/**
	 * Joins URL-encoded key=value pairs with &. HashMap order is unspecified, so user_id 7 with
	 * log "7 oops" gives user_id=7&log=7+oops or the same pairs in reverse order.
	 */
	private String hashMapToUrl(HashMap<String, String> params) throws UnsupportedEncodingException {
		StringBuilder result = new StringBuilder();
		boolean first = true;
		for (Map.Entry<String, String> entry : params.entrySet()) {
			if (first) {
				first = false;
			} else {
				result.append("&");
			}
			result.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append("=").append(URLEncoder.encode(entry.getValue(), "UTF-8"));
		}
		return result.toString();
	}

}
