/*
 * Screen for the TOTP vault's 2-of-3 key scheme, made of a local key, a server key and an
 * email-backed recovery key; it runs in either an enable mode or a recovery mode chosen from the
 * launching intent. In enable mode, a confirmation dialog leads to enableMpc. In recovery mode,
 * the user either scans a QR code from an old device, or sends a recovery email and then submits
 * the emailed code together with a pasted backup key. Every network action first obtains a step-up
 * token from TotpVaultTokenProvider, then calls HaloVaultTotpStore, and hops back to the UI thread
 * to update views. The shared busy flag, set through setBusy, stops a second action from starting
 * while one is in flight; each success sets RESULT_OK and finishes.
 */
package com.fenrivel.halovpnpro.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.fenrivel.halovpnpro.R;
import com.fenrivel.halovpnpro.totp.HaloVaultTotpStore;
import com.fenrivel.halovpnpro.totp.PrivacySettings;
import com.fenrivel.halovpnpro.totp.TotpAccessGate;
import com.fenrivel.halovpnpro.totp.TotpVaultTokenProvider;

import account.UserAuth;

import app.util.ToastUtils;

import app.vpn.WindowStyler;

/**
 * Callers pick the flow with EXTRA_MODE and may pass EXTRA_METHOD_ID to target a specific recovery
 * method.
 */
public class TotpMpcKeysActivity extends AppCompatActivity {

    /**
     * Intent keys and mode values read in onCreate; any EXTRA_MODE other than MODE_RECOVERY is
     * treated as MODE_ENABLE.
     */
    public static final String EXTRA_MODE = "extra_mode";
    public static final String EXTRA_METHOD_ID = "extra_method_id";
    public static final String MODE_ENABLE = "enable";
    public static final String MODE_RECOVERY = "recovery";

    /**
     * Normalised in onCreate to exactly MODE_ENABLE or MODE_RECOVERY.
     */
    public String mode;
    /**
     * Boxed so it can stay null when the intent carries no method id; it is passed as-is to the
     * recovery store calls.
     */
    public Long methodId;
    /**
     * Resolved once in onCreate and reused in every status and dialog string, so it does not
     * follow later account changes.
     */
    public String email;
    /**
     * True while a token or store request is pending; the action entry points check it to ignore
     * repeat taps.
     */
    public boolean busy;

