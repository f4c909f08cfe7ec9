/*
 * Shows the account's passkeys as a list, lets the user delete one after confirming, and registers
 * a new passkey for this device. loadPasskeys asks UserAuth for the list, and renderPasskeys draws
 * one row per entry through addPasskeyItem. It hides the add button when an entry's deviceId
 * equals this device's server key. Registration runs in three steps: startRegistration fetches
 * server options, launchCredentialManager has the system Credential Manager create the credential,
 * and sendRegistration submits it and reloads the list. One loadingDialog covers registration and
 * deletion, and each path that ends them dismisses it; view changes from callbacks are posted with
 * runOnUiThread.
 */
package com.fenrivel.halovpnpro.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CreatePublicKeyCredentialRequest;
import androidx.credentials.CreatePublicKeyCredentialResponse;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.exceptions.CreateCredentialCancellationException;
import androidx.credentials.exceptions.CreateCredentialException;

import com.fenrivel.halovpnpro.R;
import com.fenrivel.halovpnpro.helper.CommonDialog;

import account.UserAuth;

import app.core.LoadingDialogHelper;

import app.servers.ServerManager;

import app.util.ToastUtils;

import app.vpn.WindowStyler;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Passkey 凭据管理界面（多凭据列表 + 增删）。
 *
 * Passkey credential management (multi-credential list, add/delete).
 */
public class PasskeySettingsActivity extends AppCompatActivity {

    /**
     * Tag for the Log calls on the registration path.
     */
    private static final String TAG = "PasskeySettings";

