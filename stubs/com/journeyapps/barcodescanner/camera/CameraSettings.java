// Stand-in for com.journeyapps.barcodescanner.camera.CameraSettings (zxing-android-embedded): camera options.
package com.journeyapps.barcodescanner.camera;

/**
 * Focus and exposure options for the camera.
 */
public class CameraSettings {
    /**
     * Stored but never read here; the library applies them to the camera.
     */
    private boolean autoFocusEnabled = true;
    private boolean continuousFocusEnabled;
    private boolean exposureEnabled;

    public void setAutoFocusEnabled(boolean autoFocusEnabled) {
        this.autoFocusEnabled = autoFocusEnabled;
    }

    public void setContinuousFocusEnabled(boolean continuousFocusEnabled) {
        this.continuousFocusEnabled = continuousFocusEnabled;
    }

    public void setExposureEnabled(boolean exposureEnabled) {
        this.exposureEnabled = exposureEnabled;
    }
}
