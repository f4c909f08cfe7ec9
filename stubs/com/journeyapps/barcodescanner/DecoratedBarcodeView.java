// Stand-in for com.journeyapps.barcodescanner.DecoratedBarcodeView (zxing-android-embedded): the camera scan view.
package com.journeyapps.barcodescanner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.camera.CameraParametersCallback;
import com.journeyapps.barcodescanner.camera.CameraSettings;

/**
 * The camera is a device: here no preview runs. While resumed with a continuous callback set,
 * a code "seen" by the camera is handed in with {@link #deliver(String)} (tests call it) and
 * reaches the callback as a decoded QR code, as the real view hands each decoded frame.
 */
public class DecoratedBarcodeView extends FrameLayout {
    private final ViewfinderView viewFinder;
    private final TextView statusView;
    private CameraSettings cameraSettings = new CameraSettings();
    private DecoderFactory decoderFactory = new DefaultDecoderFactory(null);
    private BarcodeCallback callback;
    private boolean previewActive;
    private boolean torchOn;

    public DecoratedBarcodeView(Context context) {
        this(context, null);
    }

    public DecoratedBarcodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        viewFinder = new ViewfinderView(context, null);
        statusView = new TextView(context);
        addView(viewFinder);
        addView(statusView);
    }

    public void setCameraSettings(CameraSettings cameraSettings) {
        this.cameraSettings = cameraSettings;
    }

    public void setDecoderFactory(DecoderFactory decoderFactory) {
        this.decoderFactory = decoderFactory;
    }

    public void setStatusText(String text) {
        statusView.setText(text);
    }

    public TextView getStatusView() {
        return statusView;
    }

    public ViewfinderView getViewFinder() {
        return viewFinder;
    }

    /** Starts the camera preview. */
    public void resume() {
        previewActive = true;
    }

    /** Stops the camera preview; nothing is decoded until resume. */
    public void pause() {
        previewActive = false;
    }

    /** Hands every decoded code to the callback until paused or replaced. */
    public void decodeContinuous(BarcodeCallback callback) {
        this.callback = callback;
    }

    /** Runs the callback on the open camera's parameters; with no camera open there are none. */
    public void changeCameraParameters(CameraParametersCallback callback) {
    }

    public void setTorchOn() {
        torchOn = true;
    }

    public void setTorchOff() {
        torchOn = false;
    }

    /** Volume up turns the torch on, volume down off. */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                setTorchOn();
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                setTorchOff();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * The camera sees a QR code with this text: handed to the callback when the preview runs.
     * Returns whether it was delivered.
     */
    public boolean deliver(String text) {
        if (!previewActive || callback == null || !decoderFactory.decodes(BarcodeFormat.QR_CODE)) {
            return false;
        }
        callback.barcodeResult(new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE)));
        return true;
    }
}
