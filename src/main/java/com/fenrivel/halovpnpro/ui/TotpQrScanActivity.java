/*
 * Shows a camera preview that decodes only QR codes and returns the first text that fits the
 * chosen mode, an otpauth TOTP URI or a device-transfer payload, to the caller through setResult
 * before finishing. onCreate sets up the views, camera settings and pinch gesture, then asks for
 * camera permission. Scanning starts from the permission callback or from onResume, and a task on
 * the main-thread handler steps through ZOOM_LEVELS until a pinch switches to manual zoom. The
 * scanning, scanComplete and manualZoom flags are shared by every callback and decide whether each
 * one still acts. onPause stops decoding and resets the zoom.
 */
package com.fenrivel.halovpnpro.ui;

import android.Manifest;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.camera.CameraSettings;
import com.journeyapps.barcodescanner.camera.CameraConfigurationUtils;
import com.fenrivel.halovpnpro.R;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import app.util.ToastUtils;
import app.vpn.PermissionRequester;
import app.vpn.WindowStyler;

import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;

public class TotpQrScanActivity extends AppCompatActivity {

    /** 固定扫描流程：初始倍率 + 自动放大梯度。 */
    public static final double[] ZOOM_LEVELS = {1.0, 1.25, 1.5, 1.8, 2.2};
    /**
     * The first automatic zoom step happens no sooner than this long after scanStartMs.
     */
    private static final long SCAN_WARMUP_MS = 1200L;
    /**
     * Normal gap between zoom steps; the fast gap is used when candidate points were seen within
     * the last 1400 ms.
     */
    private static final long ZOOM_STEP_DELAY_MS = 1800L;
    private static final long ZOOM_STEP_DELAY_FAST_MS = 900L;

    public DecoratedBarcodeView barcodeView;
    public TextView hintText;
    public TextView torchButton;

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public PermissionRequester permissionHelper;

    /**
     * scanning is true while continuous decoding is active, and scanComplete becomes true once a
     * result is delivered and is never cleared, so startScanning does nothing after that.
     */
    public boolean scanning;
    public boolean scanComplete;
    public boolean torchOn;
    /**
     * Index into ZOOM_LEVELS for the automatic zoom only; a pinch changes zoomFactor but leaves
     * this index alone.
     */
    public int zoomIndex;
    public boolean manualZoom;
    /**
     * All timestamps come from System.currentTimeMillis; lastHitMs of 0 means no candidate points
     * have been seen since the last reset.
     */
    public long scanStartMs;
    public long lastZoomMs;
    public long lastHitMs;
    public long lastErrorMs;

    /**
     * After onCreate this holds only "totp" or "mpc_transfer".
     */
    public String scanMode = "totp";

    public android.view.ScaleGestureDetector scaleDetector;
    /**
     * Last factor passed to applyZoom; a pinch multiplies this value by the gesture scale.
     */
    public double zoomFactor = 1.0;

    /**
     * Adds no mode extra, so onCreate falls back to TOTP mode.
     */
    public static android.content.Intent createTotpIntent(android.content.Context context) {
        return new android.content.Intent(context, TotpQrScanActivity.class);
    }

    public static android.content.Intent createMpcTransferIntent(android.content.Context context) {
        return new android.content.Intent(context, TotpQrScanActivity.class)
                .putExtra("extra_scan_mode", "mpc_transfer");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the window content out of screenshots and screen recordings.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        permissionHelper = new PermissionRequester(this);
        WindowStyler.applyDefaultTheme(this);
        setContentView(R.layout.activity_totp_qr_scan);
        // A missing extra (null) or any value other than "mpc_transfer" becomes "totp".
        scanMode = getIntent().getStringExtra("extra_scan_mode");
        if (!"mpc_transfer".equals(scanMode)) {
            scanMode = "totp";
        }
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("mpc_transfer".equals(scanMode)
                    ? R.string.totp_mpc_transfer_scan_title
                    : R.string.totp_vault_scan_title);
        }
        toolbar.setNavigationOnClickListener(this::onNavigationClicked);

        barcodeView = findViewById(R.id.barcodeTotpQrScan);
        hintText = findViewById(R.id.tvTotpQrScanHint);
        torchButton = findViewById(R.id.btnTotpQrTorch);

        CameraSettings settings = new CameraSettings();
        settings.setAutoFocusEnabled(true);
        settings.setContinuousFocusEnabled(true);
        settings.setExposureEnabled(true);
        barcodeView.setCameraSettings(settings);
        // Decoding is limited to QR codes, so other barcode formats never reach the callback.
        barcodeView.setDecoderFactory(new DefaultDecoderFactory(Collections.singletonList(BarcodeFormat.QR_CODE)));
        barcodeView.setStatusText(getString(getScanHintRes()));
        // The library's own status text and viewfinder are hidden; hintText shows all messages
        // instead.
        if (barcodeView.getStatusView() != null) {
            barcodeView.getStatusView().setVisibility(android.view.View.GONE);
        }
        if (barcodeView.getViewFinder() != null) {
            barcodeView.getViewFinder().setVisibility(android.view.View.GONE);
        }

