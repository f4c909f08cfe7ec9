package report;

import android.content.Context;

import com.fenrivel.halovpnpro.http.core.HttpMethods;
import com.fenrivel.halovpnpro.ui.model.HaloServerRemote;

import java.util.HashMap;

import app.api.result.ApiResult;
import app.context.AppContext;
import app.prefs.SharedPrefs;
import app.servers.ServerManager;
import app.util.GsonUtils;
import listener.PullToRefreshListener;
import network.request.HttpRequest;
import paystate.PayData;
import parser.ResponseParser;

/**
 * Client of the app's own API (host from AppContext): fetches the remote server config and
 * reports purchases; also keeps a local record of each purchase.
 */
public final class PaymentReporter {

    /** Remote server config; data is a HaloServerRemote. */
    public static final String PATH_REMOTE = "api/v1/remote-config";
    /** Purchase report (form POST). */
    public static final String PATH_REPORT = "api/v1/iap/google/report";

    private PaymentReporter() {
    }

    private static String baseUrl() {
        return "https://" + AppContext.get() + "/";
    }

    /** GETs the remote config; the listener's onSuccess gets the HaloServerRemote. */
    public static void requestRemote(Context context, PullToRefreshListener listener) {
        new HttpRequest(context, baseUrl(), PATH_REMOTE, new HashMap<String, String>())
                .setMethod(HttpMethods.GET)
                .setParser(new ResponseParser(HaloServerRemote.class))
                .setCallback(listener)
                .execute();
    }

    /** Reports one purchase to the server; listener may be null. */
    public static void report(Context context, PayData payData, PullToRefreshListener listener) {
        HashMap<String, String> params = new HashMap<>();
        params.put("productId", payData.productId);
        params.put("purchaseToken", payData.purchaseToken);
        params.put("orderId", payData.orderId);
        params.put("deviceId", ServerManager.getInstance().getServerKey());
        params.put("packageName", context.getPackageName());
        // A form field may not be null (Retrofit rejects it), so absent values are left out.
        params.values().removeIf(v -> v == null);
        new HttpRequest(context, baseUrl(), PATH_REPORT, params)
                .setMethod(HttpMethods.POST)
                .setCallback(listener)
                .execute();
    }

    /** Keeps the purchase in prefs under its token (no network); listener may be null. */
    public static void saveLocal(Context context, PayData payData, PullToRefreshListener listener) {
        new SharedPrefs(context).putString("pay_data_" + payData.purchaseToken, GsonUtils.toJson(payData));
        if (listener != null) {
            listener.onSuccess(payData, new ApiResult());
        }
    }
}
