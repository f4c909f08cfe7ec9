/*
 * Shows one mail alias and lets the user copy its address, switch it on or off, edit its name and
 * note, or delete it. createIntent packs an AliasEntry and the caller's write permission into
 * extras, and onViewReady unpacks them into fields and views. initViews has to run before
 * onViewReady and onAfterCreate, because both use the view fields it fills. The toggle, save and
 * delete actions go through checkWritable, then make a MailApi call. Each callback runs its work
 * on the UI thread, stops if the screen is closing, clears the busy state, then updates fields or
 * shows the error.
 */
package com.fenrivel.halovpnpro.ui;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.fenrivel.halovpnpro.R;
import com.fenrivel.halovpnpro.base.BaseActivity;
import com.fenrivel.halovpnpro.helper.CommonDialog;

import app.mail.AliasEntry;
import app.mail.MailApi;
import app.ui.ToolbarStyles;
import app.util.ClipboardUtils;
import app.util.ToastUtils;

/**
 * One alias: its address, forwarding counts, on/off switch, name and note, and delete. Returns
 * RESULT_OK when anything changed. Without write access the actions show the read-only text.
 */
public class HaloMailAliasDetailActivity extends BaseActivity {

    /**
     * Keys shared by createIntent and onViewReady; renaming one side without the other makes
     * onViewReady read default values.
     */
    private static final String EXTRA_ID = "alias_id";
    private static final String EXTRA_EMAIL = "alias_email";
    private static final String EXTRA_NAME = "alias_name";
    private static final String EXTRA_NOTE = "alias_note";
    private static final String EXTRA_CATEGORY = "alias_category";
    private static final String EXTRA_ENABLED = "alias_enabled";
    private static final String EXTRA_FORWARDS = "alias_forwards";
    private static final String EXTRA_REPLIES = "alias_replies";
    private static final String EXTRA_BLOCKS = "alias_blocks";
    private static final String EXTRA_CAN_WRITE = "can_write";
    private static final String EXTRA_READ_ONLY_MESSAGE = "read_only_message";

    /**
     * readOnlyMessage may be null or empty, because onViewReady then falls back to a string
     * resource. Name and note are only loaded into the inputs and are not kept as fields.
     */
    public static Intent createIntent(Context context, AliasEntry entry, boolean canWrite, String readOnlyMessage) {
        Intent intent = new Intent(context, HaloMailAliasDetailActivity.class);
        intent.putExtra(EXTRA_ID, entry.id);
        intent.putExtra(EXTRA_EMAIL, entry.email);
        intent.putExtra(EXTRA_NAME, entry.name);
        intent.putExtra(EXTRA_NOTE, entry.note);
        intent.putExtra(EXTRA_CATEGORY, entry.category);
        intent.putExtra(EXTRA_ENABLED, entry.enabled);
        intent.putExtra(EXTRA_FORWARDS, entry.forwardCount);
        intent.putExtra(EXTRA_REPLIES, entry.replyCount);
        intent.putExtra(EXTRA_BLOCKS, entry.blockCount);
        intent.putExtra(EXTRA_CAN_WRITE, canWrite);
        intent.putExtra(EXTRA_READ_ONLY_MESSAGE, readOnlyMessage);
        return intent;
    }

    /**
     * Shared instance from MailApi.getInstance(), used for the toggle, update and delete requests.
     */
    public final MailApi mailApi = MailApi.getInstance();

    public Toolbar toolbar;
    public TextView emailText;
    public TextView statusText;
    public TextView countsText;
    public TextView readOnlyText;
    public EditText nameInput;
    public EditText noteInput;
    public TextView toggleButton;
    public TextView saveButton;
    public TextView deleteButton;
    public ProgressBar progressBar;

    /**
     * Taken from the extras, where a missing value gives id 0 and enabled false. canWrite also
     * defaults to false, so a bare intent opens the screen read-only.
     */
    public long aliasId;
    public String email;
    /**
     * Kept as received and sent back unchanged with every save, so saving never changes the
     * alias's category.
     */
    public String category;
    public boolean enabled;
    public boolean canWrite;
    public String readOnlyMessage;
    /**
     * Set only through setBusy; while true, checkWritable rejects every action without a message.
     */
    public boolean busy;

    @Override
    public void onPreCreate() {
        setContentView(R.layout.activity_halo_mail_alias_detail);
    }

    @Override
    public boolean isDarkTheme() {
        return true;
    }

