/*
 * Records a video clip with the device camera, shows it in a player fragment for review, and then
 * passes the clip path, frame size and a still frame to another screen through an intent. onStart
 * opens the camera and builds the preview. The take button then alternates between startTake plus
 * recorder start and stopTake, and the duration limit in onInfo also leads to stopTake. stopTake
 * measures the clip and adds the player fragment, whose callbacks either confirm the clip
 * (beginUpload) or discard it (retakeVideo). The methods share the static mCamera, mRecorder,
 * isTaking, mPath and the Storage singleton that holds the player fragment. The camera and preview
 * must exist before startTake, and onStop releases both camera and recorder.
 */
package com.cynovo.mainPackage;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.cynovo.robotoTextViews.RobotoLightTextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Acts as the recorder's info listener, so the duration limit ends a take, and as the player
 * fragment's callback target for confirm, retake, close and orientation requests.
 */
public class VideoCaptureActivity extends FragmentActivity implements MediaRecorder.OnInfoListener, ChatVideoPlayerFragment.ChatVideoPlayerInterface {

    CameraPreview mPreview;
    RelativeLayout takeLayout;
    Button take;
    MediaRecorder mRecorder;
    RobotoLightTextView recTime;
    /**
     * True from mRecorder.start() until a stop path clears it; the take button, onPause, onInfo,
     * the camera switch and updateRecordingTime all read it.
     */
    boolean isTaking = false;
    Handler handler;
    private Runnable task;
    FrameLayout fLayout;
    ImageView switchCamera;
    FragmentManager fManager;
    /**
     * Absolute path of the latest clip; getOutputFile sets it while a take is configured, and
     * stopTake, retakeVideo, beginUpload and onSaveInstanceState read it.
     */
    String mPath;
    long startTime;
    RelativeLayout fragmentPreviewLayout;
    /**
     * Static so setAutoFocus can reach it; getCameraInstance releases the held camera before
     * opening another, so one field tracks the open camera.
     */
    static Camera mCamera;
    List<ActivityManager.RunningServiceInfo> rs;
    /**
     * Read from the launching intent and put into both outgoing intents; beginUpload zeroes it
     * after use.
     */
    int friendID;
    /**
     * The player fragment is kept here instead of in a field; onCreate and onSaveInstanceState
     * check it to tell whether a clip awaits review.
     */
    Storage store;
    /**
     * Either 0 or 1; the switch button flips it, and it selects both the camera to open and the
     * recorder's orientation hint.
     */
    int camID;