    /**
     * One background thread shared by every credential request, so attempts do not add threads.
     */
    private static final ExecutorService CREDENTIAL_EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * Holds one inflated row per passkey; it is emptied before every load and render so rows are
     * never duplicated.
     */
    public LinearLayout credentialsLayout;
    public ProgressBar progressBar;
    public TextView emptyView;
    /**
     * Hidden while loading; renderPasskeys shows it only when no listed passkey belongs to this
     * device.
     */
    public View addButton;
    /**
     * One modal progress dialog reused for registration and deletion; onDestroy dismisses it.
     */
    public LoadingDialogHelper loadingDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowStyler.applyDefaultTheme(this);
        setContentView(R.layout.activity_passkey_settings);
        // Created before any click listener is set, so startRegistration and deletePasskey can
        // rely on it.
        loadingDialog = new LoadingDialogHelper(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setTitle(R.string.passkey_title);
            }
            // The toolbar's up arrow closes this screen instead of navigating to a parent.
            toolbar.setNavigationOnClickListener(v -> finish());
        }

        credentialsLayout = findViewById(R.id.layoutCredentials);
        progressBar = findViewById(R.id.progressLoading);
        emptyView = findViewById(R.id.tvEmpty);
        addButton = findViewById(R.id.btnAddPasskey);
        addButton.setOnClickListener(v -> startRegistration());

        // Runs on every creation, including recreation, so the list always comes from the server.
        loadPasskeys();
    }

    @Override
    public void onDestroy() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * 拉取并渲染 passkey 列表。
     *
     * Fetch and render the passkey list.
     */
    public final void loadPasskeys() {
        // The add button stays hidden until the list arrives, so registration cannot start before
        // it is known whether this device already has a passkey.
        progressBar.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
        credentialsLayout.removeAllViews();
        addButton.setVisibility(View.GONE);

        // The callback may arrive off the main thread, and renderPasskeys changes views, so it is
        // posted to the UI thread.
        UserAuth.getInstance().fetchPasskeyCredentials(passkeys -> {
            runOnUiThread(() -> renderPasskeys(passkeys));
        });
    }

    /**
     * 渲染列表并决定是否显示「添加」按钮。
     *
     * Render the list and decide whether to show the add button.
     */
    public final void renderPasskeys(JSONArray passkeys) {
        progressBar.setVisibility(View.GONE);
        credentialsLayout.removeAllViews();

        // With a null or empty list, no passkey can belong to this device, so both the empty
        // message and the add button are shown.
        if (passkeys == null || passkeys.length() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            addButton.setVisibility(View.VISIBLE);
            return;
        }

        emptyView.setVisibility(View.GONE);
        // 用 ServerKey（= 后端 deviceId）判断当前设备是否已注册 / Determine current device registration by ServerKey (= backend deviceId)
        String currentDeviceId = ServerManager.getInstance().getServerKey();
        boolean currentDeviceRegistered = false;

        // An entry that fails to read or render is skipped silently. Example: three entries where
        // the second has a deviceId equal to the server key gives three rows and a hidden add
        // button.
        for (int i = 0; i < passkeys.length(); i++) {
            try {
                JSONObject item = passkeys.getJSONObject(i);
                addPasskeyItem(item);
                // An entry with no deviceId is read as an empty string.
                if (currentDeviceId.equals(item.optString("deviceId", ""))) {
                    currentDeviceRegistered = true;
                }
            } catch (Exception ignored) { }
        }

        // 仅当前设备未注册时显示添加按钮 / Show add button only when this device has not registered
        addButton.setVisibility(currentDeviceRegistered ? View.GONE : View.VISIBLE);
    }

    /**
     * 添加一条已注册 passkey UI。
     *
     * Add a registered-passkey UI item.
     */
    public final void addPasskeyItem(JSONObject item) {
        // Inflated against credentialsLayout for its layout params but not attached; the finished
        // row is added at the end.
        View view = LayoutInflater.from(this)
                .inflate(R.layout.item_passkey_credential, credentialsLayout, false);

        TextView tvDeviceName = view.findViewById(R.id.tvDeviceName);
        TextView tvCreatedAt = view.findViewById(R.id.tvCreatedAt);
        View btnDelete = view.findViewById(R.id.btnDelete);

        String deviceName = item.optString("deviceName", "");
        // 设备名缺失或为通用占位「Passkey」时回退 / Fall back when missing or generic placeholder "Passkey"
        if (TextUtils.isEmpty(deviceName) || "Passkey".equalsIgnoreCase(deviceName)) {
            deviceName = item.optString("name", "");
        }
        if (TextUtils.isEmpty(deviceName) || "Passkey".equalsIgnoreCase(deviceName)) {
            deviceName = null;
        }
        if (deviceName == null) {
            deviceName = getString(R.string.passkey_unknown_device);
        }
        tvDeviceName.setText(deviceName);

        // formatDate returns null for a missing or unparseable date, and then the date line is
        // hidden.
        String createdAt = formatDate(item.optString("createdAt", ""));
        if (createdAt != null) {
            tvCreatedAt.setText(getString(R.string.passkey_added_at, createdAt));
        } else {
            tvCreatedAt.setVisibility(View.GONE);
        }

        // An entry without an id gives an empty credId, which is passed unchanged to the delete
        // request.
        String credId = item.optString("id", "");
        // An effectively final copy for the lambda, including the fallback name, so the
        // confirmation dialog names the same device as the row.
        final String resolvedDeviceName = deviceName;
        btnDelete.setOnClickListener(v -> onDeleteClicked(credId, resolvedDeviceName, v));

        credentialsLayout.addView(view);
    }

    /**
     * Only opens the confirmation dialog; deletion starts from its positive button.
     */
    public final void onDeleteClicked(String credId, String resolvedDeviceName, View v) {
        showDeleteDialog(credId, resolvedDeviceName);
    }

    public final void startRegistration() {
        // The dialog stays up through all three registration steps, and every failure path below
        // dismisses it.
        loadingDialog.show();
        loadingDialog.setMessage(getString(R.string.passkey_registering));
        // step 1: 拉注册选项 / Fetch register options
        UserAuth.getInstance().fetchPasskeyRegisterOptions((userId, optionsJson, error) -> {
            // An error or a null options string counts as failure; userId is not checked.
            if (error != null || optionsJson == null) {
                runOnUiThread(this::onRegisterFailed);
                return;
            }
            // Moved to the UI thread because the Credential Manager call is started with this
            // activity as context.
            runOnUiThread(() -> startCredentialCreation(userId, optionsJson));
        });
    }

    public final void onRegisterFailed() {
        loadingDialog.dismiss();
        ToastUtils.showLongToast(getString(R.string.passkey_register_failed));
    }

    /**
     * 调起系统 Passkey UI（Credential Manager API）。
     * <p>
     * Launch system Passkey UI (Credential Manager API).
     */
    public final void startCredentialCreation(String userId, String optionsJson) {
        launchCredentialManager(userId, optionsJson);
    }

    public final void launchCredentialManager(String userId, String optionsJson) {
        try {
            // Logs at most the first 200 characters; Math.min keeps substring in range when the
            // JSON is shorter.
            android.util.Log.e(TAG, "launchCredentialManager: optionsJson(前200)=" + optionsJson.substring(0, Math.min(200, optionsJson.length())));
            // The server's options JSON is passed unchanged as the public-key creation request.
            CreatePublicKeyCredentialRequest request = new CreatePublicKeyCredentialRequest(optionsJson);

            // A new CredentialManager for each attempt. The null cancellation signal means this
            // code never cancels the attempt.
            CredentialManager credentialManager = CredentialManager.create(this);
            // Callbacks run on a shared single-thread executor, not the UI thread. UI work inside
            // them is posted with runOnUiThread, and sendRegistration posts its own.
            credentialManager.createCredentialAsync(
                    this,
                    request,
                    null,
                    CREDENTIAL_EXECUTOR,
                    new CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>() {
                        @Override
                        public void onResult(CreateCredentialResponse response) {
                            android.util.Log.e(TAG, "createCredential onResult: " + response.getClass().getSimpleName());
                            // Any response that is not a public-key result is treated as a
                            // failure.
                            if (response instanceof CreatePublicKeyCredentialResponse) {
                                CreatePublicKeyCredentialResponse pkResponse =
                                        (CreatePublicKeyCredentialResponse) response;
                                String registrationResponseJson = pkResponse.getRegistrationResponseJson();
                                android.util.Log.e(TAG, "registrationResponse(前200)=" + registrationResponseJson.substring(0, Math.min(200, registrationResponseJson.length())));
                                // Called on the executor thread; the dialog stays up until
                                // sendRegistration's own callback dismisses it.
                                sendRegistration(userId, registrationResponseJson);
                            } else {
                                runOnUiThread(() -> handleFailure());
                            }
                        }

                        @Override
                        public void onError(CreateCredentialException e) {
                            android.util.Log.e(TAG, "createCredential onError: type=" + e.getClass().getSimpleName() + " msg=" + e.getMessage(), e);
                            runOnUiThread(() -> handleError(e));
                        }

                        public final void handleError(CreateCredentialException e) {
                            loadingDialog.dismiss();
                            // User cancellation closes the dialog without showing a toast.
                            if (e instanceof CreateCredentialCancellationException) {
                                return;
                            }
                            // A DOM error whose message contains "excluded" is read as this device
                            // already having a passkey for the account. The add button is hidden
                            // without reloading the list.
                            if (e instanceof androidx.credentials.exceptions.publickeycredential.CreatePublicKeyCredentialDomException
                                    && e.getMessage() != null
                                    && e.getMessage().contains("excluded")) {
                                ToastUtils.showLongToast(getString(R.string.passkey_already_registered));
                                addButton.setVisibility(View.GONE);
                            } else {
                                ToastUtils.showLongToast(getString(R.string.passkey_register_failed));
                            }
                        }

                        // Used only for a response of an unexpected type.
                        public final void handleFailure() {
                            loadingDialog.dismiss();
                            ToastUtils.showLongToast(getString(R.string.passkey_register_failed));
                        }
                    }
            );
        } catch (Exception e) {
            // Exceptions thrown while building the request or starting the call land here on the
            // UI thread, so the dialog is dismissed directly.
            android.util.Log.e(TAG, "launchCredentialManager exception: " + e.getMessage(), e);
            loadingDialog.dismiss();
            ToastUtils.showLongToast(getString(R.string.passkey_register_failed));
        }
    }

    public final void sendRegistration(String userId, String registrationResponseJson) {
        // The userId from the options step is sent back with the credential so the server can
        // match the two.
        UserAuth.getInstance().submitPasskeyRegisterResult(userId, registrationResponseJson, (success, responseJson) -> {
            runOnUiThread(() -> {
                loadingDialog.dismiss();
                if (success) {
                    ToastUtils.showLongToast(getString(R.string.passkey_register_success));
                    // Reloading also recalculates the add button from the updated list.
                    loadPasskeys(); // 重新拉取列表 / Reload the list
                } else {
                    ToastUtils.showLongToast(getString(R.string.passkey_register_failed));
                }
            });
        });
    }

    /**
     * Returns null for empty input or any parse failure, which hides the date line.
     */
    public final String formatDate(String isoDate) {
        if (TextUtils.isEmpty(isoDate)) return null;
        try {
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            // Keeps the first 19 characters, which is exactly what the yyyy-MM-ddTHH:mm:ss pattern
            // needs, so fractional seconds and any zone suffix are dropped.
            String trimmed = isoDate.length() > 19 ? isoDate.substring(0, 19) : isoDate;
            // No time zone is set, so the trimmed time is read in the device's default zone.
            Date date = inputFormat.parse(trimmed);
            if (date == null) return null;
            // Output is a medium-length date in the default locale, with no time part.
            DateFormat outputFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
            return outputFormat.format(date);
        } catch (Exception e) {
            return null;
        }
    }

    public final void showDeleteDialog(String credId, String deviceName) {
        // The dialog is danger-styled; deviceName is placed into the message, and only the
        // positive button triggers deletion.
        CommonDialog.createDanger(this)
                .setTitle(R.string.passkey_delete_title)
                .setMessage(getString(R.string.passkey_delete_message, deviceName))
                .setPositiveButton(R.string.passkey_delete_confirm, () -> deletePasskey(credId))
                .show();
    }

    public final void deletePasskey(String credId) {
        loadingDialog.show();
        UserAuth.getInstance().deletePasskeyCredential(credId, success -> {
            runOnUiThread(() -> {
                loadingDialog.dismiss();
                if (success) {
                    ToastUtils.showLongToast(getString(R.string.passkey_delete_success));
                    // The list is reloaded after deleting. If the deleted passkey was this
                    // device's, the add button becomes visible again.
                    loadPasskeys();
                } else {
                    ToastUtils.showLongToast(getString(R.string.passkey_delete_failed));
                }
            });
        });
    }
}
