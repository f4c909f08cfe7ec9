/*
 * Builds the settings screen: it binds rows for the legal pages, sharing, rating, language, mail,
 * vault, app selection, consent, ID copying and purchase restore, and sends each tap through one
 * onClick switch. The account card is redrawn on every resume and on entitlement, session and
 * payment events. The card for subscriptions shared from other devices fills in later, when an
 * async fetch returns. A restore tap sets the restoring flag and shows the loader, and payment,
 * cancel or conflict events later clear both. The selected-apps preview follows
 * SelectedAppsManager through a listener added in onViewReady and removed in onDestroy, and also
 * refreshes on a selector-closed event.
 */
package com.fenrivel.halovpnpro.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.fenrivel.halovpnpro.R;
import com.fenrivel.halovpnpro.SwanApplication;
import com.fenrivel.halovpnpro.base.BaseActivity;
import com.fenrivel.halovpnpro.helper.LinkConflictDialog;
import com.fenrivel.halovpnpro.pay.BillingClientLifecycle;
import com.fenrivel.halovpnpro.pay.link.DeviceSubscriptionManager;
import com.fenrivel.halovpnpro.ui.model.SelectedApplicationItem;
import com.fenrivel.halovpnpro.views.coverimage.CoverView;

import cover.CoverImageAdapter;

import app.logging.Logger;

import account.Subscription;
import account.UserAuth;

import app.event.EntitlementsChangedEvent;
import event.ConflictEvent;
import app.event.SelectorClosedEvent;
import app.event.SessionKickedEvent;

import app.servers.SelectedAppsManager;
import app.servers.ServerManager;

import app.util.ClipboardUtils;
import app.util.LanguageUtils;
import app.util.MarketLauncher;
import app.util.ToastUtils;
import app.util.VpnAnalytics;

import paystate.PayData;
import paystate.VipCancelledEvent;

import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;

public class AboutActivity extends BaseActivity {

