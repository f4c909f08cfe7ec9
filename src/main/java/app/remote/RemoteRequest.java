/*
 * Turns one PaymentReporter.requestRemote call into RemoteConfigLoader.RemoteCallback events. A
 * successful result is cast to HaloServerRemote and passed to onSuccess, an error becomes
 * onFailure, and onStart is ignored. Each fetch issues a new request.
 */
package app.remote;

import android.content.Context;

import com.fenrivel.halovpnpro.ui.model.HaloServerRemote;

import app.logging.Logger;

import app.api.result.ApiResult;

import app.servers.ServerManager;

import app.util.VpnAnalytics;

import listener.PullToRefreshListener;

import report.PaymentReporter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class RemoteRequest {
    public Context context;
    public List pending = new ArrayList<>();
    public AtomicBoolean loading = new AtomicBoolean(false);

    public RemoteRequest(Context context) {
        this.context = context;
    }

    /**
     * The callback may be null, in which case only analytics and logging happen.
     */
    public void fetch(RemoteConfigLoader.RemoteCallback callback) {
        VpnAnalytics.logVpnRequestRemote();
        Logger.log(RemoteRequest.class.getSimpleName(), "RemoteRequest发起请求");
        PaymentReporter.requestRemote(this.context, new PullToRefreshListener() {
            @Override
            public void onSuccess(Object result, ApiResult apiResult) {
                // The listener's result must be a HaloServerRemote or this cast throws
                // ClassCastException.
                onRemoteLoaded((HaloServerRemote) result, apiResult);
            }

            @Override
            public void onStart(ApiResult apiResult) {
            }

            @Override
            public void onError(ApiResult apiResult, Throwable error) {
                Logger.log(RemoteRequest.class.getSimpleName(), "RemoteRequest error");
                if (callback != null) {
                    callback.onFailure();
                }
            }

            public void onRemoteLoaded(HaloServerRemote remote, ApiResult apiResult) {
                VpnAnalytics.logVpnRequestRemoteSuccess();
                // Reads apiResult.url, so the listener must pass a non-null ApiResult on success.
                Logger.log(ServerManager.class.getSimpleName(), apiResult.url);
                if (callback != null) {
                    callback.onSuccess(remote);
                }
            }
        });
    }
}
