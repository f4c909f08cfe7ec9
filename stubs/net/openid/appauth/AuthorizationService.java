// Stand-in for AppAuth (net.openid.appauth.AuthorizationService): opens the authorization page
// in the browser and makes token requests to the configured token endpoint over HTTP.
package net.openid.appauth;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.browser.customtabs.CustomTabsIntent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** Runs the authorization flow and token requests. */
public class AuthorizationService {

    /** The intent extra that holds the request of a launched authorization flow. */
    public static final String KEY_AUTH_REQUEST = "authRequest";

    private final Context context;
    private final AppAuthConfiguration clientConfiguration;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public AuthorizationService(Context context, AppAuthConfiguration clientConfiguration) {
        this.context = context;
        this.clientConfiguration = clientConfiguration;
    }

    /**
     * This stub ignores the URIs and returns a bare builder, unlike AppAuth, which ties the
     * builder to a warmed-up Custom Tabs session that may prefetch them.
     */
    public CustomTabsIntent.Builder createCustomTabsIntentBuilder(Uri... possibleUris) {
        return new CustomTabsIntent.Builder();
    }

    /**
     * The intent that opens the authorization page in the browser. The redirect comes back as a
     * result intent read by AuthorizationResponse.fromIntent / AuthorizationException.fromIntent.
     */
    public Intent getAuthorizationRequestIntent(AuthorizationRequest request, CustomTabsIntent customTabsIntent) {
        // This stub builds a plain ACTION_VIEW intent for the authorization URI and ignores the
        // Custom Tabs intent. AppAuth instead returns an intent for its own management activity,
        // which opens the page in a Custom Tab and delivers the redirect.
        Intent intent = new Intent(Intent.ACTION_VIEW, request.toUri());
        intent.putExtra(KEY_AUTH_REQUEST, request.jsonSerializeString());
        return intent;
    }

    /** Posts the request to the token endpoint on a background thread; answers on the main looper. */
    public void performTokenRequest(TokenRequest request, TokenResponseCallback callback) {
        new Thread(() -> {
            TokenResponse response = null;
            AuthorizationException ex = null;
            try {
                JSONObject json = post(request);
                if (json.has("error")) {
                    String error = json.getString("error");
                    String uri = json.optString("error_uri", null);
                    ex = AuthorizationException.fromOAuthTemplate(
                            AuthorizationException.TokenRequestErrors.byString(error), error,
                            json.optString("error_description", null), uri == null ? null : Uri.parse(uri));
                } else {
                    response = TokenResponse.fromServerJson(json);
                }
            } catch (IOException e) {
                ex = AuthorizationException.fromTemplate(AuthorizationException.GeneralErrors.NETWORK_ERROR, e);
            } catch (JSONException e) {
                ex = AuthorizationException.fromTemplate(AuthorizationException.GeneralErrors.JSON_DESERIALIZATION_ERROR, e);
            }
            TokenResponse result = response;
            AuthorizationException error = ex;
            mainHandler.post(() -> callback.onTokenRequestCompleted(result, error));
        }).start();
    }

    private JSONObject post(TokenRequest request) throws IOException, JSONException {
        HttpURLConnection conn = clientConfiguration.connectionBuilder.openConnection(request.configuration.tokenEndpoint);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        conn.setRequestProperty("Accept", "application/json");
        conn.setDoOutput(true);
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> e : request.getRequestParameters().entrySet()) {
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(e.getValue(), "UTF-8"));
        }
        try (OutputStream out = conn.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        int code = conn.getResponseCode();
        InputStream in = code >= 200 && code < 300 ? conn.getInputStream() : conn.getErrorStream();
        if (in == null) {
            throw new IOException("HTTP " + code);
        }
        try (InputStream body = in) {
            return new JSONObject(new String(body.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Receives a token response, or the error. */
    public interface TokenResponseCallback {
        void onTokenRequestCompleted(TokenResponse response, AuthorizationException ex);
    }
}
