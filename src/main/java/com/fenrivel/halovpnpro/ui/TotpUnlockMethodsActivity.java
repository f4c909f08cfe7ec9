/*
 * Lets a signed-in user view and change how the authenticator vault is unlocked. onCreate checks
 * access with TotpAccessGate, wires the buttons, resets the screen to an unknown state and loads
 * the status. Refresh, switching the preferred method and disabling a method all follow the same
 * chain: set the busy flag, request a step-up token from TotpVaultTokenProvider, call
 * HaloVaultTotpStore with that token, then on the main thread clear busy and either bind the
 * returned snapshot or show an error. The fields mirror the last bound snapshot and are read by
 * the click handlers and row updaters, and a successful change sets RESULT_OK for the caller.
 */
package com.fenrivel.halovpnpro.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import account.UserAuth;

import app.util.ToastUtils;

import app.vpn.WindowStyler;

import com.fenrivel.halovpnpro.R;
import com.fenrivel.halovpnpro.totp.HaloVaultTotpStore;
import com.fenrivel.halovpnpro.totp.PrivacySettings;
import com.fenrivel.halovpnpro.totp.TotpAccessGate;
import com.fenrivel.halovpnpro.totp.TotpVaultTokenProvider;

public class TotpUnlockMethodsActivity extends AppCompatActivity {

    private TextView currentValueText;
    private TextView hintText;

    private TextView cloudStatusText;
    private TextView cloudUseButton;
    private TextView cloudDisableButton;

    private TextView mpcStatusText;
    private TextView mpcUseButton;
    private TextView mpcSetupButton;
    private TextView mpcDisableButton;

    private TextView refreshButton;
    private ProgressBar progressBar;
    private View mpcLayout;
    private View mpcDivider;

    private ActivityResultLauncher<Intent> resultLauncher;

    /**
     * Set only through setLoading; while true, refresh, switch and disable requests return at once
     * instead of queueing, so only one step-up chain runs at a time.
     */
    private boolean busy;
    private boolean hasCloudMethod;
    private boolean mpcEnabled;
    private boolean mpcClientShareAvailable;
    /**
     * Server ids taken from the last snapshot; a null id makes confirmDisableMethod do nothing for
     * that method.
     */
    private Long cloudMethodId;
    private Long mpcMethodId;
    /**
     * Method treated as active, from resolveCurrentMethod; null after a reset or when the snapshot
     * has no cloud method. Switching to it is skipped and disabling it is refused.
     */
    private String currentMethod;

