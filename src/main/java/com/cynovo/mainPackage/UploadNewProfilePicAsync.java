/*
 * Uploads a new profile picture and, when the server returns a URL, applies it locally and reports
 * it onward. In the background the bitmap is JPEG-compressed, Base64-encoded and posted as a form
 * body with the user id. The URL field of the JSON reply goes into the response field.
 * onPostExecute then reads that field on the UI thread, saves the full URL in Storage, sends the
 * bare path on, and refreshes the drawer and, if present, the settings fragment's picture.
 */
package com.cynovo.mainPackage;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UploadNewProfilePicAsync extends AsyncTask<Object, Object, Object> {

    Bitmap bm;
    Context ctx;
    Storage store = Storage.getInstance();
    MainActivity activity;
    String response;
    int user;

    public UploadNewProfilePicAsync(Bitmap pic, int userID, Context ctx, MainActivity activity) {
        bm = pic;
        this.ctx = ctx;
        this.activity = activity;
        user = userID;
    }

    @Override
    protected Object doInBackground(Object... params) {

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // Quality 70, on the 0 to 100 scale, keeps the upload small at some cost in detail.
        bm.compress(Bitmap.CompressFormat.JPEG, 70, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        String encodeImage = Base64.encodeToString(byteArray, Base64.DEFAULT);
        HashMap<String, String> detail = new HashMap<>();
        detail.put("picImage", encodeImage);
        detail.put("user_id", String.valueOf(user));
        try {

            String dataToSend = hashMapToUrl(detail);
            // This local response hides the field of the same name. Only the parsed URL reaches
            // the field, so the logs below show the raw reply.
            String response = Request.post("https://appserver.example/web/apis/uploadProfilePic.php" + "?artist_ref=" + ctx.getResources().getString(R.string.artist_ref), dataToSend);
            Log.e("PROFILE", "REPLY: " + response);
            // Only the text from the first { to the last } is parsed, so output around the JSON is
            // ignored. A reply with no braces makes substring throw, and the catch below takes it.
            JSONObject reply = new JSONObject(response.substring(response.indexOf("{"), response.lastIndexOf("}") + 1));
            // Stays null if the request or parsing failed; onPostExecute then changes nothing.
            this.response = reply.getString("URL");
            Log.e("PROFILE", "FULL REPLY: " + response);

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("PROFILE", "ERROR  " + e);
        }

        return null;
    }

    /*
            Handling the reply
     */

    @Override
    protected void onPostExecute(Object result) {

        if (this.response == null) return;
        store.setProfilePicURL(Utils.SERVER_CORE_COMMON + this.response, ctx);
        // We need to update the server!
        store.sendPicUrlUpdate(this.response, ctx);
        Log.e("NEWURL", Utils.SERVER_CORE_COMMON + this.response);
        activity.setUpDrawer();
        if (store.getSettingsFragment() != null) {
            store.getSettingsFragment().reloadPic();
        }

    }

    /**
     * Joins UTF-8 URL-encoded key=value pairs with &, so {user_id=5} gives user_id=5. HashMap
     * iteration order is unspecified, so the order of pairs may vary.
     */
    private String hashMapToUrl(HashMap<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }

        return result.toString();
    }
}
