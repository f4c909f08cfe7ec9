package com.fenrivel.halovpnpro.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import account.TestAccounts;
import app.mail.MailApi;
import app.mail.TokenCache;
import app.theme.ActivityStack;
import server.StandInServer;

/**
 * The mail screens' common start: the stand-in server and a user signed in through the app's own
 * sign-in (from a plain host screen; a test that goes through settings launches the app itself),
 * with the Pro plan that mail writes need, bought through the billing stand-in.
 * Not a test itself.
 */
public abstract class HaloMailBaseTest {
    public static final String EMAIL = "mia@inbox.example";

    protected StandInServer server;
    protected Activity main;

    @Before
    public void startSignedIn() throws Exception {
        server = StandInServer.start();
        main = Robolectric.buildActivity(Activity.class).setup().get();
        TestAccounts.signIn(main, EMAIL);
        // The sign-in page the browser showed.
        shadowOf(main).getNextStartedActivity();
        TestAccounts.buyPlan(main);
    }

    @After
    public void stopServer() {
        TokenCache.getInstance().clear();
        TestAccounts.reset();
        server.stop();
        // The screens this test opened leave the app's stack and the event bus.
        for (Activity screen : new ArrayList<>(ActivityStack.getInstance().activities)) {
            if (EventBus.getDefault().isRegistered(screen)) {
                EventBus.getDefault().unregister(screen);
            }
        }
        ActivityStack.getInstance().activities.clear();
    }

    /** Runs the main looper (the app's network threads meanwhile) until the condition holds. */
    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("waited for " + what, condition.getAsBoolean());
    }

    /** One MailApi call, as the app makes it, and its result (failing on an error). */
    public static <T> T call(Consumer<MailApi.ResultCallback<T>> request) {
        AtomicReference<Object[]> answer = new AtomicReference<>();
        request.accept((result, error) -> answer.set(new Object[]{result, error}));
        await("the mail server", () -> answer.get() != null);
        assertTrue("error: " + answer.get()[1], answer.get()[1] == null);
        @SuppressWarnings("unchecked")
        T result = (T) answer.get()[0];
        return result;
    }
}
