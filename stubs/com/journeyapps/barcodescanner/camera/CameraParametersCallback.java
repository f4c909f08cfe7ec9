// Stand-in for com.journeyapps.barcodescanner.camera.CameraParametersCallback (zxing-android-embedded).
package com.journeyapps.barcodescanner.camera;

import android.hardware.Camera;

/**
 * Changes the open camera's parameters.
 */
public interface CameraParametersCallback {
    Camera.Parameters changeCameraParameters(Camera.Parameters parameters);
}
