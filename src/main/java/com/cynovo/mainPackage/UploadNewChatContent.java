/*
 * Uploads a chat picture in the background, then sends the message that points to it.
 * doInBackground compresses the bitmap to JPEG, Base64-encodes it and posts it with the user id;
 * the URL field of the JSON reply is kept in response. onPostExecute puts that URL in the pending
 * Message and queues it. It sends to the global chat when to is 0, and otherwise to the private
 * chat with user to.
 */
package com.cynovo.mainPackage;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UploadNewChatContent extends AsyncTask<Object,Object,Object> {
    Bitmap bm;
    Context ctx;
    Message tmp;
    Storage store = Storage.getInstance();
    MainActivity activity;
    String response;
    /**
     * to is 0 for the global chat, which the second constructor sets.
     */
    int user,to;

    public UploadNewChatContent(Bitmap bm,int user,int to, Context ctx, MainActivity activity,Message tmp)
    {
        this.bm = bm;
        this.ctx = ctx;
        this.activity = activity;
        this.user = user;
        this.to = to;
        this.tmp = tmp;
    }

    public UploadNewChatContent(Bitmap bm,int user,Context ctx, MainActivity activity,Message tmp)
    {
        this.bm = bm;
        this.ctx = ctx;
        this.activity = activity;
        this.user = user;
        this.to = 0;
        this.tmp = tmp;
    }
    @Override
    protected Object doInBackground(Object... params) {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // JPEG quality 70 of 100 shrinks the payload before Base64 enlarges it again.
        bm.compress(Bitmap.CompressFormat.JPEG,70, baos); //bm is the bitmap object
        byte[] byteArrayImage = baos.toByteArray();

        String encodedImage = Base64.encodeToString(byteArrayImage, Base64.DEFAULT);

        HashMap<String,String> detail = new HashMap<>();

        detail.put("picImage",encodedImage);
        detail.put("user_id", String.valueOf(user));

        try {
            String dataToSend = hashMapToUrl(detail);
            // This local response shadows the field, and only the parsed URL is written to
            // this.response, so the raw reply never reaches onPostExecute.
            String response = Request.post("https://musicapp.example/web/apis/uploadChatContent.php?artist_ref="+ctx.getResources().getString(R.string.artist_ref), dataToSend);

            Log.e("PROFILE", "REPLY: "+response);

            // Any failure here, including a reply with no braces, leaves this.response null; the
            // exception is also reported to Crashlytics.
            JSONObject obj = new JSONObject(response.substring(response.indexOf("{"), response.lastIndexOf("}") + 1));
            this.response = obj.getString("URL");

            Log.e("PROFILE", "FULL REPLY: "+response);
        } catch (Exception ex)
        {
            ex.printStackTrace();
            Log.e("PROFILE", "ERROR  "+ex);

            Crashlytics.logException(ex);
        }

        return null;
    }

    /**
     * After a failed upload response is null, and no message is queued or sent.
     */
    @Override
    protected void onPostExecute(Object o)
    {
        if (response == null) {
            return;
        }
        Log.e("NEWURL", "https://musicapp.example/web/"+response);
        // The message is queued as pending before it is sent, with empty text and the upload URL.
        tmp.url = response;
        if (to == 0) {
            store.addGlobalPending(tmp);
            store.sendGlobalMessage("", response, activity);
        } else {
            store.addPrivatePending(to,tmp);
            store.sendPrivateMessage("", response, to, activity);
        }
    }

    /**
     * Same encoding as the other upload tasks: UTF-8 key=value pairs joined by '&'.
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
