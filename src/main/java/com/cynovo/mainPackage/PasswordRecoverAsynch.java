/*
 * Asks the backend to start a password recovery for an email address on a background thread, then
 * reports the outcome to ActivityLogin on the UI thread. The result code read from the JSON reply
 * is the only state passed from doInBackground to onPostExecute.
 */
package com.cynovo.mainPackage;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class PasswordRecoverAsynch extends AsyncTask<Object,Object,Object> {

    ActivityLogin activityLogin;
    int code;
    String response = "";
    String email;

    public PasswordRecoverAsynch(ActivityLogin activity,String email)
    {
        activityLogin = activity;
        this.email = email;
    }


    @Override
    public Object doInBackground(Object... params) {

        try
        {
            // The email is URL-encoded as UTF-8; String.valueOf turns a null email into the text
            // null.
            URL url = new URL("https://app-backend.example/pwd_recover.php?email=" + URLEncoder.encode(String.valueOf(email), "UTF-8"));
            BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
            String str;
            try {
                while ((str = in.readLine()) != null) {
                    response += str + "\n";
                }
            } finally {
                in.close();
            }

            Log.e("RECOVER",response);

            // Takes the span from the first { to the last }, so surrounding text is ignored. A
            // reply with no brace or with a non-numeric code throws, and the code becomes 400.
            JSONObject out = new JSONObject(response.substring(response.indexOf("{"),response.lastIndexOf("}") + 1));
            code = Integer.parseInt(out.getString("code"));

            Log.e("RECOVER","Code: "+code);

        }
        catch(Exception e)
        {
            code = 400;
            e.printStackTrace();
            Log.e("RECOVER","Code: "+code+" on Catch");
        }
        return null;
    }

    @Override
    public void onPostExecute(Object result)
    {
        // Only 400 and 200 reach the activity; any other code, such as 500, gets no callback.
        switch (code)
        {
            case 400: activityLogin.pwdRecoveryFailed() ;break;
            case 200: activityLogin.pwdRecoveryStarted() ;break;
            default: break;
        }
    }
}
