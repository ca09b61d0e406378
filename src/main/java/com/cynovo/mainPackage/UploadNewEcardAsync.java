/*
 * Uploads an e-card image in the background and hands a share link back to a LastAlbumFragment.
 * The bitmap is compressed to JPEG, Base64-encoded and posted with the stored user id. The Card_ID
 * from the JSON reply is appended to a fixed share prefix. onPostExecute calls shareEcard in every
 * case, passing null when the upload or the parsing fails.
 */
package com.cynovo.mainPackage;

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

public class UploadNewEcardAsync extends AsyncTask<Object,Object,Object> {
    LastAlbumFragment lastAlbumFragment;
    Bitmap bitmap;
    Storage store = Storage.getInstance();
    MainActivity activity;
    String response;

    public UploadNewEcardAsync(Bitmap bitmap, LastAlbumFragment lastAlbumFragment, MainActivity activity)
    {
        this.lastAlbumFragment = lastAlbumFragment;
        this.activity = activity;
        this.bitmap = bitmap;
    }
    @Override
    protected Object doInBackground(Object... params) {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG,70, baos);
        byte[] byteArrayImage = baos.toByteArray();

        String encodedImage = Base64.encodeToString(byteArrayImage, Base64.DEFAULT);

        HashMap<String,String> detail = new HashMap<>();

        detail.put("picImage",encodedImage);
        // The user id is read from Storage with the activity as context.
        detail.put("user_id", String.valueOf(store.getUserID(activity)));

        try {
            String dataToSend = hashMapToUrl(detail);
            // This local response shadows the field; the field is set only after Card_ID has
            // parsed.
            String response = Request.post("https://musicapp.example/web/apis/uploadEcard.php?artist_ref="+activity.getResources().getString(R.string.artist_ref), dataToSend);

            Log.e("PROFILE", "REPLY: "+response);

            JSONObject obj = new JSONObject(response.substring(response.indexOf("{"), response.lastIndexOf("}") + 1));
            // A Card_ID of 42 yields the share prefix followed by 42.
            this.response = "https://musicapp.example/share/someartist/ecard/"+obj.getString("Card_ID");

            Log.e("PROFILE", "FULL REPLY: "+response);
        } catch (Exception ex)
        {
            ex.printStackTrace();
            Log.e("PROFILE", "ERROR  "+ex);
        }

        return null;
    }

    @Override
    protected void onPostExecute(Object o)
    {
        // Receives null whenever doInBackground failed before setting response.
        lastAlbumFragment.shareEcard(response);
    }

    /**
     * Pairs are UTF-8 encoded as key=value and joined by '&', in the HashMap's iteration order.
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
