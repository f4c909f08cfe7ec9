/*
 * Static helpers that read device, locale, network and package facts through Android system
 * services, plus one that opens a web or store page. They share no state, and most turn absence or
 * failure into a fallback value such as "", 0, null or false instead of throwing.
 */
package app.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.os.ConfigurationCompat;

import app.logging.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public abstract class AndroidUtils {

    /**
     * Reads the asset as UTF-8 and joins its lines with no separator, so line breaks are lost. An
     * IOException ends reading silently and returns whatever was read so far, or "" if open
     * failed.
     */
    public static String readAsset(Context context, String file) {
        context.getAssets();

        StringBuffer sb = new StringBuffer();
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(context.getAssets().open(file), "UTF-8"));
            String temp = null;
            while ((temp = br.readLine()) != null) {
                sb.append(temp);
            }
        } catch (IOException ignore) {
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException ignore) {
                }
            }
        }
        return sb.toString();
    }

    /**
     * Returns the SIM country upper-cased with the default locale only when it is exactly two
     * characters, e.g. "us" gives "US". A missing service, a null code or any other length gives
     * "".
     */
    public static String getSimCountry(Context mContext) {
        TelephonyManager mTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (mTelephonyManager != null) {
            String CountryZipCode = mTelephonyManager.getSimCountryIso();
            if (CountryZipCode != null && CountryZipCode.length() == 2) {
                return CountryZipCode.toUpperCase();
            } else {
                return "";
            }
        } else {
            return "";
        }
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * Walks interfaces and their addresses in enumeration order and returns the first non-loopback
     * address, which may be IPv4 or IPv6 and may belong to any interface; no match or any
     * exception gives "".
     */
    public static String getLocalIp() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface networkInterface : interfaces) {
                List<InetAddress> addresses = Collections.list(networkInterface.getInetAddresses());
                for (InetAddress address : addresses) {
                    if (!address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception ex) {
            Logger.debug("Exception", ex.toString());
        }
        return "";
    }

    /**
     * Uses the first locale of the system configuration, or the JVM default if that lookup throws,
     * and returns its country upper-cased, or "" when the locale has none.
     */
    public static String getCountryCode() {
        Locale locale;
        try {
            locale = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0);
        } catch (Exception e) {
            locale = Locale.getDefault();
        }
        String country = locale.getCountry();
        if (TextUtils.isEmpty(country)) {
            country = "";
        }
        country = country.toUpperCase();
        return country;
    }

    /**
     * Returns the name of the running process with this pid, or null when the list is null or no
     * entry matches.
     */
    public static String getProcessName(Context cxt, int pid) {
        ActivityManager am = (ActivityManager) cxt.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> lists = am.getRunningAppProcesses();
        if (lists == null) {
            return null;
        }
        for (ActivityManager.RunningAppProcessInfo info : lists) {
            if (info.pid == pid) {
                return info.processName;
            }
        }
        return null;
    }

    /**
     * Unlike getSimCountry, this keeps codes of any length and upper-cases with Locale.US, so the
     * result does not depend on the default locale; an empty or null code gives "".
     */
    public static String getSimCountryUpper(Context context) {
        TelephonyManager phone = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String countryCode = phone.getSimCountryIso();
        if (TextUtils.isEmpty(countryCode)) {
            countryCode = "";
        }
        countryCode = countryCode.toUpperCase(Locale.US);
        return countryCode;
    }

    public static int getVersionCode(Context cxt) {
        try {
            PackageInfo packageinfo = cxt.getPackageManager()
                    .getPackageInfo(cxt.getPackageName(), 0);
            return packageinfo.versionCode;
        } catch (Exception e) {
            Logger.debug("Exception", e.toString());
        }
        return 0;
    }

    public static String getVersionName(Context cxt) {
        try {
            PackageInfo info = cxt.getPackageManager()
                    .getPackageInfo(cxt.getPackageName(), 0);
            return info.versionName;
        } catch (Exception e) {
            Logger.debug("Exception", e.toString());
        }
        return "";
    }

    /**
     * A null url does nothing. A value starting with "http" (so https too) opens directly; any
     * other value is treated as a package id and shown through the market scheme, or through the
     * store's web page if no app handles that scheme.
     */
    public static void openUrlOrStore(Context context, String url) {
        if (url != null) {
            if (url.startsWith("http")) {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } else {
                try {
                    //launch play store
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + url)));
                } catch (android.content.ActivityNotFoundException anfe) {
                    //open in browser
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + url)));
                }
            }
        }
    }

    /**
     * An Activity counts as alive only while not destroyed, an Application always counts, and any
     * other Context type, such as a Service, returns false.
     */
    public static boolean isContextAlive(Context context) {
        if (context == null) {
            return false;
        }

        // Activity
        if (context instanceof Activity) {
            Activity activity = ((Activity) context);
            return !activity.isDestroyed();
        }

        // Application
        if (context instanceof Application) {
            return true;
        }

        return false;
    }

    /**
     * Returns true if any current network has the VPN transport; a network whose capabilities
     * lookup throws or returns null is skipped.
     */
    public static boolean isVpnOn(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        Network[] networks = connectivityManager.getAllNetworks();
        boolean isAppProxyOn = false;

        Logger.debug("AndroidUtils", "Network count: "+networks.length);
        for (int i=0;i<networks.length; i++){
            NetworkCapabilities networkCapabilities = null;
            try{
                networkCapabilities = connectivityManager.getNetworkCapabilities(networks[i]);
            }catch (Exception e){}
            Logger.debug("AndroidUtils", "Network "+i+": "+networks[i].toString());

            if (networkCapabilities != null && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                Logger.debug("AndroidUtils", "VPN transport is: " + networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN));
                Logger.debug("AndroidUtils", "NOT_VPN capability is: " + networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN));
                isAppProxyOn = true;
            }
        }
        Logger.debug("AndroidUtils", "isAppProxyOn: "+isAppProxyOn);
        return isAppProxyOn;
    }
}
