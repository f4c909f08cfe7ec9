/*
 * Collects a six-digit verification code for one mailbox and submits it through MailApi. The
 * mailbox is identified by the id and address passed in the launching Intent. A single EditText
 * holds the typed text, six TextView cells mirror it character by character, and an error recolors
 * those cells and shakes their container. The sending flag serializes network work: sendVerifyCode
 * and submitCode both refuse to start while it is set, and the API callbacks clear it on the main
 * thread before showing the result. A successful verify sets RESULT_OK and closes the screen, and
 * when the launcher asks, a code is requested automatically as the screen becomes ready.
 */
package com.fenrivel.halovpnpro.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.fenrivel.halovpnpro.R;
import com.fenrivel.halovpnpro.base.BaseActivity;

import app.mail.MailApi;
import app.mail.Mailbox;

import app.ui.ToolbarStyles;

import app.util.ToastUtils;

public class HaloMailVerifyCodeActivity extends BaseActivity {

    /**
     * Intent keys shared by createIntent and onViewReady, so the writer and the reader of each
     * extra use the same constant.
     */
    public static final String EXTRA_MAILBOX_ID = "mailbox_id";
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_SEND_ON_START = "send_on_start";

    public final MailApi mailService = MailApi.getInstance();
    public TextView bodyText;
    public EditText codeInput;
    public View cellsLayout;
    /**
     * Six display cells that updateCells fills from codeInput; the count matches the six-digit
     * length that submitCode enforces.
     */
    public TextView[] digitViews;
    public TextView errorText;
    public TextView resendButton;
    public TextView submitButton;
    public Toolbar toolbar;
    /**
     * Read from the Intent with a default of 0, and any value of 0 or less blocks both sending and
     * verifying with the server-unavailable message.
     */
    public long mailboxId;
    public String email;
    /**
     * True from the moment a send or verify request starts until its result is shown; it stops
     * overlapping requests and drives the disabled look in updateButtons.
     */
    public boolean sending;
    public boolean sendOnStart;

    /**
     * Needs a non-null mailbox. The address is normalized here, so a missing email or the literal
     * "null" arrives as an empty string and the body later shows "-".
     */
    public static Intent createIntent(Context context, Mailbox mailbox, boolean sendOnStart) {
        Intent intent = new Intent(context, HaloMailVerifyCodeActivity.class);
        intent.putExtra(EXTRA_MAILBOX_ID, mailbox.id);
        intent.putExtra(EXTRA_EMAIL, normalizeText(mailbox.email));
        intent.putExtra(EXTRA_SEND_ON_START, sendOnStart);
        return intent;
    }

    @Override
    public boolean isDarkTheme() {
        return true;
    }

    @Override
    public void onPreCreate() {
        setContentView(R.layout.activity_halo_mail_verify_code);
    }