    /**
     * Binds the views, restores the clip path and wires the take and switch buttons; the camera
     * itself is opened later from onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        friendID=0;
        camID=0;
        store = Storage.getInstance();
        setContentView(R.layout.video_capture_activity);
        takeLayout=(RelativeLayout)findViewById(R.id.takeLayout);
        take=(Button)findViewById(R.id.buttonTake);
        recTime=(RobotoLightTextView)findViewById(R.id.recTime);
        fLayout=(FrameLayout)findViewById(R.id.cameraPreview);
        fragmentPreviewLayout=(RelativeLayout)findViewById(R.id.fragment_container);
        switchCamera=(ImageView)findViewById(R.id.switch_camera);
        // On a first launch the bundle is null, so getBoolean throws and the catch leaves the path
        // empty, the same as the false branch.
        try{
            if(savedInstanceState.getBoolean("savedPath")){
                mPath=savedInstanceState.getString("path");
            }
            else{
                mPath="";
            }
        }
        catch(Exception e){
            mPath="";
        }
        fManager=this.getSupportFragmentManager();

        // A stored player fragment means a clip was under review, so its container is shown again.
        if(store.getChatCaptureVideoPlayerFragment()!=null)
            fragmentPreviewLayout.setVisibility(View.VISIBLE);

        showTakeLayout();

        // Releases any camera or recorder still held in the fields, including the static camera,
        // before onStart opens a new one.
        resetAll();

        take.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                 if(isTaking){
                     stopTake();
                     isTaking=false;
                     take.setText(getResources().getString(R.string.begin_capture));
                 }
                else{
                     // startTake must run before mRecorder.start(), because startTake creates and
                     // prepares the recorder. If prepare fails, mRecorder is null and no take
                     // starts.
                     startTake(camID);
                     if(mRecorder==null){
                         unlockRotation();
                         return;
                     }
                     // The handler and task are recreated for each take. updateRecordingTime
                     // reposts the task every second until stopTake removes it.
                     handler=new Handler();
                     task=new Runnable(){public void run() {updateRecordingTime();}};
                     mRecorder.start();
                     startTime = System.currentTimeMillis();
                     updateRecordingTime();
                     take.setText(getResources().getString(R.string.end_capture));
                     isTaking=true;
                 }

            }
        });
        // The button stays hidden until setUpCamera has a camera and a preview.
        take.setVisibility(View.GONE);
        switchCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The camera in use can't change while it records.
                if(isTaking){
                    return;
                }
                resetAll();
                // Flips between camera IDs 0 and 1; any other value leaves camID unchanged.
                if(camID==0){
                    camID=1;
                }
                else if(camID==1){
                    camID=0;
                }
                setUpCamera(camID);
            }
        });
        // A missing friendID key yields 0, the Bundle default.
        friendID=getIntent().getExtras().getInt("friendID");

    }

    /**
     * Camera setup is posted 50 ms after onStart returns, and the runnable uses camID as it is
     * when it runs.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        friendID=getIntent().getExtras().getInt("friendID");
        Handler hand = new Handler();
        hand.postDelayed(new Runnable() {
            @Override
            public void run() {
                setUpCamera(camID);

            }
        }, 50);
    }

    @Override
    public void onPause()
    {
        // A take ends as a stop would, while a preview can still be shown.
        if(isTaking){
            stopTake();
            isTaking=false;
            take.setText(getResources().getString(R.string.begin_capture));
        }
        super.onPause();
    }

    @Override
    public void onStop()
    {
        // The camera is let go while the screen is hidden; onStart opens it again.
        resetAll();
        super.onStop();
    }

    /**
     * Opens camera camID, matches its display rotation to the current screen orientation and
     * replaces any previous preview view.
     */
    private void setUpCamera(int camID){
        mCamera=getCameraInstance(camID);
        // Without a camera the take button is hidden; getCameraInstance has said why.
        if(mCamera==null){
            take.setVisibility(View.GONE);
            return;
        }
        int o=this.getResources().getConfiguration().orientation;
        // Portrait needs a 90-degree display rotation.
        if(o==Configuration.ORIENTATION_LANDSCAPE){
            mCamera.setDisplayOrientation(0);
        }
        else{
            mCamera.setDisplayOrientation(90);
        }
        // Clearing the container first leaves only one preview, the one tied to the new camera.
        fLayout.removeAllViews();
        mPreview=new CameraPreview(this, mCamera);
        fLayout.addView(mPreview);
        take.setVisibility(View.VISIBLE);
    }

