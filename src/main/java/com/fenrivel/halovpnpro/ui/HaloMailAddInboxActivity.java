/*
 * Collects an email address and a label that may be left empty, checks the address, and asks
 * MailApi to create a mailbox. On success it opens HaloMailVerifyCodeActivity for the new mailbox.
 * The submitting flag blocks repeat submissions and, through setSubmitting and updateSubmitState,
 * drives the enabled state, dimming and button text of the form. MailApi's reply is moved onto the
 * UI thread before it is read, and errors appear inline. A successful verification result closes
 * this screen with RESULT_OK.
 */
package com.fenrivel.halovpnpro.ui;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.Toolbar;

import com.fenrivel.halovpnpro.R;
import com.fenrivel.halovpnpro.base.BaseActivity;

import app.mail.MailApi;
import app.mail.Mailbox;

import app.ui.ToolbarStyles;

import app.util.ToastUtils;

public class HaloMailAddInboxActivity extends BaseActivity {

    private final MailApi mailRepository = MailApi.getInstance();
    private Toolbar toolbar;
    private EditText emailInput;
    private EditText labelInput;
    private TextView errorText;
    private TextView submitLabel;
    private View submitButton;
    /**
     * Created in onViewReady; onSubmitResult launches it, so it must exist before any create
     * request can return.
     */
    private ActivityResultLauncher<Intent> verifyLauncher;
    /**
     * True from a valid submit until the create callback arrives; while set, submit returns at
     * once.
     */
    private boolean submitting;

    public static Intent createIntent(Context context) {
        return new Intent(context, HaloMailAddInboxActivity.class);
    }

    @Override
    public boolean isDarkTheme() {
        return true;
    }

    @Override
    public void onPreCreate() {
        setContentView(R.layout.activity_halo_mail_add_inbox);
    }

