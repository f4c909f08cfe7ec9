package app.servers;

import android.content.Context;
import android.text.TextUtils;

import app.ads.AdItem;
import app.logging.Logger;
import app.remote.RemoteConfigLoader;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Remote config values for ads, VPN and server lists: built-in defaults, with the country sets
 * from the cached remote config. Gaps and intervals are in seconds. Empty ad lists make each ad
 * platform use its own fallback units.
 */
public class AdConfig {
    public static AdConfig instance;

    // AdMob ad units
    public List<AdItem> adList = new ArrayList<>();
    // Unity ad units
    public List<AdItem> hostList = new ArrayList<>();
    // LevelPlay ad units
    public List<AdItem> flags = new ArrayList<>();

    public long failRetryGap = 30;
    public long successRetryGap = 30;
    // Shows / clicks kept per 24 h; 0 or less stores nothing (no cap)
    public long adShowCap = 20;
    public long adClickCap = 5;
    // Wait for an ad on connect; 0 or less turns the wait off
    public long adWaitTimeSecond = 10;
    public long adWaitTimeSecondsVl = 10;
    public long adReqAllGap = 30;
    public long adShowInterval = 30;
    public long adActiveIntervalTarget = 30;
    public boolean normalAdDisabled = false;
    public boolean heartAnimDisabled = false;
    public boolean promptOnSettingsOpen = false;
    public boolean promptAfterDisconnect = false;
    public Set<String> bannedProxyCountries = new HashSet<>();
    public Set<String> vpnExcludedCountries = new HashSet<>();
    public Set<String> adCountryCodes = new HashSet<>();

    // V2Ray keep-alive switch
    public boolean enabled = false;
    public String countryCodes = "";
    public long maxServerCount = 10;
    public double reconnectRatio = 0.5;
    public double smartQueueRatio = 0.6;
    public Set<String> vlCacheCountries = new HashSet<>();
    public String fixCache = "";
    public String fixCacheVl = "";

    public static AdConfig getInstance() {
        if (instance == null) {
            instance = new AdConfig();
        }
        return instance;
    }

    /**
     * Loads the config: the country sets from the cached remote config; a value with no remote key
     * keeps its default.
     */
    public void loadConfig() {
        vlCacheCountries = countries(RemoteConfigLoader.getVlCountry(), vlCacheCountries);
        bannedProxyCountries = countries(RemoteConfigLoader.getBProxyC2(), bannedProxyCountries);
        adCountryCodes = countries(RemoteConfigLoader.getTCountry(), adCountryCodes);
        vpnExcludedCountries = countries(RemoteConfigLoader.getNCountry(), vpnExcludedCountries);
        Logger.log(AdConfig.class.getSimpleName(), "loadConfig: vl=" + vlCacheCountries + " banned="
                + bannedProxyCountries + " target=" + adCountryCodes + " excluded=" + vpnExcludedCountries);
    }

    /** A remote country list in upper case, as the country checks compare; none keeps the default. */
    private static Set<String> countries(String remote, Set<String> defaults) {
        if (TextUtils.isEmpty(remote)) {
            return defaults;
        }
        Set<String> set = new HashSet<>();
        for (Object code : RemoteConfigLoader.splitList(remote)) {
            set.add(((String) code).trim().toUpperCase(Locale.US));
        }
        return set;
    }

    public long failRetryGap() {
        return failRetryGap;
    }

    public long successRetryGap() {
        return successRetryGap;
    }

    public long getAdShowCap() {
        return adShowCap;
    }

    public long getAdClickCap() {
        return adClickCap;
    }

    /** Wait for an ad on connect to non-VL servers. */
    public long getAdWaitTimeSecond() {
        return adWaitTimeSecond;
    }

    /** Wait for an ad on connect to VL, VL-X and VL-R servers. */
    public long getAdWaitTimeSeconds() {
        return adWaitTimeSecondsVl;
    }

    public long getAdReqAllGap() {
        return adReqAllGap;
    }

    public long getAdShowInterval() {
        return adShowInterval;
    }

    public long getAdActiveIntervalTarget() {
        return adActiveIntervalTarget;
    }

    public boolean isNormalAdDisabled() {
        return normalAdDisabled;
    }

    public boolean isHeartAnimDisabled() {
        return heartAnimDisabled;
    }

    /** Whether the splash screen opens the payment screen first. */
    public boolean shouldPromptOnSettingsOpen(Context context) {
        return promptOnSettingsOpen;
    }

    /** Whether the report screen after a disconnect prompts for payment. */
    public boolean shouldPromptAfterDisconnect(Context context) {
        return promptAfterDisconnect;
    }

    public Set<String> getBannedProxyCountries() {
        return bannedProxyCountries;
    }

    public Set<String> getVpnExcludedCountries() {
        return vpnExcludedCountries;
    }

    public Set<String> getAdCountryCodes() {
        return adCountryCodes;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getCountryCodes() {
        return countryCodes;
    }

    public long getMaxServerCount() {
        return maxServerCount;
    }

    public double getReconnectRatio() {
        return reconnectRatio;
    }

    public double getSmartQueueRatio() {
        return smartQueueRatio;
    }

    public Set<String> getVlCacheCountries() {
        return vlCacheCountries;
    }

    public String getFixCache() {
        return fixCache;
    }

    public String getFixCacheVl() {
        return fixCacheVl;
    }
}
