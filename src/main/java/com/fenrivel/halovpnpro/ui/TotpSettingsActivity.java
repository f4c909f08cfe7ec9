/*
 * Shows and edits the TOTP vault settings: privacy and display toggles, the default sort order,
 * cloud sync status with a manual sync, a local cache clear, and the current vault unlock method.
 * Toggles and the sort choice are written straight through PrivacySettings and
 * TotpDisplaySettings. Manual sync and unlock-status loading are both two-step asynchronous
 * chains: first a step-up token from TotpVaultTokenProvider, then a HaloVaultTotpStore call. Each
 * callback is moved onto the UI thread and dropped if the activity is finishing or destroyed. The
 * syncInProgress, unlockInProgress and unlockLoaded flags keep these chains from overlapping and
 * decide when onResume reloads.
 */
package com.fenrivel.halovpnpro.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.fenrivel.halovpnpro.R;
import com.fenrivel.halovpnpro.totp.HaloVaultTotpStore;
import com.fenrivel.halovpnpro.totp.PrivacySettings;
import com.fenrivel.halovpnpro.totp.TotpVaultTokenProvider;
import com.fenrivel.halovpnpro.totp.TotpAccessGate;
import com.fenrivel.halovpnpro.totp.TotpDisplaySettings;

import account.UserAuth;

