/*
 * Runs the subscription paywall: it shows monthly and annual price cards, lets the user pick a
 * tier, and drives purchase and restore through the BillingClientLifecycle returned by
 * getInstance. Prices come from billing product details when they carry titles, then from the
 * session's cached SubscriptionInfo, then from string resources; product and purchase LiveData
 * changes all funnel into one debounced refresh. A purchase passes ensureReadyForPurchase, which
 * may install a status listener and return false until billing reports a usable state, then
 * account and ownership checks, then a downgrade confirmation, before
 * billingLifecycle.startPurchase. Billing status codes and EventBus events close the loader, show
 * dialogs and move to the main, profile or TOTP vault screen, with restoringPurchase, pendingTier
 * and ownerOverrideAcked carrying state between those callbacks.
 */
package com.fenrivel.halovpnpro.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.Observer;

import account.Subscription;
import account.UserAuth;

import com.fenrivel.halovpnpro.R;
import com.fenrivel.halovpnpro.SwanApplication;
import com.fenrivel.halovpnpro.base.BaseActivity;
import com.fenrivel.halovpnpro.helper.CommonDialog;
import com.fenrivel.halovpnpro.helper.LinkConflictDialog;
import com.fenrivel.halovpnpro.pay.BillingClientLifecycle;
import com.fenrivel.halovpnpro.pay.TierResolver;
import com.fenrivel.halovpnpro.pay.link.DeviceSubscriptionManager;
import com.fenrivel.halovpnpro.totp.TotpAccessGate;
import com.fenrivel.halovpnpro.ui.model.SubscriptionInfo;

import app.event.FlagOption;
import event.ConflictEvent;

import config.Launcher;

import app.logging.Logger;

import paystate.BillingStatus;
import paystate.PayData;
import paystate.VipCancelledEvent;

import report.PaymentReporter;

import app.servers.ServerManager;
import app.servers.SessionState;

import app.util.ToastUtils;
import app.util.VpnAnalytics;