        torchButton.setOnClickListener(this::onTorchClicked);

        initZoomGesture();

        requestCameraPermission();
    }

    @Override
    public void onResume() {
        super.onResume();
        // On first launch nothing happens here until permission is granted; if both paths call
        // startScanning, its guard stops a second start.
        if (permissionHelper.hasPermission(Manifest.permission.CAMERA)) {
            startScanning();
        }
    }

    @Override
    public void onPause() {
        // Clearing scanning first makes any pending autoZoomStep exit, and the zoom goes back to
        // 1.0 so the next resume starts from the first level.
        scanning = false;
        cancelAutoZoom(true);
        if (barcodeView != null) {
            barcodeView.pause();
        }
        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        // Lets the barcode view handle key events first, before the activity's default handling.
        if (barcodeView != null && barcodeView.onKeyDown(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public final void initZoomGesture() {
        scaleDetector = new android.view.ScaleGestureDetector(this, new android.view.ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(android.view.ScaleGestureDetector detector) {
                enterManualZoom();
                return true;
            }

            @Override
            public boolean onScale(android.view.ScaleGestureDetector detector) {
                enterManualZoom();
                // The new factor is clamped to 1.0–3.0, e.g. 2.8 × 1.2 = 3.36 becomes 3.0; manual
                // zoom can go past the automatic maximum of 2.2.
                applyZoom(clampZoomFactor(zoomFactor * detector.getScaleFactor(), 1.0, 3.0));
                return true;
            }
        });

        barcodeView.setOnTouchListener(this::onPreviewTouch);
    }

    public final boolean onPreviewTouch(android.view.View view, MotionEvent event) {
        // The detector sees every event, and single-finger events return false so they still reach
        // the barcode view.
        scaleDetector.onTouchEvent(event);
        // 多指或正在捏合缩放时消费触摸事件，不交给条码组件处理
        return event.getPointerCount() > 1
                || event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN
                || scaleDetector.isInProgress();
    }

    private void onNavigationClicked(android.view.View v) {
        finish();
    }

    private void onTorchClicked(android.view.View v) {
        toggleTorch();
    }

    public final void requestCameraPermission() {
        hintText.setText(R.string.totp_vault_scan_permission_required);
        permissionHelper.requestPermission(Manifest.permission.CAMERA, this::onCameraPermissionResult);
    }

    public final void onCameraPermissionResult(boolean granted) {
        if (granted) {
            startScanning();
        } else {
            // On denial, scanning is not retried here; the hint keeps the denied message.
            hintText.setText(R.string.totp_vault_scan_permission_denied);
            ToastUtils.showLongToast(getString(R.string.totp_vault_scan_permission_denied));
        }
    }

    public final void startScanning() {
        // Guards against a double start when onResume and the permission callback both fire.
        if (scanning || scanComplete) {
            return;
        }
        scanning = true;
        // Clearing manualZoom makes a resume after a pinch return to automatic zoom;
        // resetScanState also removes any pending zoom task before a new one is posted.
        manualZoom = false;
        resetScanState();
        hintText.setText(getScanHintRes());
        barcodeView.resume();
        barcodeView.decodeContinuous(new BarcodeCallback() {
            @Override
            public void barcodeResult(BarcodeResult result) {
                // Drops results that arrive after a result has already been delivered.
                if (scanComplete || result == null) {
                    return;
                }
                String text = result.getText();
                if (isValidScanResult(text)) {
                    deliverResult(text.trim());
                } else {
                    // An invalid code only updates the hint, and decoding continues.
                    reportInvalidQr();
                }
            }

            @Override
            public void possibleResultPoints(List resultPoints) {
                if (resultPoints != null && !resultPoints.isEmpty()) {
                    // Recording a recent hit shortens the next zoom gap in autoZoomStep.
                    lastHitMs = System.currentTimeMillis();
                }
            }
        });
        // manualZoom was just cleared, so the warmup task is always posted here.
        if (!manualZoom) {
            mainHandler.postDelayed(autoZoomTask, SCAN_WARMUP_MS);
        }
    }

    public final void resetScanState() {
        zoomIndex = 0;
        scanStartMs = System.currentTimeMillis();
        lastZoomMs = scanStartMs;
        lastHitMs = 0L;
        applyZoom(ZOOM_LEVELS[0]);
        mainHandler.removeCallbacks(autoZoomTask);
    }

    public final Runnable autoZoomTask = new Runnable() {
        @Override
        public void run() {
            autoZoomStep();
        }
    };

    public final void autoZoomStep() {
        // Returning without posting again ends the zoom loop until the next startScanning.
        if (!scanning || scanComplete || manualZoom || barcodeView == null) {
            return;
        }
        long now = System.currentTimeMillis();
        long elapsed = now - scanStartMs;
        // If the task runs early, it posts itself again for the rest of the warmup.
        if (elapsed < SCAN_WARMUP_MS) {
            mainHandler.postDelayed(autoZoomTask, SCAN_WARMUP_MS - elapsed);
            return;
        }
        // 最近检测到候选点时缩短放大间隔
        long delay = (lastHitMs > 0L && now - lastHitMs <= 1400L)
                ? ZOOM_STEP_DELAY_FAST_MS : ZOOM_STEP_DELAY_MS;
        // Example: a hit 500 ms ago selects the 900 ms gap, so if the last step was 1000 ms ago
        // the zoom advances now.
        if (zoomIndex < ZOOM_LEVELS.length - 1 && now - lastZoomMs >= delay) {
            zoomIndex++;
            applyZoom(ZOOM_LEVELS[zoomIndex]);
            lastZoomMs = now;
            hintText.setText(R.string.totp_vault_scan_auto_zooming);
        }
        // After a step the wait is about the full gap, never less than 350 ms; at the last level
        // the task keeps polling every 1800 ms without zooming.
        long toNext = zoomIndex < ZOOM_LEVELS.length - 1
                ? Math.max(350L, delay - (System.currentTimeMillis() - lastZoomMs))
                : ZOOM_STEP_DELAY_MS;
        mainHandler.postDelayed(autoZoomTask, toNext);
    }

    public final void applyZoom(double factor) {
        if (barcodeView == null) {
            return;
        }
        // zoomFactor is updated before the camera change so pinch scaling builds on the requested
        // value.
        zoomFactor = factor;
        barcodeView.changeCameraParameters(settings -> {
            CameraConfigurationUtils.setZoom(settings, factor);
            return settings;
        });
    }

    public final void enterManualZoom() {
        if (manualZoom) {
            return;
        }
        manualZoom = true;
        // Passing false keeps the current zoom so the pinch continues from it.
        cancelAutoZoom(false);
        hintText.setText(R.string.totp_vault_scan_manual_zoom);
    }

    public final void cancelAutoZoom(boolean resetZoom) {
        mainHandler.removeCallbacks(autoZoomTask);
        if (resetZoom) {
            zoomIndex = 0;
            applyZoom(ZOOM_LEVELS[0]);
        }
    }

    public final void deliverResult(String qrText) {
        // scanComplete is set first so callbacks still queued are ignored while the activity
        // finishes.
        scanComplete = true;
        cancelAutoZoom(true);
        barcodeView.pause();
        android.content.Intent data = new android.content.Intent();
        data.putExtra("extra_qr_text", qrText);
        // TOTP mode returns the same text under a second extra key as well.
        if ("totp".equals(scanMode)) {
            data.putExtra("extra_otpauth_uri", qrText);
        }
        setResult(RESULT_OK, data);
        finish();
    }

    public final boolean isValidScanResult(String text) {
        return "mpc_transfer".equals(scanMode)
                ? isValidMpcTransfer(text) : isValidTotpUri(text);
    }

    public final int getScanHintRes() {
        return "mpc_transfer".equals(scanMode)
                ? R.string.totp_mpc_transfer_scan_hint : R.string.totp_vault_scan_hint;
    }

    public final int getInvalidQrRes() {
        return "mpc_transfer".equals(scanMode)
                ? R.string.totp_mpc_transfer_invalid_qr : R.string.totp_vault_scan_invalid;
    }

    public final boolean isValidMpcTransfer(String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        String trimmed = text.trim();
        // These are plain substring checks on the trimmed text, not a JSON parse: the quoted keys
        // and the marker may appear anywhere.
        return trimmed.contains("\"type\"")
                && trimmed.contains("halovault_mpc_device_transfer")
                && trimmed.contains("\"transfer_id\"");
    }

    public final boolean isValidTotpUri(String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        return text.trim().toLowerCase(Locale.US).startsWith("otpauth://totp/");
    }

    public final void reportInvalidQr() {
        // The hint changes on every invalid decode, but the toast shows at most once per 1800 ms;
        // lastErrorMs starts at 0, so the first one always shows.
        hintText.setText(getInvalidQrRes());
        long now = System.currentTimeMillis();
        if (now - lastErrorMs > 1800L) {
            lastErrorMs = now;
            ToastUtils.showLongToast(getString(getInvalidQrRes()));
        }
    }

    public final void toggleTorch() {
        // torchOn tracks the requested state, and the button label shows the opposite action.
        torchOn = !torchOn;
        if (torchOn) {
            barcodeView.setTorchOn();
            torchButton.setText(R.string.totp_vault_torch_off);
        } else {
            barcodeView.setTorchOff();
            torchButton.setText(R.string.totp_vault_torch_on);
        }
    }

    /**
     * Limits value to the range min to max; min wins if the bounds are reversed.
     */
    public static double clampZoomFactor(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