import app.vpn.WindowStyler;
import app.util.ToastUtils;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TotpSettingsActivity extends AppCompatActivity {

    public SwitchCompat hideCodesSwitch;
    public SwitchCompat secureScreenSwitch;
    public SwitchCompat hideOnExitSwitch;
    public SwitchCompat showNextCodeSwitch;
    public SwitchCompat showAccountNameSwitch;
    public SwitchCompat groupCodeSwitch;
    public TextView defaultSortValue;
    public TextView syncStatusValue;
    public TextView syncLastValue;
    public TextView syncCountValue;
    public TextView manualSyncAction;
    public TextView unlockCurrentValue;
    public TextView unlockHintValue;
    public ProgressBar manualSyncProgress;
    public View manualSyncRow;
    public View clearCacheRow;
    public View unlockManageRow;
    /**
     * Opens TotpUnlockMethodsActivity; whatever result comes back, the unlock status is reloaded
     * through onVaultActivityResult.
     */
    public ActivityResultLauncher<Intent> unlockLauncher;
    /**
     * True while a manual sync chain is running; it blocks a second sync and the cache clear until
     * onSyncFinished or the token failure path resets it.
     */
    public boolean syncInProgress;
    /**
     * True from the token request until the unlock status is applied or fails; refreshUnlockStatus
     * returns early while it is set.
     */
    public boolean unlockInProgress;
    /**
     * Set only when updateUnlockStatus applies a snapshot, and cleared on sign-out or error, so
     * onResume reloads the unlock status only when no good result is shown.
     */
    public boolean unlockLoaded;

    public static void launch(Context context) {
        context.startActivity(new Intent(context, TotpSettingsActivity.class));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView so the secure-window flag is in place before any content is
        // drawn.
        applySecureScreenFlag();
        WindowStyler.applyDefaultTheme(this);
        setContentView(R.layout.activity_totp_settings);

        // Registered before the login gate's early return, so the launcher exists on every path
        // while the activity is still being created, which the result API requires.
        unlockLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::onVaultActivityResult);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.totp_settings_title);
        }
        toolbar.setNavigationOnClickListener(this::onNavigateUpClicked);

        // When the login gate fails the activity finishes here and every view field below stays
        // unbound, so no other method may touch them on that path.
        if (!ensureAuthenticated()) return;

        hideCodesSwitch = findViewById(R.id.switchTotpHideCodes);
        secureScreenSwitch = findViewById(R.id.switchTotpSecureScreen);
        hideOnExitSwitch = findViewById(R.id.switchTotpHideOnExit);
        showNextCodeSwitch = findViewById(R.id.switchTotpShowNextCode);
        showAccountNameSwitch = findViewById(R.id.switchTotpShowAccountName);
        groupCodeSwitch = findViewById(R.id.switchTotpGroupCode);
        defaultSortValue = findViewById(R.id.tvTotpDefaultSortValue);
        syncStatusValue = findViewById(R.id.tvTotpSyncStatusValue);
        syncLastValue = findViewById(R.id.tvTotpSyncLastValue);
        syncCountValue = findViewById(R.id.tvTotpSyncCountValue);
        manualSyncAction = findViewById(R.id.tvTotpManualSyncAction);
        unlockCurrentValue = findViewById(R.id.tvTotpUnlockCurrentValue);
        unlockHintValue = findViewById(R.id.tvTotpUnlockHintValue);
        manualSyncProgress = findViewById(R.id.progressTotpManualSync);
        manualSyncRow = findViewById(R.id.rowTotpManualSync);
        clearCacheRow = findViewById(R.id.rowTotpClearLocalCache);
        unlockManageRow = findViewById(R.id.rowTotpUnlockManage);

        // Switches are set from stored values before any listener is attached, so this initial
        // load fires no change callback and writes nothing back.
        hideCodesSwitch.setChecked(PrivacySettings.isHideCodes(this));
        secureScreenSwitch.setChecked(PrivacySettings.isBlockScreenCapture(this));
        hideOnExitSwitch.setChecked(PrivacySettings.isHideCodesOnExit(this));
        showNextCodeSwitch.setChecked(TotpDisplaySettings.isShowNextCode(this));
        showAccountNameSwitch.setChecked(TotpDisplaySettings.isShowAccountName(this));
        groupCodeSwitch.setChecked(TotpDisplaySettings.isGroupCode(this));
        refreshSortLabel();

        // Each whole row flips its switch, and that goes through the same change listener as
        // tapping the switch itself.
        bindToggleRow(R.id.rowTotpHideCodes, hideCodesSwitch);
        bindToggleRow(R.id.rowTotpSecureScreen, secureScreenSwitch);
        bindToggleRow(R.id.rowTotpHideOnExit, hideOnExitSwitch);
        bindToggleRow(R.id.rowTotpShowNextCode, showNextCodeSwitch);
        bindToggleRow(R.id.rowTotpShowAccountName, showAccountNameSwitch);
        bindToggleRow(R.id.rowTotpGroupCode, groupCodeSwitch);

        hideCodesSwitch.setOnCheckedChangeListener(this::onHideCodesToggled);
        secureScreenSwitch.setOnCheckedChangeListener(this::onSecureScreenToggled);
        hideOnExitSwitch.setOnCheckedChangeListener(this::onHideOnExitToggled);
        showNextCodeSwitch.setOnCheckedChangeListener(this::onShowNextCodeToggled);
        showAccountNameSwitch.setOnCheckedChangeListener(this::onShowAccountNameToggled);
        groupCodeSwitch.setOnCheckedChangeListener(this::onGroupCodeToggled);

        findViewById(R.id.rowTotpDefaultSort).setOnClickListener(this::onDefaultSortClicked);
        manualSyncRow.setOnClickListener(this::onManualSyncRowClicked);
        clearCacheRow.setOnClickListener(this::onClearCacheClicked);
        unlockManageRow.setOnClickListener(this::onUnlockManageClicked);

        // The unlock area first shows the sign-in placeholder, then a quiet load (no failure
        // toast) replaces it once the token and status come back.
        refreshSyncStatus();
        showUnlockSignInPrompt();
        refreshUnlockStatus(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Login can be lost while the activity is in the background; if so it finishes here before
        // any view is touched.
        if (!ensureAuthenticated()) {
            return;
        }
        applySecureScreenFlag();
        refreshSyncStatus();
        // Reloads only when no unlock status is shown and none is loading, e.g. after
        // showUnlockError cleared unlockLoaded or after a sign-out.
        if (!unlockLoaded && !unlockInProgress) {
            refreshUnlockStatus(false);
        }
    }

    public final void onHideCodesToggled(CompoundButton buttonView, boolean isChecked) {
        PrivacySettings.setHideCodes(TotpSettingsActivity.this, isChecked);
    }

    /**
     * The window flag is reapplied at once, so screen capture is blocked or allowed on this screen
     * without reopening it.
     */
    public final void onSecureScreenToggled(CompoundButton buttonView, boolean isChecked) {
        PrivacySettings.setBlockScreenCapture(TotpSettingsActivity.this, isChecked);
        applySecureScreenFlag();
    }

    public final void onHideOnExitToggled(CompoundButton buttonView, boolean isChecked) {
        PrivacySettings.setHideCodesOnExit(TotpSettingsActivity.this, isChecked);
    }

    public final void onShowNextCodeToggled(CompoundButton buttonView, boolean isChecked) {
        TotpDisplaySettings.setShowNextCode(TotpSettingsActivity.this, isChecked);
    }

    public final void onShowAccountNameToggled(CompoundButton buttonView, boolean isChecked) {
        TotpDisplaySettings.setShowAccountName(TotpSettingsActivity.this, isChecked);
    }

    public final void onGroupCodeToggled(CompoundButton buttonView, boolean isChecked) {
        TotpDisplaySettings.setGroupCode(TotpSettingsActivity.this, isChecked);
    }

    public final void onDefaultSortClicked(View view) {
        showSortOptions();
    }

    public final void onManualSyncRowClicked(View view) {
        startManualSync();
    }

    public final void onClearCacheClicked(View view) {
        clearLocalCacheAction();
    }

    public final void onUnlockManageClicked(View view) {
        openUnlockMethods();
    }

    /**
     * Clicking the row inverts the switch; setChecked then triggers the switch's own change
     * listener, which saves the new value.
     */
    public final void bindToggleRow(int rowId, SwitchCompat toggle) {
        View row = findViewById(rowId);
        row.setOnClickListener(v -> toggle.setChecked(!toggle.isChecked()));
    }

    /**
     * Reads the saved preference, not the switch, so onCreate and onResume can call it before or
     * without the switch views.
     */
    private void applySecureScreenFlag() {
        if (PrivacySettings.isBlockScreenCapture(this)) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /**
     * Unlike openUnlockMethods, a failed gate here also finishes the activity.
     */
    public final boolean ensureAuthenticated() {
        if (!TotpAccessGate.requireLogin(this)) {
            finish();
            return false;
        }
        return true;
    }

    private void onNavigateUpClicked(View view) {
        finish();
    }

    /**
     * The result code is ignored; any return from the unlock-methods screen triggers a silent
     * reload.
     */
    private void onVaultActivityResult(@NonNull ActivityResult result) {
        refreshUnlockStatus(false);
    }

    @NonNull
    public final String formatLastSync(long lastSyncAtMs) {
        // Zero or a negative time means no sync has been recorded, e.g. 0 gives the "never"
        // string; a positive millisecond time is shown as a short date and short time in the
        // default locale.
        if (lastSyncAtMs <= 0L) {
            return getString(R.string.totp_settings_sync_last_never);
        }
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault())
                .format(new Date(lastSyncAtMs));
    }

    /**
     * The snapshot is read synchronously; only the status is overridden when signed out.
     */
    public final void refreshSyncStatus() {
        HaloVaultTotpStore.SyncSnapshot snapshot = HaloVaultTotpStore.syncSnapshot();
        // When signed out the status is always shown as disabled, whatever the store holds, while
        // the last sync time and item count still come from the snapshot.
        HaloVaultTotpStore.SyncStatus status = UserAuth.getInstance().isLoggedIn()
                ? snapshot.getStatus()
                : HaloVaultTotpStore.SyncStatus.DISABLED;
        switch (status) {
            case ENABLED:
                syncStatusValue.setText(R.string.totp_settings_sync_status_enabled);
                break;
            case FAILED:
                syncStatusValue.setText(R.string.totp_settings_sync_status_failed);
                break;
            case DISABLED:
            default:
                syncStatusValue.setText(R.string.totp_settings_sync_status_disabled);
                break;
        }
        syncLastValue.setText(formatLastSync(snapshot.getLastSyncAtMs()));
        syncCountValue.setText(getString(R.string.totp_settings_sync_count_value, snapshot.getItemCount()));
    }

    /**
     * The chain is token, then HaloVaultTotpStore.load, then onSyncFinished; a missing token ends
     * it early and records the failure in the store.
     */
    public final void startManualSync() {
        // A tap while a sync runs is ignored; the row is also disabled by setSyncInProgress.
        if (syncInProgress) {
            return;
        }
        // A failed gate closes the screen; a gate that passes while UserAuth reports signed out
        // only refreshes the status and shows the sign-in toast.
        if (!TotpAccessGate.requireLogin(this)) {
            finish();
            return;
        }
        if (!UserAuth.getInstance().isLoggedIn()) {
            refreshSyncStatus();
            ToastUtils.showLongToast(getString(R.string.totp_vault_sign_in_required));
            return;
        }
        setSyncInProgress(true);
        TotpVaultTokenProvider.getInstance().requestStepUpToken(TotpSettingsActivity.this, (jwt, error) ->
                runOnUiThread(() -> {
                    // The token callback can arrive after the user has left the screen; the views
                    // are then not touched.
                    if (!isActivityAlive()) {
                        return;
                    }
                    if (TextUtils.isEmpty(jwt)) {
                        // The failure is stored before refreshSyncStatus so the status row can
                        // show it through the new snapshot.
                        HaloVaultTotpStore.recordSyncFailure(error);
                        setSyncInProgress(false);
                        refreshSyncStatus();
                        ToastUtils.showLongToast(getString(R.string.totp_settings_sync_failed_toast,
                                TextUtils.isEmpty(error) ? getString(R.string.totp_vault_error_generic) : error));
                        return;
                    }
                    // Progress stays on until the load callback reaches onSyncFinished, which
                    // clears it.
                    HaloVaultTotpStore.load(TotpSettingsActivity.this, jwt, (items, loadError) ->
                            runOnUiThread(() -> onSyncFinished(loadError, items)));
                }));
    }

    /**
     * The flag decides whether failures raise a toast: the automatic loads pass false and only
     * update the unlock rows.
     */
    public final void refreshUnlockStatus(boolean showFailureToast) {
        if (unlockInProgress) {
            return;
        }
        // Signed out: no token is requested, the loaded flag is cleared so a later resume retries,
        // and the sign-in prompt replaces any old status.
        if (!UserAuth.getInstance().isLoggedIn()) {
            unlockLoaded = false;
            showUnlockSignInPrompt();
            if (showFailureToast) {
                ToastUtils.showLongToast(getString(R.string.totp_vault_sign_in_required));
            }
            return;
        }
        // Sets the loading texts and disables the manage row until the chain ends in
        // applyUnlockStatus or the token failure branch.
        setUnlockInProgress(true);
        TotpVaultTokenProvider.getInstance().requestStepUpToken(TotpSettingsActivity.this, (jwt, error) ->
                runOnUiThread(() -> {
                    if (!isActivityAlive()) {
                        return;
                    }
                    // Without a token the chain stops; progress is cleared before showUnlockError
                    // so the row is enabled again and the error text is not overwritten.
                    if (TextUtils.isEmpty(jwt)) {
                        setUnlockInProgress(false);
                        showUnlockError(error);
                        if (showFailureToast) {
                            ToastUtils.showLongToast(getString(R.string.totp_settings_unlock_status_failed_toast,
                                    TextUtils.isEmpty(error) ? getString(R.string.totp_vault_error_generic) : error));
                        }
                        return;
                    }
                    HaloVaultTotpStore.loadUnlockStatus(TotpSettingsActivity.this, jwt, (snapshot, loadError) ->
                            runOnUiThread(() -> applyUnlockStatus(snapshot, loadError, showFailureToast)));
                }));
    }

    /**
     * Final step of the unlock chain; clears progress first so every outcome re-enables the manage
     * row.
     */
    public final void applyUnlockStatus(HaloVaultTotpStore.VaultUnlockStatusSnapshot snapshot,
                                   String error,
                                   boolean showFailureToast) {
        if (!isActivityAlive()) {
            return;
        }
        setUnlockInProgress(false);
        // Either a missing snapshot or any non-null error counts as failure, so a snapshot that
        // comes with an error is not shown.
        if (snapshot == null || error != null) {
            showUnlockError(error);
            if (showFailureToast) {
                ToastUtils.showLongToast(getString(R.string.totp_settings_unlock_status_failed_toast,
                        TextUtils.isEmpty(error) ? getString(R.string.totp_vault_error_generic) : error));
            }
            return;
        }
        updateUnlockStatus(snapshot);
    }

    /**
     * Builds a two-row dialog, recent and name, marks the current mode, and each row saves its
     * mode and closes the dialog.
     */
    public final void showSortOptions() {
        View content = LayoutInflater.from(this).inflate(R.layout.dialog_totp_sort_options, null, false);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(content)
                .create();
        setupSortOption(content, R.id.rowTotpSortRecent, R.id.ivTotpSortRecentCheck, TotpDisplaySettings.SortMode.RECENT, dialog);
        setupSortOption(content, R.id.rowTotpSortName, R.id.ivTotpSortNameCheck, TotpDisplaySettings.SortMode.NAME, dialog);
        showDialogSized(dialog);
    }

    public final void setupSortOption(@NonNull View root,
                                 int rowId,
                                 int checkId,
                                 @NonNull TotpDisplaySettings.SortMode mode,
                                 @NonNull AlertDialog dialog) {
        View row = root.findViewById(rowId);
        View check = root.findViewById(checkId);
        // Only the row matching the saved mode is selected and shows its check; the other check
        // stays INVISIBLE so it still takes up layout space.
        boolean selected = TotpDisplaySettings.getSortMode(this) == mode;
        row.setSelected(selected);
        check.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
        row.setOnClickListener(v -> applySortMode(mode, dialog, v));
    }

    public final void applySortMode(@NonNull TotpDisplaySettings.SortMode mode,
                               @NonNull AlertDialog dialog,
                               @NonNull View sourceView) {
        // Saved before the label refresh, because refreshSortLabel reads the stored mode back.
        TotpDisplaySettings.setSortMode(TotpSettingsActivity.this, mode);

        refreshSortLabel();
        dialog.dismiss();
    }

    public final void refreshSortLabel() {
        defaultSortValue.setText(sortModeLabel(TotpDisplaySettings.getSortMode(this)));
    }

    /**
     * Any mode other than NAME, including modes added later, falls back to the recent label.
     */
    public final int sortModeLabel(@NonNull TotpDisplaySettings.SortMode mode) {
        switch (mode) {
            case NAME:
                return R.string.totp_vault_sort_name;
            case RECENT:
            default:
                return R.string.totp_vault_sort_recent;
        }
    }

    /**
     * Shows the spinner in place of the action text and disables both the sync and the clear-cache
     * rows, so the cache cannot be cleared under a running sync.
     */
    public final void setSyncInProgress(boolean inProgress) {
        syncInProgress = inProgress;
        manualSyncProgress.setVisibility(inProgress ? View.VISIBLE : View.GONE);
        manualSyncAction.setVisibility(inProgress ? View.GONE : View.VISIBLE);
        manualSyncAction.setText(inProgress ? R.string.totp_settings_sync_manual_loading : R.string.totp_settings_sync_manual_action);
        manualSyncRow.setEnabled(!inProgress);
        clearCacheRow.setEnabled(!inProgress);
    }

    /**
     * Only the true case sets texts; on false the caller must write the final status, as
     * showUnlockError and updateUnlockStatus do.
     */
    public final void setUnlockInProgress(boolean inProgress) {
        unlockInProgress = inProgress;
        unlockManageRow.setEnabled(!inProgress);
        if (inProgress) {
            unlockCurrentValue.setText(R.string.totp_settings_unlock_refresh_loading);
            unlockHintValue.setText(R.string.totp_settings_unlock_refresh_desc);
        }
    }

    /**
     * Success needs both a null error and a non-null list, so an empty list with no error still
     * counts as success.
     */
    public final void onSyncFinished(@Nullable String error, @Nullable List<?> items) {
        if (!isActivityAlive()) {
            return;
        }
        setSyncInProgress(false);
        refreshSyncStatus();
        if (error == null && items != null) {
            ToastUtils.showLongToast(getString(R.string.totp_settings_sync_success));
            return;
        }
        // A null or empty error falls back to the generic vault error text in the failure toast.
        ToastUtils.showLongToast(getString(R.string.totp_settings_sync_failed_toast,
                TextUtils.isEmpty(error) ? getString(R.string.totp_vault_error_generic) : error));
    }

    public final void clearLocalCacheAction() {
        // Also guarded here, besides the disabled row, so a programmatic call cannot clear the
        // cache during a sync.
        if (syncInProgress) {
            return;
        }
        HaloVaultTotpStore.clearLocalCache();
        refreshSyncStatus();
        ToastUtils.showLongToast(getString(R.string.totp_settings_cache_cleared));
    }

    /**
     * A failed gate only returns; the screen stays open.
     */
    public final void openUnlockMethods() {
        if (!TotpAccessGate.requireLogin(this)) {
            return;
        }
        unlockLauncher.launch(TotpUnlockMethodsActivity.createIntent(this));
    }

    public final void updateUnlockStatus(@NonNull HaloVaultTotpStore.VaultUnlockStatusSnapshot snapshot) {
        // Marked loaded before the branches, so every branch, setup needed included, stops
        // onResume from reloading.
        unlockLoaded = true;
        boolean hasCloud = snapshot.hasManagedOidcKms();

        // Needing setup takes precedence over the cloud flag, so an uninitialized vault shows the
        // setup hint even if cloud unlock is reported.
        if (snapshot.getNeedsSetup()) {
            unlockCurrentValue.setText(R.string.totp_settings_unlock_value_not_initialized);
            unlockHintValue.setText(R.string.totp_settings_unlock_hint_setup);
            return;
        }
        // The results of these calls are not used.
        snapshot.prefersMpc2Of3();
        snapshot.prefersMpc2Of3();
        // Only the managed cloud method is described; any other configuration is shown as
        // unsupported.
        if (hasCloud) {
            unlockCurrentValue.setText(R.string.totp_settings_unlock_value_cloud);
            unlockHintValue.setText(R.string.totp_settings_unlock_hint_cloud);
        } else {
            unlockCurrentValue.setText(R.string.totp_settings_unlock_value_unsupported);
            unlockHintValue.setText(R.string.totp_settings_unlock_hint_unsupported);
        }
    }

    /**
     * Fills in the texts but leaves unlockLoaded as it is; refreshUnlockStatus clears it on the
     * signed-out path.
     */
    public final void showUnlockSignInPrompt() {
        unlockCurrentValue.setText(R.string.totp_settings_unlock_value_unknown);
        unlockHintValue.setText(R.string.totp_settings_unlock_hint_sign_in);
    }

    /**
     * An empty or null error falls back to the unsupported hint; a non-empty error text is shown
     * as is.
     */
    public final void showUnlockError(@Nullable String error) {
        unlockLoaded = false;
        unlockCurrentValue.setText(R.string.totp_settings_unlock_value_unknown);
        unlockHintValue.setText(TextUtils.isEmpty(error)
                ? getString(R.string.totp_settings_unlock_hint_unsupported)
                : error);
    }

    /**
     * Used by every async callback and before showing a dialog, since either may run after
     * finish() or destruction.
     */
    private boolean isActivityAlive() {
        return !isFinishing() && !isDestroyed();
    }

    /**
     * Rounds to the nearest pixel: at density 2.625, 32 dp gives 84.0 + 0.5 = 84.5, cast down to
     * 84.
     */
    private int dpToPx(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * The window is sized after show(); a failure while attaching is swallowed, so nothing is
     * shown.
     */
    private void showDialogSized(@NonNull AlertDialog dialog) {
        if (!isActivityAlive()) {
            return;
        }
        try {
            dialog.show();
            android.view.Window window = dialog.getWindow();
            if (window == null) {
                return;
            }
            // A transparent window background lets the inflated layout's own background and shape
            // show through.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            int horizontalMargin = dpToPx(32);
            int maxWidth = dpToPx(430);
            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            // Width is the screen minus the margin, capped: at 1080 px wide and density 2.625,
            // min(1080 − 84, 1129) = 996 px.
            int dialogWidth = Math.min(screenWidth - horizontalMargin, maxWidth);
            window.setLayout(dialogWidth, WindowManager.LayoutParams.WRAP_CONTENT);
        } catch (android.view.WindowManager.BadTokenException | IllegalStateException ignored) {
            // The host activity can disappear while the dialog is being attached or measured.
        }
    }
}
