/*
 * Tests adding an inbox and verifying it across two screens. The add screen checks the address on
 * the screen, creates the mailbox with its label, and starts the verify screen for a result. The
 * verify screen submits codes and finishes with RESULT_OK once the server accepts one.
 * MailBackend.issuedCode gives the code the server issued, which lets the tests build a wrong code
 * and show that a resend replaces the earlier one. serverMailbox reads state back from the server
 * after each step.
 */
package com.fenrivel.halovpnpro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.fenrivel.halovpnpro.AppHost;
import com.fenrivel.halovpnpro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import app.mail.MailApi;
import app.mail.Mailbox;
import server.MailBackend;

/** Adding an inbox and verifying it with the code the server mails. */
@RunWith(RobolectricTestRunner.class)
public class HaloMailAddInboxActivityTest extends HaloMailBaseTest {
    private static final String HOME = "mia@home.example";

    /**
     * Returns the server's mailbox with exactly this email, or null if there is none. Callers use
     * the result unchecked, so a missing mailbox ends the test with a NullPointerException.
     */
    private Mailbox serverMailbox(String email) {
        List<Mailbox> mailboxes = call(cb -> MailApi.getInstance().getMailboxes(main, cb));
        for (Mailbox mailbox : mailboxes) {
            if (mailbox.email.equals(email)) {
                return mailbox;
            }
        }
        return null;
    }

    @Test
    public void addedInboxIsVerifiedWithTheIssuedCode() {
        HaloMailAddInboxActivity add = (HaloMailAddInboxActivity) AppHost.start(HaloMailAddInboxActivity.createIntent(main));
        EditText email = add.findViewById(R.id.editAddInboxEmail);
        TextView error = add.findViewById(R.id.tvAddInboxError);
        // A value without an @ is refused on the screen before any request is made.
        email.setText("mia at home");
        add.findViewById(R.id.btnAddInboxSubmit).performClick();
        assertEquals(add.getString(R.string.halo_mail_invalid_email), error.getText().toString());

        email.setText(HOME);
        ((EditText) add.findViewById(R.id.editAddInboxLabel)).setText("Home");
        add.findViewById(R.id.btnAddInboxSubmit).performClick();
        // peek waits without taking the intent; getNextStartedActivity on the next line then takes
        // it.
        await("the verify screen", () -> shadowOf(add).peekNextStartedActivity() != null);
        Intent request = shadowOf(add).getNextStartedActivity();
        HaloMailVerifyCodeActivity verify = (HaloMailVerifyCodeActivity) AppHost.start(request);
        // The label is already saved on the server before any code is entered.
        assertEquals("Home", serverMailbox(HOME).label);

        String issued = MailBackend.issuedCode(HOME);
        // Changes only the first character, to 0 if it was 9 and to 9 otherwise. For example, a
        // code starting with 4 becomes one starting with 9, so the wrong code keeps its length and
        // format and reaches the server.
        verify.codeInput.setText((issued.charAt(0) == '9' ? "0" : "9") + issued.substring(1));
        verify.submitButton.performClick();
        await("the refusal", () -> !verify.sending);
        // A wrong code from the server shows the invalid-code error, and the mailbox stays
        // unverified.
        assertEquals(verify.getString(R.string.halo_mail_error_verification_invalid_code), verify.errorText.getText().toString());
        assertFalse(serverMailbox(HOME).verified);

        verify.codeInput.setText(issued);
        verify.submitButton.performClick();
        await("the verification", verify::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(verify).getResultCode());
        assertTrue(serverMailbox(HOME).verified);

        // Hands the verify screen's result back to the add screen by hand. The add screen should
        // then finish with RESULT_OK as well.
        shadowOf(add).receiveResult(request, Activity.RESULT_OK, null);
        assertTrue(add.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
    }

    @Test
    public void resentCodeReplacesTheOldOne() {
        // Creating the mailbox issues the first code, which is saved here to compare against after
        // the resend.
        Mailbox mailbox = call(cb -> MailApi.getInstance().createMailboxWithLabel(main, HOME, null, cb));
        String first = MailBackend.issuedCode(HOME);
        HaloMailVerifyCodeActivity verify = (HaloMailVerifyCodeActivity) AppHost.start(
                HaloMailVerifyCodeActivity.createIntent(main, mailbox, false));
        verify.resendButton.performClick();
        await("the resend", () -> !verify.sending);
        assertNotEquals(first, MailBackend.issuedCode(HOME));

        // This value is refused on the screen itself, with its own message and no request, so it
        // is checked at once.
        verify.codeInput.setText("12345");
        verify.submitButton.performClick();
        assertEquals(verify.getString(R.string.halo_mail_verify_code_invalid), verify.errorText.getText().toString());
        // The replaced code is well formed and goes to the server, which refuses it. The screen
        // stays open and the mailbox stays unverified.
        verify.codeInput.setText(first);
        verify.submitButton.performClick();
        await("the refusal", () -> !verify.sending);
        assertFalse(verify.isFinishing());
        assertFalse(serverMailbox(HOME).verified);

        verify.codeInput.setText(MailBackend.issuedCode(HOME));
        verify.submitButton.performClick();
        await("the verification", verify::isFinishing);
        assertTrue(serverMailbox(HOME).verified);
    }
}
