/*
 * Process-wide singleton that lights the camera flash in torch mode. It opens the camera on the
 * first switch-on, sets the flash mode and starts or stops a preview, and remembers the last state
 * set.
 */
package com.taltatro.launcher.tools.torch;

import android.content.Context;
import android.hardware.Camera;

/**
 * The camera's flash in torch mode; the camera stays open until releaseCamera.
 */
public class TorchManager {
    private static TorchManager instance;

    private Camera camera;
    private boolean torchOn;

    private TorchManager() {
    }

    /**
     * The context is not used.
     */
    public static synchronized TorchManager getInstance(Context context) {
        if (instance == null) {
            instance = new TorchManager();
        }
        return instance;
    }

    public boolean isTorchOn() {
        return torchOn;
    }

    public void setTorchOn(boolean on) {
        // Opens the camera lazily on the first on; an off with no camera open returns at the next
        // check and leaves torchOn unchanged.
        if (on && camera == null) {
            camera = Camera.open();
        }
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(parameters);
        if (on) {
            camera.startPreview();
        } else {
            camera.stopPreview();
        }
        // Set only after the camera calls return, so an exception from them leaves the old state.
        torchOn = on;
    }

    public void releaseCamera() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
        // Reset even when no camera was open.
        torchOn = false;
    }
}