    public TextView tvLanguage;
    public TextView tvAccount;
    public TextView tvProfileTitle;
    public TextView tvProfileSubtitle;
    public TextView tvProfileDeviceBadge;
    public TextView tvAboutAvatarLetter;
    public View layoutAboutAvatar;
    public View ivAboutAvatarDefault;
    public View layoutProfileEntry;
    public View layoutOtherDeviceSub;
    public TextView tvOtherDeviceSubOwner;
    public TextView tvOtherDeviceSubHint;
    public View layoutShare;
    public View layoutRate;
    public View layoutService;
    public View layoutPolicy;
    public View layoutLanguage;
    public View layoutHaloMail;
    public View layoutCloudVaultTotp;
    public View layoutEmail;
    public View layoutAccount;
    public View layoutRestore;
    public View layoutGdpr;
    public View dividerGdpr;
    public View layoutCopyIds;
    public View layoutYearlyBanner;
    public View layoutServiceSection;
    public View layoutAppSection;
    public View layoutOthersSection;
    public TextView tvAppSelectorStatus;
    public View layoutAppSelector;
    public CoverView cvAppSelector;
    public CoverImageAdapter coverAdapter;
    /**
     * Lets the result handlers tell a restore started on this screen from payment events that
     * arrive for other reasons; a PayData shows the success toast only while this is set.
     */
    public boolean restoring = false;

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating: at density 2.75, 30dp gives
     * 82.5 + 0.5 = 83.0, so 83px.
     */
    private int dpToPx(float dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    public static void start(Context context) {
        Intent starter = new Intent(context, AboutActivity.class);
        context.startActivity(starter);
    }

    public SelectedAppsManager.Listener selectedAppsListener = new SelectedAppsManager.Listener() {
        @Override
        public void onChanged() {
            // The refresh is posted to cvAppSelector's handler, so it runs on the UI thread
            // whichever thread reports the change.
            cvAppSelector.post(new Runnable() {
                @Override
                public void run() {
                    refreshAppSelector();
                }
            });
        }
    };

    @Override
    public void initViews() {
        // Every lookup here needs the layout set in onPreCreate, and later callbacks use these
        // fields without null checks.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 关闭页面
                finish();
            }
        });
        getSupportActionBar().setTitle(getString(R.string.title_settings));
        tvVersion = (TextView) findViewById(R.id.tvVersion);
        tvLanguage = (TextView) findViewById(R.id.tvLanguage);
        tvAccount = (TextView) findViewById(R.id.tvAccount);
        ivAccountActionIcon = (ImageView) findViewById(R.id.ivAccountActionIcon);
        layoutProfileEntry = findViewById(R.id.layoutProfileEntry);
        tvProfileTitle = (TextView) findViewById(R.id.tvProfileTitle);
        tvProfileSubtitle = (TextView) findViewById(R.id.tvProfileSubtitle);
        tvProfileDeviceBadge = findViewById(R.id.tvProfileDeviceBadge);
        layoutOtherDeviceSub = findViewById(R.id.layoutOtherDeviceSub);
        tvOtherDeviceSubOwner = (TextView) findViewById(R.id.tvOtherDeviceSubOwner);
        tvOtherDeviceSubHint = (TextView) findViewById(R.id.tvOtherDeviceSubHint);
        tvAboutAvatarLetter = (TextView) findViewById(R.id.tvAboutAvatarLetter);
        layoutAboutAvatar = findViewById(R.id.layoutAboutAvatar);
        ivAboutAvatarDefault = findViewById(R.id.ivAboutAvatarDefault);
        layoutYearlyBanner = findViewById(R.id.layoutYearlyBanner);
        layoutServiceSection = findViewById(R.id.layoutServiceSection);
        layoutAppSection = findViewById(R.id.layoutAppSection);
        layoutOthersSection = findViewById(R.id.layoutOthersSection);
        layoutAccount = findViewById(R.id.layoutAccount);
        layoutRestore = findViewById(R.id.layoutRestore);
        layoutShare = findViewById(R.id.layoutShare);
        layoutRate = findViewById(R.id.layoutRate);
        layoutService = findViewById(R.id.layoutService);
        layoutPolicy = findViewById(R.id.layoutPolicy);
        layoutLanguage = findViewById(R.id.layoutLanguage);
        layoutHaloMail = findViewById(R.id.layoutHaloMail);
        layoutCloudVaultTotp = findViewById(R.id.layoutCloudVaultTotp);
        layoutEmail = findViewById(R.id.layoutEmail);
        layoutGdpr = findViewById(R.id.layoutGdpr);
        layoutCopyIds = findViewById(R.id.layoutCopyIds);
        dividerGdpr = findViewById(R.id.dividerGdpr);
        tvAppSelectorStatus = (TextView) findViewById(R.id.tvAppSelectorStatus);
        layoutAppSelector = findViewById(R.id.layoutAppSelector);
        cvAppSelector = (CoverView) findViewById(R.id.cvAppSelector);
        // The account and restore rows are forced visible here whatever the layout declares.
        layoutAccount.setVisibility(View.VISIBLE);
        layoutRestore.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean isDarkTheme() {
        return true;
    }

    @Override
    public void onAfterCreate() {
        // The activity itself is the click listener for each row, so every tap lands in onClick
        // and is told apart by view id.
        layoutShare.setOnClickListener(this);
        layoutRate.setOnClickListener(this);
        layoutService.setOnClickListener(this);
        layoutPolicy.setOnClickListener(this);
        layoutLanguage.setOnClickListener(this);
        layoutHaloMail.setOnClickListener(this);
        layoutCloudVaultTotp.setOnClickListener(this);
        layoutAppSelector.setOnClickListener(this);
        layoutEmail.setOnClickListener(this);
        layoutRestore.setOnClickListener(this);
        layoutAccount.setOnClickListener(this);
        layoutProfileEntry.setOnClickListener(this);
        layoutGdpr.setOnClickListener(this);
        layoutCopyIds.setOnClickListener(this);
        tvVersion.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layoutPolicy:
                // 隐私政策
                String url = withLanguage("https://vpnapp.example/policy-app");
                WebViewActivity.launch(activity, getString(R.string.protocol_policy), url);
                break;
            case R.id.layoutService:
                // 服务条款
                String urlService = withLanguage("https://vpnapp.example/terms-app");
                WebViewActivity.launch(activity, getString(R.string.protocol_service), urlService);
                break;
            case R.id.layoutShare:
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.about_share_content));
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, getString(R.string.about_share_with_friend)));
                break;
            case R.id.layoutRate:
                // 评分
                MarketLauncher.openStore(activity);
                break;
            case R.id.layoutLanguage:
                // 应用语言
                LanguageActivity.start(activity);
                break;
            case R.id.layoutEmail:
                // 邮件反馈
                try {
                    // The support address is copied first, so it is on the clipboard even when no
                    // mail app can take the intent below.
                    ClipboardUtils.copyToClipboard(activity, "email", "support@vpnapp.example");
                    // 创建一个Intent对象，并指定要发送邮件的应用程序
                    Intent selectorIntent = new Intent(Intent.ACTION_SENDTO);
                    // 设置Intent的数据类型为邮件相关的
                    selectorIntent.setData(Uri.parse("mailto:"));
                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    // 收件人电子邮件地址
                    String[] email = new String[]{"support@vpnapp.example"};
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, email);
                    // 抄送人
                    emailIntent.putExtra(Intent.EXTRA_CC, email);
                    // 邮件主题
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name)+"-"+ServerManager.getInstance().getVersionName()+"-"+ServerManager.getInstance().getSessionId()+"-"+ServerManager.getInstance().getServerKey()+"-"+getString(R.string.about_feedback));
                    // 邮件内容
                    emailIntent.putExtra(Intent.EXTRA_TEXT, "");
                    // The mailto SENDTO selector limits the chooser to apps that handle mail,
                    // while the SEND intent still carries the recipients and subject.
                    emailIntent.setSelector(selectorIntent);
                    // 使用Intent.createChooser()来创建一个选择器对话框，让用户选择使用哪个应用程序发送邮件
                    startActivity(Intent.createChooser(emailIntent, "Send Email"));
                } catch (ActivityNotFoundException e) {
                    ToastUtils.showLongToast(getString(R.string.about_email_not_exist));
                }
                break;
            case R.id.tvVersion:
                // The ad test screen opens only in test mode; in any other mode the tap does
                // nothing.
                if (SwanApplication.getInstance().isTestMode()) {
                    AdViewActivity.launch(activity);
                }
                break;
            case R.id.layoutCloudVaultTotp:
                TotpVaultActivity.start(activity);
                break;
            case R.id.layoutProfileEntry:
                UserProfileActivity.launch(this);
                break;
            case R.id.layoutYearlyBanner:
                PaymentActivity.launchForRestore(activity, false);
                break;
            case R.id.layoutAccount:
                PaymentActivity.launchForRestore(activity, false);
                break;
            case R.id.layoutGdpr:
                showGdprForm();
                break;
            case R.id.layoutAppSelector:
                AppSelectorActivity.launch(activity);
                break;
            case R.id.layoutCopyIds:
                copyDeviceIds();
                break;
            case R.id.layoutHaloMail:
                HaloMailActivity.start(activity);
                break;
            case R.id.layoutRestore:
                // Repeated taps while a restore is in flight are ignored. Only the PayData,
                // VipCancelledEvent and ConflictEvent handlers clear this flag.
                if (restoring) break;
                // Analytics: Restore Purchase
                VpnAnalytics.logRestorePurchase();
                restoring = true;
                // The billing client is a shared instance, and linkEnabled is set on it before
                // either path so it is already in place when purchases come back.
                BillingClientLifecycle lifecycle = BillingClientLifecycle.getInstance(getApplication());
                lifecycle.linkEnabled = true;
                //查询
                if (lifecycle.connected) {
                    // When connected, purchases are queried now; otherwise this tap only starts
                    // the connection.
                    lifecycle.queryPurchases();
                } else {
                    // 尚未连接时先建立连接
                    lifecycle.startConnect();
                }
                // No timeout is set here; only one of the result handlers dismisses the loader.
                loader.show();
                break;
        }
    }

    @Override
    public void onPreCreate() {
        // Sets the layout that every findViewById in initViews relies on.
        setContentView(R.layout.activity_about);
    }

    public TextView tvVersion;

    @Override
    public void onViewReady() {
        tvVersion.setText(getString(R.string.about_version, ServerManager.getInstance().getVersionName()));
        // The adapter expects SelectedApplicationItem entries, the same type refreshAppSelector
        // passes to setData; any other item type would fail the cast in bindImage.
        coverAdapter = new CoverImageAdapter() {
            @Override
            public void bindImage(Context context, ImageView view, Object item) {
                SelectedApplicationItem applicationItem = (SelectedApplicationItem)item;
                bindAppIcon(context, view, applicationItem);
            }

            public void bindAppIcon(Context context, ImageView view, SelectedApplicationItem item) {
                view.setImageDrawable(item.icon);
            }
        };
        cvAppSelector.setAdapter(coverAdapter);
        // Listens until onDestroy removes it, and fills the preview once on open.
        SelectedAppsManager.getInstance().addListener(selectedAppsListener);
        refreshAppSelector();
        // The consent row starts hidden and is revealed only below.
        layoutGdpr.setVisibility(View.GONE);
        dividerGdpr.setVisibility(View.GONE);
        // When isListed is true the row stays hidden and no consent lookup is made.
        if (ServerManager.getInstance().isListed()) {
            Logger.log("showGDPR", "isVpnConnectedCountry");
            return;
        }
        ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(activity);
        // This reads consent state the UMP SDK already holds; no consent info update is requested
        // here, so the row reflects whatever an earlier request stored.
        if (consentInformation.isConsentFormAvailable()) {
            // 表单可用时显示隐私选项，在布局完成后再显示
            layoutGdpr.post(new Runnable() {
                @Override
                public void run() {
                    layoutGdpr.setVisibility(View.VISIBLE);
                    dividerGdpr.setVisibility(View.VISIBLE);
                }
            });
        } else {
            Logger.log("showGDPR", "当前国家无需gdpr");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.log("AboutRefresh", "onResume → 即将 updateAccount");
        // The language label and the account are refreshed on each resume, so a change made in a
        // screen opened from here shows on return.
        tvLanguage.setText(getString(R.string.about_langauge, LanguageUtils.getLanguageName(ServerManager.getInstance().getLanguage())));
        updateAccount();
    }

    /**
     * Refreshes the account card, the tier badge, the upgrade entry and
     * starts loading the subscriptions shared from other devices.
     */
    public void updateAccount() {
        // Derives three separate Pro signals. Example: signed out with device-only Pro gives
        // serverPro false and deviceOnlyPro true, so the subtitle reads free, the device badge
        // shows and the account row offers the Pro entry rather than the upgrade.
        UserAuth auth = UserAuth.getInstance();
        boolean loggedIn = auth.isLoggedIn();
        boolean vip = ServerManager.getInstance().isVip();
        // A paid plan on the account counts only while signed in.
        boolean serverPro = loggedIn && auth.hasPaidPlan();
        // Device-only Pro counts only when the account itself has no Pro plan
        boolean deviceOnlyPro = !serverPro && ServerManager.getInstance().isDeviceOnlyPro();
        Logger.log("AboutRefresh", "updateAccount: loggedIn=" + loggedIn + " serverPro=" + serverPro
                + " deviceOnlyPro=" + deviceOnlyPro + " email=" + (loggedIn ? auth.getEmail() : "(none)"));
        // On every refresh the yearly banner is hidden and its listener cleared, and the three
        // sections are made visible.
        layoutYearlyBanner.setVisibility(View.GONE);
        layoutYearlyBanner.setOnClickListener(null);
        layoutServiceSection.setVisibility(View.VISIBLE);
        layoutAppSection.setVisibility(View.VISIBLE);
        layoutOthersSection.setVisibility(View.VISIBLE);
        if (loggedIn) {
            String email = auth.getEmail();
            // A signed-in account with no email falls back to the auth_logout string as its title.
            tvProfileTitle.setText(email == null ? getString(R.string.auth_logout) : email);
        } else {
            tvProfileTitle.setText(R.string.profile_entry_signed_out);
        }
        applyProfileAvatar(loggedIn, deviceOnlyPro);
        tvProfileSubtitle.setText(serverPro ? R.string.profile_tier_pro : R.string.profile_tier_free);
        tvProfileSubtitle.setTextColor(ContextCompat.getColor(this,
                serverPro ? R.color.dawn_teal : R.color.dawn_ink_muted));
        tvProfileDeviceBadge.setVisibility(deviceOnlyPro ? View.VISIBLE : View.GONE);
        // The upgrade text and gift icon appear only when none of vip, serverPro or deviceOnlyPro
        // holds; any one of them switches the row to the Pro text and crown.
        if (!vip && !serverPro && !deviceOnlyPro) {
            tvAccount.setText(getString(R.string.profile_upgrade));
            ivAccountActionIcon.setImageResource(R.drawable.ic_settings_gift);
        } else {
            tvAccount.setText(getString(R.string.app_name_pro));
            ivAccountActionIcon.setImageResource(R.drawable.ic_settings_crown);
        }
        // The fetch is async; its result reaches the screen only through onSubscriptionsChanged,
        // which moves to the UI thread.
        DeviceSubscriptionManager.getInstance().fetch(this::onSubscriptionsChanged);
    }

    /**
     * Shows the other-device subscription card when at least one active
     * subscription exists, with its owner or the anonymous text.
     */
    public final void updateOtherDeviceCard() {
        // The async fetch callback may arrive after the activity has been closed.
        if (isFinishing() || isDestroyed()) return;
        // Only the first active subscription is shown, even if several exist; with none the card
        // is hidden.
        List<Subscription> subs =
                DeviceSubscriptionManager.getInstance().getActiveSubscriptions();
        boolean hasDeviceSub = !subs.isEmpty();
        layoutOtherDeviceSub.setVisibility(hasDeviceSub ? View.VISIBLE : View.GONE);
        if (hasDeviceSub) {
            Subscription sub = subs.get(0);
            // An orphan subscription shows the anonymous owner text and hides the hint; otherwise
            // the owner email, or the guest title when that email is empty, is shown with the
            // hint.
            if (sub.isOrphan) {
                tvOtherDeviceSubOwner.setText(R.string.device_sub_other_card_owner_anonymous);
                tvOtherDeviceSubHint.setVisibility(View.GONE);
            } else {
                String ownerEmail = !TextUtils.isEmpty(sub.ownerEmail)
                        ? sub.ownerEmail
                        : getString(R.string.profile_guest_title);
                tvOtherDeviceSubOwner.setText(getString(R.string.device_sub_other_card_owner, ownerEmail));
                tvOtherDeviceSubHint.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Ignores the list it is passed and rereads the active subscriptions inside
     * updateOtherDeviceCard; runOnUiThread makes the view updates run on the UI thread whichever
     * thread calls back.
     */
    public final void onSubscriptionsChanged(List<Subscription> subs) {
        runOnUiThread(this::updateOtherDeviceCard);
    }

    /**
     * Callers pass deviceOnlyPro as showDeviceBadge, so the larger guest style applies only when
     * signed out with device-only Pro. At density 2.0 that style gives an 84px avatar and a 44px
     * icon, against 60px and 32px otherwise.
     */
    public final void applyProfileAvatar(boolean loggedIn, boolean showDeviceBadge) {
        boolean isDeviceOnly = !loggedIn && showDeviceBadge;
        // Signed-out device-only Pro gets the larger guest avatar.
        int avatarPx = dpToPx(isDeviceOnly ? 42 : 30);
        int iconPx = dpToPx(isDeviceOnly ? 22 : 16);

        ViewGroup.LayoutParams lp = layoutAboutAvatar.getLayoutParams();
        lp.width = avatarPx;
        lp.height = avatarPx;
        // The layout params are changed in place and set back, which makes the view lay out again
        // at the new size.
        layoutAboutAvatar.setLayoutParams(lp);
        layoutAboutAvatar.setBackgroundResource(isDeviceOnly
                ? R.drawable.bg_profile_avatar_guest
                : R.drawable.bg_settings_icon_muted);
        ViewGroup.LayoutParams iconLp = ivAboutAvatarDefault.getLayoutParams();
        iconLp.width = iconPx;
        iconLp.height = iconPx;
        ivAboutAvatarDefault.setLayoutParams(iconLp);
        ((ImageView) ivAboutAvatarDefault).setImageResource(isDeviceOnly
                ? R.drawable.ic_settings_user_filled
                : R.drawable.ic_settings_user);
        ivAboutAvatarDefault.setVisibility(View.VISIBLE);
        // The settings avatar never shows a letter.
        tvAboutAvatarLetter.setVisibility(View.GONE);
    }

    /**
     * A single EventBus subscriber for any event type, delivered on the main thread and dispatched
     * by instanceof.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Object event) {
        if (event instanceof SelectorClosedEvent) {
            refreshAppSelector();
        } else if (event instanceof EntitlementsChangedEvent) {
            Logger.log("AboutRefresh", "事件 EntitlementsChangedEvent → updateAccount");
            updateAccount();
        } else if (event instanceof SessionKickedEvent) {
            Logger.log("AboutRefresh", "事件 SessionKickedEvent → updateAccount");
            updateAccount();
        } else if (event instanceof PayData) {
            // 恢复订单回调，弹出提示框
            PayData data = (PayData) event;
            // The account card refreshes on any PayData, but the loader and success toast are
            // handled only when the data came from the restore flow and a restore is running here.
            updateAccount();
            if (data.fromRestoreFlow && restoring) {
                restoring = false;
                loader.dismiss();
                ToastUtils.showLongToast(getString(R.string.pay_restore_purchase_success));
            }
        } else if (event instanceof VipCancelledEvent) {
            // A cancel ends only a restore in flight, with the nothing-to-restore toast; when no
            // restore is running it does nothing here.
            if (restoring) {
                restoring = false;
                loader.dismiss();
                ToastUtils.showLongToast(getString(R.string.pay_restore_nothing));
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLinkConflict(ConflictEvent event) {
        // Conflicts that arrive while the screen is closing or not resumed are dropped entirely,
        // so no dialog is shown and restoring is left as it is.
        if (isFinishing() || isDestroyed()
                || !getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            return;
        }
        // A restore in flight ends here without a toast, and the dialog carries the message
        // instead.
        if (restoring) {
            restoring = false;
            loader.dismiss();
        }
        LinkConflictDialog.show(this, event.message);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the addListener call in onViewReady, so changes made after close no longer
        // reach this activity's views.
        SelectedAppsManager.getInstance().removeListener(selectedAppsListener);
    }

    public void refreshAppSelector() {
        List<SelectedApplicationItem> coverItems = new ArrayList<>();
        // selectMode 0 hides the preview; any other mode shows the selected apps in the order of
        // the manager's apps list, not the order of selectedPackageNames.
        int mode = SelectedAppsManager.getInstance().selectMode;
        // The apps list is cast unchecked, so each entry must be a SelectedApplicationItem or the
        // loop below fails.
        List<SelectedApplicationItem> items = (List<SelectedApplicationItem>) SelectedAppsManager.getInstance().apps;
        Collection<String> packageNames = SelectedAppsManager.getInstance().selectedPackageNames;
        if (mode == 0) {
            cvAppSelector.setVisibility(View.GONE);
        } else {
            for (SelectedApplicationItem item : items) {
                if (packageNames.contains(item.packageName)) {
                    coverItems.add(item);
                }
            }
            if (coverItems.size() > 0) {
                cvAppSelector.removeAllViews();
                cvAppSelector.setData(coverItems);
                cvAppSelector.setVisibility(View.VISIBLE);
            } else {
                cvAppSelector.setVisibility(View.GONE);
            }
        }
        // The selector row stays visible in every mode, so it can be opened even when the preview
        // is hidden.
        layoutAppSelector.setVisibility(View.VISIBLE);
    }

    public final void copyDeviceIds() {
        StringBuilder sb = new StringBuilder();
        // Example: signed in with both values, the text has three lines: Device ID, Account ID and
        // Email. Signed out, it is the Device ID line alone, empty after the colon when the server
        // key is null.
        String deviceId = ServerManager.getInstance().getServerKey();
        sb.append("Device ID: ").append(deviceId != null ? deviceId : "");
        UserAuth auth = UserAuth.getInstance();
        if (auth.isLoggedIn()) {
            String accountId = auth.getSubject();
            String email = auth.getEmail();
            if (!TextUtils.isEmpty(accountId)) {
                sb.append("\nAccount ID: ").append(accountId);
            }
            if (!TextUtils.isEmpty(email)) {
                sb.append("\nEmail: ").append(email);
            }
        }
        // No toast is shown when the clipboard service is unavailable.
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (cm != null) {
            cm.setPrimaryClip(ClipData.newPlainText("halopro_ids", sb.toString()));
            ToastUtils.showLongToast(getString(R.string.about_copy_ids_toast));
        }
    }

    public void showGdprForm() {
        // Failures are only logged, both when loading and after the form closes; the user sees no
        // message.
        UserMessagingPlatform.loadConsentForm((Activity) activity,
                new UserMessagingPlatform.OnConsentFormLoadSuccessListener() {
                    @Override
                    public void onConsentFormLoadSuccess(ConsentForm consentForm) {
                        //加载表单成功，展示表单
                        consentForm.show((Activity) activity,
                                new ConsentForm.OnConsentFormDismissedListener() {
                                    @Override
                                    public void onConsentFormDismissed(FormError formError) {
                                        // formError is null when the form closes without an error
                                        if (formError != null) {
                                            Logger.log("showGDPR", "onConsentFormDismissed: " + formError.getErrorCode() + "--->" + formError.getMessage());
                                        }
                                    }
                                });
                    }
                },
                new UserMessagingPlatform.OnConsentFormLoadFailureListener() {
                    @Override
                    public void onConsentFormLoadFailure(FormError formError) {
                        // 加载表单失败，仅记录日志
                        Logger.log("showGDPR", "presentForm requestConsentInfoUpdate--->" + String.format("%s: %s", formError.getErrorCode(), formError.getMessage()));
                    }
                });
    }

    public ImageView ivAccountActionIcon;

    /**
     * Appends a lowercase base language unless it is empty or English. Example: pt-BR becomes pt,
     * and a URL with no query gets ?lang=pt; EN-US trims to en and returns origin unchanged; a URL
     * that already contains ? gets &lang= instead.
     */
    public static String withLanguage(String origin) {
        String lang = ServerManager.getInstance().getLanguage();
        if (lang == null || lang.isEmpty()) return origin;
        int dash = lang.indexOf('-');
        // A dash at index 0 is not trimmed, so the whole code is kept.
        if (dash > 0) lang = lang.substring(0, dash);
        lang = lang.toLowerCase();
        if (lang.isEmpty() || "en".equals(lang)) return origin;
        return origin + (origin.contains("?") ? "&" : "?") + "lang=" + lang;
    }
}
