// Stand-in for AppAuth (net.openid.appauth.AuthorizationRequest).
package net.openid.appauth;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** An OAuth authorization request. */
public class AuthorizationRequest {

    public final AuthorizationServiceConfiguration configuration;
    public final String clientId;
    public final String responseType;
    public final Uri redirectUri;
    public final String scope;
    public final String state;
    public final String prompt;
    public final Map<String, String> additionalParameters;

    AuthorizationRequest(AuthorizationServiceConfiguration configuration, String clientId,
                         String responseType, Uri redirectUri, String scope, String state,
                         String prompt, Map<String, String> additionalParameters) {
        this.configuration = configuration;
        this.clientId = clientId;
        this.responseType = responseType;
        this.redirectUri = redirectUri;
        this.scope = scope;
        this.state = state;
        this.prompt = prompt;
        this.additionalParameters = Collections.unmodifiableMap(additionalParameters);
    }

    /** The authorization endpoint URI with the request's query parameters. */
    public Uri toUri() {
        Uri.Builder b = configuration.authorizationEndpoint.buildUpon()
                .appendQueryParameter("redirect_uri", redirectUri.toString())
                .appendQueryParameter("client_id", clientId)
                .appendQueryParameter("response_type", responseType);
        appendOpt(b, "state", state);
        appendOpt(b, "scope", scope);
        appendOpt(b, "prompt", prompt);
        for (Map.Entry<String, String> e : additionalParameters.entrySet()) {
            b.appendQueryParameter(e.getKey(), e.getValue());
        }
        return b.build();
    }

    private static void appendOpt(Uri.Builder b, String key, String value) {
        if (value != null) {
            b.appendQueryParameter(key, value);
        }
    }

    public JSONObject jsonSerialize() {
        JSONObject o = new JSONObject();
        try {
            o.put("configuration", configuration.toJson());
            o.put("clientId", clientId);
            o.put("responseType", responseType);
            o.put("redirectUri", redirectUri.toString());
            o.putOpt("scope", scope);
            o.putOpt("state", state);
            o.putOpt("prompt", prompt);
            o.put("additionalParameters", new JSONObject(additionalParameters));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return o;
    }

    public String jsonSerializeString() {
        return jsonSerialize().toString();
    }

    public static AuthorizationRequest jsonDeserialize(String json) throws JSONException {
        return jsonDeserialize(new JSONObject(json));
    }

    static AuthorizationRequest jsonDeserialize(JSONObject o) throws JSONException {
        Map<String, String> params = new HashMap<>();
        JSONObject p = o.optJSONObject("additionalParameters");
        if (p != null) {
            for (Iterator<String> it = p.keys(); it.hasNext(); ) {
                String key = it.next();
                params.put(key, p.getString(key));
            }
        }
        return new AuthorizationRequest(
                AuthorizationServiceConfiguration.fromJson(o.getJSONObject("configuration")),
                o.getString("clientId"), o.getString("responseType"),
                Uri.parse(o.getString("redirectUri")), o.optString("scope", null),
                o.optString("state", null), o.optString("prompt", null), params);
    }

    /** Builds a request. */
    public static final class Builder {
        private final AuthorizationServiceConfiguration configuration;
        private final String clientId;
        private final String responseType;
        private final Uri redirectUri;
        private String scope;
        private String state;
        private String prompt;
        private Map<String, String> additionalParameters = new HashMap<>();

        /**
         * AppAuth's builder checks these arguments for null and empty values, and by default sets
         * a random state and PKCE code verifier. This one checks nothing, leaves state null until
         * setState, and toUri sends no code_challenge.
         */
        public Builder(AuthorizationServiceConfiguration configuration, String clientId,
                       String responseType, Uri redirectUri) {
            this.configuration = configuration;
            this.clientId = clientId;
            this.responseType = responseType;
            this.redirectUri = redirectUri;
        }

        public Builder setScope(String scope) {
            this.scope = scope;
            return this;
        }

        public Builder setState(String state) {
            this.state = state;
            return this;
        }

        public Builder setPrompt(String prompt) {
            this.prompt = prompt;
            return this;
        }

        /**
         * Keys are copied without AppAuth's check, which throws IllegalArgumentException for a
         * built-in parameter such as client_id.
         */
        public Builder setAdditionalParameters(Map<String, String> additionalParameters) {
            this.additionalParameters = new HashMap<>(additionalParameters);
            return this;
        }

        public AuthorizationRequest build() {
            return new AuthorizationRequest(configuration, clientId, responseType, redirectUri,
                    scope, state, prompt, additionalParameters);
        }
    }
}