    public TextView heroSubtitle;
    public TextView statusText;
    public TextView enableButton;
    public TextView scanOldDeviceButton;
    public TextView startEmailRecoveryButton;
    public TextView completeRecoveryButton;
    public EditText backupKeyInput;
    public EditText recoveryCodeInput;
    public View enableActionsLayout;
    public View recoveryActionsLayout;
    public View recoveryCodeLayout;
    public ProgressBar progressBar;
    /**
     * Receives the QR scanner's result; the outcome is handled in onQrScanResult.
     */
    public ActivityResultLauncher<Intent> qrScanLauncher;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied before the layout is set so the first frame already honours the screen-capture
        // setting.
        updateSecureFlag();
        WindowStyler.applyDefaultTheme(this);
        setContentView(R.layout.activity_totp_mpc_keys);
        // Registered during onCreate, as the Activity Result API requires registration before the
        // activity reaches STARTED.
        qrScanLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::onQrScanResult
        );

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.totp_mpc_keys_title);
        }
        toolbar.setNavigationOnClickListener(this::onBackClicked);

        // The toolbar is already wired at this point, but nothing past here runs when access is
        // refused, so the fields below stay null for a finishing activity.
        if (!TotpAccessGate.requireTotpAccess(this)) {
            finish();
            return;
        }

        // A missing extra gives null, which also falls through to MODE_ENABLE.
        mode = getIntent().getStringExtra(EXTRA_MODE);
        if (!MODE_RECOVERY.equals(mode)) {
            mode = MODE_ENABLE;
        }
        // hasExtra separates "no id" (methodId stays null) from a real id of 0.
        if (getIntent().hasExtra(EXTRA_METHOD_ID)) {
            methodId = getIntent().getLongExtra(EXTRA_METHOD_ID, 0L);
        }
        email = resolveRecoveryEmail();

        heroSubtitle = (TextView) findViewById(R.id.tvTotpMpcHeroSubtitle);
        statusText = (TextView) findViewById(R.id.tvTotpMpcStatus);
        enableButton = (TextView) findViewById(R.id.btnTotpMpcEnable);
        scanOldDeviceButton = (TextView) findViewById(R.id.btnTotpMpcScanOldDevice);
        startEmailRecoveryButton = (TextView) findViewById(R.id.btnTotpMpcStartEmailRecovery);
        completeRecoveryButton = (TextView) findViewById(R.id.btnTotpMpcCompleteRecovery);
        backupKeyInput = (EditText) findViewById(R.id.editTotpMpcBackupKey);
        recoveryCodeInput = (EditText) findViewById(R.id.editTotpMpcRecoveryCode);
        enableActionsLayout = findViewById(R.id.layoutTotpMpcEnableActions);
        recoveryActionsLayout = findViewById(R.id.layoutTotpMpcRecoveryActions);
        recoveryCodeLayout = findViewById(R.id.layoutTotpMpcRecoveryCode);
        progressBar = (ProgressBar) findViewById(R.id.progressTotpMpcKeys);

        bindKeyRowResources(R.id.rowTotpMpcLocalKey,
                R.drawable.ic_settings_shield,
                R.string.totp_mpc_keys_local_title,
                R.string.totp_mpc_keys_local_desc);
        bindKeyRowResources(R.id.rowTotpMpcServerKey,
                R.drawable.ic_profile_lock,
                R.string.totp_mpc_keys_server_title,
                R.string.totp_mpc_keys_server_desc);
        // Only the recovery row needs a formatted description, so it calls bindKeyRow directly
        // with the email substituted.
        bindKeyRow(R.id.rowTotpMpcRecoveryKey,
                R.drawable.ic_profile_check_circle,
                R.string.totp_mpc_keys_recovery_title,
                getString(R.string.totp_mpc_keys_recovery_desc_with_email, email));

        if (MODE_RECOVERY.equals(mode)) {
            showRecoveryMode();
        } else {
            showEnableMode();
        }

        // Listeners for both modes are attached, but only the layout for the current mode is
        // visible.
        enableButton.setOnClickListener(this::onEnableClicked);
        scanOldDeviceButton.setOnClickListener(this::onScanOldDeviceClicked);
        startEmailRecoveryButton.setOnClickListener(this::onStartEmailRecoveryClicked);
        completeRecoveryButton.setOnClickListener(this::onCompleteRecoveryClicked);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-read on every resume so a privacy-setting change made on another screen takes effect
        // on return.
        updateSecureFlag();
    }

    private void onBackClicked(View v) {
        finish();
    }

    /**
     * Sets or clears FLAG_SECURE to match the privacy setting, which keeps the window's content
     * out of screenshots and the recents preview.
     */
    public final void updateSecureFlag() {
        if (PrivacySettings.isBlockScreenCapture(this)) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /**
     * Shows the enable actions and hides the recovery ones; the recovery-code section is not
     * touched here.
     */
    public final void showEnableMode() {
        heroSubtitle.setText(R.string.totp_mpc_keys_enable_subtitle);
        statusText.setText(R.string.totp_mpc_keys_auth_required);
        enableActionsLayout.setVisibility(View.VISIBLE);
        recoveryActionsLayout.setVisibility(View.GONE);
    }

    /**
     * The recovery-code section stays hidden until startMpcRecovery succeeds.
     */
    public final void showRecoveryMode() {
        heroSubtitle.setText(R.string.totp_mpc_keys_recovery_subtitle);
        statusText.setText(getString(R.string.totp_mpc_keys_recovery_status_with_email, email));
        enableActionsLayout.setVisibility(View.GONE);
        recoveryActionsLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Resolves the description string, then delegates to bindKeyRow.
     */
    public final void bindKeyRowResources(int rowId, int iconRes, int titleRes, int descRes) {
        bindKeyRow(rowId, iconRes, titleRes, getString(descRes));
    }

    /**
     * Each row is an included layout holding the same child ids, so children are looked up within
     * the row and not the whole activity.
     */
    public final void bindKeyRow(int rowId, int iconRes, int titleRes, String desc) {
        View row = findViewById(rowId);
        ImageView icon = (ImageView) row.findViewById(R.id.ivMpcKeyIcon);
        TextView title = (TextView) row.findViewById(R.id.tvMpcKeyTitle);
        TextView description = ((TextView) row.findViewById(R.id.tvMpcKeyDesc));
        icon.setImageResource(iconRes);
        title.setText(titleRes);
        description.setText(desc);
    }

    /**
     * Unlike the other actions, this one has no busy check; enableMpc makes that check itself
     * after confirmation.
     */
    public final void onEnableClicked(View v) {
        showEnableConfirmDialog();
    }

    /**
     * Launching the scanner while a request is pending would let a second transfer race the first.
     */
    public final void onScanOldDeviceClicked(View v) {
        if (busy) {
            return;
        }
        qrScanLauncher.launch(TotpQrScanActivity.createMpcTransferIntent(this));
    }

    public final void onStartEmailRecoveryClicked(View v) {
        startEmailRecovery();
    }

    public final void onCompleteRecoveryClicked(View v) {
        completeRecovery();
    }

    /**
     * Cancel only dismisses the dialog; Enable dismisses it first and then starts enableMpc.
     */
    public final void showEnableConfirmDialog() {
        View dialogView = LayoutInflater.from(this)
                .inflate(R.layout.dialog_totp_mpc_enable_confirm, null, false);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(dialogView)
                .create();

        TextView message = dialogView.findViewById(R.id.tvTotpMpcConfirmMessage);
        message.setText(getString(R.string.totp_mpc_confirm_message_with_email, email));

        dialogView.findViewById(R.id.btnTotpMpcConfirmCancel).setOnClickListener(v -> dialog.dismiss());
        dialogView.findViewById(R.id.btnTotpMpcConfirmEnable).setOnClickListener(v -> {
            dialog.dismiss();
            enableMpc();
        });
        showDialogSafely(dialog);
    }

    /**
     * Skips showing once the activity is finishing or destroyed, and swallows the window
     * exceptions that a late show can raise. The window is sized only after show(), once it
     * exists.
     */
    public final void showDialogSafely(AlertDialog dialog) {
        if (!isScreenAlive()) {
            return;
        }
        try {
            dialog.show();
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                // Width is the screen width minus 32dp in total, capped at 430dp. Example: a
                // 1080px screen at density 3 gives min(1080-96, 1290) = 984px, while a 2560px
                // tablet at density 2 gives min(2496, 860) = 860px.
                int screenWidth = getResources().getDisplayMetrics().widthPixels;
                int horizontalMargin = dpToPx(32);
                int maxDialogWidth = dpToPx(430);
                int width = Math.min(screenWidth - horizontalMargin, maxDialogWidth);
                window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        } catch (WindowManager.BadTokenException | IllegalStateException ignored) {
            // The window is no longer valid; the dialog is simply not shown.
        }
    }

    /**
     * Adding 0.5 before truncation rounds to the nearest pixel; for example, 32dp at density 2.625
     * gives 84.0 + 0.5 = 84.5, which truncates to 84.
     */
    public final int dpToPx(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Two chained async steps: get a step-up token, then ask the store to enable 2-of-3 unlock.
     * Either failure clears busy and shows a toast, falling back to a generic message when the
     * error text is empty.
     */
    public final void enableMpc() {
        if (busy) {
            return;
        }
        if (!UserAuth.getInstance().isLoggedIn()) {
            ToastUtils.showLongToast(getString(R.string.totp_vault_sign_in_required));
            return;
        }

        setBusy(true, R.string.totp_mpc_keys_enabling);
        // The callbacks are wrapped in runOnUiThread so view updates happen on the main thread
        // whichever thread the callbacks arrive on.
        TotpVaultTokenProvider.getInstance().requestStepUpToken(this, (token, error) -> {
            runOnUiThread(() -> {
                // The user may have left while the request ran; touching views or finishing again
                // after that is skipped.
                if (!isScreenAlive()) {
                    return;
                }
                if (TextUtils.isEmpty(token)) {
                    setBusy(false, R.string.totp_mpc_keys_auth_required);
                    ToastUtils.showLongToast(getString(R.string.totp_settings_unlock_mpc_enable_failed_toast,
                            TextUtils.isEmpty(error) ? getString(R.string.totp_vault_error_generic) : error));
                    return;
                }
                HaloVaultTotpStore.enableMpc2Of3Unlock(this, token, (snapshot, loadError) ->
                        runOnUiThread(() -> {
                            if (!isScreenAlive()) {
                                return;
                            }
                            setBusy(false, R.string.totp_mpc_keys_auth_required);
                            // Success needs both a snapshot and no error; anything else, including
                            // a null snapshot with a null error, is treated as failure.
                            if (snapshot != null && loadError == null) {
                                setResult(RESULT_OK);
                                ToastUtils.showLongToast(getString(R.string.totp_settings_unlock_mpc_enable_success));
                                finish();
                                return;
                            }
                            ToastUtils.showLongToast(getString(R.string.totp_settings_unlock_mpc_enable_failed_toast,
                                    TextUtils.isEmpty(loadError) ? getString(R.string.totp_vault_error_generic) : loadError));
                        }));
            });
        });
    }

    /**
     * Cancelled scans, missing data and empty text are ignored silently, leaving the screen idle.
     */
    public final void onQrScanResult(ActivityResult result) {
        if (result.getResultCode() != RESULT_OK || result.getData() == null) {
            return;
        }
        // The scanner returns the decoded QR payload under this key.
        String qrText = result.getData().getStringExtra("extra_qr_text");
        if (!TextUtils.isEmpty(qrText)) {
            startOldDeviceTransfer(qrText);
        }
    }

    /**
     * Hands the scanned payload to the store, which joins and completes the device transfer under
     * a fresh step-up token.
     */
    public final void startOldDeviceTransfer(String qrText) {
        if (busy) {
            return;
        }
        if (!UserAuth.getInstance().isLoggedIn()) {
            ToastUtils.showLongToast(getString(R.string.totp_vault_sign_in_required));
            return;
        }

        setBusy(true, R.string.totp_mpc_transfer_waiting_for_old_device);
        TotpVaultTokenProvider.getInstance().requestStepUpToken(this, (token, error) -> {
            runOnUiThread(() -> {
                if (!isScreenAlive()) {
                    return;
                }
                if (TextUtils.isEmpty(token)) {
                    // Resets the status to the plain recovery text, since the waiting message set
                    // above no longer applies.
                    setBusy(false, R.string.totp_mpc_keys_recovery_status);
                    ToastUtils.showLongToast(getString(R.string.totp_mpc_transfer_failed_toast,
                            TextUtils.isEmpty(error) ? getString(R.string.totp_vault_error_generic) : error));
                    return;
                }
                HaloVaultTotpStore.joinAndCompleteMpcDeviceTransfer(this, token, qrText, (snapshot, transferError) ->
                        runOnUiThread(() -> {
                            if (!isScreenAlive()) {
                                return;
                            }
                            setBusy(false, R.string.totp_mpc_keys_recovery_status);
                            if (snapshot != null && transferError == null) {
                                setResult(RESULT_OK);
                                ToastUtils.showLongToast(getString(R.string.totp_mpc_transfer_complete_success));
                                finish();
                                return;
                            }
                            // Restores the email-specific recovery status that showRecoveryMode
                            // displayed before the attempt.
                            statusText.setText(getString(R.string.totp_mpc_keys_recovery_status_with_email, email));
                            ToastUtils.showLongToast(getString(R.string.totp_mpc_transfer_failed_toast,
                                    TextUtils.isEmpty(transferError) ? getString(R.string.totp_vault_error_generic) : transferError));
                        }));
            });
        });
    }

    /**
     * Falls back to a placeholder string when the account has no email, so format strings always
     * get a non-empty argument.
     */
    public final String resolveRecoveryEmail() {
        String userEmail = UserAuth.getInstance().getEmail();
        return TextUtils.isEmpty(userEmail) ? getString(R.string.totp_mpc_keys_recovery_email_unknown) : userEmail;
    }

    /**
     * First half of email recovery. The backup key is only checked for presence here; it is read
     * again and sent in completeRecovery.
     */
    public final void startEmailRecovery() {
        if (busy) {
            return;
        }
        if (!UserAuth.getInstance().isLoggedIn()) {
            ToastUtils.showLongToast(getString(R.string.totp_vault_sign_in_required));
            return;
        }
        if (TextUtils.isEmpty(readBackupKey())) {
            ToastUtils.showLongToast(getString(R.string.totp_mpc_keys_backup_key_required));
            return;
        }

        setBusy(true, R.string.totp_mpc_keys_recovery_sending);

        TotpVaultTokenProvider.getInstance().requestStepUpToken(this, (token, error) -> {
            runOnUiThread(() -> startMpcRecovery(token, error));
        });
    }

    /**
     * Runs on the UI thread. A null methodId is passed through unchanged.
     */
    public final void startMpcRecovery(String token, String error) {
        if (!isScreenAlive()) {
            return;
        }
        if (TextUtils.isEmpty(token)) {
            setBusy(false, R.string.totp_mpc_keys_recovery_status);
            ToastUtils.showLongToast(getString(R.string.totp_settings_unlock_mpc_recovery_failed_toast,
                    TextUtils.isEmpty(error) ? getString(R.string.totp_vault_error_generic) : error));
            return;
        }
        HaloVaultTotpStore.startMpcRecovery(this, token, methodId, (snapshot, startError) ->
                runOnUiThread(() -> {
                    if (!isScreenAlive()) {
                        return;
                    }
                    // Passing 0 leaves the status text untouched, so both branches below set it
                    // explicitly.
                    setBusy(false, 0);
                    if (snapshot != null && startError == null) {
                        // Revealing the code field and focusing it moves the user to the second
                        // step.
                        recoveryCodeLayout.setVisibility(View.VISIBLE);
                        statusText.setText(getString(R.string.totp_mpc_keys_recovery_code_sent_with_email, email));
                        recoveryCodeInput.requestFocus();
                        ToastUtils.showLongToast(getString(R.string.totp_settings_unlock_mpc_recovery_started));
                        return;
                    }
                    statusText.setText(getString(R.string.totp_mpc_keys_recovery_status_with_email, email));
                    ToastUtils.showLongToast(getString(R.string.totp_settings_unlock_mpc_recovery_failed_toast,
                            TextUtils.isEmpty(startError) ? getString(R.string.totp_vault_error_generic) : startError));
                }));
    }

    /**
     * Second half of email recovery. The backup key is validated before the code, so when both are
     * empty only the backup-key toast appears.
     */
    public final void completeRecovery() {
        if (busy) {
            return;
        }
        // Trimmed so that whitespace-only input counts as empty.
        String code = recoveryCodeInput.getText() == null ? "" : recoveryCodeInput.getText().toString().trim();
        String encryptedBackupKey = readBackupKey();
        if (TextUtils.isEmpty(encryptedBackupKey)) {
            ToastUtils.showLongToast(getString(R.string.totp_mpc_keys_backup_key_required));
            return;
        }
        if (TextUtils.isEmpty(code)) {
            ToastUtils.showLongToast(getString(R.string.totp_mpc_keys_recovery_code_required));
            return;
        }

        setBusy(true, R.string.totp_mpc_keys_recovery_completing);

        TotpVaultTokenProvider.getInstance().requestStepUpToken(this, (token, error) -> {
            runOnUiThread(() -> {
                if (!isScreenAlive()) {
                    return;
                }
                if (TextUtils.isEmpty(token)) {
                    // The status returns to "code sent" so the user can retry with the same code
                    // without restarting recovery.
                    setBusy(false, 0);
                    statusText.setText(getString(R.string.totp_mpc_keys_recovery_code_sent_with_email, email));
                    ToastUtils.showLongToast(getString(R.string.totp_settings_unlock_mpc_recovery_failed_toast,
                            TextUtils.isEmpty(error) ? getString(R.string.totp_vault_error_generic) : error));
                    return;
                }
                HaloVaultTotpStore.completeMpcRecovery(this, token, methodId, code, encryptedBackupKey, (snapshot, completeError) ->
                        runOnUiThread(() -> {
                            if (!isScreenAlive()) {
                                return;
                            }
                            setBusy(false, 0);
                            // Set before the outcome check, so after a failure the screen still
                            // shows the "code sent" status for another attempt.
                            statusText.setText(getString(R.string.totp_mpc_keys_recovery_code_sent_with_email, email));
                            if (snapshot != null && completeError == null) {
                                setResult(RESULT_OK);
                                ToastUtils.showLongToast(getString(R.string.totp_mpc_keys_recovery_complete_success));
                                finish();
                                return;
                            }
                            ToastUtils.showLongToast(getString(R.string.totp_settings_unlock_mpc_recovery_failed_toast,
                                    TextUtils.isEmpty(completeError) ? getString(R.string.totp_vault_error_generic) : completeError));
                        }));
            });
        });
    }

    /**
     * Guard used before every dialog and before every view update in async callbacks.
     */
    public final boolean isScreenAlive() {
        return !isFinishing() && !isDestroyed();
    }

    /**
     * Read at click time, so edits made between the two recovery steps are picked up by
     * completeRecovery.
     */
    public final String readBackupKey() {
        return backupKeyInput.getText() == null ? "" : backupKeyInput.getText().toString().trim();
    }

    /**
     * Toggles the busy flag, the spinner and all inputs together. A statusRes of 0 means the
     * current status text is kept.
     */
    public final void setBusy(boolean busy, int statusRes) {
        this.busy = busy;
        progressBar.setVisibility(busy ? View.VISIBLE : View.GONE);
        enableButton.setEnabled(!busy);
        scanOldDeviceButton.setEnabled(!busy);
        startEmailRecoveryButton.setEnabled(!busy);
        completeRecoveryButton.setEnabled(!busy);
        backupKeyInput.setEnabled(!busy);
        recoveryCodeInput.setEnabled(!busy);
        if (statusRes != 0) {
            statusText.setText(statusRes);
        }
    }
}
