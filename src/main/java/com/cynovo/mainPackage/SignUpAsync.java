/*
 * Registers a new user with the server in the background and, when the server accepts it, records
 * the login and profile details and moves to the home screen. The constructor keeps the name with
 * spaces replaced by "%20". doInBackground builds a form-encoded body from the fields, posts it
 * and keeps the reply in the response field. onPostExecute parses that reply as JSON and branches
 * on its "code" value: 200 stores the session and profile, and 300 reports that the email is
 * already registered. Any exception while parsing or storing shows an "Internal Error" toast
 * instead.
 */
package com.cynovo.mainPackage;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SignUpAsync extends AsyncTask<Object, Object, Object> {
    String name, email, pwd;
    String response;
    /**
     * Login screen used for resources, toasts, the Storage context and the final navigation.
     */
    ActivityLogin act;

    public SignUpAsync(String name, String email, String pwd, ActivityLogin act) {
        this.name = name;
        Log.d("GG", "Name: " + this.name);

        try {
            // If name is null this throws, the catch logs it, and this.name stays null.
            this.name = this.name.replace(" ", "%20");
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("GG", "error in replacing: " + e.toString());
        }

        this.email = email;
        this.pwd = pwd;

        this.act = act;
    }

    /**
     * The returned value is unused: the reply travels to onPostExecute only through the response
     * field. If building or posting fails, the error is logged and response keeps its previous
     * value, which is null for a fresh task.
     */
    public Object doInBackground(Object... params) {
        try {
            HashMap<String, String> detail = new HashMap<String, String>();
            detail.put("name", this.name);
            detail.put("email", this.email);
            detail.put("pwd", this.pwd);
            // Every sign-up sends the same fixed value "1" for this field.
            detail.put("accepted", "1");
            detail.put("artist_ref", this.act.getResources().getString(R.string.artist_ref));

            // Pairs are joined in HashMap iteration order, not insertion order, so the field order
            // in the body can vary.
            String dataToSend = hashMapToUrl(detail);
            this.response = Request.post("https://app.example/web/apis/v2/add_user.php", dataToSend);
        } catch (Exception e) {
            Log.e("GG", e.toString());
            e.printStackTrace();
        }

        return null;
    }

    public void onPostExecute(Object result) {
        Storage store = Storage.getInstance();

        try {
            JSONObject resjson = new JSONObject(this.response);

            // A missing or non-numeric "code" throws into the Internal Error branch. Codes other
            // than 200 and 300 fall through without any feedback.
            switch (resjson.getInt("code")) {
                case 200:

                    // user_id arrives as a string and is parsed, so a non-numeric id also ends in
                    // the catch.
                    store.setLoginDone(Integer.parseInt(resjson.getString("user_id")), this.act); //login done
                    store.sendPicUrlUpdate(store.getProfilePicURL(this.act), this.act); //invio la pic al server
                    store.setProfileEmail(this.email, this.act); //email salvata in profilo
                    // Reverses the constructor's substitution so the stored name has real spaces.
                    store.setUserName(this.name.replace("%20", " "), this.act); //name salvato in profilo

                    // Navigation is queued only after all four Storage writes have run.
                    this.act.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.e("GG", "going home");
                            act.goHome();
                        }
                    });

                    break;
                case 300: //user already registered
                    Toast.makeText(this.act, this.act.getResources().getString(R.string.email_already_registered), Toast.LENGTH_SHORT).show();
                    break;
            }
        } catch (Exception e) {
            Toast.makeText(this.act, "Internal Error", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * Each key and value is URL-encoded as UTF-8 and joined as key=value, with "&" only between
     * pairs. For example, {a="x y", b="1"} gives "a=x+y&b=1" (or "b=1&a=x+y"). An empty map gives
     * "".
     */
    private String hashMapToUrl(HashMap<String, String> map) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (first) {
                first = false;
            } else {
                result.append("&");
            }

            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }

        return result.toString();
    }

}
