/*
 * Logs a user in by posting the email, the password and the artist_ref resource as form data, then
 * acts on the JSON reply on the UI thread. Code 200 stores the returned user ID, email, user name
 * and profile picture URL in Storage before calling goHome. Code 301 shows the wrong-login toast.
 */
package com.cynovo.mainPackage;

import android.os.AsyncTask;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LoginAsync extends AsyncTask<Object, Object, Object> {

	ActivityLogin act;
	String pwd;
	String email;
	String response;

	public LoginAsync(String email, String pwd, ActivityLogin act) {
		this.email = email;
		this.pwd = pwd;
		this.act = act;
	}

	@Override
	public Object doInBackground(Object... params) {

		try {
			HashMap<String, String> detail = new HashMap<String, String>();
			detail.put("email", this.email);
			detail.put("pwd", this.pwd);
			detail.put("artist_ref", act.getResources().getString(R.string.artist_ref));
			
			String dataToSend = hashMapToUrl(detail);
			response = Request.post("https://app.example/web/apis/v2/login_user.php", dataToSend);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public void onPostExecute(Object object) {

		try {
			// A reply that cannot be parsed, or that lacks a field read below, lands in the catch
			// and shows the Internal Error toast.
			JSONObject json = new JSONObject(response);

			// Codes other than 200 and 301 fall through without any feedback.
			switch (json.getInt("code")) {
			case 200:
				final Storage store = Storage.getInstance();
				store.setLoginDone(Integer.parseInt(json.getString("user_id")), act);
				store.setProfileEmail(email, act);
				store.setUserName(json.getString("user_name"), act);
				// pic_path is relative; the apis base is prefixed to it to form the stored URL.
				store.setProfilePicURL("https://app.example/web/apis/" + json.getString("pic_path"), act);
				act.runOnUiThread(new Runnable() {
					public void run() {
						act.goHome();
					}
				});
				break;
			case 301:
				Toast.makeText(act, act.getResources().getString(R.string.wrong_login), Toast.LENGTH_SHORT).show();
				break;
			}
		} catch (Exception e) {
			Toast.makeText(act, "Internal Error", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}

	}

	/**
	 * Encodes the values as URL form pairs joined by & in HashMap order, so a password "p w" is
	 * sent as pwd=p+w.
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