    @Override
    public void initViews() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ToolbarStyles.setBackIcon(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.halo_mail_alias_detail_title);
        }
        toolbar.setNavigationOnClickListener(v -> finish());
        emailText = findViewById(R.id.tvAliasDetailEmail);
        statusText = findViewById(R.id.tvAliasDetailStatus);
        countsText = findViewById(R.id.tvAliasDetailCounts);
        readOnlyText = findViewById(R.id.tvAliasDetailReadOnly);
        nameInput = findViewById(R.id.etAliasDetailName);
        noteInput = findViewById(R.id.etAliasDetailNote);
        toggleButton = findViewById(R.id.btnAliasDetailToggle);
        saveButton = findViewById(R.id.btnAliasDetailSave);
        deleteButton = findViewById(R.id.btnAliasDetailDelete);
        progressBar = findViewById(R.id.progressAliasDetail);
    }

    @Override
    public void onViewReady() {
        Intent intent = getIntent();
        aliasId = intent.getLongExtra(EXTRA_ID, 0L);
        email = intent.getStringExtra(EXTRA_EMAIL);
        category = intent.getStringExtra(EXTRA_CATEGORY);
        enabled = intent.getBooleanExtra(EXTRA_ENABLED, false);
        canWrite = intent.getBooleanExtra(EXTRA_CAN_WRITE, false);
        readOnlyMessage = intent.getStringExtra(EXTRA_READ_ONLY_MESSAGE);
        emailText.setText(email);
        nameInput.setText(intent.getStringExtra(EXTRA_NAME));
        noteInput.setText(intent.getStringExtra(EXTRA_NOTE));
        // Each missing count reads as 0, so the text still formats with three numbers.
        countsText.setText(getString(R.string.halo_mail_alias_detail_counts,
                intent.getIntExtra(EXTRA_FORWARDS, 0),
                intent.getIntExtra(EXTRA_REPLIES, 0),
                intent.getIntExtra(EXTRA_BLOCKS, 0)));
        // The text is filled even when it stays hidden, because checkWritable shows this same text
        // as a toast.
        readOnlyText.setText(TextUtils.isEmpty(readOnlyMessage)
                ? getString(R.string.halo_mail_readonly_dialog_body) : readOnlyMessage);
        readOnlyText.setVisibility(canWrite ? View.GONE : View.VISIBLE);
        bindStatus();
    }

    @Override
    public void onAfterCreate() {
        emailText.setOnClickListener(v -> copyAddress());
        toggleButton.setOnClickListener(v -> toggle());
        saveButton.setOnClickListener(v -> save());
        deleteButton.setOnClickListener(v -> confirmDelete());
    }

    /**
     * Guards every request callback so a reply that arrives after finish() or destruction does not
     * touch the views.
     */
    private boolean isAlive() {
        return !isFinishing() && !isDestroyed();
    }

    /**
     * enabled drives both texts. For example, enabled true shows the "on" status and labels the
     * button with the disable action.
     */
    private void bindStatus() {
        statusText.setText(enabled ? R.string.halo_mail_alias_status_on : R.string.halo_mail_alias_status_off);
        toggleButton.setText(enabled ? R.string.halo_mail_alias_detail_disable : R.string.halo_mail_alias_detail_enable);
    }

    /**
     * Disables the three action buttons together. Copying the address stays possible while a
     * request runs.
     */
    private void setBusy(boolean value) {
        busy = value;
        progressBar.setVisibility(value ? View.VISIBLE : View.GONE);
        toggleButton.setEnabled(!value);
        saveButton.setEnabled(!value);
        deleteButton.setEnabled(!value);
    }

    /** False (with the read-only text) when this alias may not be changed now. */
    private boolean checkWritable() {
        // Busy is checked first, so a double tap during a request is dropped silently instead of
        // showing the read-only toast.
        if (busy) {
            return false;
        }
        if (!canWrite) {
            ToastUtils.showLongToast(readOnlyText.getText().toString());
            return false;
        }
        return true;
    }

    private void copyAddress() {
        // The "copied" toast appears only when the copy call reports success.
        if (ClipboardUtils.copyToClipboard(this, "halo_mail_alias", email)) {
            ToastUtils.showLongToast(getString(R.string.halo_mail_alias_copied));
        }
    }

    private void toggle() {
        if (!checkWritable()) {
            return;
        }
        setBusy(true);
        // The reply is handled through runOnUiThread because it updates views and toasts.
        mailApi.toggleAlias(this, aliasId, (nowEnabled, error) -> runOnUiThread(() -> {
            if (!isAlive()) {
                return;
            }
            // Busy is cleared before the error check, so the buttons come back after a failure
            // too.
            setBusy(false);
            if (error != null) {
                ToastUtils.showLongToast(error);
                return;
            }
            // A null value counts as disabled, because Boolean.TRUE.equals is false for null.
            enabled = Boolean.TRUE.equals(nowEnabled);
            // Tells the caller that the list needs reloading; a later failure does not undo it.
            setResult(RESULT_OK);
            bindStatus();
        }));
    }

    private void save() {
        if (!checkWritable()) {
            return;
        }
        setBusy(true);
        // Name and note are sent trimmed. The inputs keep their untrimmed text.
        mailApi.updateAlias(this, aliasId, nameInput.getText().toString().trim(),
                noteInput.getText().toString().trim(), category, (alias, error) -> runOnUiThread(() -> {
                    if (!isAlive()) {
                        return;
                    }
                    setBusy(false);
                    // A missing alias counts as failure even without an error, and an empty error
                    // falls back to the generic request-failed text.
                    if (alias == null || error != null) {
                        ToastUtils.showLongToast(TextUtils.isEmpty(error)
                                ? getString(R.string.halo_mail_error_request_failed) : error);
                        return;
                    }
                    setResult(RESULT_OK);
                    ToastUtils.showLongToast(getString(R.string.halo_mail_alias_detail_saved));
                }));
    }

    private void confirmDelete() {
        if (!checkWritable()) {
            return;
        }
        // The delete request waits for the positive button of the danger dialog; cancelling
        // changes nothing.
        CommonDialog.createDanger(this)
                .setTitle(R.string.halo_mail_alias_detail_delete_title)
                .setMessage(getString(R.string.halo_mail_alias_detail_delete_message, email))
                .setNegativeButton(R.string.dialog_cancel)
                .setPositiveButton(R.string.halo_mail_alias_detail_delete_confirm, this::delete)
                .show();
    }

    /**
     * There is no writable check here, because confirmDelete already made it before the dialog
     * opened.
     */
    private void delete() {
        setBusy(true);
        mailApi.deleteAlias(this, aliasId, false, (ok, error) -> runOnUiThread(() -> {
            if (!isAlive()) {
                return;
            }
            setBusy(false);
            if (error != null) {
                ToastUtils.showLongToast(error);
                return;
            }
            // setResult comes before finish(), so the caller receives RESULT_OK when this screen
            // closes.
            ToastUtils.showLongToast(getString(R.string.halo_mail_alias_detail_deleted));
            setResult(RESULT_OK);
            finish();
        }));
    }
}
