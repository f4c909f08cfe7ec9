/*
 * Shows the user's authenticator vault and keeps its codes current, and adds, renames and deletes
 * entries through the vault store. Each server call first gets a step-up token, and a busy flag
 * lets only one call run at a time. Calls asked for while one is running wait in a queue and start
 * one after another as each finishes. Every store reply comes back through postEntries to
 * onEntries, which clears the busy flag, starts the next queued call and replaces and re-sorts the
 * shown list. A one-second main-thread tick keeps the live codes current while the screen is in
 * the foreground.
 */
package com.fenrivel.halovpnpro.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenrivel.halovpnpro.R;
import com.fenrivel.halovpnpro.totp.HaloVaultTotpStore;
import com.fenrivel.halovpnpro.totp.PrivacySettings;
import com.fenrivel.halovpnpro.totp.TotpAccessGate;
import com.fenrivel.halovpnpro.totp.TotpCodeGenerator;
import com.fenrivel.halovpnpro.totp.TotpDisplaySettings;
import com.fenrivel.halovpnpro.totp.TotpEntry;
import com.fenrivel.halovpnpro.totp.TotpUris;
import com.fenrivel.halovpnpro.totp.TotpVaultTokenProvider;

import app.adapter.TotpVaultAdapter;
import app.util.ClipboardUtils;
import app.util.ToastUtils;
import app.vpn.WindowStyler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The authenticator home: the vault's entries with live codes, add by QR or typed secret, edit,
 * copy, delete, and the way to the settings. Paid, signed-in users only.
 */
public class TotpVaultActivity extends AppCompatActivity implements TotpVaultAdapter.ActionListener {

    public static void start(Context context) {
        context.startActivity(new Intent(context, TotpVaultActivity.class));
    }

    /** Opened by the paywall after a purchase; same screen as start. */
    public static void launch(Context context) {
        start(context);
    }

