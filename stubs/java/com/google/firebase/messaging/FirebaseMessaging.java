// Stand-in for Firebase Cloud Messaging's upstream send: posts each message to the stand-in app server.
package com.google.firebase.messaging;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Unlike Firebase, which hands upstream messages to Google Play services, this posts each one as a
 * URL-encoded form to one fixed HTTP endpoint, with the instance token, target and id ahead of the
 * data fields. A failure only reaches the log, not onSendError.
 */
public class FirebaseMessaging {
    private static final String UPSTREAM_URL = "https://appserver.example/push/upstream";
    private static final FirebaseMessaging instance = new FirebaseMessaging();
    // One daemon thread: posts leave in the order they were sent, never on the caller's thread.
    private static final ExecutorService sender = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "FirebaseMessaging");
        t.setDaemon(true);
        return t;
    });

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    /** Queues the POST and returns; failures are only logged. */
    public void send(RemoteMessage message) {
        try {
            StringBuilder form = new StringBuilder();
            field(form, "token", FirebaseInstanceId.getInstance().getToken());
            field(form, "to", message.to);
            field(form, "message_id", message.messageId);
            for (Map.Entry<String, String> entry : message.getData().entrySet()) {
                field(form, entry.getKey(), entry.getValue());
            }
            final byte[] body = form.toString().getBytes(StandardCharsets.UTF_8);
            sender.execute(() -> post(body));
        } catch (Exception e) {
            Log.e("FirebaseMessaging", "send failed", e);
        }
    }

    private static void field(StringBuilder form, String name, String value) throws Exception {
        if (form.length() > 0) form.append('&');
        form.append(URLEncoder.encode(name, "UTF-8")).append('=')
                .append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
    }

    private static void post(byte[] body) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(UPSTREAM_URL).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body);
            }
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) Log.e("FirebaseMessaging", "upstream answered " + code);
        } catch (Exception e) {
            Log.e("FirebaseMessaging", "upstream post failed", e);
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
