/*
 * Sends a form-encoded POST and returns the server's reply body as a string. It writes the body,
 * reads from the error stream or the normal stream depending on the status, and disconnects in
 * every case. The class only has static members, and its private constructor stops instances.
 */
package com.cynovo.mainPackage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Form POST to the app server. The body is already URL-encoded; the reply text is returned as
 * sent, also for an error status. Call it off the UI thread.
 */
public class Request {

    private Request() {
    }

    public static String post(String url, String body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Both timeouts are in milliseconds. Going over either one throws
            // SocketTimeoutException, which is an IOException.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            try {
                // A null body is sent as an empty one.
                out.write((body == null ? "" : body).getBytes("UTF-8"));
            } finally {
                out.close();
            }
            // getInputStream throws for statuses of 400 and above, so the error body is read
            // instead. That stream can be null when there is no body, and the method then returns
            // an empty string.
            InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
            if (in == null) {
                return "";
            }
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            try {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    reply.write(buf, 0, n);
                }
            } finally {
                in.close();
            }
            // The reply is decoded as UTF-8 whatever charset the response declares.
            return reply.toString("UTF-8");
        } finally {
            // This also runs when writing or reading throws, and the exception still reaches the
            // caller.
            conn.disconnect();
        }
    }
}
