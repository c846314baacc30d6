/*
 * The remote camera, opened from the main screen's camera button once the camera permission is
 * held. It shows the back camera's preview and takes a picture on its own button or when
 * BleProfileService sends BROADCAST_RTRIVR_CAMERA_CAPTURE (a tracker's button pressed while the
 * camera is open). While the screen is in front it tells the service so through the local
 * broadcast BRAODCAST_CAMERA_STATE, extra BRAODCAST_CAMERA true; on leaving it sends false.
 * Pictures are saved as JPEG into the shared pictures collection (MediaStore).
 */
package com.dorsavik.android.orbit.Camera;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dorsavik.android.orbit.R;
import com.dorsavik.android.orbit.activity_net.BaseActivity;
import com.dorsavik.android.orbit.utility.Constant;
import com.dorsavik.android.orbit.utility.ToastUtils;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The camera and the preview surface come and go independently: the camera exists only between
 * onResume and onPause, and the surface only between surfaceCreated and surfaceDestroyed;
 * whichever of the two arrives second starts the preview.
 */
public class CameraActivity extends BaseActivity implements SurfaceHolder.Callback {
    protected static final String TAG = "CameraActivity";
    /**
     * Set to this activity in onCreate; used for toasts and LocalBroadcastManager lookups.
     */
    private Context context;
    /**
     * Non-null only between a successful open in onResume and the release in onPause; takePicture
     * and surfaceCreated test it before using it.
     */
    private Camera camera;
    /**
     * Set by surfaceCreated and cleared by surfaceDestroyed; onResume starts the preview only
     * while this is set.
     */
    private SurfaceHolder surfaceHolder;
    /**
     * True from takePicture until the JPEG is saved; a second capture in that time is ignored.
     */
    private boolean takingPicture = false;

    /**
     * Registered in onResume only after the camera opened and unregistered in onPause, so
     * broadcast captures reach only an open camera and still pass through takePicture's guard.
     */
    private final BroadcastReceiver captureReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            takePicture();
        }
    };

    private final Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            // The picture is saved before the flag is cleared, so a capture arriving during the
            // save is still ignored.
            savePicture(data);
            takingPicture = false;
            // The Camera API stops the preview after a picture is taken, so it must be restarted
            // here or the screen stays frozen.
            camera.startPreview();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        setActionBarColor();
        context = this;

        SurfaceView surfaceView = findViewById(R.id.camera_preview);
        // Without this callback, surfaceCreated never runs and the preview never starts.
        surfaceView.getHolder().addCallback(this);

        Button captureButton = findViewById(R.id.camera_capture);
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePicture();
            }
        });
        Button closeButton = findViewById(R.id.camera_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Camera.open throws a RuntimeException when the camera is busy or cannot be reached,
            // and returns null when there is no back camera; both cases end at the null check
            // below.
            camera = Camera.open();
        } catch (RuntimeException e) {
            camera = null;
        }
        if (camera == null) {
            ToastUtils.showShort(context, R.string.camera_open_fail);
            finish();
            return;
        }
        // Orientation is set before the preview starts, so the first frame is already turned
        // correctly.
        setCameraOrientation();
        // If the surface survived the pause, surfaceCreated does not fire again, so the preview
        // has to be started here.
        if (surfaceHolder != null) {
            startPreview();
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(captureReceiver,
                new IntentFilter(Constant.BROADCAST_RTRIVR_CAMERA_CAPTURE));
        // Sent only once the camera is open; a failed open finishes the screen without telling the
        // service anything.
        sendCameraState(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // When onResume failed to open the camera, nothing was registered and no true state was
        // sent, so there is nothing to undo.
        if (camera == null) {
            return;
        }
        sendCameraState(false);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(captureReceiver);
        camera.stopPreview();
        camera.release();
        camera = null;
        // Cleared so that a capture still pending at release time cannot block captures after the
        // next resume.
        takingPicture = false;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        // The surface can appear before onResume opens the camera; in that case onResume starts
        // the preview instead.
        if (camera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // After this, onResume will not start a preview until a new surface is created.
        surfaceHolder = null;
    }

    private void sendCameraState(boolean open) {
        Intent intent = new Intent(Constant.BRAODCAST_CAMERA_STATE);
        intent.putExtra(Constant.BRAODCAST_CAMERA, open);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private void startPreview() {
        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (IOException e) {
            // A failed setPreviewDisplay is only logged; startPreview is skipped and the screen
            // shows no preview.
            e.printStackTrace();
        }
    }

    /**
     * Turns the preview and the saved picture to match the screen's rotation (back camera).
     */
    private void setCameraOrientation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Camera id 0 is used; info.orientation is the angle at which that camera's sensor is
        // mounted.
        Camera.getCameraInfo(0, info);
        int degrees = 0;
        switch (getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }
        // Example: a sensor orientation of 90 with the screen at ROTATION_90 gives (90 - 90 + 360)
        // % 360 = 0, and at ROTATION_0 gives 90; the added 360 keeps the result non-negative, as
        // in 0 - 270 + 360 = 90.
        int result = (info.orientation - degrees + 360) % 360;
        camera.setDisplayOrientation(result);
        Camera.Parameters parameters = camera.getParameters();
        // This sets the rotation of the saved JPEG, so the stored picture is turned the same way
        // as the preview.
        parameters.setRotation(result);
        camera.setParameters(parameters);
    }

    private void takePicture() {
        // Drops captures while the camera is closed or while an earlier picture has not yet been
        // saved.
        if (camera == null || takingPicture) {
            return;
        }
        takingPicture = true;
        // Only the JPEG callback is given; the shutter and raw callbacks are null.
        camera.takePicture(null, null, jpegCallback);
    }

    private void savePicture(byte[] data) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_" + System.currentTimeMillis() + ".jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // insert returns null when no entry can be made; that case is thrown as an IOException so
        // it shares the failure toast below.
        Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try {
            if (uri == null) {
                throw new IOException("no media store entry");
            }
            // try-with-resources closes the stream even when the write throws.
            try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                out.write(data);
            }
            ToastUtils.showShort(context, R.string.camera_picture_saved);
        } catch (IOException e) {
            e.printStackTrace();
            ToastUtils.showShort(context, R.string.camera_picture_save_fail);
        }
    }
}