    @Override
    public void onInfo(MediaRecorder mr, int what, int extra)
    {

        // The limit comes from setMaxDuration in startTake. When it is reached, the take stops the
        // same way as a manual stop.
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED)
        {
            Toast.makeText(this, getResources().getString(R.string.video_capture_time_expired), Toast.LENGTH_SHORT).show();
            stopTake();
            isTaking=false;
            take.setText(getResources().getString(R.string.begin_capture));

        }
    }

    /**
     * Removes the player fragment from the screen and the store and shows the live preview again;
     * the store is cleared last so the transaction still receives the fragment.
     */
    public void removeFrag(){
        FragmentTransaction actual=fManager.beginTransaction();
        actual.remove(store.getChatCaptureVideoPlayerFragment());
        actual.commit();
        fragmentPreviewLayout.setVisibility(View.GONE);
        mPreview.setVisibility(View.VISIBLE);
        store.addChatCapturePreviewFragment(null);

    }

    /**
     * Releases the camera, then builds and starts the result intent in beginUpload; sendResult has
     * an empty body.
     */
    public void confirmVideo(){
        if(mCamera!=null){
            mCamera.release();
        }
        beginUpload();
        sendResult();
    }
    @Override
    public void onBackPressed(){
        goBackWithoutVideo();

    }

    /**
     * Starts the home intent action with hasVideo false and the friend ID, so the receiver can
     * tell a cancelled capture from one with a clip.
     */
    public void goBackWithoutVideo(){
        Intent lancia= new Intent("com.tonyferreri.HOME");
        lancia.putExtra("fromCamera", true);
        lancia.putExtra("hasVideo", false);
        lancia.putExtra("friendID", friendID);
        startActivity(lancia);
    }
    /**
     * Discards the reviewed clip: the player is removed, the file deleted, the timer text reset
     * and the capture controls shown again.
     */
    public void retakeVideo(){
        removeFrag();
        try {
            // File.delete reports failure by returning false, so a missing file is ignored; the
            // catch covers anything else thrown.
            new File(mPath).delete();
        }
        catch(Exception e){
        }
        recTime.setText("00:00:00");
        showTakeLayout();
    }


    public String getPath(){
        return mPath;
    }

    private void sendResult(){


    }
    private void showTakeLayout(){
        if(fLayout!=null){
            fLayout.setVisibility(View.VISIBLE);
        }
        if(takeLayout!=null){
            takeLayout.setVisibility(View.VISIBLE);
        }

    }


    /**
     * Builds and prepares a recorder on the unlocked camera; the MediaRecorder setters follow the
     * order its state machine needs: sources, then output format, then size and encoders, then
     * output file, then prepare.
     */
    private void startTake(int camID){
        // The screen orientation is held for the whole take so the orientation hint chosen below
        // still matches; stopTake and the failed-prepare path call unlockRotation.
        lockOrientation();
        mRecorder=new MediaRecorder();
        // unlock() hands the camera to the recorder; releaseMediaRecorder takes it back with
        // lock().
        mCamera.unlock();
        mRecorder.setCamera(mCamera);

        mRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        mRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);


        // The 720p profile is tried first; if it throws, fixed sizes are tried from 1280x720 down
        // to 480x360.
        try{
            mRecorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_720P));
        }
        catch(Exception e){
            try{
                mRecorder.setVideoSize(1280, 720);
            }
            catch(Exception e1){
                try{
                    mRecorder.setVideoSize(800, 480);
                }
                catch(Exception e2){
                    mRecorder.setVideoSize(480, 360);
                }
            }
        }

                mRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
                mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // Records at 24 frames per second with a 2,500,000 bit/s video bitrate; setMaxDuration
            // makes the recorder report MAX_DURATION_REACHED to onInfo.
            mRecorder.setVideoFrameRate(24);
            mRecorder.setMaxDuration(Utils.MAX_VIDEO_CAPUTRE_MILLIS);
            mRecorder.setOnInfoListener(this);
            mRecorder.setVideoEncodingBitRate(2500000);
            // getOutputFile also stores the new path in mPath, which stopTake and the player use
            // later.
            mRecorder.setOutputFile(getOutputFile().toString());

            // Needs mPreview, so setUpCamera must already have run.
            mRecorder.setPreviewDisplay(mPreview.getHolder().getSurface());


        // Portrait clips get a rotation hint of 90 for camera 0 and 270 for camera 1; landscape
        // gets 0 for both.
        switch (camID){
            case 0:
                int o0=this.getResources().getConfiguration().orientation;
                if(o0==Configuration.ORIENTATION_LANDSCAPE){
                    mRecorder.setOrientationHint(0);
                }
                else{
                    mRecorder.setOrientationHint(90);
                }

                break;
            case 1:
                int o1=this.getResources().getConfiguration().orientation;
                if(o1==Configuration.ORIENTATION_LANDSCAPE){
                    mRecorder.setOrientationHint(0);
                }
                else{
                    mRecorder.setOrientationHint(270);
                }
                break;
            default:
                break;

        }

            // If prepare fails, the recorder is released and set to null, and the caller starts no
            // take.
            try{
                mRecorder.prepare();
            }
            catch(IOException e){
                Log.e("CAMERA", "IOException: "+e.toString());
                e.printStackTrace();
                releaseMediaRecorder();
            }
            catch(IllegalStateException e){
                Log.e("CAMERA", "IllegalState: "+e.toString());
                e.printStackTrace();
                releaseMediaRecorder();
            }
    }

    /**
     * Makes sure the storage directory exists and returns a new timestamped .mp4 file in it, or
     * null if the directory can't be created.
     */
    private File getOutputFile() {
        File mediaStorageDir;
        String finalUrl;
        // External storage is used when it is mounted. Otherwise the clip goes to app-private
        // storage, in both cases under "cynovo".
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            finalUrl=Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "cynovo";
        }
        else{
            finalUrl=this.getFilesDir()+File.separator+"cynovo";

        }

         mediaStorageDir = new File(finalUrl);

        // Create the storage directory if it does not exist

        File mediaFile=null;
        if (! mediaStorageDir.exists()){
            if (! mediaStorageDir.mkdirs()){
                Log.e("CAMERA", "Unable to create dir");
                return mediaFile;
            }
        }
        // hh is the 12-hour field, so a time of 14:05:09 formats its time part as 020509.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_hhmmss").format(new Date());
        mediaFile = new File(finalUrl + File.separator + timeStamp + ".mp4");
        mPath=mediaFile.getAbsolutePath();
        Log.i("CAMERA", "PATH: "+mPath);

        return mediaFile;
    }

    /**
     * Same directory logic as getOutputFile, but it names a _frame.jpg file and leaves mPath
     * unchanged.
     */
    private File getOutputFrameFile() {
        File mediaStorageDir;
        String finalUrl;
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            finalUrl=Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "cynovo";
        }
        else{
            finalUrl=this.getFilesDir()+File.separator+"cynovo";

        }

        mediaStorageDir = new File(finalUrl);

        // Create the storage directory if it does not exist

        File mediaFile=null;
        if (! mediaStorageDir.exists()){
            if (! mediaStorageDir.mkdirs()){
                Log.e("CAMERA", "Unable to create dir");
                return mediaFile;
            }
        }
        String timeStamp = new SimpleDateFormat("yyyyMMdd_hhmmss").format(new Date());
        mediaFile = new File(finalUrl + File.separator + timeStamp + "_frame.jpg");

        return mediaFile;
    }



    /**
     * Takes a still frame and its size from the clip, then starts the home intent with the clip
     * path, width, height, frame path and friend ID.
     */
    private void beginUpload(){

        Log.e("VIDEO", "VCA url: "+getPath());
        String[] sizes = getEncodedImageFrameSizes(getPath());
        Log.e("SIZES B", sizes[0] + "-" + sizes[1] + "-"+sizes[2]);
        // sizes holds the height at 0, the width at 1 and the frame path at 2, so index 1 gives
        // the width and index 0 the height.
        int width = Integer.parseInt((sizes[1].trim()));
        int height = Integer.parseInt((sizes[0].trim()));
        Intent lancia=new Intent("com.tonyferreri.HOME");
        lancia.putExtra("fromCamera", true);
        lancia.putExtra("hasVideo", true);
        lancia.putExtra("path",getPath());
        lancia.putExtra("width",width);
        lancia.putExtra("height",height);
        lancia.putExtra("framePath",sizes[2]);
        lancia.putExtra("friendID",friendID);
        friendID=0;
        startActivity(lancia);

    }

    /**
     * Reads the clip's duration, grabs a frame at a random time, writes it as JPEG at quality 70
     * and returns {height, width, frame path} as strings.
     */
    private String[] getEncodedImageFrameSizes(String path){
        MediaMetadataRetriever retrieverDuration = new MediaMetadataRetriever();
        // A first retriever only reads the duration in milliseconds and is released before the
        // frame retriever opens.
        retrieverDuration.setDataSource(this, Uri.fromFile(new File(path)));
        long outputVideoDuration = Long.parseLong(retrieverDuration.extractMetadata(
                MediaMetadataRetriever.METADATA_KEY_DURATION));
        try { retrieverDuration.release(); } catch (IOException e) { Log.e("UPLOAD", "Excpetion: "+e.toString()); }

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        Bitmap bitmap=null;
        String[] sizes = new String[3];
        try {
            retriever.setDataSource(path);
            // Gets the frame bitmap at a random point of the video
            double microS= Math.random()*outputVideoDuration*1000;
            Log.e("UPLOAD", "microS: "+microS+" -> "+(long)microS);
            bitmap = retriever.getFrameAtTime((long)microS,MediaMetadataRetriever.OPTION_CLOSEST);
            // With no frame at that time, the representative frame that stopTake showed is used.
            if(bitmap==null)
                bitmap = retriever.getFrameAtTime();

        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
            Log.e("UPLOAD", "Excpetion: "+ex.toString());
        } catch (RuntimeException ex) {
            ex.printStackTrace();
            Log.e("UPLOAD", "Excpetion: "+ex.toString());

        } finally {
            try {
                retriever.release();
            } catch (RuntimeException | IOException ex) {
                Log.e("UPLOAD", "Excpetion: "+ex.toString());

            }
        }
        File outFrameFile=getOutputFrameFile();
        String outFramePath = outFrameFile.getPath();

        // A failed JPEG write is only printed; the returned array still names the frame path.
        try {
            FileOutputStream fos = new FileOutputStream(outFrameFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, fos);
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        sizes[0] = String.valueOf(bitmap.getHeight());
        sizes[1] = String.valueOf(bitmap.getWidth());
        sizes[2] = outFramePath;
        bitmap.recycle();
        Log.e("SIZES", sizes[0] + "-" + sizes[1] + "-"+sizes[2]);
        return sizes;
    }


      /**
       * The path is saved only while a player fragment exists, meaning a finished clip awaits
       * review; onCreate reads the same two keys.
       */
      @Override
      public void onSaveInstanceState(Bundle savedInstanceState) {

          if(store.getChatCaptureVideoPlayerFragment()!=null){
              savedInstanceState.putBoolean("savedPath", true);
              savedInstanceState.putString("path", getPath());
          }
          else{
              savedInstanceState.putBoolean("savedPath", false);
          }
          super.onSaveInstanceState(savedInstanceState);
      }



    /**
     * Stops the timer and the recorder, then opens the clip to read its frame size and adds a
     * player fragment for review.
     */
    private void stopTake(){
        if(handler!=null){
            // removeCallbacks ends the once-a-second reposting of task.
            handler.removeCallbacks(task);
        }
        if(mRecorder!=null){
            // stop() must come before releaseMediaRecorder, which resets and releases the recorder
            // and relocks the camera. It throws when no data was recorded yet: the empty clip is
            // dropped and the camera is ready for a new take.
            try{
                mRecorder.stop();
            }
            catch(RuntimeException e){
                Log.e("CAMERA", "Stop: "+e.toString());
                releaseMediaRecorder();
                unlockRotation();
                new File(mPath).delete();
                return;
            }
            releaseMediaRecorder();
            unlockRotation();
            // The frame from getFrameAtTime() supplies the width and height passed to the player
            // fragment.
            MediaMetadataRetriever meta = new MediaMetadataRetriever();
            meta.setDataSource(mPath);
            Bitmap bitmap = meta.getFrameAtTime();
            int h= bitmap.getHeight();
            int w= bitmap.getWidth();
            try { meta.release(); } catch (IOException e) { Log.e("CAMERA", e.toString()); }
            bitmap.recycle();
            // The fragment goes into the store before the transaction adds it, so removeFrag and
            // onSaveInstanceState can find it.
            store.addChatCapturePreviewFragment(new ChatVideoPlayerFragment(mPath, w, h, true, this));
            fragmentPreviewLayout.setVisibility(View.VISIBLE);
            FragmentTransaction fTransaction=fManager.beginTransaction();
            // The live preview is hidden while the player shows the clip in the fragment
            // container.
            mPreview.setVisibility(View.GONE);
            fTransaction.add(R.id.fragment_container, store.getChatCaptureVideoPlayerFragment(), "video_player");
            fTransaction.commit();

        }
    }

    /**
     * Passes the current Configuration orientation to requestOrientation, which maps it to a fixed
     * screen orientation.
     */
    private void lockOrientation(){
        int o=this.getResources().getConfiguration().orientation;
        this.requestOrientation(o);

    }

    private void unlockRotation(){
        this.requestOrientation(Configuration.ORIENTATION_UNDEFINED);
    }



    /**
     * With no recorder, nothing happens; otherwise mCamera.lock() takes the camera back from the
     * recorder so the preview and a later startTake can use it.
     */
    private void releaseMediaRecorder(){
        if(mRecorder!=null){
            mRecorder.reset();   // clear recorder configuration
            mRecorder.release(); // release the recorder object
            mRecorder = null;
            mCamera.lock();
        }
    }

    /**
     * Shows the elapsed whole seconds and schedules itself again in 1000 ms.
     */
    private void updateRecordingTime(){
        if(isTaking){
            // For example, 7,400 ms elapsed gives 7, shown as 00:00:07, and 23,000 ms shows as
            // 00:00:23.
            long posSec = (System.currentTimeMillis()-startTime)/1000;
            String secs = String.valueOf(posSec);
            if(posSec<10)
                secs = "0"+secs;
            recTime.setText("00:00:"+secs);
        }
        // It reposts even when isTaking is false, so stopTake's removeCallbacks is what ends the
        // loop.
        handler.postDelayed(task, 1000);
    }

    private Camera getCameraInstance(int cameraID){
        Camera c = null;

        try {
            if(mCamera!=null){
                mCamera.release();
                // Nulling the field first means a failed open leaves no released camera
                // referenced.
                mCamera=null;
            }
            c=Camera.open(cameraID); // attempt to get a Camera instance

        }
        catch (Exception e){
            // Camera is not available (in use or does not exist)
            Log.e("CAMERA", "Camera not available");
            Toast.makeText(this, getResources().getString(R.string.camera_unavailable), Toast.LENGTH_SHORT).show();
        }

        // The return value is null if the camera is unavailable, and setUpCamera then sets up no
        // preview.
        return c; // returns null if camera is unavailable
    }


    /**
     * Releases and nulls the camera and the recorder if they are held; the null checks make
     * repeated calls harmless.
     */
    private void resetAll(){
        if(mCamera!=null){
            mCamera.release();
            mCamera=null;
        }
        if(mRecorder!=null){
            mRecorder.release();
            mRecorder=null;
        }
    }
    /**
     * Chooses continuous-video focus, else auto focus, and a 1280x720 or else 800x480 preview size
     * when the camera lists it among its video sizes, then applies the parameters to mCamera.
     */
    public static void setAutoFocus(){
        // getParameters runs outside the try, so mCamera must be open when this is called.
        Camera.Parameters param=mCamera.getParameters();
        List <String> supportedFocusModes=param.getSupportedFocusModes();
        try{
            try{
                // The default camera that this opens is let go at once.
                Camera.open().release();
            }
            catch(Exception e){
                Log.e("NEW", "Catched"+e.toString());
                e.printStackTrace();
            }
            if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                param.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }
            else if(supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)){
                param.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
            else{
                Log.e("NEW", "Both are not Supported");
            }
            // Camera.Size equality compares width and height, so freshly built Size objects work
            // with contains.
            List<Camera.Size> sizes = param.getSupportedVideoSizes();
            if(sizes.contains(mCamera.new Size(1280, 720)))
                param.setPreviewSize(1280, 720);
            else if(sizes.contains(mCamera.new Size(800, 480)))
                param.setPreviewSize(800, 480);
            mCamera.setParameters(param);
        }
        catch(NullPointerException e){
            Log.e("CAMERA", "NullPointer");
        }
        catch(NoSuchMethodError e){
            Log.e("CAMERA", "NoSuchMethod");
        }
    }

    /**
     * Closing the player or rejecting the clip removes the fragment and returns to capture;
     * confirming hands the clip on, and the system UI callbacks have empty bodies.
     */
    @Override
    public void closeVideoPlayer() {
        removeFrag();

    }

    @Override
    public void hideSystemUI() {

    }

    @Override
    public void showSystemUI() {

    }




    /**
     * Maps Configuration orientation values to ActivityInfo screen orientations; any other value
     * leaves the requested orientation unchanged.
     */
    @Override
    public void requestOrientation(int orientation) {
        if(Configuration.ORIENTATION_LANDSCAPE==orientation){
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        if(Configuration.ORIENTATION_PORTRAIT==orientation){
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        if(Configuration.ORIENTATION_UNDEFINED==orientation){
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

    }

    @Override
    public Context getAppContext() {
        return this;
    }

    @Override
    public void videoConfirmed() {
        confirmVideo();

    }

    @Override
    public void videoNotConfirmed() {
        retakeVideo();

    }
}
