package app.servers;

import android.content.Context;
import android.os.Build;
import java.util.Locale;

import app.base.Preferences;
import app.billing2.AccountUtils;
import app.prefs.SettingsStore;
import app.util.AndroidUtils;
import util.NetworkUtils;
import app.util.RandomStrings;
import app.util.VpnAnalytics;

public class ServerManager {
    public Context context;
    public final ConnectionStatus settings = new ConnectionStatus();
    public String statusText = "";
    public int retryCount = 0;
    public int apiFailCount = 0;
    public boolean apiToFail = false;
    public boolean settOpenCacheMockdata = true;
    public boolean notificationsEnabled = true;
    public String planId = "";

    // True when the current plan id is one of the known subscription plans.
    public boolean isPlanActive() {
        // Calling equals on the literal keeps this null-safe, and an empty or unknown plan id
        // counts as inactive.
        return "one_week_v2".equals(planId)
                || "one_month_v2".equals(planId)
                || "one_year_v2".equals(planId);
    }

    public void load(Context ctx) {
        context = ctx;
        settings.deviceModel = AndroidUtils.getDeviceModel();
        // manufacturer, model, release, SDK code name and app version
        settings.deviceInfo = Build.MANUFACTURER + " "
                + settings.deviceModel + " "
                + Build.VERSION.RELEASE + " "
                + Build.VERSION_CODES.class.getFields()[Build.VERSION.SDK_INT].getName() + " "
                + AndroidUtils.getVersionName(ctx);
        settings.screenWidth = ctx.getResources().getDisplayMetrics().widthPixels;
        settings.screenHeight = ctx.getResources().getDisplayMetrics().heightPixels;
        // Float division keeps the fraction, so 1080 by 2400 pixels gives 0.45 where integer
        // division would give 0. A zero height yields Infinity or NaN rather than an exception.
        settings.aspectRatio = (float) settings.screenWidth / (float)settings.screenHeight;
        settings.simCountry = AndroidUtils.getSimCountry(context);
        settings.versionCode = String.valueOf(AndroidUtils.getVersionCode(ctx));
        settings.versionName = AndroidUtils.getVersionName(ctx);
        settings.countryCode = AndroidUtils.getCountryCode();
        settings.localIp = NetworkUtils.getLocalIp();
        // Locale.US keeps the lowercasing the same whatever the device language is.
        settings.androidId = String.valueOf(AndroidUtils.getAndroidId(ctx)).toLowerCase(Locale.US);
        // A fresh 16-character value is generated on every load.
        statusText = RandomStrings.randomAlphanumeric(16);
        AccountUtils.restoreAccount(context);

        Preferences pref = new SettingsStore(context);
        settOpenCacheMockdata = pref.getBooleanOr("settings_open_cache", true);
        // VPN use stays off until a stored setting allows it, while the cache setting defaults to
        // on.
        settings.allowUseVpn = pref.getBooleanOr("settings_allow_use_vpn", false);
        refreshServersFromAPI();
        AdConfig.getInstance().loadConfig();
        VpnAnalytics.logAppLaunch();
        apiToFail = pref.getBoolean("settings_api_to_fail");
        apiFailCount = pref.getInt("settings_api_fail_count");
    }
}
