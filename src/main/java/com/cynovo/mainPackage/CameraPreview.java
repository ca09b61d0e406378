/*
 * Displays the live camera image on a SurfaceView. The surface callbacks attach the camera to the
 * holder and start the preview. After the first start they ask the capture activity to set auto
 * focus, and on each size or format change they restart the preview.
 */
package com.cynovo.mainPackage;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Shows the camera preview of VideoCaptureActivity; the activity opens and releases the camera.
 */
class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private final Camera camera;

    CameraPreview(Context context, Camera camera) {
        super(context);
        this.camera = camera;
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
            // Called after startPreview, so focus is set on a running preview.
            VideoCaptureActivity.setAutoFocus();
        } catch (Exception e) {
            Log.e("CAMERA", "Preview: " + e.toString());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Without a surface there is nothing to attach the preview to.
        if (holder.getSurface() == null) {
            return;
        }
        try {
            // The preview is stopped before the display is reset, then restarted on the changed
            // surface.
            camera.stopPreview();
        } catch (Exception e) {
            // The preview was not running.
        }
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            Log.e("CAMERA", "Preview: " + e.toString());
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
