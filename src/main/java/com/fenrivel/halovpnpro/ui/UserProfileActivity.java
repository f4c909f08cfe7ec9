/*
 * Shows the signed-in account, lets the user sign in, sign out or open the passkey screen, and
 * lists the account's subscriptions. refreshAccount redraws the screen, and onResume, sign-out, a
 * successful sign-in and entitlement or kicked-session events all call it. It reads UserAuth's
 * state and toggles which buttons show. When signed in, it starts an async subscription fetch
 * whose answer returns through runOnUiThread to showSubscriptions, which builds one row per item
 * with addRow.
 */
package com.fenrivel.halovpnpro.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import account.Subscription;
import account.UserAuth;

import com.fenrivel.halovpnpro.R;
import com.fenrivel.halovpnpro.base.BaseActivity;
import com.fenrivel.halovpnpro.pay.link.PurchaseLinker;

import app.event.EntitlementsChangedEvent;
import app.event.SessionKickedEvent;
import app.util.ToastUtils;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The account screen: who is signed in and their plan, sign in / sign out, the passkey screen
 * and the account's subscriptions (a Google Play one opens its manage page).
 */
public class UserProfileActivity extends BaseActivity {

    public static final String TAG = "UserProfile";
    /**
     * Request code passed to UserAuth.login and checked in onActivityResult, so only the sign-in
     * page's answer is handled there.
     */
    public static final int REQUEST_SIGN_IN = 1001;

    public TextView nameView;
    public TextView levelView;
    public View signInButton;
    public View signOutButton;
    public View passkeysButton;
    public View subscriptionsTitleView;
    public LinearLayout subscriptionsLayout;

    public static void launch(Context context) {
        context.startActivity(new Intent(context, UserProfileActivity.class));
    }

    @Override
    public void onPreCreate() {
        setContentView(R.layout.activity_user_profile);
    }

