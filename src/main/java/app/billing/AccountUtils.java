/*
 * Stores, restores and clears a purchased plan's expiry in shared preferences, and formats billing
 * periods for display. saveAccount builds "p=<productId>&es=<expiry millis>", passes it through
 * SignUtils.getEData and stores the result under "account". restoreAccount reads that key back,
 * passes it through SignUtils.getDData and sets ServerManager's key to the product id while the
 * expiry is still ahead.
 */
package app.billing;

import android.content.Context;
import android.text.TextUtils;

import com.fenrivel.halovpnpro.R;

import app.logging.Logger;

import paystate.PayData;

import org.strongswan.android.utils.SignUtils;

import app.servers.ServerManager;

import app.util.StringUtils;

import app.base.Preferences;

import app.prefs.SharedPrefs;

public abstract class AccountUtils {

    public static void saveAccount(Context c, PayData data) {
        Preferences prefs = new SharedPrefs(c);

        // expiresAt is 0 when unknown (Play gives none), so the term then counts from now.
        long expires2 = Math.max(data.expiresAt - System.currentTimeMillis(), 0L);

        // Term added per product, in milliseconds. one_week_v2 gets 24*60*60*1000*8, which is
        // eight days; one_year_v2 and every other id each get a fixed constant.
        long newExtend;

        if ("one_year_v2".equals(data.productId)) {
            newExtend = 31622400000L;
        } else if ("one_week_v2".equals(data.productId)) {
            newExtend = 24 * 60 * 60 * 1000 * 8L;
        } else {
            newExtend = 2678400000L;
        }

        // When expiresAt is ahead of now, this works out to expiresAt + term, so the current
        // period is extended. When expiresAt is past or 0, it is now + term.
        long newExpires2 = expires2 + System.currentTimeMillis() + newExtend;
        String param = "p=" + data.productId + "&es=" + newExpires2;
        String key = SignUtils.getEData(param);

        prefs.putString("account", key);

        prefs.commitChanges();
    }

    public static void clearAccount(Context c) {
        SharedPrefs prefs = new SharedPrefs(c);
        prefs.putString("account", "");
    }

    public static String formatPeriod(Context c, String period) {

        if (TextUtils.isEmpty(period)) return "";

        if ("P1W".equals(period)) {
            return c.getString(R.string.pay_week);
        } else if ("P1M".equals(period)) {
            return c.getString(R.string.pay_month);
        } else if ("P1Y".equals(period) || "P12M".equals(period)) {
            return c.getString(R.string.pay_year);
        } else if (period.startsWith("P") && period.endsWith("M")) {

            int months;

            try {
                // "P6M" gives 6 and the plural months string. "PXM" or "PM" fail to parse and fall
                // back to 12.
                String num = period.substring(1, period.length() - 1);
                months = Integer.parseInt(num);
            } catch (Exception ex) {
                months = 12;
            }

            return months == 1 ? c.getString(R.string.pay_month) : c.getString(R.string.pay_months, months);
        }

        // Any other non-empty period, for example "P3D", is shown as 12 months.
        return c.getString(R.string.pay_months, 12);
    }

    public static void restoreAccount(Context c) {
        SharedPrefs prefs = new SharedPrefs(c);
        String old = prefs.getString("account");

        String param = SignUtils.getDData(old);

        try {
            if (!TextUtils.isEmpty(param)) {
                String[] params = param.split("&");
                // Exactly two fields are required, and each value is taken after its first "=". A
                // field with no "=" throws, and that exception is only logged.
                if (params.length == 2) {
                    String p = params[0].split("=")[1];

                    long es = StringUtils.toLong(params[1].split("=")[1]);

                    if (es > System.currentTimeMillis()) {
                        ServerManager.getInstance().key = p;
                    }
                }
            }

        } catch (Exception ex) {
            Logger.logError(ex);
        }
    }
}
