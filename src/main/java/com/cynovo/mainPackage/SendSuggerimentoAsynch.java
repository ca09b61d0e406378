package com.cynovo.mainPackage;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;

/**
 * Posts a form with fields which, user_id, text and object to the advice endpoint. The reply is
 * only logged and the task always returns null.
 */
public class SendSuggerimentoAsynch extends AsyncTask<Object, Object, Object> {
    /* Context needed to access SharedPreferences into local Storage */
    Context ctx;
    /* Suggerimento fields */
    String object;
    String text;
    int suggerimento_class;

    /* Storage */
    Storage store = Storage.getInstance();

    public SendSuggerimentoAsynch(int which_class, String object, String text, Context ctx){
        this.suggerimento_class = which_class;
        this.object = object;
        this.text = text;
        this.ctx = ctx;
    }


    @Override
    protected Object doInBackground(Object... arg0) {
        /* Creating of the HashMap */
        HashMap<String, String> detail = new HashMap<String,String>();
        /* Put of fields */
        detail.put("which",String.valueOf(suggerimento_class));
        detail.put("user_id",String.valueOf(store.getUserID(ctx)));
        // An empty text is sent as an empty field. Non-empty text is Base64-encoded from its bytes
        // in the platform default charset, so "hi" becomes "aGk=".
        if (text.length()>0) {
            byte[] encodedBytesText = Base64.encodeBase64(text.getBytes());
            detail.put("text", new String(encodedBytesText));
        } else detail.put("text","");
        if (object.length()>0) {
            byte[] encodedBytesObject = Base64.encodeBase64(object.getBytes());
            detail.put("object", new String(encodedBytesObject));
        } else detail.put("object","");

        /* Transformation of HashMap in url string*/
        try {
            // Every failure here, including network errors, is only logged. The user is never
            // told.
            String dataToSend = hashMapToUrl(detail);
            String reply = Request.post("https://service.example/web/apis/send_advice.php?artist_ref=" + ctx.getResources().getString(R.string.artist_ref), dataToSend);
            Log.e("ADVICE","REPLY: "+reply);

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("ADVICE","ERROR  "+e);
        }
        return null;
    }

    // Return text for http connection
    private String hashMapToUrl(HashMap<String, String> params) throws UnsupportedEncodingException {
        /* Building of the string to be attach to the url literal */
        StringBuilder result = new StringBuilder();
        // Joins the fields as key=value pairs with "&" between them, URL-encoding both sides, so
        // "aGk=" is sent as "aGk%3D". HashMap order is unspecified, so the order of the fields can
        // vary.
        boolean first = true;
        /* For each field of the map */
        for(Map.Entry<String, String> entry : params.entrySet()){
            /* If I'm in the first "lap" then I don't need to append "&" */
            if (first) first = false;
            /* Else I need to append "&", because it is an additional field */
            else result.append("&");

            /* Encoding of name and value */
            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        /* Returning the string */
        return result.toString();
    }

}