    @Override
    public void initViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.user_profile_title);
        toolbar.setNavigationOnClickListener(v -> finish());

        nameView = findViewById(R.id.tvProfileName);
        levelView = findViewById(R.id.tvProfileLevel);
        signInButton = findViewById(R.id.btnSignIn);
        signOutButton = findViewById(R.id.btnSignOut);
        passkeysButton = findViewById(R.id.btnPasskeys);
        subscriptionsTitleView = findViewById(R.id.tvSubscriptionsTitle);
        subscriptionsLayout = findViewById(R.id.layoutSubscriptions);
        signInButton.setOnClickListener(this);
        signOutButton.setOnClickListener(this);
        passkeysButton.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redrawing on each resume picks up changes made while another screen, such as sign-in or
        // passkeys, was on top.
        refreshAccount();
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        // clickAllowed comes from BaseActivity; when it is false the click is dropped after the
        // base class has seen it.
        if (!clickAllowed) {
            return;
        }
        int id = view.getId();
        if (id == R.id.btnSignIn) {
            UserAuth.getInstance().login(this, REQUEST_SIGN_IN);
        } else if (id == R.id.btnSignOut) {
            // logout's callback may arrive on another thread, hence runOnUiThread; the next line
            // redraws at once so the screen does not wait for that callback.
            UserAuth.getInstance().logout(allRevoked -> runOnUiThread(this::refreshAccount));
            refreshAccount();
        } else if (id == R.id.btnPasskeys) {
            startActivity(new Intent(this, PasskeySettingsActivity.class));
        }
    }

    /** The sign-in page answers here; a success links this device's purchases to the account. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_SIGN_IN) {
            return;
        }
        UserAuth.getInstance().handleAuthResponse(data, new UserAuth.AuthCallback() {
            @Override
            public void onSuccess() {
                runOnUiThread(() -> {
                    // The callback can arrive after the user has left the screen; in that case
                    // PurchaseLinker is not given a finished activity and its views are not
                    // touched.
                    if (isFinishing() || isDestroyed()) {
                        return;
                    }
                    PurchaseLinker.getInstance().onLoginSuccess(UserProfileActivity.this);
                    refreshAccount();
                });
            }

            @Override
            public void onError(String message) {
                runOnUiThread(() -> ToastUtils.showLongToast(getString(R.string.user_profile_sign_in_failed, message)));
            }

            // A cancelled sign-in leaves the screen as it was, with no message.
            @Override
            public void onCancel() {
            }
        });
    }

    /** Entitlement changes and a kicked session redraw the account. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Object event) {
        // Subscribing to Object delivers every posted event here, and all but these two types are
        // ignored; MAIN thread mode lets refreshAccount touch views directly.
        if (event instanceof EntitlementsChangedEvent || event instanceof SessionKickedEvent) {
            refreshAccount();
        }
    }

    /** Shows the account state and, when signed in, fetches the account's subscriptions. */
    public final void refreshAccount() {
        UserAuth auth = UserAuth.getInstance();
        boolean loggedIn = auth.isLoggedIn();
        // The e-mail is preferred, and when it is empty the account subject is shown instead.
        String name = !TextUtils.isEmpty(auth.getEmail()) ? auth.getEmail() : auth.getSubject();
        nameView.setText(loggedIn ? name : getString(R.string.user_profile_signed_out));
        levelView.setText(getString(R.string.user_profile_level, auth.getHaloLevel()));
        levelView.setVisibility(loggedIn ? View.VISIBLE : View.GONE);
        signInButton.setVisibility(loggedIn ? View.GONE : View.VISIBLE);
        signOutButton.setVisibility(loggedIn ? View.VISIBLE : View.GONE);
        passkeysButton.setVisibility(loggedIn ? View.VISIBLE : View.GONE);
        subscriptionsTitleView.setVisibility(loggedIn ? View.VISIBLE : View.GONE);
        // Old rows are cleared so a signed-out screen shows no subscriptions; the fetch below
        // fills them in again when signed in.
        subscriptionsLayout.removeAllViews();
        if (loggedIn) {
            auth.fetchMySubscriptions(subs -> runOnUiThread(() -> showSubscriptions(subs)));
        }
    }

    /** One row a subscription; null (a failed fetch) or an empty list shows the empty text. */
    public final void showSubscriptions(List subscriptions) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        // Cleared again because two refreshes can be in flight, for example from resume and an
        // event; each answer replaces the rows instead of appending to the other's.
        subscriptionsLayout.removeAllViews();
        if (subscriptions == null || subscriptions.isEmpty()) {
            addRow(getString(R.string.user_profile_no_subscriptions), null);
            return;
        }
        for (Object item : subscriptions) {
            // The list is raw, so each item is cast, and an element of another type would throw
            // ClassCastException.
            Subscription sub = (Subscription) item;
            // The label falls back in order: planName, then providerProductId, then
            // subscriptionId; an empty planName with a providerProductId of "monthly" gives
            // "monthly".
            String plan = !TextUtils.isEmpty(sub.planName) ? sub.planName
                    : !TextUtils.isEmpty(sub.providerProductId) ? sub.providerProductId : sub.subscriptionId;
            // A null URL from buildManageUrl gives a plain row; otherwise addRow turns the row
            // into a link.
            addRow(getString(R.string.user_profile_subscription_row, plan, sub.status), sub.buildManageUrl());
        }
    }

    public final void addRow(String text, String manageUrl) {
        TextView row = new TextView(this);
        row.setText(text);
        row.setPadding(0, dpToPx(8), 0, dpToPx(8));
        // Only rows with a URL are colored and clickable, and a tap opens the URL with
        // ACTION_VIEW.
        if (manageUrl != null) {
            row.setTextColor(ContextCompat.getColor(this, R.color.dawn_blue));
            row.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(manageUrl))));
        }
        subscriptionsLayout.addView(row);
    }

    private int dpToPx(float dp) {
        // Adding 0.5 before the int cast rounds to the nearest pixel: 8 dp at density 1.33 is
        // 10.64, plus 0.5 is 11.14, so 11 px.
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }
}