    @Override
    public void onViewReady() {
        verifyLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::onVerifyResult
        );
        // Runs once so the form starts enabled; the method returns early if the views are not
        // found yet.
        updateSubmitState();
    }

    @Override
    public void onAfterCreate() {
        submitButton.setOnClickListener(this::onSubmitClicked);
        emailInput.setOnEditorActionListener(this::onEmailEditorAction);
        labelInput.setOnEditorActionListener(this::onLabelEditorAction);
    }

    @Override
    public void initViews() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ToolbarStyles.setBackIcon(toolbar);
        setScreenTitle(getString(R.string.halo_mail_add_inbox_title));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(this::onBackClicked);
        emailInput = findViewById(R.id.editAddInboxEmail);
        labelInput = findViewById(R.id.editAddInboxLabel);
        errorText = findViewById(R.id.tvAddInboxError);
        submitButton = findViewById(R.id.btnAddInboxSubmit);
        submitLabel = findViewById(R.id.tvAddInboxSubmitLabel);
    }

    private void onBackClicked(View view) {
        finish();
    }

    private void onSubmitClicked(View view) {
        submit();
    }

    private boolean onEmailEditorAction(TextView textView, int actionId, KeyEvent event) {
        // Next moves focus from the email field to the label field, and Done on either field
        // submits the form.
        if (actionId == EditorInfo.IME_ACTION_NEXT && labelInput != null) {
            labelInput.requestFocus();
            return true;
        }
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            submit();
            return true;
        }
        return false;
    }

    private boolean onLabelEditorAction(TextView textView, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            submit();
            return true;
        }
        return false;
    }

    /**
     * Only a successful verification closes this screen; a cancelled one leaves the form open so
     * the user can try again.
     */
    private void onVerifyResult(ActivityResult result) {
        if (result.getResultCode() == android.app.Activity.RESULT_OK) {
            setResult(android.app.Activity.RESULT_OK);
            finish();
        }
    }

    private void submit() {
        if (submitting) {
            return;
        }

        String email = normalizeEmail(emailInput.getText() == null ? "" : emailInput.getText().toString());
        String label = normalizeLabel(labelInput == null || labelInput.getText() == null
                ? ""
                : labelInput.getText().toString());

        // An empty or malformed address shows an error and returns focus to the email field
        // without calling MailApi.
        if (TextUtils.isEmpty(email) || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            showError(getString(R.string.halo_mail_invalid_email));
            emailInput.requestFocus();
            return;
        }

        // Clears any earlier error before the form is locked for the request.
        showError("");
        setSubmitting(true);

        // The reply goes through postSubmitResult so UI work happens on the main thread, whatever
        // thread MailApi uses to answer.
        mailRepository.createMailboxWithLabel(this, email, label, this::postSubmitResult);
    }

    private void postSubmitResult(Mailbox mailbox, String errorMessage) {
        runOnUiThread(() -> onSubmitResult(errorMessage, mailbox));
    }

    private void onSubmitResult(String errorMessage, Mailbox mailbox) {
        // The result is dropped if the screen is closing, so no view or launcher is touched after
        // that.
        if (isFinishing() || isDestroyed()) {
            return;
        }

        // The form is unlocked before every result branch below, so the user can edit and retry
        // after an error.
        setSubmitting(false);
        if (errorMessage != null) {
            showError(conflictMessage(errorMessage));
            return;
        }

        // A reply with no error but no mailbox, or an id of 0 or less, counts as the server being
        // unavailable.
        if (mailbox == null || mailbox.id <= 0L) {
            showError(getString(R.string.halo_mail_server_unavailable));
            return;
        }

        // RESULT_OK is set as soon as the mailbox exists, so the caller gets it even if
        // verification is later cancelled and the user backs out.
        setResult(android.app.Activity.RESULT_OK);
        ToastUtils.showLongToast(getString(R.string.halo_mail_verify_code_sent));
        Intent verifyIntent = HaloMailVerifyCodeActivity.createIntent(this, mailbox, false);
        verifyLauncher.launch(verifyIntent);
    }

    private String conflictMessage(String message) {
        if (!MailApi.isEmailConflict(message)) {
            return message;
        }
        // The conflict text uses the email field's current value; the field stays disabled during
        // the request, so this matches the address that was submitted.
        return getString(
                R.string.halo_mail_manual_email_conflict_body,
                normalizeEmail(emailInput.getText() == null ? "" : emailInput.getText().toString())
        );
    }

    private void setSubmitting(boolean value) {
        submitting = value;
        updateSubmitState();
    }

    /**
     * Returns early without the email field or submit button; the label field and button text are
     * optional and are updated only if found.
     */
    private void updateSubmitState() {
        if (submitButton == null || emailInput == null) {
            return;
        }
        submitButton.setEnabled(!submitting);
        emailInput.setEnabled(!submitting);
        if (labelInput != null) {
            labelInput.setEnabled(!submitting);
            labelInput.setAlpha(submitting ? 0.65f : 1f);
        }
        submitButton.setAlpha(submitting ? 0.65f : 1f);
        emailInput.setAlpha(submitting ? 0.65f : 1f);
        if (submitLabel != null) {
            // The button text changes to the wait string while a request is in flight.
            submitLabel.setText(submitting ? R.string.pay_wait : R.string.halo_mail_add_inbox_submit);
        }
    }

    /**
     * Sets the title on the window, the action bar and the toolbar, so it shows whichever one
     * displays it.
     */
    private void setScreenTitle(String title) {
        setTitle(title);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
        if (toolbar != null) {
            toolbar.setTitle(title);
        }
    }

    private void showError(String message) {
        if (errorText == null) {
            return;
        }
        // An empty message hides the error line, so showError("") is how errors are cleared.
        if (TextUtils.isEmpty(message)) {
            errorText.setText("");
            errorText.setVisibility(View.GONE);
        } else {
            errorText.setText(message);
            errorText.setVisibility(View.VISIBLE);
        }
    }

    // Trims the input and treats the literal "null" as empty
    private static String normalizeEmail(String firstEmail) {
        if (firstEmail == null) {
            return "";
        }
        String trimmed = firstEmail.trim();
        if ("null".equalsIgnoreCase(trimmed)) {
            return "";
        }
        return trimmed;
    }

    /**
     * Same rules as normalizeEmail: null or the literal "null" in any case becomes "", and
     * anything else is trimmed.
     */
    private static String normalizeLabel(String label) {
        if (label == null) {
            return "";
        }
        String trimmed = label.trim();
        if ("null".equalsIgnoreCase(trimmed)) {
            return "";
        }
        return trimmed;
    }
}
