// Stand-in for AppAuth (net.openid.appauth.AuthorizationServiceConfiguration).
package net.openid.appauth;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

/** The endpoints of an authorization server. */
public class AuthorizationServiceConfiguration {

    public final Uri authorizationEndpoint;
    public final Uri tokenEndpoint;
    public final Uri registrationEndpoint;
    public final Uri endSessionEndpoint;

    public AuthorizationServiceConfiguration(Uri authorizationEndpoint, Uri tokenEndpoint,
                                             Uri registrationEndpoint, Uri endSessionEndpoint) {
        this.authorizationEndpoint = authorizationEndpoint;
        this.tokenEndpoint = tokenEndpoint;
        this.registrationEndpoint = registrationEndpoint;
        this.endSessionEndpoint = endSessionEndpoint;
    }

    /**
     * Reads the issuer's OpenID discovery document (issuer + /.well-known/openid-configuration)
     * on a background thread; the callback runs on the main looper.
     */
    public static void fetchFromIssuer(Uri openIdConnectIssuerUri, RetrieveConfigurationCallback callback) {
        Uri discoveryUri = openIdConnectIssuerUri.buildUpon()
                .appendPath(".well-known")
                .appendPath("openid-configuration")
                .build();
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            AuthorizationServiceConfiguration config = null;
            AuthorizationException ex = null;
            try {
                HttpURLConnection conn = AppAuthConfiguration.DEFAULT_CONNECTION_BUILDER.openConnection(discoveryUri);
                conn.setRequestMethod("GET");
                try (InputStream in = conn.getInputStream()) {
                    JSONObject doc = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    config = fromDiscoveryDoc(doc);
                }
            } catch (IOException e) {
                ex = AuthorizationException.fromTemplate(AuthorizationException.GeneralErrors.NETWORK_ERROR, e);
            } catch (JSONException e) {
                ex = AuthorizationException.fromTemplate(AuthorizationException.GeneralErrors.JSON_DESERIALIZATION_ERROR, e);
            } catch (IllegalArgumentException e) {
                ex = AuthorizationException.fromTemplate(AuthorizationException.GeneralErrors.INVALID_DISCOVERY_DOCUMENT, e);
            }
            AuthorizationServiceConfiguration result = config;
            AuthorizationException error = ex;
            main.post(() -> callback.onFetchConfigurationCompleted(result, error));
        }).start();
    }

    private static AuthorizationServiceConfiguration fromDiscoveryDoc(JSONObject doc) {
        String auth = doc.optString("authorization_endpoint", null);
        String token = doc.optString("token_endpoint", null);
        if (auth == null || token == null) {
            throw new IllegalArgumentException("Discovery document lacks authorization_endpoint or token_endpoint");
        }
        return new AuthorizationServiceConfiguration(Uri.parse(auth), Uri.parse(token),
                parseOpt(doc.optString("registration_endpoint", null)),
                parseOpt(doc.optString("end_session_endpoint", null)));
    }

    private static Uri parseOpt(String s) {
        return s == null ? null : Uri.parse(s);
    }

    public static AuthorizationServiceConfiguration fromJson(String json) throws JSONException {
        return fromJson(new JSONObject(json));
    }

    static AuthorizationServiceConfiguration fromJson(JSONObject o) throws JSONException {
        return new AuthorizationServiceConfiguration(
                Uri.parse(o.getString("authorizationEndpoint")),
                Uri.parse(o.getString("tokenEndpoint")),
                parseOpt(o.optString("registrationEndpoint", null)),
                parseOpt(o.optString("endSessionEndpoint", null)));
    }

    public JSONObject toJson() {
        JSONObject o = new JSONObject();
        try {
            o.put("authorizationEndpoint", authorizationEndpoint.toString());
            o.put("tokenEndpoint", tokenEndpoint.toString());
            o.putOpt("registrationEndpoint", registrationEndpoint == null ? null : registrationEndpoint.toString());
            o.putOpt("endSessionEndpoint", endSessionEndpoint == null ? null : endSessionEndpoint.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return o;
    }

    public String toJsonString() {
        return toJson().toString();
    }

    /** Receives a fetched configuration, or the error. */
    public interface RetrieveConfigurationCallback {
        void onFetchConfigurationCompleted(AuthorizationServiceConfiguration serviceConfiguration,
                                           AuthorizationException ex);
    }
}
