/*
 * Receives the asynchronous outcome of one authorized request sent by MailApi.sendAuthorized and
 * turns it into a single ApiCallback result. On a 401 it clears the token cache and, unless this
 * is already the retry, asks MailApi to resend the kept builder once.
 */
package app.mail;

import android.content.Context;

import java.io.IOException;

import app.logging.Logger;
import app.mail.MailApi.ApiCallback;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

final class HttpCallback implements Callback {
    private final MailApi api;
    private final Request request;
    private final ApiCallback callback;
    private final boolean retried;
    private final Context context;
    private final Request.Builder builder;

    HttpCallback(MailApi api, Request request, ApiCallback callback, boolean retried, Context context, Request.Builder builder) {
        this.api = api;
        this.request = request;
        this.callback = callback;
        this.retried = retried;
        this.context = context;
        this.builder = builder;
    }

    /**
     * Transport failures carry no body, so only the exception message reaches the caller.
     */
    @Override
    public void onFailure(Call call, IOException e) {
        Logger.log("HaloMailApi", request.url() + " failed: " + e.getMessage());
        callback.onComplete(null, e.getMessage());
    }

    @Override
    public void onResponse(Call call, Response response) {
        // Try-with-resources closes the response; the body is read fully first so every later
        // branch can use it.
        try (Response r = response) {
            String body = r.body() != null ? r.body().string() : "";
            if (r.code() == 401) {
                TokenCache.getInstance().clear();
                // The retry flag caps replays at one; a second 401 falls through to the error
                // branch below.
                if (!retried) {
                    api.sendAuthorized(context, builder, callback, true);
                    return;
                }
            }
            if (!r.isSuccessful()) {
                Logger.log("HaloMailApi", request.url() + " http=" + r.code());
                callback.onComplete(null, MailApi.getErrorMessage(context, body, "HTTP " + r.code()));
                return;
            }
            MailApi.logRequestResult(request, r.code(), body);
            callback.onComplete(body, null);
        } catch (Exception e) {
            callback.onComplete(null, e.getMessage());
        }
    }
}
