/*
 * A started service that carries one chat-video upload. onStartCommand reads the video path, frame
 * path, friend id and frame Uri from the intent extras and Base64-encodes the frame. It then
 * starts an UploadVideoChat task with itself as owner and registers itself in Storage under the
 * frame Uri. The task stops the service when it finishes, and onDestroy removes the registration.
 * getUploadPercentage lets other code poll progress.
 */
package com.cynovo.mainPackage;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;

public class UploadVideoChatService extends Service {

    String mPath;
    String framePath;
    UploadVideoChat asyncTask;
    Storage store = Storage.getInstance();
    int friendID = 0;
    Uri frameUri;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("UPLOAD", "Service started correctly");
        // START_STICKY_COMPATIBILITY may restart the service after it is killed, with a null
        // intent: its upload is gone with the process, so the service stops.
        if (intent == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        Bundle bundle = intent.getExtras();
        mPath = bundle.getString("path");
        framePath = bundle.getString("framePath");
        // A missing friendID reads as 0, which the upload task treats as a global message.
        friendID = bundle.getInt("friendID");
        frameUri = (Uri) bundle.get("framePathUri");

        Log.e("VIDEO", "Service url: " + mPath);
        // The task gets this service so its onPostExecute can call stopSelf. Registration follows
        // execute and is keyed by the same frame Uri that onDestroy removes.
        asyncTask = new UploadVideoChat(mPath, getEncodedImageFrame(), getApplicationContext(), framePath, friendID, this);
        asyncTask.execute();
        store.addRunningUploadService(this, frameUri);

        return START_STICKY_COMPATIBILITY;
    }

    public Uri getFrameUri() {
        return frameUri;
    }

    /**
     * Returns an empty string if the frame file cannot be decoded. recycle comes only after
     * compress, because the pixels are needed until the JPEG bytes exist.
     */
    private String getEncodedImageFrame() {
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        Bitmap frame = BitmapFactory.decodeFile(framePath, bmOptions);
        String encodedImage = "";
        if (frame != null) {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            frame.compress(Bitmap.CompressFormat.JPEG, 70, byteArrayOutputStream);
            frame.recycle();
            byte[] byteArray = byteArrayOutputStream.toByteArray();
            encodedImage = Base64.encodeToString(byteArray, Base64.DEFAULT);

        }
        return encodedImage;
    }

    public String getUploadPath() {
        return mPath;
    }


    /**
     * Returns 0 until onStartCommand has created the task.
     */
    public int getUploadPercentage() {


        return asyncTask != null ? asyncTask.getProgress() : 0;
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Binding is not supported; the service is only started.
        return null;
    }

    @Override
    public void onDestroy() {

        Log.e("UPLOAD-VIDEO", "Deleting service");
        store.removeRunningUploadService(frameUri);
        super.onDestroy();
    }
}