import java.util.Currency;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PaymentActivity extends BaseActivity {

    public static final String TAG = "PaymentActivity";

    @Override
    public int getGradientEndColor() {
        return R.color.dawn_surface;
    }

    @Override
    public boolean isDarkTheme() {
        return true;
    }

    /**
     * View references filled in by initViews and onAfterCreate; several helpers null-check them
     * before use, so a view missing from the layout is skipped instead of failing.
     */
    public TextView titleView;
    public TextView payMonthView;
    public TextView payYearView;
    public TextView payMonthPriceView;
    public TextView payYearPriceView;
    public TextView payYearMonthlyView;
    public TextView monthRightView;
    public TextView yearRightView;
    public TextView monthBadgeView;
    public TextView yearBadgeView;
    public TextView monthRadioView;
    public TextView yearRadioView;
    public TextView statusView;
    public TextView priceWarningView;
    public TextView restoreView;
    public TextView useAdsView;
    public TextView payActionView;
    public View payMonthLayout;
    public View payYearLayout;
    public View payBottomLayout;
    /**
     * Bottom padding of the pay bar as inflated, captured once so applyBottomInsets adds the
     * navigation-bar inset to this base value on every insets pass rather than to an already
     * padded value.
     */
    public int bottomPadding;

    public View yearBottomRow;
    public View monthBottomRow;
    public View yearDivider;
    public View monthDivider;

    /**
     * Assigned in onViewReady; code that can run earlier, such as updateActionButtonText called
     * from selectTier, checks it for null first.
     */
    public BillingClientLifecycle billingLifecycle;
    /**
     * The tier the action button buys; YEAR is preselected and onAfterCreate styles the cards to
     * match.
     */
    public TierResolver.Tier selectedTier = TierResolver.Tier.YEAR;
    /**
     * True while a restore started from the launch intent or the restore link is running; it gates
     * the restore-only branches of the status observer and the EventBus handlers, and a second
     * restore tap is ignored while it is set.
     */
    public boolean restoringPurchase;
    /**
     * Overwritten in onViewReady by getStringExtra, which yields null when the extra is absent;
     * every reader goes through TextUtils.isEmpty or a constant-first equals, so null is
     * tolerated.
     */
    public String paywallSource = "";
    /**
     * Test-mode text built by bindSubscriptionInfo; updateStatusText shows it above the
     * accumulated debugLog lines.
     */
    public String statusText = "";
    /**
     * Test-mode log of every billing status message received by the status observer, one per line,
     * appended for the life of the page.
     */
    public StringBuilder debugLog = new StringBuilder();

    // 待购买的档位（用于出错后重试）
    public TierResolver.Tier pendingTier = null;

    /**
     * Main-looper handler used only for the debounced refresh, so refreshSubscriptionState always
     * touches views on the UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single runnable instance is kept so removeCallbacks in scheduleRefresh and onDestroy can
     * find and cancel the exact pending post.
     */
    public final Runnable refreshRunnable = this::refreshSubscriptionState;

    /**
     * Opens the paywall with no extras: no restore starts and no source-tagged analytics events
     * are sent.
     */
    public static void launch(Context context) {
        Intent intent = new Intent(context, PaymentActivity.class);
        context.startActivity(intent);
    }

    /**
     * 带 paywall 来源标识的跳转（用于统计不同入口）。
     */
    public static void launchWithSource(Context context, String source) {
        // The source extra is read in onViewReady; a non-empty value logs paywall_open and tags
        // later purchase clicks, and the value "authenticator" sends a successful user purchase
        // into the TOTP sync flow instead of the main screen.
        Intent intent = new Intent(context, PaymentActivity.class);
        intent.putExtra("tag_paywall_source", source);
        context.startActivity(intent);
    }

    /**
     * @param context
     * @param isRestore 进入页面后是否立即执行恢复购买
     */
    public static void launchForRestore(Context context, boolean isRestore) {
        Intent intent = new Intent(context, PaymentActivity.class);
        // With true, onViewReady shows the loader and starts the restore immediately, and
        // billingLifecycle.linkEnabled is set to match.
        intent.putExtra("tag_restore_purchase", isRestore);
        context.startActivity(intent);
    }

    @Override
    public void onPreCreate() {
        setContentView(R.layout.activity_payment);
    }

    /**
     * Finds the toolbar, title and price views, wires the terms links and insets, then fills the
     * cards with resource defaults so something readable shows before billing data arrives.
     */
    @Override
    public void initViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false); // 禁用标题，使用自定义标题
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        getSupportActionBar().setTitle("");
        titleView = findViewById(R.id.tvTitle);
        // Default title; bindSubscriptionInfo may later swap it for a retention or winback title
        // depending on the offer type.
        titleView.setText(getString(R.string.app_name_pro));

        payMonthView = findViewById(R.id.tvPayMonth);
        payYearView = findViewById(R.id.tvPayYear);
        payMonthPriceView = findViewById(R.id.tvPayMonthPrice);
        payYearPriceView = findViewById(R.id.tvPayYearPrice);
        payYearMonthlyView = findViewById(R.id.tvPayYearMonthly);
        monthRightView = findViewById(R.id.tvMonthRight);
        yearRightView = findViewById(R.id.tvYearRight);
        monthBadgeView = findViewById(R.id.tvMonthBadge);
        yearBadgeView = findViewById(R.id.tvYearBadge);
        statusView = findViewById(R.id.tvPayStatus);
        priceWarningView = findViewById(R.id.tvPriceLoadWarning);
        restoreView = findViewById(R.id.tvRestore);
        useAdsView = findViewById(R.id.tvUseAds);
        payActionView = findViewById(R.id.tvPayAction);
        payBottomLayout = findViewById(R.id.layoutPayBottom);
        // Read before applyInsets installs its listener, so the captured value is the layout's own
        // padding and not one already widened by an inset.
        bottomPadding = payBottomLayout.getPaddingBottom();

        setupTermsLinks();
        applyInsets();
        updateDiscountBadges();
        updatePriceLabels();
    }

    /**
     * 在条款说明文字中为服务条款和隐私政策添加可点击链接。
     */
    public final void setupTermsLinks() {
        TextView tv = findViewById(R.id.tvTermsLinks);
        // Without the terms view the method returns before building any spans.
        if (tv == null) return;

        final String termsLabel = getString(R.string.pay_terms_of_service_label);
        final String privacyLabel = getString(R.string.pay_privacy_policy_label);
        String template = getString(R.string.pay_terms_links, termsLabel, privacyLabel);

        SpannableString span = new SpannableString(template);
        // indexOf finds the first occurrence of each label in the formatted template; a label that
        // does not appear gets no span and stays plain text.
        int termsStart = template.indexOf(termsLabel);
        if (termsStart >= 0) {
            span.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    WebViewActivity.launch(activity,
                            getString(R.string.protocol_service),
                            "https://vpn-provider.example/terms-app");
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    // Link styling: blue text with the default underline switched off.
                    ds.setColor(ContextCompat.getColor(PaymentActivity.this, R.color.dawn_blue));
                    ds.setUnderlineText(false);
                }
            }, termsStart, termsStart + termsLabel.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        int privacyStart = template.indexOf(privacyLabel);
        if (privacyStart >= 0) {
            span.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    WebViewActivity.launch(activity,
                            getString(R.string.protocol_policy),
                            "https://vpn-provider.example/policy-app");
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setColor(ContextCompat.getColor(PaymentActivity.this, R.color.dawn_blue));
                    ds.setUnderlineText(false);
                }
            }, privacyStart, privacyStart + privacyLabel.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        tv.setText(span);
        // LinkMovementMethod is what routes taps on the TextView to the ClickableSpans; without it
        // the links draw but do nothing.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * 根据系统栏 insets 调整内容区和底部购买区的内边距。
     */
    public final void applyInsets() {
        // Installs the insets listener only when both the content root and the pay bar exist, then
        // asks for an insets pass so padding applies without waiting for the next system change.
        View content = findViewById(android.R.id.content);
        if (content != null) {
            if (payBottomLayout != null) {
                // Left, top and right padding are captured once here and reused by every later
                // insets callback, so repeated passes cannot accumulate padding.
                int paddingLeft = payBottomLayout.getPaddingLeft();
                int paddingTop = payBottomLayout.getPaddingTop();
                int paddingRight = payBottomLayout.getPaddingRight();
                ViewCompat.setOnApplyWindowInsetsListener(content,
                        (v, insets) -> applyBottomInsets(paddingLeft, paddingTop, paddingRight, v, insets));
                ViewCompat.requestApplyInsets(content);
            }
        }
    }

    public final WindowInsetsCompat applyBottomInsets(int paddingLeft, int paddingTop, int paddingRight, View view,
            WindowInsetsCompat insets) {
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        // The content root takes the left, top and right system-bar insets but no bottom inset;
        // the bottom inset moves into the pay bar so its background reaches behind the navigation
        // bar, e.g. base 16 px plus a 48 px bar gives 64 px.
        view.setPadding(bars.left, bars.top, bars.right, 0);
        payBottomLayout.setPadding(paddingLeft, paddingTop, paddingRight, bottomPadding + bars.bottom);
        // Returning CONSUMED stops child views from receiving and applying the same insets a
        // second time.
        return WindowInsetsCompat.CONSUMED;
    }

    /**
     * Looks up the tier cards, rows, dividers and radio views, registers this activity as their
     * click listener, and applies the initial tier styling.
     */
    @Override
    public void onAfterCreate() {
        payMonthLayout = findViewById(R.id.layoutPayMonth);
        payYearLayout = findViewById(R.id.layoutPayYear);
        yearBottomRow = findViewById(R.id.yearBottomRow);
        monthBottomRow = findViewById(R.id.monthBottomRow);
        yearDivider = findViewById(R.id.yearDivider);
        monthDivider = findViewById(R.id.monthDivider);
        monthRadioView = findViewById(R.id.tvMonthRadio);
        yearRadioView = findViewById(R.id.tvYearRadio);

        payMonthLayout.setOnClickListener(this);
        payYearLayout.setOnClickListener(this);
        findViewById(R.id.layoutPayAction).setOnClickListener(this);
        restoreView.setOnClickListener(this);
        useAdsView.setOnClickListener(this);

        // selectTier tolerates null views, which matters because these layout fields are only
        // found in this method.
        selectTier(selectedTier);
    }

    @Override
    public void onViewReady() {
        // The restore flag comes from launchForRestore; a plain launch leaves it false.
        restoringPurchase = getIntent().getBooleanExtra("tag_restore_purchase", false);

        // 读取 paywall 来源入口标识
        paywallSource = getIntent().getStringExtra("tag_paywall_source");
        // paywall_open is logged only for launches carrying a non-empty source.
        if (!TextUtils.isEmpty(paywallSource)) {
            Bundle params = new Bundle();
            params.putString("source", paywallSource);
            VpnAnalytics.logEventWithUser("paywall_open", params);
        }

        billingLifecycle = BillingClientLifecycle.getInstance(this.getApplication());
        // Registering as an observer hands this activity's lifecycle events to the billing object.
        getLifecycle().addObserver(billingLifecycle);
        // linkEnabled follows restoringPurchase here and is reset to false when a restore ends,
        // when a link conflict arrives and in onDestroy.
        billingLifecycle.linkEnabled = restoringPurchase;

        // 观察 DeviceSubscriptionManager 查询结果（仅日志，不影响 UI）
        DeviceSubscriptionManager.getInstance().addWaiter(mergedSubs -> runOnUiThread(() -> {
            // The waiter can fire after the page is gone, so it returns before logging once the
            // activity is finishing or destroyed.
            if (isFinishing() || isDestroyed()) return;
            // -1 marks a null result so it is distinguishable from an empty list in the log.
            int total = mergedSubs != null ? mergedSubs.size() : -1;
            int othersCount = DeviceSubscriptionManager.getInstance().getActiveSubscriptions().size();
            Subscription internal = ServerManager.getInstance().getSubscription();
            Logger.log(TAG, "[Phase1] device-subs total=" + total
                    + " others=" + othersCount
                    + " cachedActiveSub.isOwner=" + (internal != null ? (Object) internal.isOwner : "null"));
        }));

        // Each PayData batch emitted by the billing object is passed one by one to
        // PaymentReporter, with null as the third argument.
        billingLifecycle.eventLiveData.observe(this, new Observer<List<PayData>>() {
            @Override
            public void onChanged(List<PayData> payDataList) {
                if (payDataList != null) {
                    for (PayData data : payDataList) {
                        PaymentReporter.report(activity, data, null);
                    }
                }
            }
        });

        // The ads link text depends on ServerManager.isEnabled; the click itself only closes the
        // page in either case.
        if (ServerManager.getInstance().isEnabled()) {
            useAdsView.setText(getString(R.string.pay_use_with_vip));
        } else {
            useAdsView.setText(getString(R.string.pay_use_with_ads));
        }

        if (SwanApplication.getInstance().isTestMode()) {
            statusView.setVisibility(View.VISIBLE);
        }

        // A restore requested at launch: when billing is connected purchases are queried now;
        // otherwise a connection starts unless the last status code is 1, in which case nothing
        // starts here and the status observer's code 2 branch queries purchases.
        if (restoringPurchase) {
            loader.show();
            if (billingLifecycle.connected) {
                billingLifecycle.queryPurchases();
            } else if (billingLifecycle.getLastBillingStatus().status != 1) {
                billingLifecycle.startConnect();
            }
        } else {
            // 首次进入支付页，按当前计费状态继续初始化
            resumePendingState();
        }

        // Only a non-null product map triggers a refresh; the refresh itself is debounced.
        billingLifecycle.productDetailsMapLiveData.observe(this, new Observer<Map<?, ?>>() {
            @Override
            public void onChanged(Map<?, ?> productMap) {
                if (productMap != null) {
                    scheduleRefresh();
                }
            }
        });

        billingLifecycle.purchasesLiveData.observe(this, new Observer<List<?>>() {
            @Override
            public void onChanged(List<?> purchaseInfoList) {
                // Purchase updates trigger a refresh only once a product map exists, since pricing
                // needs product details.
                if (billingLifecycle.productDetailsMapLiveData.getValue() != null && purchaseInfoList != null) {
                    scheduleRefresh();
                }
            }
        });
        // Central reaction to billing status codes: each branch closes or updates the loader,
        // shows a dialog or toast, or schedules a price refresh.
        billingLifecycle.statusLiveData.observe(this, new Observer<BillingStatus>() {
            @Override
            public void onChanged(BillingStatus billingStatus) {
                // In test mode each status logMessage is appended on its own line and the status
                // view is rewritten.
                if (SwanApplication.getInstance().isTestMode()) {
                    debugLog.append(debugLog.length() > 0 ? "\n" : "");
                    debugLog.append(billingStatus.logMessage);
                    updateStatusText();
                }
                switch (billingStatus.status) {
                    // Code 2 continues a running restore by querying purchases; outside a restore
                    // it does nothing.
                    case 2:
                        if (restoringPurchase) {
                            billingLifecycle.queryPurchases();
                        }
                        break;
                    // Code 3 closes the loader and shows the unavailable dialog only during a
                    // restore; otherwise the purchase path handles it through
                    // ensureReadyForPurchase.
                    case 3:
                        if (restoringPurchase) {
                            loader.dismiss();
                            CommonDialog.createDanger(activity)
                                    .setTitle(R.string.dialog_warn)
                                    .setMessage(R.string.pay_google_unavailable)
                                    .setPositiveButton(R.string.dialog_ok, null)
                                    .show();
                        }
                        break;
                    // Code 5 hides the price warning and refreshes prices; code 6 below shows
                    // resource defaults with the warning instead.
                    case 5:
                        hidePriceWarning();
                        scheduleRefresh();
                        break;
                    case 6:
                        refreshAllPrices();
                        showPriceWarning();
                        break;
                    case 7:
                        scheduleRefresh();
                        break;
                    // Codes 9, 103 to 107 only close the loader.
                    case 9:
                        loader.dismiss();
                        break;
                    // The error dialog is skipped once the activity is destroyed so no window is
                    // attached to a dead activity.
                    case 10:
                        loader.dismiss();
                        if (!isDestroyed()) {
                            CommonDialog.createDanger(activity)
                                    .setTitle(R.string.dialog_warn)
                                    .setMessage(billingStatus.errorMessage)
                                    .setPositiveButton(R.string.dialog_ok, null)
                                    .show();
                        }
                        break;
                    // Code 11 shows the loader with the processing message, replacing whatever
                    // message was there.
                    case 11:
                        loader.show();
                        loader.setMessage(getString(R.string.pay_processing_purchase));
                        break;
                    // Codes 14 and 16 show the numeric code before the message, e.g. "14:"
                    // followed by the error text.
                    case 14:
                    case 16:
                        loader.dismiss();
                        CommonDialog.createDanger(activity)
                                .setTitle(R.string.dialog_warn)
                                .setMessage(billingStatus.status + ":" + billingStatus.errorMessage)
                                .setPositiveButton(R.string.dialog_ok, null)
                                .show();
                        break;
                    // Code 15 ends the purchase attempt, so pendingTier is cleared and a later
                    // error offers no retry.
                    case 15:
                        loader.dismiss();
                        pendingTier = null;
                        break;
                    // Codes 100 and 102 both go through showPurchaseError; the boolean decides
                    // which retry path the retry button takes.
                    case 100:
                        loader.dismiss();
                        showPurchaseError(billingStatus.errorMessage, false);
                        break;
                    case 101:
                        loader.dismiss();
                        ToastUtils.showLongToast(billingStatus.errorMessage);
                        break;
                    case 102:
                        loader.dismiss();
                        showPurchaseError(billingStatus.errorMessage, true);
                        break;
                    case 103:
                    case 104:
                    case 105:
                    case 106:
                    case 107:
                        loader.dismiss();
                        break;
                    default:
                        break;
                }
            }
        });

        // Initial refresh after every observer is in place; if a LiveData emission also schedules
        // one, the debounce merges them.
        scheduleRefresh();
    }

    /**
     * The action button buys selectedTier; the card taps only change selection.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.layoutPayAction:
                checkThenUpgrade(selectedTier);
                return;
            case R.id.layoutPayMonth:
                selectTier(TierResolver.Tier.MONTH);
                return;
            case R.id.layoutPayYear:
                selectTier(TierResolver.Tier.YEAR);
                return;
            case R.id.tvRestore:
                // A second restore tap while one is running leaves the switch without doing
                // anything.
                if (restoringPurchase) {
                    break;
                }
                // Same start-up as a restore requested at launch: loader, restore flag, link mode,
                // then query or connect depending on connection state.
                loader.show();
                restoringPurchase = true;
                billingLifecycle.linkEnabled = true;
                if (billingLifecycle.connected) {
                    billingLifecycle.queryPurchases();
                } else if (billingLifecycle.getLastBillingStatus().status != 1) {
                    billingLifecycle.startConnect();
                }
                VpnAnalytics.logRestoreClick();
                return;
            case R.id.tvUseAds:
                finish();
                return;
            default:
                break;
        }
    }

    /**
     * On each resume, prices are rebound from the freshest source and unfinished billing work is
     * resumed.
     */
    @Override
    public void onResume() {
        super.onResume();

        // While the last status is code 6, defaults and the warning are shown and
        // resumePendingState issues a product-details query.
        if (isPendingAcknowledge()) {
            refreshAllPrices();
            showPriceWarning();
            resumePendingState();
            return;
        }

        // 优先使用计费库返回的商品信息刷新价格
        SubscriptionInfo subscriptionInfo = billingLifecycle.buildSubscriptionInfo(billingLifecycle.productDetailsMapLiveData);
        // Billing product details are used first whenever they carry at least one title.
        if (hasSubscriptionTitles(subscriptionInfo)) {
            bindSubscriptionInfo(subscriptionInfo);
        } else {
            // 否则使用会话中缓存的订阅信息
            SubscriptionInfo info = SessionState.getInstance().subscription;
            // The session cache is only trusted once billing reports product details loaded;
            // otherwise resource defaults are shown.
            if (isSubscriptionActive() && hasSubscriptionTitles(info)) {
                bindSubscriptionInfo(info);
            } else {
                // 其他情况展示默认价格
                updateDiscountBadges();
                updatePriceLabels();
            }
        }
        // Runs after prices are bound so a reconnect or query can follow; codes other than 3, 6
        // and 102 do nothing there.
        resumePendingState();
    }

    /**
     * 恢复购买后的权益轮询结束：成功则提示并跳转到 Profile 页。
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEntitlementsPollFinished(FlagOption flag) {
        // Delivery while paused or finishing is ignored entirely, leaving restoringPurchase and
        // the loader as they were.
        if (isFinishing() || isDestroyed() || !getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            return;
        }
        // Only a restore started from this page is finished here; the flag and link mode are reset
        // before any UI so a repeat event is dropped.
        if (!restoringPurchase) return;
        restoringPurchase = false;
        billingLifecycle.linkEnabled = false;
        loader.dismiss();

        // A disabled flag means the poll found nothing to restore: a toast, and the user stays on
        // the paywall.
        if (!flag.enabled) {
            ToastUtils.showLongToast(getString(R.string.pay_restore_nothing));
            return;
        }

        Runnable navigateToProfile = () -> {
            if (isFinishing() || isDestroyed()) {
                return;
            }
            UserProfileActivity.launch(activity);
            finish();
        };
        // Navigation is posted to the main looper so it runs after the dialog's dismiss callback
        // has returned rather than inside it.
        Runnable onDismiss = () -> new Handler(Looper.getMainLooper()).post(navigateToProfile);
        CommonDialog.createSuccess(activity)
                .setTitle(R.string.pay_restore_success_title)
                .setMessage(R.string.pay_restore_success_message)
                .setPositiveButton(R.string.pay_success_btn, null)
                .setOnDismissListener(onDismiss)
                .show();
    }

    /**
     * 购买结果事件：仅处理 fromUserAction 的购买 / 恢复结果，成功后弹窗并返回主页；
     * 无购买记录时在恢复流程中提示。
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Object event) {
        // The parameter is Object, so the instanceof checks pick out PayData and
        // VipCancelledEvent; any other event passes through untouched.
        if (event instanceof PayData) {
            PayData payData = (PayData) event;

            // Any PayData clears pendingTier, even one not from a user action, so a later purchase
            // error falls back to a toast instead of a retry dialog.
            pendingTier = null;
            if (SwanApplication.getInstance().isTestMode()) {
                Logger.log("onEventMainThread", "[ACK_DEBUG] PayData received" +
                        " fromUserAction=" + payData.fromUserAction +
                        " fromRestoreFlow=" + payData.fromRestoreFlow +
                        " productId=" + payData.productId);
            }

            // Only results from a user action drive UI; other PayData is logged in test mode and
            // otherwise ignored.
            if (payData.fromUserAction) {
                restoringPurchase = false;
                loader.dismiss();

                if (isFinishing() || isDestroyed()) return;

                // Purchases started from the authenticator source sync the account level and open
                // the TOTP vault instead of showing the usual success dialog.
                if (isAuthenticatorSource()) {
                    startTotpSync();
                    return;
                }

                // Returns to an existing MainActivity with CLEAR_TOP and SINGLE_TOP, removing
                // activities above it, then closes this page.
                Runnable goToMain = () -> {
                    if (isFinishing() || isDestroyed()) {
                        return;
                    }
                    MainActivity.start(PaymentActivity.this,
                            Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    finish();
                };
                Runnable onDismiss = () -> new Handler(Looper.getMainLooper()).post(goToMain);

                // Restore results reuse the restore wording; direct purchases use the purchase
                // wording.
                int titleRes = payData.fromRestoreFlow ? R.string.pay_restore_success_title : R.string.pay_success_title;
                int msgRes = payData.fromRestoreFlow ? R.string.pay_restore_success_message : R.string.pay_success_message;

                CommonDialog.createSuccess(activity)
                        .setTitle(titleRes)
                        .setMessage(msgRes)
                        .setPositiveButton(R.string.pay_success_btn, null)
                        .setOnDismissListener(onDismiss)
                        .show();
            }
        } else if (event instanceof VipCancelledEvent) {
            Logger.log("onEventMainThread", "NoPurchase" );
            loader.dismiss();
            // Outside a restore a VipCancelledEvent only closes the loader.
            if (restoringPurchase) {
                // 恢复时并不Finish，仅仅通知即可
                ToastUtils.showLongToast(getString(R.string.pay_restore_nothing));
                restoringPurchase = false;
            }
        }
    }

    /**
     * Exact, case-sensitive match; a null source yields false.
     */
    public final boolean isAuthenticatorSource() {
        return "authenticator".equals(paywallSource);
    }

    public final void startTotpSync() {
        loader.show();
        loader.setMessage(getString(R.string.totp_vault_payment_syncing));
        // The callback's message is forwarded but handleSyncResult uses only the success flag;
        // runOnUiThread in postSyncResult puts the handling on the UI thread whichever thread the
        // callback uses.
        UserAuth.getInstance().pollLevel("halo", (success, msg) ->
                postSyncResult(success, msg));
    }

    public final void postSyncResult(boolean success, String msg) {
        runOnUiThread(() -> handleSyncResult(success));
    }

    public final void handleSyncResult(boolean success) {
        if (isFinishing() || isDestroyed()) return;
        loader.dismiss();
        // Both the poll result and TotpAccessGate must report pro; otherwise a failure toast is
        // shown and the user goes to the main screen.
        if (success && TotpAccessGate.isProUser()) {
            Runnable onDismiss = () -> postOpenTotpVault();
            CommonDialog.createSuccess(activity)
                    .setTitle(R.string.pay_success_title)
                    .setMessage(R.string.totp_vault_payment_success_message)
                    .setPositiveButton(R.string.pay_success_btn, null)
                    .setOnDismissListener(onDismiss)
                    .show();
        } else {
            ToastUtils.showLongToast(getString(R.string.totp_vault_payment_sync_failed));
            MainActivity.start(this, Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            finish();
        }
    }

    /**
     * Posting defers the vault launch until the dialog's dismiss callback has returned.
     */
    public final void postOpenTotpVault() {
        new Handler(Looper.getMainLooper()).post(this::openTotpVaultAndFinish);
    }

    public final void openTotpVaultAndFinish() {
        if (isFinishing() || isDestroyed()) return;
        TotpVaultActivity.launch(this);
        finish();
    }

    /**
     * The pending refresh is cancelled so it cannot touch views after destroy, link mode is
     * switched off on the billing object, and pendingTier is dropped.
     */
    @Override
    public void onDestroy() {
        handler.removeCallbacks(refreshRunnable);
        if (billingLifecycle != null) {
            billingLifecycle.linkEnabled = false;
        }
        pendingTier = null;
        super.onDestroy();
    }

    // ═══ 多设备关联冲突 ═══

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLinkConflict(ConflictEvent event) {
        // Ignored unless the page is resumed; otherwise the loader is closed and restore state
        // cleared before deciding whether to show the conflict dialog.
        if (isFinishing() || isDestroyed() || !getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            return;
        }
        loader.dismiss();
        restoringPurchase = false;
        billingLifecycle.linkEnabled = false;
        // 用户已在确认弹窗中接受了订阅归属覆盖时，忽略随后的 CROSS_USER_BLOCKED 冲突
        if ("CROSS_USER_BLOCKED".equals(event.code) && ownerOverrideAcked) {
            // The flag is reset so one confirmation swallows exactly one CROSS_USER_BLOCKED
            // conflict; any other code, or a second one, shows LinkConflictDialog.
            Logger.log(TAG, "[onLinkConflict] swallow CROSS_USER_BLOCKED — user acknowledged owner override via confirm dialog");
            ownerOverrideAcked = false;
            return;
        }
        LinkConflictDialog.show(this, event.message);
    }

    /**
     * 切换选中的档位，并刷新档位按钮、单选框、文字颜色和购买按钮文案。
     */
    public final void selectTier(TierResolver.Tier tier) {
        // A null tier is ignored and the previous selection stays.
        if (tier == null) return;
        selectedTier = tier;
        if (payMonthLayout != null) {
            styleTierButton(payMonthLayout, tier == TierResolver.Tier.MONTH);
        }
        if (payYearLayout != null) {
            styleTierButton(payYearLayout, tier == TierResolver.Tier.YEAR);
        }
        // Both bottom rows lose their background and both dividers hide regardless of which tier
        // is chosen.
        if (yearBottomRow != null) {
            yearBottomRow.setBackground(null);
        }
        if (yearDivider != null) {
            yearDivider.setVisibility(View.GONE);
        }
        if (monthBottomRow != null) {
            monthBottomRow.setBackground(null);
        }
        if (monthDivider != null) {
            monthDivider.setVisibility(View.GONE);
        }
        styleRadio(yearRadioView, tier == TierResolver.Tier.YEAR);
        styleRadio(monthRadioView, tier == TierResolver.Tier.MONTH);
        updateTierColors(tier);
        // Null makes updateActionButtonText rebuild subscription info from the current product
        // details to choose the trial or unlock wording.
        updateActionButtonText(null);
    }

    /**
     * Only the tier labels change with selection: the chosen label turns blue, the other grey,
     * while both prices stay dark.
     */
    public final void updateTierColors(TierResolver.Tier tier) {
        int darkColor = ContextCompat.getColor(this, R.color.dawn_ink);
        int blueColor = ContextCompat.getColor(this, R.color.dawn_blue);
        int greyColor = ContextCompat.getColor(this, R.color.dawn_ink_muted);

        setTextColorSafe(payYearView, tier == TierResolver.Tier.YEAR ? blueColor : greyColor);
        setTextColorSafe(payYearPriceView, darkColor);
        setTextColorSafe(payMonthView, tier == TierResolver.Tier.MONTH ? blueColor : greyColor);
        setTextColorSafe(payMonthPriceView, darkColor);
    }

    public final void setTextColorSafe(TextView view, int color) {
        if (view != null) {
            view.setTextColor(color);
        }
    }

    /**
     * Returns "" for null or blank input; otherwise the text from the first slash on is drawn
     * grey, at 56% size and normal style, e.g. "$9.99" with "/ month" becomes "$9.99 / month" with
     * "/ month" de-emphasised.
     */
    public final CharSequence formatPriceTitle(String price, String fallbackPer) {
        String source = TextUtils.isEmpty(price) ? "" : price.trim();
        if (TextUtils.isEmpty(source)) {
            return "";
        }
        String formatted = formatPriceWithUnit(source, fallbackPer);
        SpannableString spannable = new SpannableString(formatted);

        // With no slash in the formatted text, as when the price has none and fallbackPer is
        // empty, no spans are added.
        int slashIndex = formatted.indexOf('/');
        if (slashIndex >= 0) {
            int subColor = ContextCompat.getColor(this, R.color.dawn_ink_sub);
            spannable.setSpan(new ForegroundColorSpan(subColor), slashIndex, formatted.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new RelativeSizeSpan(0.56f), slashIndex, formatted.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new StyleSpan(Typeface.NORMAL), slashIndex, formatted.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }

    /**
     * Does nothing outside test mode; otherwise statusText and debugLog are joined with a newline,
     * or statusText alone when the log is empty.
     */
    public final void updateStatusText() {
        if (SwanApplication.getInstance().isTestMode() && statusView != null) {
            String base = statusText;
            String merged = debugLog.length() > 0 ? (base + "\n" + debugLog.toString()) : base;
            statusView.setText(merged);
        }
    }

    /**
     * First readiness gate: when billing is ready the account checks run at once, otherwise the
     * listener below resumes the flow when billing reports back.
     */
    public final void checkThenUpgrade(TierResolver.Tier tier) {
        if (!ensureReadyForPurchase(new app.billing.PurchaseListener() {
            @Override
            public void onPurchaseUpdated(BillingStatus status) {
                // Each callback detaches the listener first, so later status changes no longer
                // reach it, and posts its work through payMonthView so dialogs run on the UI
                // thread.
                billingLifecycle.setStatusListener(null);
                payMonthView.post(this::showUnavailableRetry);
            }

            @Override
            public void onPurchaseRestored(BillingStatus status) {
                billingLifecycle.setStatusListener(null);
                payMonthView.post(this::showUnavailable);
            }

            @Override
            public void onPurchaseCanceled(BillingStatus status) {
                Logger.log(TAG, "envAllReady (owner-check 前置)");
                billingLifecycle.setStatusListener(null);
                // onPurchaseCanceled is the branch that continues the purchase: it refreshes
                // prices, closes the loader and runs the account checks.
                payMonthView.post(() -> refreshAndCheckAccount(tier));
            }

            @Override
            public void onPurchaseExpired(BillingStatus status) {
                billingLifecycle.setStatusListener(null);
                payMonthView.post(() -> showNotExist(status));
            }

            // ── 局部辅助 ──

            public final void refreshAndCheckAccount(TierResolver.Tier tier) {
                // The refresh is debounced, so the account checks and their dialogs run before the
                // prices are rebound.
                scheduleRefresh();
                loader.dismiss();
                checkAccountAndPurchase(tier);
            }

            // The unavailable dialog resumes pending billing work once dismissed, so a reconnect
            // can begin without another tap.
            public final void showUnavailable() {
                loader.dismiss();
                CommonDialog.createDanger(activity)
                        .setTitle(R.string.dialog_warn)
                        .setMessage(R.string.pay_google_unavailable)
                        .setPositiveButton(R.string.dialog_ok, null)
                        .setOnDismissListener(this::resumePendingOnUnavailable)
                        .show();
            }

            public final void showNotExist(BillingStatus status) {
                loader.dismiss();
                String msg = status.errorMessage;
                // A blank error message falls back to the generic not-exist string.
                if (TextUtils.isEmpty(msg)) {
                    msg = getString(R.string.pay_purchase_not_exist);
                }
                CommonDialog.createDanger(activity)
                        .setTitle(R.string.dialog_warn)
                        .setMessage(msg)
                        .setPositiveButton(R.string.dialog_ok, null)
                        .setOnDismissListener(this::resumePendingOnError)
                        .show();
            }

            public final void showUnavailableRetry() {
                loader.dismiss();
                CommonDialog.createDanger(activity)
                        .setTitle(R.string.dialog_warn)
                        .setMessage(R.string.pay_google_unavailable)
                        .setPositiveButton(R.string.dialog_ok, null)
                        .setOnDismissListener(this::resumePending)
                        .show();
            }

            public final void resumePendingOnUnavailable() {
                resumePendingState();
            }

            public final void resumePendingOnError() {
                resumePendingState();
            }

            public final void resumePending() {
                resumePendingState();
            }
        })) {
            return;
        }
        checkAccountAndPurchase(tier);
    }

    /**
     * 购买前的账号检查：
     * 未登录且目标商品需要账号时提示登录；未登录且存在匿名订阅时先确认；
     * 已登录且订阅归属其他账号时先确认；其余情况直接进入购买。
     */
    public final void checkAccountAndPurchase(TierResolver.Tier tier) {
        // ownerSub is the first active subscription reported for this device, or null when there
        // is none.
        boolean loggedIn = UserAuth.getInstance().isLoggedIn();
        List<Subscription> filteredSubs = DeviceSubscriptionManager.getInstance().getActiveSubscriptions();
        Subscription ownerSub = filteredSubs.isEmpty() ? null : filteredSubs.get(0);

        if (!loggedIn) {
            String targetProductId = billingLifecycle.getProductId(tier);
            // Signed-out users are stopped only when the tier's product id is non-empty and
            // billing reports it as a different product; the dialog offers sign-in and the
            // purchase does not continue.
            if (!TextUtils.isEmpty(targetProductId)
                    && billingLifecycle.isDifferentProduct(targetProductId, tier)) {
                CommonDialog.createNormal(activity)
                        .setTitle(R.string.upgrade_requires_account_title)
                        .setMessage(R.string.upgrade_requires_account_msg)
                        .setPositiveButton(R.string.upgrade_requires_account_sign_in, this::openUserProfile)
                        .setNegativeButton(R.string.confirm_cancel, null)
                        .show();
                return;
            }
        }

        // Signed in and no active subscription on the device: buy straight away.
        if (loggedIn && ownerSub == null) {
            startVerifiedPurchase(tier);
            return;
        }

        // Signed out: the first non-null anonymous subscription among all device subscriptions
        // triggers a confirmation; with none the purchase proceeds.
        if (!loggedIn) {
            for (Subscription sub : (List<Subscription>) DeviceSubscriptionManager.getInstance().getAllSubscriptions()) {
                if (sub != null && sub.isAnonymous) {
                    CommonDialog.createNormal(activity)
                            .setTitle(R.string.confirm_upgrade_anonymous_title)
                            .setMessage(R.string.confirm_upgrade_anonymous_msg)
                            .setPositiveButton(R.string.confirm_continue, () -> purchaseAfterAnonymousConfirm(tier))
                            .setNegativeButton(R.string.confirm_sign_in_first, this::openUserProfileFromAnonymous)
                            .show();
                    return;
                }
            }
            startVerifiedPurchase(tier);
            return;
        }

        // Reached only when signed in and ownerSub exists; the owner's email, or the guest title
        // when blank, names the current holder, and continuing marks the override before buying.
        String msg = getString(R.string.confirm_upgrade_others_msg, !TextUtils.isEmpty(ownerSub.ownerEmail)
                ? ownerSub.ownerEmail : getString(R.string.profile_guest_title));
        CommonDialog.createNormal(activity)
                .setTitle(R.string.confirm_upgrade_others_title)
                .setMessage(msg)
                .setPositiveButton(R.string.confirm_continue, () -> purchaseAfterOwnerOverride(tier))
                .setNegativeButton(R.string.confirm_cancel, null)
                .show();
    }

    /**
     * Second readiness gate before buying; the account checks may have shown dialogs, so the
     * billing status is checked again.
     */
    public final void startVerifiedPurchase(TierResolver.Tier tier) {
        if (!ensureReadyForPurchase(new app.billing.PurchaseListener() {
            @Override
            public void onPurchaseUpdated(BillingStatus status) {
                billingLifecycle.setStatusListener(null);
                payMonthView.post(this::showUnavailableRetry);
            }

            @Override
            public void onPurchaseRestored(BillingStatus status) {
                Logger.log(TAG, "billSetupFail");
                billingLifecycle.setStatusListener(null);
                payMonthView.post(this::showUnavailable);
            }

            @Override
            public void onPurchaseCanceled(BillingStatus status) {
                Logger.log(TAG, "envAllReady");
                billingLifecycle.setStatusListener(null);
                // pendingTier is set on both ready paths so showPurchaseError can offer a retry
                // for this tier.
                pendingTier = tier;
                payMonthView.post(() -> {
                    scheduleRefresh();
                    checkDowngradeAndPurchase(tier);
                });
            }

            @Override
            public void onPurchaseExpired(BillingStatus status) {
                Logger.log(TAG, "queryDetailFail");
                billingLifecycle.setStatusListener(null);
                payMonthView.post(() -> showNotExist(status));
            }

            private void showUnavailable() {
                loader.dismiss();
                CommonDialog.createDanger(activity)
                        .setTitle(R.string.dialog_warn)
                        .setMessage(R.string.pay_google_unavailable)
                        .setPositiveButton(R.string.dialog_ok, null)
                        .setOnDismissListener(this::resumePendingOnUnavailable)
                        .show();
            }

            private void showNotExist(BillingStatus status) {
                loader.dismiss();
                String msg = status.errorMessage;
                if (TextUtils.isEmpty(msg)) {
                    msg = getString(R.string.pay_purchase_not_exist);
                }
                CommonDialog.createDanger(activity)
                        .setTitle(R.string.dialog_warn)
                        .setMessage(msg)
                        .setPositiveButton(R.string.dialog_ok, null)
                        .setOnDismissListener(this::resumePendingOnError)
                        .show();
            }

            private void showUnavailableRetry() {
                loader.dismiss();
                CommonDialog.createDanger(activity)
                        .setTitle(R.string.dialog_warn)
                        .setMessage(R.string.pay_google_unavailable)
                        .setPositiveButton(R.string.dialog_ok, null)
                        .setOnDismissListener(this::resumePending)
                        .show();
            }

            private void resumePendingOnUnavailable() {
                resumePendingState();
            }

            private void resumePendingOnError() {
                resumePendingState();
            }

            private void resumePending() {
                resumePendingState();
            }
        })) {
            return;
        }
        // Synchronous ready path: record the tier and move to the downgrade check.
        pendingTier = tier;
        checkDowngradeAndPurchase(tier);
    }

    /**
     * 跳转用户 Profile 页
     */
    public final void openUserProfile() {
        UserProfileActivity.launch(activity);
    }

    /**
     * 跳转用户 Profile 页（匿名订阅确认弹窗中选择先登录）。
     */
    public final void openUserProfileFromAnonymous() {
        UserProfileActivity.launch(activity);
    }

    /**
     * 用户在"订阅归属其他账号"确认弹窗中选择继续后置为 true，
     * 用于忽略随后收到的 CROSS_USER_BLOCKED 冲突事件。
     */
    public boolean ownerOverrideAcked = false;

    /**
     * The flag is set before buying so onLinkConflict swallows the CROSS_USER_BLOCKED conflict
     * that can follow.
     */
    public final void purchaseAfterOwnerOverride(TierResolver.Tier tier) {
        ownerOverrideAcked = true;
        startVerifiedPurchase(tier);
    }

    /**
     * 用户在"匿名账号升级"弹窗点击"继续"后的回调：执行原购买流程。
     */
    public final void purchaseAfterAnonymousConfirm(TierResolver.Tier tier) {
        startVerifiedPurchase(tier);
    }

    public final void purchaseAfterDowngradeConfirm(TierResolver.Tier tier) {
        startPurchase(tier);
    }

    /**
     * Asks billing whether the tier's product counts as a downgrade; if so the purchase waits for
     * the confirm dialog, and cancelling ends the flow.
     */
    public final void checkDowngradeAndPurchase(TierResolver.Tier tier) {
        String productId = billingLifecycle.getProductId(tier);
        if (billingLifecycle.isDowngradeTarget(productId, tier)) {
            CommonDialog.createNormal(activity)
                    .setTitle(R.string.pay_downgrade_confirm_title)
                    .setMessage(R.string.pay_downgrade_confirm_message)
                    .setPositiveButton(R.string.dialog_ok, () -> purchaseAfterDowngradeConfirm(tier))
                    .setNegativeButton(R.string.dialog_cancel)
                    .show();
        } else {
            startPurchase(tier);
        }
    }

    public final void startPurchase(TierResolver.Tier tier) {
        // Launches the billing flow from this activity, then logs analytics: a source-tagged event
        // only when a source exists, and the plain purchase click every time.
        billingLifecycle.startPurchase(this, tier);
        if (!TextUtils.isEmpty(paywallSource)) {
            Bundle params = new Bundle();
            params.putString("source", paywallSource);
            params.putString("product_id", billingLifecycle.getProductId(tier));
            VpnAnalytics.logEventWithUser("paywall_purchase_click", params);
        }
        VpnAnalytics.logPurchaseClick(billingLifecycle.getProductId(tier));
    }

    public final void styleTierButton(View buttonView, boolean selected) {
        if (buttonView == null) {
            return;
        }
        buttonView.setBackgroundResource(
                selected ? R.drawable.bg_pay_year_button : R.drawable.bg_pay_month_button);
        // The selected card gets 8 dp elevation and 2 dp translationZ against 2 and 0 for the
        // other; e.g. 8 dp at density 2.75 becomes 22 px.
        buttonView.setElevation(dpToPx(selected ? 8 : 2));
        buttonView.setTranslationZ(dpToPx(selected ? 2 : 0));
        buttonView.setSelected(selected);
        // Badges are re-raised after each restyle so their 18 dp plus 8 dp stays above the
        // selected card's 8 dp plus 2 dp.
        bringBadgesToFront();
    }

    public final void styleRadio(TextView radioView, boolean selected) {
        if (radioView == null) {
            return;
        }
        radioView.setBackgroundResource(
                selected ? R.drawable.bg_pay_radio_selected : R.drawable.bg_pay_radio_unselected);
        // The radio is drawn purely by its background, so any text is cleared.
        radioView.setText("");
    }

    public final void bringBadgesToFront() {
        elevateBadge(monthBadgeView);
        elevateBadge(yearBadgeView);
    }

    public final void elevateBadge(TextView badgeView) {
        if (badgeView == null) {
            return;
        }
        // bringToFront moves the badge to the top of its parent's drawing order on top of the
        // elevation change.
        badgeView.bringToFront();
        badgeView.setElevation(dpToPx(18));
        badgeView.setTranslationZ(dpToPx(8));
    }

    /**
     * Uses the session's cached subscription only when product details are loaded and it has a
     * title; otherwise falls back to resource defaults.
     */
    public final void applySubscriptionOrDefault() {
        SubscriptionInfo info = SessionState.getInstance().subscription;
        if (isSubscriptionActive() && hasSubscriptionTitles(info)) {
            bindSubscriptionInfo(info);
            return;
        }
        refreshAllPrices();
    }

    /**
     * Either title alone is enough; bindSubscriptionInfo then fills the missing one from
     * resources.
     */
    public final boolean hasSubscriptionTitles(SubscriptionInfo info) {
        return info != null && (!TextUtils.isEmpty(info.monthTitle) || !TextUtils.isEmpty(info.yearTitle));
    }

    public final void updateDiscountBadges() {
        // Fixed default percentages; bindSubscriptionInfo replaces the annual figure when billing
        // supplies a positive savePercentYear.
        int monthOff = 53;
        int yearOff = 50;
        monthBadgeView.setText(getString(R.string.pay_save_percent, monthOff));
        yearBadgeView.setText(getString(R.string.pay_save_percent, yearOff));
        // 月份折扣 badge 不显示，只显示年度折扣 badge
        monthBadgeView.setVisibility(View.GONE);
        yearBadgeView.setVisibility(View.VISIBLE);
        bringBadgesToFront();
    }

    public final void refreshAllPrices() {
        updateDiscountBadges();
        updatePriceLabels();
    }

    /**
     * Resource-only pricing; the annual per-month line is derived by parsing the annual action
     * string, with no currency code, so formatPrice falls back to "$".
     */
    public final void updatePriceLabels() {
        if (payMonthView != null) {
            payMonthView.setText("MONTHLY");
        }
        if (payYearView != null) {
            payYearView.setText("ANNUAL");
        }
        if (payMonthPriceView != null) {
            payMonthPriceView.setText(formatPriceTitle(getString(R.string.pay_month_action), "/ month"));
        }
        if (payYearPriceView != null) {
            payYearPriceView.setText(formatPriceTitle(getString(R.string.pay_year_action), "/ year"));
        }
        if (monthRightView != null) {
            monthRightView.setText(getString(R.string.pay_7_days_free));
        }
        if (yearRightView != null) {
            yearRightView.setText(getString(R.string.pay_7_days_free));
        }
        updateYearlyPriceLabel(0L, null, getString(R.string.pay_year_action));
    }

    public final void updateActionButtonText(SubscriptionInfo info) {
        if (payActionView == null) {
            return;
        }
        // 按选中档位是否带免费试用决定按钮文案：
        //   hasFreeTrial → pay_start_trial
        //   !hasFreeTrial → pay_unlock_pro
        if (info == null && billingLifecycle != null) {
            // When no info is passed, it is rebuilt from the current product details; with no
            // billing object the button shows the unlock wording.
            info = billingLifecycle.buildSubscriptionInfo(billingLifecycle.productDetailsMapLiveData);
        }
        boolean hasFreeTrial = false;
        if (info != null) {
            if (selectedTier == TierResolver.Tier.YEAR) {
                hasFreeTrial = info.yearHasFreeTrial;
            } else if (selectedTier == TierResolver.Tier.MONTH) {
                hasFreeTrial = info.monthHasFreeTrial;
            }
        }
        payActionView.setText(hasFreeTrial ? R.string.pay_start_trial : R.string.pay_unlock_pro);
    }

    /**
     * Returns billing's product-details-loaded flag; it decides whether the session cache may be
     * shown.
     */
    public final boolean isSubscriptionActive() {
        return billingLifecycle.isProductDetailsLoaded();
    }

    /** 商品详情是否已加载且非空 */
    public final boolean hasOwnedEntitlements() {
        // True only for a non-null, non-empty product map; ensureReadyForPurchase queries details
        // when this is false.
        Map<?, ?> productMap = (Map<?, ?>) billingLifecycle.productDetailsMapLiveData.getValue();
        return productMap != null && !productMap.isEmpty();
    }

    /**
     * Status code 6 is the only case treated as pending here; refreshes then show defaults with
     * the warning.
     */
    public final boolean isPendingAcknowledge() {
        return billingLifecycle.getLastBillingStatus().status == 6;
    }

    public final void scheduleRefresh() {
        // Remove then post gives a trailing 80 ms debounce: a product-map and a purchases change
        // 30 ms apart produce one refresh.
        handler.removeCallbacks(refreshRunnable);
        handler.postDelayed(refreshRunnable, 80L);
    }

    /**
     * Priority: pending status shows defaults with warning, then product details with titles, then
     * the session cache, then resource defaults.
     */
    public final void refreshSubscriptionState() {
        if (isPendingAcknowledge()) {
            refreshAllPrices();
            showPriceWarning();
            return;
        }
        SubscriptionInfo info = billingLifecycle.buildSubscriptionInfo(billingLifecycle.productDetailsMapLiveData);
        if (hasSubscriptionTitles(info)) {
            bindSubscriptionInfo(info);
            return;
        }
        applySubscriptionOrDefault();
    }

    public final void bindSubscriptionInfo(SubscriptionInfo info) {
        // Info without any title is never partially bound; resource defaults are shown instead.
        if (!hasSubscriptionTitles(info)) {
            updateDiscountBadges();
            updatePriceLabels();
            return;
        }

        payMonthView.setText("MONTHLY");
        payYearView.setText("ANNUAL");
        // 标题为空时使用默认价格文案
        payMonthPriceView.setText(formatPriceTitle(
                TextUtils.isEmpty(info.monthTitle) ? getString(R.string.pay_month_action) : info.monthTitle,
                "/ month"));
        payYearPriceView.setText(formatPriceTitle(
                TextUtils.isEmpty(info.yearTitle) ? getString(R.string.pay_year_action) : info.yearTitle,
                "/ year"));
        // With no annual micros the text argument is null, parsing yields 0 and the per-month line
        // is hidden.
        updateYearlyPriceLabel(info.yearPriceMicros, info.priceCurrencyCode, null);
        // The description wins; an empty one falls back to the free-days string only when a trial
        // exists, else the label is blank.
        monthRightView.setText(trialLabel(info.monthDesc, info.monthHasFreeTrial));
        if (info.savePercentMonth != null && info.savePercentMonth > 0) {
            monthBadgeView.setText(getString(R.string.pay_save_percent, info.savePercentMonth));
            // 月份折扣 badge 始终隐藏
            monthBadgeView.setVisibility(View.GONE);
        } else {
            monthBadgeView.setVisibility(View.GONE);
        }
        yearRightView.setText(trialLabel(info.yearDesc, info.yearHasFreeTrial));
        // The annual badge appears only for a positive savePercentYear.
        if (info.savePercentYear != null && info.savePercentYear > 0) {
            yearBadgeView.setText(getString(R.string.pay_save_percent, info.savePercentYear));
            yearBadgeView.setVisibility(View.VISIBLE);
        } else {
            yearBadgeView.setVisibility(View.GONE);
        }
        bringBadgesToFront();

        // The button text uses the info just bound rather than rebuilding it from billing.
        updateActionButtonText(info);

        // 根据优惠类型选择页面标题
        int timingRes = R.string.app_name_pro;
        // RETENTION on either tier takes precedence over WINBACK; with neither the default title
        // stays.
        if ("RETENTION".equals(info.monthOfferType) || "RETENTION".equals(info.yearOfferType)) {
            timingRes = R.string.pay_title_retention;
        } else if ("WINBACK".equals(info.monthOfferType) || "WINBACK".equals(info.yearOfferType)) {
            timingRes = R.string.pay_title_winback;
        }
        if (titleView != null) titleView.setText(getString(timingRes));

        // DEBUG：测试模式下展示优惠类型与价格调试信息
        if (SwanApplication.getInstance().isTestMode()) {
            // Test-mode debug block: offer types per tier, current and original prices, and the
            // used winback and retention tag sets from Launcher.
            Launcher launcher = new Launcher(this);
            String monthType = TextUtils.isEmpty(info.monthOfferType) ? "-" : info.monthOfferType;
            String yearType = TextUtils.isEmpty(info.yearOfferType) ? "-" : info.yearOfferType;

            StringBuilder sb = new StringBuilder();
            sb.append("当前逻辑: ").append("旧商品(one_week_v2等)").append("\n");

            sb.append("月的用户类型: ").append(monthType);
            // Prices are listed only when both the current and original micros are positive.
            if (info.originalPriceMonthMicros > 0 && info.monthPriceMicros > 0) {
                String curPriceM = formatPrice(info.monthPriceMicros, info.priceCurrencyCode);
                String orgPriceM = formatPrice(info.originalPriceMonthMicros, info.priceCurrencyCode);
                sb.append(" ").append(getString(R.string.pay_debug_price_format, curPriceM, orgPriceM));
            }
            sb.append("\n");

            sb.append("年的用户类型: ").append(yearType);
            if (info.originalPriceYearMicros > 0 && info.yearPriceMicros > 0) {
                String curPriceY = formatPrice(info.yearPriceMicros, info.priceCurrencyCode);
                String orgPriceY = formatPrice(info.originalPriceYearMicros, info.priceCurrencyCode);
                sb.append(" ").append(getString(R.string.pay_debug_price_format, curPriceY, orgPriceY));
            }
            sb.append("\n");
            sb.append("(RETENTION=已取消续费未过期, WINBACK=已过期需召回, NEW_USER=从未订阅, NORMAL=正常订阅中)\n");

            // 已消费的 winback / retention 标记
            Set<?> winbackIds = launcher.getUsedWinbackTags();
            Set<?> retentionIds = launcher.getUsedRetentionTags();
            if (!winbackIds.isEmpty() || !retentionIds.isEmpty()) {
                sb.append("\n已消费tag: ");
                if (!winbackIds.isEmpty()) sb.append("winback=").append(winbackIds);
                if (!retentionIds.isEmpty()) {
                    if (!winbackIds.isEmpty()) sb.append(", ");
                    sb.append("retention=").append(retentionIds);
                }
            }

            // Stored so updateStatusText can show it together with the accumulated billing log.
            statusText = sb.toString();
            updateStatusText();
        }
    }

    /**
     * Micros to major units with two decimals, e.g. 4990000 becomes 4.99; the symbol comes from
     * Currency for the default locale, and a blank or unknown code, which throws inside the try,
     * leaves "$".
     */
    public final String formatPrice(long priceAmountMicros, String currencyCode) {
        double price = priceAmountMicros / 1000000.0;
        String currencySymbol = "$";
        try {
            if (!TextUtils.isEmpty(currencyCode)) {
                currencySymbol = Currency.getInstance(currencyCode).getSymbol();
            }
        } catch (Exception ignore) {
        }
        // String.format uses the default locale, so the decimal separator may be a comma; two
        // decimals are printed whatever the currency's own digit count.
        return currencySymbol + String.format("%.2f", price);
    }

    /**
     * With a slash the unit is respaced, e.g. "$9.99/month" becomes "$9.99 / month", and "$9.99/"
     * becomes "$9.99"; without a slash fallbackPer is appended after a space when non-empty.
     */
    public final String formatPriceWithUnit(String price, String fallbackPer) {
        int slashIdx = price.indexOf('/');
        if (slashIdx >= 0) {
            String amount = price.substring(0, slashIdx).trim();
            String unit = price.substring(slashIdx + 1).trim();
            if (!TextUtils.isEmpty(unit)) {
                return amount + " / " + unit;
            }
            return amount;
        }
        if (!TextUtils.isEmpty(fallbackPer)) {
            return price + " " + fallbackPer;
        }
        return price;
    }

    public final void updateYearlyPriceLabel(long yearPriceMicros, String currencyCode, String yearPriceText) {
        if (payYearMonthlyView == null) {
            return;
        }
        // Real annual micros are divided by 12 and rounded for the currency; otherwise a per-month
        // amount is parsed from the text, and either way a result of 0 or less hides the line.
        long equivalentMonthlyMicros = yearPriceMicros > 0
                ? divideMicros(yearPriceMicros, 12, currencyCode)
                : parsePriceToMicros(yearPriceText);
        if (equivalentMonthlyMicros <= 0) {
            payYearMonthlyView.setVisibility(View.GONE);
            return;
        }
        // The unit is taken from the monthly action string when it holds a slash with something
        // after it, else "/ month".
        String perText = extractPerMonthLabel(getString(R.string.pay_month_action), "/ month");
        // E.g. 59990000 USD micros gives 4999166, rounded down to 4990000 and shown as "≈ $4.99 /
        // month".
        payYearMonthlyView.setText("≈ " + formatPrice(equivalentMonthlyMicros, currencyCode) + " " + perText);
        payYearMonthlyView.setVisibility(View.VISIBLE);
    }

    public final long divideMicros(long priceAmountMicros, int divisor, String currencyCode) {
        if (priceAmountMicros <= 0 || divisor <= 0) {
            return 0;
        }
        // Integer division truncates before rounding, e.g. 59990000 / 12 is 4999166.
        long equivalentMicros = priceAmountMicros / divisor;
        return roundMicros(equivalentMicros, currencyCode);
    }

    /**
     * Extracts the first run of digits, dots and commas, e.g. "US$59.99 / year" gives "59.99",
     * then returns a twelfth of it in micros rounded to two decimals.
     */
    public final long parsePriceToMicros(String yearPriceText) {
        if (TextUtils.isEmpty(yearPriceText)) {
            return 0;
        }
        StringBuilder sb = new StringBuilder();
        boolean hasDigit = false;
        for (int i = 0; i < yearPriceText.length(); i++) {
            char c = yearPriceText.charAt(i);
            // Commas become dots so "59,99" parses; text with both separators, such as "1,234.56",
            // becomes "1.234.56", fails to parse and yields 0.
            if ((c >= '0' && c <= '9') || c == '.' || c == ',') {
                if (c == ',') {
                    c = '.';
                }
                sb.append(c);
                hasDigit = true;
            } else if (hasDigit) {
                break;
            }
        }
        if (sb.length() == 0) {
            return 0;
        }
        try {
            double value = Double.parseDouble(sb.toString());
            double monthlyMicros = (value / 12.0) * 1_000_000.0;
            // 59.99 / 12 is 4.999166..., so 4999166 micros floor to 4990000 with the two-digit
            // default.
            return roundMicros((long) Math.floor(monthlyMicros), null);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Returns "/ " plus the trimmed unit after the first slash, e.g. "$9.99/month" gives "/
     * month"; no slash or a trailing slash returns fallbackPer.
     */
    public final String extractPerMonthLabel(String monthPriceText, String fallbackPer) {
        if (!TextUtils.isEmpty(monthPriceText)) {
            int slashIdx = monthPriceText.indexOf('/');
            if (slashIdx >= 0 && slashIdx < monthPriceText.length() - 1) {
                String unit = monthPriceText.substring(slashIdx + 1).trim();
                return "/ " + unit;
            }
        }
        return fallbackPer;
    }

    /**
     * Truncates micros down to the currency's minor unit: two digits give a step of 10000, so
     * 4999166 becomes 4990000, while a zero-digit currency uses 1000000.
     */
    public final long roundMicros(long equivalentMicros, String currencyCode) {
        if (equivalentMicros <= 0) {
            return 0;
        }
        int fractionDigits = 2;
        try {
            if (!TextUtils.isEmpty(currencyCode)) {
                int digits = Currency.getInstance(currencyCode).getDefaultFractionDigits();
                if (digits >= 0) {
                    // Digit counts are clamped to 0 through 6; a negative count, as Currency
                    // reports for currencies without minor units, and an unknown code keep the
                    // default of 2.
                    fractionDigits = Math.max(0, Math.min(6, digits));
                }
            }
        } catch (Exception ignore) {
        }
        long step = 1;
        for (int i = 0; i < 6 - fractionDigits; i++) {
            step *= 10;
        }
        return (equivalentMicros / step) * step;
    }

    private int dpToPx(float dp) {
        float density = getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds half up, e.g. 2 dp at density 2.75 is 5.5 and
        // becomes 6 px.
        return (int) (dp * density + 0.5f);
    }

    public final String trialLabel(String desc, boolean hasTrial) {
        if (!TextUtils.isEmpty(desc)) {
            return desc;
        }
        if (hasTrial) {
            // desc 为空但带试用时，使用默认试用文案
            return getString(R.string.pay_7_days_free);
        }
        return "";
    }

    /**
     * 按最近一次计费状态继续未完成的流程：重新连接、查询商品详情或重启连接。
     */
    public final void resumePendingState() {
        // Only codes 3, 6 and 102 cause an action here; every other status leaves billing as it
        // is.
        int state = billingLifecycle.getLastBillingStatus().status;
        if (state == 3) {
            // 需要走初始化连接流程
            billingLifecycle.startConnect();
        } else if (state == 6) {
            billingLifecycle.querySkuDetails();
        } else if (state == 102) {
            billingLifecycle.restartConnection();
        }
    }

    /**
     * 购买错误提示：有待购买档位时弹出"重试"和"好的"按钮，否则只 toast。
     * 点"好的"清除 pendingTier。
     */
    public final void showPurchaseError(String message, boolean shouldRestartEnv) {
        // The tier is read once so the retry lambda keeps it even if pendingTier is cleared before
        // the button is pressed.
        TierResolver.Tier tier = pendingTier;
        if (tier == null) {
            ToastUtils.showLongToast(message);
            return;
        }
        // From status 100 the retry reconnects first; from 102 it goes straight to the downgrade
        // check.
        CommonDialog.createNormal(activity)
                .setTitle(R.string.dialog_warn)
                .setMessage(message)
                .setPositiveButton(R.string.dialog_retry, () -> retryPurchase(shouldRestartEnv, tier))
                .setNegativeButton(R.string.dialog_ok, this::clearPendingTier)
                .show();
    }

    public final void retryPurchase(boolean restartEnv, TierResolver.Tier tier) {
        // With restartEnv the purchase skips any reconnect and goes to the downgrade check and
        // billing flow directly.
        if (restartEnv) {
            checkDowngradeAndPurchase(tier);
            return;
        }
        // The simple name resolves to the inner PurchaseListener class, which keeps the tier, not
        // to the app.billing interface it implements.
        PurchaseListener listener = new PurchaseListener(tier);
        billingLifecycle.setStatusListener(listener);
        loader.show();
        billingLifecycle.startConnect();
    }

    public final void clearPendingTier() {
        pendingTier = null;
    }

    public final void showPriceWarning() {
        if (priceWarningView == null) {
            return;
        }
        priceWarningView.setVisibility(View.VISIBLE);
    }

    public final void hidePriceWarning() {
        if (priceWarningView == null) {
            return;
        }
        priceWarningView.setVisibility(View.GONE);
    }

    /**
     * 购买前统一检查计费状态；未就绪时挂上监听并触发连接或查询，返回 false。
     */
    public final boolean ensureReadyForPurchase(app.billing.PurchaseListener listener) {
        // Returns true only when billing can buy now; on false it has usually installed the
        // listener and shown the loader, and the flow resumes from the listener.
        int code = billingLifecycle.getLastBillingStatus().status;
        // Codes 1, 2 and 4 fall through to the end: the listener is installed and the loader shown
        // without starting a connection or query here.
        if (code != 1 && code != 2 && code != 4) {
            // Codes 100 and 3 go to the startConnect branch below.
            if (code != 100 && code != 3) {
                // Code 18 shows the not-supported dialog and installs no listener, so the purchase
                // attempt ends here.
                if (code == 18) {
                    CommonDialog.createDanger(activity)
                            .setTitle(R.string.dialog_warn)
                            .setMessage(R.string.pay_feature_not_support)
                            .setPositiveButton(R.string.dialog_ok, null)
                            .show();
                    return false;
                }
                // Code 6 re-queries product details and waits for the listener.
                if (code == 6) {
                    billingLifecycle.setStatusListener(listener);
                    billingLifecycle.querySkuDetails();
                    loader.show();
                    return false;
                }
                // Any other code, e.g. 5, still needs a non-empty product map; only with one does
                // the caller proceed synchronously.
                if (!hasOwnedEntitlements()) {
                    billingLifecycle.setStatusListener(listener);
                    billingLifecycle.querySkuDetails();
                    loader.show();
                    return false;
                }
                return true;
            }
            billingLifecycle.setStatusListener(listener);
            billingLifecycle.startConnect();
            loader.show();
            return false;
        }
        billingLifecycle.setStatusListener(listener);
        loader.show();
        return false;
    }

    /**
     * 重试购买时重新连接计费服务的监听：连接就绪后继续购买，失败时提示并清除待购买档位。
     */
    public class PurchaseListener implements app.billing.PurchaseListener {

        /**
         * Tier to buy once a reconnect started by retryPurchase reports back.
         */
        public final TierResolver.Tier tier;

        public PurchaseListener(TierResolver.Tier tier) {
            this.tier = tier;
        }

        /**
         * Another error dialog; pendingTier is left set, so when it is non-null the user can retry
         * again.
         */
        @Override
        public void onPurchaseUpdated(BillingStatus status) {
            billingLifecycle.setStatusListener(null);
            loader.dismiss();
            showPurchaseError(getString(R.string.pay_google_service_disconnection), false);
        }

        /**
         * The unavailable dialog ends the attempt and pendingTier is cleared, so later errors only
         * toast.
         */
        @Override
        public void onPurchaseRestored(BillingStatus status) {
            billingLifecycle.setStatusListener(null);
            loader.dismiss();
            CommonDialog.createDanger(activity)
                    .setTitle(R.string.dialog_warn)
                    .setMessage(R.string.pay_google_unavailable)
                    .setPositiveButton(R.string.dialog_ok, null)
                    .show();
            pendingTier = null;
        }

        @Override
        public void onPurchaseCanceled(BillingStatus status) {
            billingLifecycle.setStatusListener(null);
            // The connection is usable, so the downgrade check and purchase continue on the UI
            // thread.
            payMonthView.post(() -> startDowngradeCheck(tier));
        }

        /**
         * The billing error message is shown as given and the attempt ends with pendingTier
         * cleared.
         */
        @Override
        public void onPurchaseExpired(BillingStatus status) {
            billingLifecycle.setStatusListener(null);
            loader.dismiss();
            CommonDialog.createDanger(activity)
                    .setTitle(R.string.dialog_warn)
                    .setMessage(status.errorMessage)
                    .setPositiveButton(R.string.dialog_ok, null)
                    .show();
            pendingTier = null;
        }

        public final void startDowngradeCheck(TierResolver.Tier tier) {
            checkDowngradeAndPurchase(tier);
        }
    }
}