    public static Intent createIntent(Context context) {
        return new Intent(context, TotpUnlockMethodsActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied before the content is set so the FLAG_SECURE choice is already in place for the
        // first frame; onResume applies it again so a changed privacy setting takes effect on
        // return.
        applyScreenSecurity();
        WindowStyler.applyDefaultTheme(this);
        setContentView(R.layout.activity_totp_unlock_methods);
        // Activity result launchers must be registered before the activity reaches STARTED, which
        // is why this happens in onCreate.
        resultLauncher = registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(), this::handleActivityResult);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.totp_unlock_methods_title);
        }
        toolbar.setNavigationOnClickListener(this::onNavigateUpClicked);

        // When access is refused the activity closes before any view lookup or status request.
        if (!TotpAccessGate.checkAccess(this)) {
            finish();
            return;
        }
        currentValueText = findViewById(R.id.tvTotpUnlockMethodsCurrentValue);
        hintText = findViewById(R.id.tvTotpUnlockMethodsHint);
        cloudStatusText = findViewById(R.id.tvTotpUnlockMethodsCloudStatus);
        cloudUseButton = findViewById(R.id.btnTotpUnlockMethodsCloudUse);
        cloudDisableButton = findViewById(R.id.btnTotpUnlockMethodsCloudDisable);
        mpcStatusText = findViewById(R.id.tvTotpUnlockMethodsMpcStatus);
        mpcUseButton = findViewById(R.id.btnTotpUnlockMethodsMpcUse);
        mpcSetupButton = findViewById(R.id.btnTotpUnlockMethodsMpcSetup);
        mpcDisableButton = findViewById(R.id.btnTotpUnlockMethodsMpcDisable);
        refreshButton = findViewById(R.id.tvTotpUnlockMethodsRefresh);
        progressBar = findViewById(R.id.progressTotpUnlockMethods);
        mpcLayout = findViewById(R.id.layoutTotpUnlockMethodsMpc);
        mpcDivider = findViewById(R.id.dividerTotpUnlockMethodsMpc);

        mpcLayout.setVisibility(android.view.View.GONE);
        mpcDivider.setVisibility(android.view.View.GONE);

        cloudUseButton.setOnClickListener(this::onCloudUseClicked);
        cloudDisableButton.setOnClickListener(this::onCloudDisableClicked);
        mpcUseButton.setOnClickListener(this::onMpcUseClicked);
        mpcSetupButton.setOnClickListener(this::onMpcSetupClicked);
        mpcDisableButton.setOnClickListener(this::onMpcDisableClicked);
        refreshButton.setOnClickListener(this::onRefreshClicked);

        // Runs before the first load so the labels read as unknown until a snapshot arrives. It
        // also clears the cached method fields that the click handlers check.
        resetStatusUi();
        refreshUnlockStatus(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        applyScreenSecurity();
    }

    private void handleActivityResult(ActivityResult result) {
        // Only a successful result is passed up to the caller; the status is then reloaded with
        // error toasts suppressed.
        if (result.getResultCode() == RESULT_OK) {
            setResult(RESULT_OK);
            refreshUnlockStatus(false);
        }
    }

    private void onNavigateUpClicked(android.view.View v) {
        finish();
    }

    private void onCloudUseClicked(android.view.View v) {
        authorizeAndSwitch("managed_oidc_kms");
    }

    private void onCloudDisableClicked(android.view.View v) {
        confirmDisableMethod("managed_oidc_kms", cloudMethodId, getString(R.string.totp_settings_unlock_cloud_title));
    }

    private void onMpcUseClicked(android.view.View v) {
        authorizeAndSwitch("mpc_2of3_server");
    }

    private void onMpcSetupClicked(android.view.View v) {
        if (mpcEnabled && mpcClientShareAvailable) {
            onMpcSetupNoop();
        } else {
            onSetupUnavailable();
        }
    }

    private void onMpcDisableClicked(android.view.View v) {
        confirmDisableMethod("mpc_2of3_server", mpcMethodId, getString(R.string.totp_settings_unlock_mpc_title));
    }

    private void onRefreshClicked(android.view.View v) {
        refreshUnlockStatus(true);
    }

    private void onMpcSetupNoop() {
    }

    private void onSetupUnavailable() {
    }

    /**
     * Loads the unlock status in two asynchronous hops: first a step-up token, then the status
     * using that token. showErrorOnFailure is true only for the manual refresh button, so the load
     * from onCreate or after a result updates the labels silently, while a tap also shows a toast.
     */
    private void refreshUnlockStatus(boolean showErrorOnFailure) {
        if (busy) return;
        // Signed-out users get the reset screen without any request; the sign-in toast appears
        // only on a manual refresh.
        if (!UserAuth.getInstance().isLoggedIn()) {
            resetStatusUi();
            if (showErrorOnFailure) {
                ToastUtils.show(getString(R.string.totp_vault_sign_in_required));
            }
            return;
        }

        // Busy must be set before the request so other actions are blocked; each callback path
        // that reaches a live UI calls setLoading(false) again.
        setLoading(true);
        TotpVaultTokenProvider.getInstance().requestStepUpToken(this,
                (stepUpToken, error) -> runOnUiThread(() -> {
                    if (!isUiAlive()) return;
                    // An empty or null token means the step-up failed; the labels switch to
                    // unknown with the error as hint, and no status request is made.
                    if (TextUtils.isEmpty(stepUpToken)) {
                        setLoading(false);
                        showUnknownStatus(error);
                        if (showErrorOnFailure) {
                            showStatusError(error);
                        }
                        return;
                    }

                    HaloVaultTotpStore.loadUnlockStatus(this, stepUpToken,
                            (snapshot, statusError) -> runOnUiThread(() -> {
                                if (!isUiAlive()) return;
                                setLoading(false);
                                // A null snapshot or any non-null error counts as failure, even
                                // when the other value is present.
                                if (snapshot == null || statusError != null) {
                                    showUnknownStatus(statusError);
                                    if (showErrorOnFailure) {
                                        showStatusError(statusError);
                                    }
                                    return;
                                }
                                bindStatus(snapshot);
                            }));
                }));
    }

    /**
     * Makes targetMethod the preferred unlock method on the server. It returns early when busy,
     * when the target is already current, or when ensureTotpEnabled returns false, in which case
     * an unlock prompt may have been started instead. On success the returned snapshot is bound
     * directly, so no extra refresh is needed.
     */
    private void authorizeAndSwitch(String targetMethod) {
        if (busy || TextUtils.equals(currentMethod, targetMethod) || !ensureTotpEnabled()) return;
        setLoading(true);
        TotpVaultTokenProvider.getInstance().requestStepUpToken(this,
                (stepUpToken, error) -> runOnUiThread(() -> {
                    if (!isUiAlive()) return;
                    if (TextUtils.isEmpty(stepUpToken)) {
                        setLoading(false);
                        // When the token callback gives no message, the toast falls back to the
                        // generic vault error text.
                        ToastUtils.show(getString(R.string.totp_settings_unlock_switch_failed_toast, TextUtils.isEmpty(error) ? getString(R.string.totp_vault_error_generic) : error));
                        return;
                    }
                    HaloVaultTotpStore.setPreferredUnlockMethod(this, stepUpToken, targetMethod,
                            (snapshot, switchError) -> runOnUiThread(() -> {
                                if (!isUiAlive()) return;
                                setLoading(false);
                                if (snapshot == null || switchError != null) {
                                    ToastUtils.show(getString(R.string.totp_settings_unlock_switch_failed_toast, TextUtils.isEmpty(switchError) ? getString(R.string.totp_vault_error_generic) : switchError));
                                    return;
                                }
                                setResult(RESULT_OK);
                                bindStatus(snapshot);
                                ToastUtils.show(getString(R.string.totp_settings_unlock_switch_success));
                            }));
                }));
    }

    /**
     * Asks for confirmation before disabling a method. Nothing happens when busy, when the method
     * has no server id, or when the vault gate is not open. Disabling is refused with a toast when
     * the method is current or when countEnabledMethods is at most 1; for example with only the
     * cloud method enabled the count is 1, so disabling it would leave none and the toast is
     * shown.
     */
    private void confirmDisableMethod(String methodType, Long methodId, String methodTitle) {
        if (busy || methodId == null || !ensureTotpEnabled()) return;
        if (countEnabledMethods() <= 1 || TextUtils.equals(currentMethod, methodType)) {
            ToastUtils.show(getString(R.string.totp_settings_unlock_disable_not_allowed));
            return;
        }

        // Inflated with a null parent because the AlertDialog supplies its own container; the
        // dialog is created first so the button listeners can dismiss it.
        android.view.View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_totp_unlock_disable_confirm, null, false);
        AlertDialog dialog = new AlertDialog.Builder(this).setView(dialogView).create();
        TextView message = dialogView.findViewById(R.id.tvTotpUnlockDisableMessage);
        TextView cancel = dialogView.findViewById(R.id.btnTotpUnlockDisableCancel);
        TextView confirm = dialogView.findViewById(R.id.btnTotpUnlockDisableConfirm);

        message.setText(getString(R.string.totp_settings_unlock_disable_message, methodTitle));
        cancel.setOnClickListener(v -> dialog.dismiss());
        // The dialog closes before the step-up chain starts; Cancel only closes it.
        confirm.setOnClickListener(v -> {
            dialog.dismiss();
            startDisableAuth(methodType, methodId);
        });
        showDialogSafely(dialog);
    }

    /**
     * Same token-then-request chain as authorizeAndSwitch, calling disableUnlockMethod with the
     * type and id. It does not check busy itself because confirmDisableMethod did so before
     * opening the dialog, and that method's null check also keeps the unboxing of methodId from
     * failing.
     */
    private void startDisableAuth(String methodType, long methodId) {
        setLoading(true);
        TotpVaultTokenProvider.getInstance().requestStepUpToken(this,
                (stepUpToken, error) -> runOnUiThread(() -> {
                    if (!isUiAlive()) return;
                    if (TextUtils.isEmpty(stepUpToken)) {
                        setLoading(false);
                        ToastUtils.show(getString(R.string.totp_settings_unlock_disable_failed_toast, TextUtils.isEmpty(error) ? getString(R.string.totp_vault_error_generic) : error));
                        return;
                    }
                    HaloVaultTotpStore.disableUnlockMethod(this, stepUpToken, methodType, methodId,
                            (snapshot, disableError) -> runOnUiThread(() -> {
                                if (!isUiAlive()) return;
                                setLoading(false);
                                if (snapshot == null || disableError != null) {
                                    ToastUtils.show(getString(R.string.totp_settings_unlock_disable_failed_toast, TextUtils.isEmpty(disableError) ? getString(R.string.totp_vault_error_generic) : disableError));
                                    return;
                                }
                                setResult(RESULT_OK);
                                bindStatus(snapshot);
                                ToastUtils.show(getString(R.string.totp_settings_unlock_disable_success));
                            }));
                }));
    }

    /**
     * Copies the snapshot into the fields first, because the row updaters and countEnabledMethods
     * read the fields, not the snapshot. The main label then follows a fixed priority: needs setup
     * wins, then the cloud method, and everything else, including a null currentMethod, is shown
     * as unsupported.
     */
    private void bindStatus(HaloVaultTotpStore.VaultUnlockStatusSnapshot snapshot) {
        hasCloudMethod = snapshot.hasManagedOidcKms();
        mpcEnabled = false;
        mpcClientShareAvailable = snapshot.getMpcClientShareAvailable();
        cloudMethodId = snapshot.getManagedOidcKmsMethodId();
        mpcMethodId = snapshot.getMpcMethodId();
        currentMethod = resolveCurrentMethod(snapshot);

        if (snapshot.getNeedsSetup()) {
            currentValueText.setText(R.string.totp_settings_unlock_value_not_initialized);
            hintText.setText(R.string.totp_settings_unlock_hint_setup);
        } else if (TextUtils.equals(currentMethod, "managed_oidc_kms")) {
            currentValueText.setText(R.string.totp_settings_unlock_value_cloud);
            hintText.setText(R.string.totp_unlock_methods_hint_current_cloud);
        } else {
            currentValueText.setText(R.string.totp_settings_unlock_value_unsupported);
            hintText.setText(R.string.totp_settings_unlock_hint_unsupported);
        }

        updateCloudRow();
        updateMpcRow(snapshot);
    }

    private void updateCloudRow() {
        // The status prefers current over available over disabled. Use appears only for an
        // existing cloud method that is not current; Disable also needs a server id and at least
        // two enabled methods, matching the checks in confirmDisableMethod.
        boolean current = TextUtils.equals(currentMethod, "managed_oidc_kms");
        cloudStatusText.setText(current ? R.string.totp_unlock_methods_status_current : (hasCloudMethod ? R.string.totp_settings_unlock_value_available : R.string.totp_settings_unlock_value_disabled));
        cloudUseButton.setVisibility(hasCloudMethod && !current ? android.view.View.VISIBLE : android.view.View.GONE);
        cloudDisableButton.setVisibility(hasCloudMethod && !current && cloudMethodId != null && countEnabledMethods() > 1 ? android.view.View.VISIBLE : android.view.View.GONE);
    }

    /**
     * Shows the MPC row as disabled with all three buttons hidden, whatever the snapshot holds.
     */
    private void updateMpcRow(HaloVaultTotpStore.VaultUnlockStatusSnapshot snapshot) {
        mpcStatusText.setText(R.string.totp_settings_unlock_value_disabled);
        mpcUseButton.setVisibility(android.view.View.GONE);
        mpcSetupButton.setVisibility(android.view.View.GONE);
        mpcDisableButton.setVisibility(android.view.View.GONE);
    }

    /**
     * Clears the cached method state along with the labels, so after sign-out the handlers see no
     * current method and no ids, and the hint asks the user to sign in.
     */
    private void resetStatusUi() {
        hasCloudMethod = false;
        mpcEnabled = false;
        mpcClientShareAvailable = false;
        cloudMethodId = null;
        mpcMethodId = null;
        currentMethod = null;
        currentValueText.setText(R.string.totp_settings_unlock_value_unknown);
        hintText.setText(R.string.totp_settings_unlock_hint_sign_in);
        cloudStatusText.setText(R.string.totp_settings_unlock_value_unknown);
        mpcStatusText.setText(R.string.totp_settings_unlock_value_unknown);
        cloudUseButton.setVisibility(android.view.View.GONE);
        cloudDisableButton.setVisibility(android.view.View.GONE);
        mpcUseButton.setVisibility(android.view.View.GONE);
        mpcSetupButton.setVisibility(android.view.View.GONE);
        mpcDisableButton.setVisibility(android.view.View.GONE);
    }

    /**
     * The refresh button is swapped for the progress bar while loading, so a second refresh cannot
     * be tapped, and every action button is disabled together with the busy flag.
     */
    private void setLoading(boolean loading) {
        busy = loading;
        progressBar.setVisibility(loading ? android.view.View.VISIBLE : android.view.View.GONE);
        refreshButton.setVisibility(loading ? android.view.View.GONE : android.view.View.VISIBLE);
        cloudUseButton.setEnabled(!loading);
        cloudDisableButton.setEnabled(!loading);
        mpcUseButton.setEnabled(!loading);
        mpcSetupButton.setEnabled(!loading);
        mpcDisableButton.setEnabled(!loading);
    }

    /**
     * Returns true when the vault gate is already unlocked. If no lock is configured it falls back
     * to the general access check. Otherwise it starts an unlock request tagged for this screen
     * and returns false, so the caller drops the action and the user has to tap again after
     * unlocking.
     */
    private boolean ensureTotpEnabled() {
        if (TotpAccessGate.isUnlocked()) return true;
        if (!TotpAccessGate.isLockEnabled()) return TotpAccessGate.checkAccess(this);
        TotpAccessGate.requestUnlock(this, "authenticator_unlock_methods");
        return false;
    }

    /**
     * Only managed_oidc_kms can come back as current: it wins when it is the preferred or the
     * configured preferred method, or when the snapshot simply has that method; anything else
     * gives null.
     */
    private String resolveCurrentMethod(HaloVaultTotpStore.VaultUnlockStatusSnapshot snapshot) {
        if (TextUtils.equals(snapshot.getPreferredMethod(), "managed_oidc_kms")
                || TextUtils.equals(snapshot.getPreferredMethodConfigured(), "managed_oidc_kms")) {
            return "managed_oidc_kms";
        }
        if (snapshot.hasManagedOidcKms()) return "managed_oidc_kms";
        return null;
    }

    private int countEnabledMethods() {
        int count = 0;
        if (hasCloudMethod) count++;
        if (mpcEnabled) count++;
        return count;
    }

    /**
     * Shown on failure: the main value becomes unknown and the hint shows the error, or the
     * unsupported hint when there is no error text. The cached fields keep their previous values.
     */
    private void showUnknownStatus(String error) {
        currentValueText.setText(R.string.totp_settings_unlock_value_unknown);
        hintText.setText(TextUtils.isEmpty(error) ? getString(R.string.totp_settings_unlock_hint_unsupported) : error);
    }

    private void showStatusError(String error) {
        ToastUtils.show(getString(R.string.totp_settings_unlock_status_failed_toast, TextUtils.isEmpty(error) ? getString(R.string.totp_vault_error_generic) : error));
    }

    private boolean isUiAlive() { return !isFinishing() && !isDestroyed(); }

    /**
     * The size is set after show() so that it overrides the size the dialog takes when shown.
     * Width is the screen width minus 32dp, capped at 430dp; on a 1080 px screen at density 3.0
     * that is 1080 − 96 = 984 against a cap of 1290, so the dialog is 984 px wide.
     * BadTokenException and IllegalStateException from showing on a window that is going away are
     * swallowed.
     */
    private void showDialogSafely(AlertDialog dialog) {
        if (!isUiAlive()) return;
        try {
            dialog.show();
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                int margin = dpToPx(32);
                int width = getResources().getDisplayMetrics().widthPixels - margin;
                int maxWidth = dpToPx(430);
                dialog.getWindow().setLayout(Math.min(width, maxWidth), android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        } catch (android.view.WindowManager.BadTokenException ignored) {
        } catch (IllegalStateException ignored) {
        }
    }

    /**
     * Rounds to the nearest pixel; 32dp at density 2.625 gives 84 px.
     */
    private int dpToPx(int dp) { return Math.round(dp * getResources().getDisplayMetrics().density); }

    private void applyScreenSecurity() {
        // The flag is set or cleared on every call, so turning the setting off also removes the
        // protection.
        if (PrivacySettings.isBlockScreenCapture(this)) getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }
}
