/*
 * Fetches a user's profile over HTTP off the main thread and passes its "aboutme" text to a
 * UserInfoDialog. doInBackground reads the whole response, parses it as a JSON object and keeps
 * that one field. onPostExecute then runs on the UI thread and calls setAboutHim. If any step
 * throws, aboutHim stays null and that null is still passed on.
 */
package com.cynovo.mainPackage;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

import org.json.JSONObject;

public class GetUserInfoAsynch extends AsyncTask<Object, Object, Object> {

    /**
     * Builds up across reads, with a newline appended after each line, before being parsed as JSON
     * in one piece.
     */
    String response = "";
    String aboutHim;

    int user_id;
    Context ctx;
    UserInfoDialog dialog;

    public GetUserInfoAsynch(int user_id, UserInfoDialog dialog, Context ctx) {
        this.user_id = user_id;
        this.ctx = ctx;
        this.dialog = dialog;
    }

    @Override
    public Object doInBackground(Object... arg0) {
        try {
            URL url = new URL(
                    "https://social-app.example/web/apis/getUserInfo.php?user=" + user_id + "&artist=" + ctx.getResources().getString(R.string.artist_ref));
            BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));

            String inputLine;
            while ((inputLine = in.readLine()) != null) {
                this.response += inputLine + "\n";
            }
            in.close();
            JSONObject userObject = new JSONObject(this.response);
            this.aboutHim = userObject.getString("aboutme");
        } catch (Exception e) {
        }

        return null;
    }

    @Override
    public void onPostExecute(Object _result) {
        // Passes aboutHim only when a dialog was supplied.
        if (dialog != null) {
            dialog.setAboutHim(aboutHim);
        }
    }
}