    /**
     * Runs on the main looper, so the adapter is only touched from the UI thread.
     */
    private final Handler ticker = new Handler(Looper.getMainLooper());
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            adapter.setNowMillis(System.currentTimeMillis());
            // Reposts itself every second; onResume starts the loop and onPause stops it.
            ticker.postDelayed(this, 1000L);
        }
    };

    private TotpVaultAdapter adapter;
    private TextView emptyText;
    private ProgressBar progressBar;
    private ActivityResultLauncher<Intent> scanLauncher;
    /**
     * The last successful load, unsorted; showEntries sorts a copy so this order is never changed.
     */
    private final List<TotpEntry> entries = new ArrayList<>();
    /** Actions asked for while another request was running; each runs once the one before it ends. */
    private final List<TokenAction> pending = new ArrayList<>();
    private boolean busy;
    /** The store's sync time of the entries shown. */
    private long shownSyncAt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the content view so the first drawn frame already follows the screen-capture
        // setting.
        applySecureFlag();
        WindowStyler.applyDefaultTheme(this);
        setContentView(R.layout.activity_totp_vault);
        // Registered in onCreate because result launchers must be registered before the activity
        // is started.
        scanLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), this::onScanResult);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.totp_vault_title);
        }
        toolbar.setNavigationOnClickListener(v -> finish());

        // The paid check: unpaid users are sent to the paywall and this screen closes.
        if (!TotpAccessGate.requireTotpAccess(this)) {
            // Returning here leaves adapter null, which is why onResume and onStop check it first.
            finish();
            return;
        }

        emptyText = findViewById(R.id.tvTotpVaultEmpty);
        progressBar = findViewById(R.id.progressTotpVault);
        RecyclerView recyclerView = findViewById(R.id.recyclerTotpVault);
        adapter = new TotpVaultAdapter(this, this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        findViewById(R.id.btnTotpVaultScan).setOnClickListener(v ->
                scanLauncher.launch(TotpQrScanActivity.createTotpIntent(this)));
        findViewById(R.id.btnTotpVaultAdd).setOnClickListener(v -> showAddDialog());
        findViewById(R.id.btnTotpVaultSettings).setOnClickListener(v -> TotpSettingsActivity.launch(this));

        applyDisplaySettings();
        sync();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Null only when the access gate closed the screen in onCreate.
        if (adapter == null) {
            return;
        }
        // Settings may have changed on the settings screen.
        applySecureFlag();
        applyDisplaySettings();
        showEntries();
        // A sync that landed after the one shown here (e.g. from the settings screen): show the store's entries.
        if (HaloVaultTotpStore.syncSnapshot().getLastSyncAtMs() > shownSyncAt) {
            // Goes through sync, so it does nothing if a request is already running.
            sync();
        }
        // Removing first keeps a repeated onResume from starting a second one-second loop.
        ticker.removeCallbacks(tick);
        ticker.post(tick);
    }

    @Override
    protected void onPause() {
        ticker.removeCallbacks(tick);
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (adapter != null && PrivacySettings.isHideCodesOnExit(this)) {
            // Dropping the selection hides any code revealed by a tap before the user left.
            adapter.clearSelection();
        }
    }

    private void applySecureFlag() {
        if (PrivacySettings.isBlockScreenCapture(this)) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    private void applyDisplaySettings() {
        adapter.updateDisplayOptions(TotpDisplaySettings.isShowNextCode(this),
                TotpDisplaySettings.isShowAccountName(this),
                TotpDisplaySettings.isGroupCode(this));
        // Hide-codes mode turns on selection, where only the tapped entry shows its code.
        adapter.setSelectionMode(PrivacySettings.isHideCodes(this));
    }

    private boolean isAlive() {
        return !isFinishing() && !isDestroyed();
    }

    private void setBusy(boolean value) {
        busy = value;
        progressBar.setVisibility(value ? View.VISIBLE : View.GONE);
    }

    /** Loads the vault from the server (step-up token first). */
    public final void sync() {
        // A sync asked for while busy is dropped, not queued like add, edit or delete.
        if (busy) {
            return;
        }
        setBusy(true);
        // The token callback may arrive off the main thread, so all handling is moved onto it; a
        // closed activity ignores the result.
        TotpVaultTokenProvider.getInstance().requestStepUpToken(this, (token, error) -> runOnUiThread(() -> {
            if (!isAlive()) {
                return;
            }
            if (TextUtils.isEmpty(token)) {
                // An empty token means no request to the store is made; the error, or the generic
                // text when it is empty, goes to the same failure path as a failed load.
                onEntries(null, TextUtils.isEmpty(error) ? getString(R.string.totp_vault_error_generic) : error);
                return;
            }
            HaloVaultTotpStore.load(this, token, this::postEntries);
        }));
    }

    private void postEntries(List<TotpEntry> items, String error) {
        // Store callbacks may come from a background thread, so the result is handed to the UI
        // thread here.
        runOnUiThread(() -> onEntries(items, error));
    }

    private void onEntries(List<TotpEntry> items, String error) {
        if (!isAlive()) {
            return;
        }
        setBusy(false);
        if (!pending.isEmpty()) {
            // The next queued action starts before this result is checked, so it still runs after
            // a failed request; runWithToken sets busy again.
            runWithToken(pending.remove(0));
        }
        // A non-null error counts as failure even with items, and the old entries stay on screen.
        if (items == null || error != null) {
            ToastUtils.showLongToast(getString(R.string.totp_vault_sync_failed,
                    TextUtils.isEmpty(error) ? getString(R.string.totp_vault_error_generic) : error));
            showEntries();
            return;
        }
        // Recorded so onResume can tell whether another screen synced more recently.
        shownSyncAt = HaloVaultTotpStore.syncSnapshot().getLastSyncAtMs();
        entries.clear();
        entries.addAll(items);
        showEntries();
    }

    private void showEntries() {
        List<TotpEntry> sorted = new ArrayList<>(entries);
        if (TotpDisplaySettings.getSortMode(this) == TotpDisplaySettings.SortMode.NAME) {
            // Case-insensitive by display name using Locale.ROOT, so ordering does not change with
            // the device language.
            Collections.sort(sorted, (a, b) -> a.getDisplayName().toLowerCase(Locale.ROOT)
                    .compareTo(b.getDisplayName().toLowerCase(Locale.ROOT)));
        } else {
            // Newest first: an entry with createdAt 200 is placed before one with createdAt 100.
            Collections.sort(sorted, (a, b) -> Long.compare(b.createdAt, a.createdAt));
        }
        adapter.setEntries(sorted);
        emptyText.setVisibility(sorted.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void onScanResult(ActivityResult result) {
        // A cancelled scan or one with no result data is ignored.
        if (result.getResultCode() != RESULT_OK || result.getData() == null) {
            return;
        }
        String uri = result.getData().getStringExtra("extra_otpauth_uri");
        if (!TextUtils.isEmpty(uri)) {
            addFromInput(uri);
        }
    }

    private void showAddDialog() {
        // Inflated without a parent; the dialog attaches the view itself.
        View content = LayoutInflater.from(this).inflate(R.layout.dialog_totp_vault_add, null, false);
        EditText input = content.findViewById(R.id.etTotpVaultAddInput);
        new AlertDialog.Builder(this)
                .setTitle(R.string.totp_vault_add_title)
                .setView(content)
                .setNegativeButton(R.string.dialog_cancel, null)
                .setPositiveButton(R.string.totp_vault_add_confirm,
                        (dialog, which) -> addFromInput(input.getText().toString()))
                .show();
    }

    /** An otpauth:// URI or a Base32 secret; a bad one gets the parser's message. */
    public final void addFromInput(String input) {
        TotpEntry entry;
        try {
            // Parsing runs before any token is requested, so bad input never starts a network call
            // or takes the busy flag.
            entry = TotpUris.parseTotpInput(input, null);
        } catch (IllegalArgumentException e) {
            ToastUtils.showLongToast(getString(R.string.totp_vault_add_invalid, e.getMessage()));
            return;
        }
        // The add result comes back through postEntries, which replaces the list with the store's
        // reply.
        runWithToken(token -> HaloVaultTotpStore.addEntry(this, token, entry, this::postEntries));
    }

    private void runWithToken(TokenAction action) {
        // While busy, the action waits in pending and onEntries starts it after the current
        // request ends.
        if (busy) {
            pending.add(action);
            return;
        }
        setBusy(true);
        TotpVaultTokenProvider.getInstance().requestStepUpToken(this, (token, error) -> runOnUiThread(() -> {
            if (!isAlive()) {
                return;
            }
            if (TextUtils.isEmpty(token)) {
                // The raw error is passed on; onEntries puts in the generic message if it is
                // empty.
                onEntries(null, error);
                return;
            }
            action.run(token);
        }));
    }

    private interface TokenAction {
        void run(String token);
    }

    @Override
    public void onCopy(TotpEntry entry) {
        // The code is generated for the current time, so it is the one shown on screen.
        String code;
        try {
            code = TotpCodeGenerator.generate(entry, System.currentTimeMillis()).code;
        } catch (RuntimeException e) {
            ToastUtils.showLongToast(getString(R.string.totp_vault_code_error));
            return;
        }
        if (ClipboardUtils.copyToClipboard(this, "totp_code", code)) {
            ToastUtils.showLongToast(getString(R.string.totp_vault_code_copied));
            // Highlighting needs the item id, and happens only after the copy succeeded.
            if (entry.itemId != null) {
                adapter.highlight(entry.itemId);
            }
        }
    }

    @Override
    public void onEdit(TotpEntry entry) {
        View content = LayoutInflater.from(this).inflate(R.layout.dialog_totp_vault_edit, null, false);
        EditText nameInput = content.findViewById(R.id.etTotpVaultEditName);
        EditText accountInput = content.findViewById(R.id.etTotpVaultEditAccount);
        // Pre-filled with the current name and subtitle so an unchanged field saves its old value.
        nameInput.setText(entry.getDisplayName());
        accountInput.setText(entry.getSubtitle());
        new AlertDialog.Builder(this)
                .setTitle(R.string.totp_vault_edit_title)
                .setView(content)
                .setNegativeButton(R.string.dialog_cancel, null)
                .setPositiveButton(R.string.totp_vault_edit_save, (dialog, which) -> runWithToken(token ->
                        HaloVaultTotpStore.updateEntry(this, token, entry,
                                nameInput.getText().toString(), accountInput.getText().toString(),
                                entry.favorite, this::postEntries)))
                .show();
    }

    @Override
    public void onDelete(TotpEntry entry) {
        // Deleting only happens after the user confirms this dialog, which names the entry.
        new AlertDialog.Builder(this)
                .setTitle(R.string.totp_vault_delete_title)
                .setMessage(getString(R.string.totp_vault_delete_message, entry.getDisplayName()))
                .setNegativeButton(R.string.dialog_cancel, null)
                .setPositiveButton(R.string.totp_vault_delete_confirm, (dialog, which) -> runWithToken(token ->
                        HaloVaultTotpStore.deleteEntry(this, token, entry, this::postEntries)))
                .show();
    }

    /** With codes hidden, a tap reveals that entry's code. */
    @Override
    public void onCardTapped(TotpEntry entry) {
        // With codes shown there is nothing to reveal, so the tap is ignored; entries without an
        // item id cannot be selected.
        if (PrivacySettings.isHideCodes(this) && entry.itemId != null) {
            adapter.selectKey(entry.itemId);
        }
    }
}
