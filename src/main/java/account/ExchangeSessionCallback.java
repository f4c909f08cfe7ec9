/*
 * Turns the OkHttp reply to UserAuth.exchangeSession's request into a single
 * callback.onSessionTicket call. On success it passes the sessionTicket string from a 2xx JSON
 * body. On a network failure, a non-2xx status, a missing or empty ticket, or any parse error it
 * passes null.
 */
package account;

import android.text.TextUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

public class ExchangeSessionCallback implements Callback {
    public final UserAuth userAuth;
    public final UserAuth.SessionTicketCallback callback;

    public ExchangeSessionCallback(UserAuth userAuth, UserAuth.SessionTicketCallback callback) {
        this.userAuth = userAuth;
        this.callback = callback;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        UserAuth.logWarning("exchangeSession: 网络失败 " + e.getMessage());
        callback.onSessionTicket(null);
    }

    @Override
    public void onResponse(Call call, Response response) {
        // try-with-resources closes the response on every path, including when reading or parsing
        // the body throws into the catch below.
        try (Response resp = response) {
            if (resp.isSuccessful() && resp.body() != null) {
                String result = resp.body().string();
                JSONObject json = new JSONObject(result);
                // optString would turn a JSON null into the text "null", so isNull is checked
                // first to keep that case a real null.
                String ticket = json.isNull("sessionTicket") ? null : json.optString("sessionTicket", null);
                if (TextUtils.isEmpty(ticket)) {
                    UserAuth.logWarning("exchangeSession: 响应缺 sessionTicket: " + result);
                    callback.onSessionTicket(null);
                } else {
                    UserAuth.logDebug("exchangeSession: 成功");
                    callback.onSessionTicket(ticket);
                }
            } else {
                UserAuth.logWarning("exchangeSession: code=" + resp.code());
                callback.onSessionTicket(null);
            }
        } catch (Exception e) {
            UserAuth.logWarning("exchangeSession: 解析失败 " + e.getMessage());
            callback.onSessionTicket(null);
        }
    }
}
