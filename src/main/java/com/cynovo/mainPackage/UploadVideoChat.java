/*
 * Uploads a recorded chat video with its preview frame in the background, then posts the resulting
 * message and cleans up. doInBackground sends a multipart form to the chat-video endpoint: a user
 * payload, the Base64 frame and the video file. Each progress value from the upload is copied into
 * the progress field, which the owning service reads. onPostExecute runs on the UI thread and
 * parses FrameUrl from the reply. It sends that URL as a private message when friendID is above
 * zero and as a global one otherwise, removes the matching pending entry, deletes both local files
 * and stops the service passed to the constructor.
 */
package com.cynovo.mainPackage;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadVideoChat extends AsyncTask<Object, Object, Object> {

    long totalSize = 0;
    String filePath = "";
    String encodedImageFrame = "";
    String framePath = "";
    int friendID = 0;
    Context ctx;
    Storage store = Storage.getInstance();
    UploadVideoChatService service;
    int progress = 0;
    /**
     * Set only when the upload throws an IOException. onPostExecute then drops the pending entry
     * and the files and shows a connection toast.
     */
    boolean errored = false;
    /**
     * Connects and writes give up after 10 seconds and reads after 30. A stalled connection
     * therefore ends in an IOException and takes the error path.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    public UploadVideoChat(String videoPath, String imageFrame, Context ctx, String framePath, int friendID, UploadVideoChatService service) {
        filePath = videoPath;
        this.ctx = ctx;
        this.service = service;
        encodedImageFrame = imageFrame;
        this.framePath = framePath;
        this.friendID = friendID;
        Log.e("VIDEO", "AsyncTask url: " + videoPath);
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Logs the upload progress
     */
    protected void onProgressUpdate(Object... progress) {


        // Runs on the UI thread with the values given to publishProgress and only logs them. The
        // service reads progress through getProgress instead.
        Log.e("UPLOAD-VIDEO", Arrays.toString(progress));
    }

    /**
     * Uploading the file to server
     */
    @Override
    protected Object doInBackground(Object... params) {
        String serverResponse = uploadFile();
        if (serverResponse != null) {
            Log.e("UPLOAD", serverResponse);
        }
        return serverResponse;

    }

    /**
     * Returns the last value reported by the progress listener, which is 0 until the first report.
     */
    public int getProgress() {
        return progress;
    }

    @SuppressWarnings("deprecation")
    private String uploadFile() {
        String responseString = null;
        try {
            RequestBody fileBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("payload", "sampleartist-" + Storage.getInstance().getUserID(ctx))
                    .addFormDataPart("frame",
                            encodedImageFrame)
                    .addFormDataPart("content", "content",
                            RequestBody.create(MediaType.parse("video/mp4"), new File(filePath)))
                    .build();
            // Wraps the multipart body so its listener learns how far the upload has come. Each
            // value is kept for getProgress and forwarded to publishProgress.
            AndroidMultiPartEntity fileBodyWithProgress = new AndroidMultiPartEntity(fileBody, new AndroidMultiPartEntity.Listener() {
                @Override
                public void onProgress(int progress) {
                    Log.e("PROGRESS-VIDEO", String.valueOf(progress));
                    UploadVideoChat.this.progress = progress;
                    publishProgress(progress);
                }
            });
            okhttp3.Request request = new okhttp3.Request.Builder()
                    .url(Utils.UPLOAD_NEW_CHAT_VIDEO_CONTENT_URL)
                    .post(fileBodyWithProgress)
                    .build();
            Response response = client.newCall(request).execute();
            // A non-2xx reply keeps only the Response summary string, which is not a JSON object.
            // onPostExecute then logs a JSON error but still clears the pending entry and the
            // files.
            if (!response.isSuccessful()) {
                responseString = response.toString();
                // The body is closed here because this branch never reads it. string() in the
                // other branch reads and closes it.
                response.body().close();
            } else {


                responseString = response.body().string();
            }


        } catch (IOException e) {

            e.printStackTrace();
            // The failure is also sent to the server's exception log before the task marks itself
            // errored.
            new LogExceptionToServer(e, ctx).execute();
            errored = true;
            Log.e("UPLOAD", "Exception " + e.toString());

        }

        return responseString;
    }


    /**
     * * After completing background task
     **/
    @Override
    protected void onPostExecute(Object result) {
        // A failed upload removes this frame's pending entry and deletes both local files. Each
        // deletion has its own empty catch, so one failure does not skip the other.
        if (errored) {
            try {
                if (friendID > 0) {
                    store.findAndDeletePrivatePending(friendID, framePath, true);
                } else {
                    store.findAndDeleteGlobalPending(framePath, true);
                }
                try {
                    new File(framePath).delete();
                } catch (Exception e3) {
                }
                try {
                    new File(filePath).delete();
                } catch (Exception e3) {
                }


            } catch (Exception e2) {
            }
            if (store.getMainActivity() != null) {
                // The toast goes through the main activity, and only when Storage still holds one.
                store.getMainActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        store.getMainActivity().showToast(R.string.video_not_uploaded_bad_connection);


                    }
                });
            }
        }
        // Marks the task cancelled, but the code below still runs. With a null result,
        // result.toString() throws, and the outer catch stops the service and returns before the
        // file deletions further down.
        if (result == null || errored) {
            cancel(true);

        }


        String resultStr = "";
        try {
            resultStr = result.toString();

            Log.e("UPLOAD", "Response from server: " + resultStr);

            try {

                // The reply must be a JSON object with a FrameUrl string. That URL is sent as a
                // message with empty text, on the private path when friendID is above zero and the
                // global one otherwise.
                JSONObject jObj = new JSONObject(resultStr);
                String frameUrl = jObj.getString("FrameUrl");
                if (friendID > 0) {
                    store.sendPrivateMessage("", frameUrl, friendID, ctx);
                } else {
                    store.sendGlobalMessage("", frameUrl, ctx);
                }
            } catch (JSONException e) {
                // JSON error
                e.printStackTrace();

                Log.e("UPLOAD", "JSON Exception: " + e.toString());

            }
            // The pending entry is removed whether or not the reply parsed, so a malformed reply
            // still clears it.
            if (friendID > 0) {
                store.findAndDeletePrivatePending(friendID, framePath, true);
            } else {
                store.findAndDeleteGlobalPending(framePath, true);
            }

        } catch (Exception e2) {
            // Any other failure above still stops the service, but it skips deleting the local
            // files.
            service.stopSelf();
            super.onPostExecute(result);
            return;

        }
        try {
            new File(framePath).delete();
        } catch (Exception e3) {
        }
        try {
            new File(filePath).delete();
        } catch (Exception e3) {
        }
        // Stopping the service runs its onDestroy, which removes its registration from Storage.
        service.stopSelf();
        super.onPostExecute(result);


    }
}
