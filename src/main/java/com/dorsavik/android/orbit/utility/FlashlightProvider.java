/*
 * Switches the camera flash on and off as a torch, using CameraManager torch mode from API 23 (M)
 * onward and, on older releases, the legacy Camera held open with FLASH_MODE_TORCH and a running
 * preview. BlinkFlash steps through a string of '0' and '1' on the calling thread and calls the
 * two switch methods for each character. flashOn is only a stored flag that callers set; the
 * switch methods never change it.
 */
package com.dorsavik.android.orbit.utility;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.os.Build;

public class FlashlightProvider {
    private Context context;

    private boolean flashOn;

    private CameraManager cameraManager ;
    /**
     * On older releases this stays open while the torch is lit and is released and set back to
     * null by turnFlashlightOff.
     */
    private Camera camera ;
    private Camera.Parameters cameraParameters;


    public FlashlightProvider(Context c) {

        this.context = c;
        flashOn = false;
    }

    public void BlinkFlash(){
        // 60 characters at 50 ms each keep the calling thread blocked for about 3 seconds.
        String blinkPattern = "010101000001010100000101010000010101000001010100000101010000";

        for (int i = 0; i < blinkPattern.length(); i++) {

            char c = blinkPattern.charAt(i);
            if (c == '0') {

                turnFlashlightOff();

            } else {
                turnFlashlightOn();

            }

            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isFlashOn() {
        return flashOn;
    }

    public void setFlashOn(boolean flashOn) {
        this.flashOn = flashOn;
    }

    public void turnFlashlightOff(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {

                cameraManager = (CameraManager)context.getSystemService(Context.CAMERA_SERVICE);
                if (cameraManager != null) {
                    // The torch is always set on the first camera ID the system lists.
                    String cameraId = cameraManager.getCameraIdList()[0];
                    cameraManager.setTorchMode(cameraId, false);
                }
            }catch (CameraAccessException e){
                e.printStackTrace();
            }
        }else{
            if (camera == null) {
                // If no camera is open, one is opened just so it can be switched off and released.
                camera = Camera.open();
            }
            cameraParameters = camera.getParameters();
            cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(cameraParameters);
            camera.stopPreview();
            camera.release();
            // Setting this back to null makes the next turnFlashlightOn open the camera again
            // instead of using a released one.
            camera = null;
        }
    }

    public void turnFlashlightOn(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                cameraManager = (CameraManager)context.getSystemService(Context.CAMERA_SERVICE);
                if (cameraManager != null) {
                    String cameraId = cameraManager.getCameraIdList()[0];
                    cameraManager.setTorchMode(cameraId, true);
                }
            }catch (CameraAccessException e){
                e.printStackTrace();
            }
        }else{
            if (camera == null) {
                camera = Camera.open();
            }
            cameraParameters = camera.getParameters();
            cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            camera.setParameters(cameraParameters);
            // The preview is started and the camera left open so the torch stays lit; only
            // turnFlashlightOff releases it.
            camera.startPreview();
        }
    }




}