    @Override
    public void initViews() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ToolbarStyles.setBackIcon(toolbar);
        applyTitle(getString(R.string.halo_mail_verify_code_title));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(this::onBackClick);
        bodyText = findViewById(R.id.tvVerifyCodePageBody);
        codeInput = findViewById(R.id.editVerifyCodePageCode);
        cellsLayout = findViewById(R.id.layoutVerifyCodePageCells);
        digitViews = new TextView[]{
                findViewById(R.id.tvVerifyCodePageDigit1),
                findViewById(R.id.tvVerifyCodePageDigit2),
                findViewById(R.id.tvVerifyCodePageDigit3),
                findViewById(R.id.tvVerifyCodePageDigit4),
                findViewById(R.id.tvVerifyCodePageDigit5),
                findViewById(R.id.tvVerifyCodePageDigit6)
        };
        errorText = findViewById(R.id.tvVerifyCodePageError);
        resendButton = findViewById(R.id.btnVerifyCodePageResend);
        submitButton = findViewById(R.id.btnVerifyCodePageSubmit);
    }

    @Override
    public void onAfterCreate() {
        // These listeners are attached without null checks, so initViews must already have bound
        // the views.
        submitButton.setOnClickListener(this::onSubmitClick);
        resendButton.setOnClickListener(this::onResendClick);
        cellsLayout.setOnClickListener(this::onCellsClick);
        // Every edit clears any shown error and redraws the cells, so after an invalid attempt the
        // red state goes away as soon as the user types or deletes a character.
        codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                showError("");
                updateCells(false);
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateCells(false);
            }
        });
        // The keyboard's Done action submits the same way as the submit button.
        codeInput.setOnEditorActionListener(this::onCodeEditorAction);
    }

    @Override
    public void onViewReady() {
        // The auto-send below needs both a positive id and the sendOnStart flag, so a launch
        // without the id never contacts the server.
        mailboxId = getIntent().getLongExtra(EXTRA_MAILBOX_ID, 0L);
        email = normalizeText(getIntent().getStringExtra(EXTRA_EMAIL));
        sendOnStart = getIntent().getBooleanExtra(EXTRA_SEND_ON_START, false);
        bodyText.setText(getString(R.string.halo_mail_verify_code_body, TextUtils.isEmpty(email) ? "-" : email));
        updateCells(false);
        updateButtons();
        if (sendOnStart && mailboxId > 0) {
            // Passing false makes the automatic send show the first-send toast rather than the
            // resend one.
            sendVerifyCode(false);
        }
    }

    private void onSubmitClick(View view) {
        submitCode();
    }

    private void onResendClick(View view) {
        sendVerifyCode(true);
    }

    private void onCellsClick(View view) {
        focusCodeInput();
    }

    /**
     * Returns true only for IME_ACTION_DONE, which consumes the action; any other action is left
     * to the default editor handling.
     */
    private boolean onCodeEditorAction(TextView view, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            submitCode();
            return true;
        }
        return false;
    }

    private void onBackClick(View view) {
        finish();
    }

    public final void submitCode() {
        if (sending) {
            return;
        }
        // Whitespace around the input is trimmed before matching, so " 123456 " is accepted, while
        // "12345" or "12a456" shows the invalid-code error and refocuses the input.
        String code = normalizeText(codeInput.getText() == null ? "" : codeInput.getText().toString());
        // The verification code is exactly six digits
        if (!code.matches("\\d{6}")) {
            showError(getString(R.string.halo_mail_verify_code_invalid));
            focusCodeInput();
            return;
        }
        if (mailboxId <= 0) {
            showError(getString(R.string.halo_mail_server_unavailable));
            return;
        }
        // The flag is set before the call so that repeated taps during the request are ignored;
        // showVerifyResult clears it.
        setSending(true);
        mailService.verifyMailbox(this, mailboxId, code, this::onVerifyResponse);
    }

    public final void sendVerifyCode(boolean toastSuccess) {
        if (sending) {
            return;
        }
        if (mailboxId <= 0) {
            showError(getString(R.string.halo_mail_server_unavailable));
            return;
        }
        setSending(true);
        // The lambda captures toastSuccess so the result can tell a first send from a resend. The
        // outcome is judged by the message alone: null means the code was sent.
        mailService.sendVerificationEmail(this, mailboxId, (success, message) -> onSendResponse(toastSuccess, success, message));
    }

    public final void onSendResponse(boolean toastSuccess, Boolean success, String message) {
        // runOnUiThread moves the view updates onto the main thread, whatever thread MailApi
        // delivers the callback on.
        runOnUiThread(() -> showSendResult(message, toastSuccess));
    }

    public final void showSendResult(String message, boolean toastSuccess) {
        // Once the activity is closing, all updates are skipped, so a late callback does not touch
        // the views of a finishing screen.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        setSending(false);
        if (message != null) {
            showError(message);
            return;
        }
        // Clearing the input also resets the cells through the text watcher, leaving the screen
        // ready for the newly sent code.
        codeInput.setText("");
        showError("");
        // toastSuccess is true for the resend button, which picks the resend text, and false for
        // the automatic send on start, which picks the sent text.
        ToastUtils.showLongToast(getString(toastSuccess ? R.string.halo_mail_verify_code_resend_sent : R.string.halo_mail_verify_code_sent));
    }

    public final void onVerifyResponse(Mailbox mailbox, String message) {
        runOnUiThread(() -> showVerifyResult(message));
    }

    /**
     * A null message means the mailbox was verified: the caller receives RESULT_OK and this screen
     * closes. Any other message stays on screen as an error, and the typed code is kept.
     */
    public final void showVerifyResult(String message) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        setSending(false);
        if (message != null) {
            showError(message);
            return;
        }
        ToastUtils.showLongToast(getString(R.string.halo_mail_verify_code_success));
        setResult(Activity.RESULT_OK);
        finish();
    }

    private void setSending(boolean sending) {
        this.sending = sending;
        updateButtons();
    }

    /**
     * An empty or null message hides the error row and restores the normal cells. Any other text
     * shows the row, turns every cell to the error style and shakes the cells.
     */
    private void showError(String message) {
        if (TextUtils.isEmpty(message)) {
            errorText.setText("");
            errorText.setVisibility(View.GONE);
            updateCells(false);
            return;
        }
        errorText.setText(message);
        errorText.setVisibility(View.VISIBLE);
        updateCells(true);
        shakeCells();
    }

    public final void shakeCells() {
        if (cellsLayout == null) {
            return;
        }
        // Moves the cells between -4dp and +4dp. With 55 ms per pass and three reverse repeats
        // there are four passes, about 220 ms in all. On a screen of density 2.75, dpToPx(4) gives
        // 11 px.
        Animation animation = new TranslateAnimation(-dpToPx(4), dpToPx(4), 0, 0);
        animation.setDuration(55);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setRepeatCount(3);
        cellsLayout.startAnimation(animation);
    }

    public final void focusCodeInput() {
        if (codeInput == null) {
            return;
        }
        codeInput.requestFocus();
        codeInput.setSelection(codeInput.length());
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.showSoftInput(codeInput, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Locks the input and both buttons together while a request runs. It dims them and the cells
     * to 65% opacity and swaps the submit label to the wait text.
     */
    private void updateButtons() {
        if (codeInput == null || submitButton == null || resendButton == null) {
            return;
        }
        codeInput.setEnabled(!sending);
        submitButton.setEnabled(!sending);
        resendButton.setEnabled(!sending);
        cellsLayout.setAlpha(sending ? 0.65f : 1f);
        submitButton.setAlpha(sending ? 0.65f : 1f);
        resendButton.setAlpha(sending ? 0.65f : 1f);
        submitButton.setText(sending ? R.string.pay_wait : R.string.halo_mail_verify_code_submit);
    }

    /**
     * Sets the same title on the activity, the action bar and the toolbar, so the title shows
     * whichever of them renders it.
     */
    private void applyTitle(String title) {
        setTitle(title);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
        if (toolbar != null) {
            toolbar.setTitle(title);
        }
    }

    /**
     * Cell i shows the i-th typed character. With "12" typed, the first two cells show 1 and 2 in
     * the filled style and the other four are empty, and characters past the sixth are not shown.
     * The invalid flag overrides both styles with red text and the error background.
     */
    public final void updateCells(boolean invalid) {
        if (digitViews == null || codeInput == null) {
            return;
        }
        String code = codeInput.getText() == null ? "" : codeInput.getText().toString();
        for (int i = 0; i < digitViews.length; i++) {
            TextView digitView = digitViews[i];
            if (digitView == null) {
                continue;
            }
            boolean filled = i < code.length();
            digitView.setText(filled ? String.valueOf(code.charAt(i)) : "");
            digitView.setTextColor(getColor(invalid ? R.color.dawn_red : R.color.dawn_ink));
            if (invalid) {
                digitView.setBackgroundResource(R.drawable.bg_halo_mail_code_cell_error);
            } else if (filled) {
                digitView.setBackgroundResource(R.drawable.bg_halo_mail_code_cell_filled);
            } else {
                digitView.setBackgroundResource(R.drawable.bg_halo_mail_code_cell);
            }
        }
    }

    /**
     * Adds 0.5 before truncating to round to a whole pixel; for example, 4dp at density 1.5 gives
     * 6 + 0.5 = 6.5, which truncates to 6.
     */
    private int dpToPx(float dp) {
        float density = getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    /**
     * Returns "" for null, trims everything else, and maps the literal text "null" in any letter
     * case to "", so "  NULL " becomes an empty string.
     */
    private static String normalizeText(String text) {
        if (text == null) {
            return "";
        }
        String normalized = text.trim();
        if ("null".equalsIgnoreCase(normalized)) {
            return "";
        }
        return normalized;
    }
}
