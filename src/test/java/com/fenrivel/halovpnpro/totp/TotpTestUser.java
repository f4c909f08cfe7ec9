package com.fenrivel.halovpnpro.totp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;

import com.fenrivel.halovpnpro.AppHost;
import com.fenrivel.halovpnpro.R;
import com.fenrivel.halovpnpro.ui.MainActivity;

import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.function.Consumer;

import account.TestAccounts;
import app.theme.ActivityStack;

/**
 * Test support for the vault: a signed-in (and paid) user reaching the vault as a user does, the
 * step-up token, and store calls awaited on the main looper. The stand-in server must run.
 */
public final class TotpTestUser {
    public static final String EMAIL = "totp-user@example.com";

    private TotpTestUser() {
    }

    /** Starts the app and signs in; paid through the billing stand-in's test purchase when asked. */
    public static Activity signedInMain(boolean paid) {
        Activity main = AppHost.launch(30_000);
        if (!(main instanceof MainActivity)) {
            throw new AssertionError("launch stopped at " + main);
        }
        TestAccounts.signIn(main, EMAIL);
        if (paid) {
            TestAccounts.buyPlan(main);
        }
        // The sign-in page was the browser's part (TestAccounts answered it): not a screen to start.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            continue;
        }
        return main;
    }

    /** Main screen → settings → the vault row; returns the screen on top. */
    public static Activity openVaultRow(Activity main) {
        main.findViewById(R.id.btnSettings).performClick();
        Activity about = AppHost.follow(main, 5_000);
        about.findViewById(R.id.layoutCloudVaultTotp).performClick();
        return AppHost.follow(about, 5_000);
    }

    public static String stepUpToken(Context context) {
        String[] result = new String[2];
        TotpVaultTokenProvider.getInstance().requestStepUpToken(context, (token, error) -> {
            result[1] = error == null ? "" : error;
            result[0] = token;
        });
        TestAccounts.await(() -> result[1] != null, 10_000, "step-up token");
        if (result[0] == null) {
            throw new AssertionError("no step-up token: " + result[1]);
        }
        return result[0];
    }

    /** Runs a store call and waits for its answer; a failed call throws its error text. */
    public static <T> T call(Consumer<HaloVaultTotpStore.Callback<T>> store) {
        Object[] result = new Object[3];
        store.accept((value, error) -> {
            result[0] = value;
            result[1] = error;
            result[2] = Boolean.TRUE;
        });
        TestAccounts.await(() -> result[2] != null, 20_000, "vault call");
        if (result[1] != null) {
            throw new AssertionError(result[1]);
        }
        @SuppressWarnings("unchecked")
        T value = (T) result[0];
        return value;
    }

    /** Saves an entry through the store as the add dialog does; returns the synced list. */
    public static List<TotpEntry> add(Context context, String token, String input) {
        return call(cb -> HaloVaultTotpStore.addEntry(context, token, TotpUris.parseTotpInput(input, null), cb));
    }

    /** For @After: vault tokens, cache and keys, then the account and billing singletons. */
    public static void reset() {
        TotpVaultTokenProvider.getInstance().clearAll();
        TestAccounts.reset();
        ActivityStack.instance = null;
    }
}
