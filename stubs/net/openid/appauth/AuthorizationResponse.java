// Stand-in for AppAuth (net.openid.appauth.AuthorizationResponse).
package net.openid.appauth;

import android.content.Intent;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

/** The authorization server's answer to an authorization request, read from its redirect. */
public class AuthorizationResponse {

    /** The intent extra that carries the response back from the authorization flow. */
    public static final String EXTRA_RESPONSE = "net.openid.appauth.AuthorizationResponse";

    public final AuthorizationRequest request;
    public final String state;
    public final String authorizationCode;

    AuthorizationResponse(AuthorizationRequest request, String state, String authorizationCode) {
        this.request = request;
        this.state = state;
        this.authorizationCode = authorizationCode;
    }

    /** The response of an authorization flow's result intent, or null. */
    public static AuthorizationResponse fromIntent(Intent dataIntent) {
        if (dataIntent == null || !dataIntent.hasExtra(EXTRA_RESPONSE)) {
            return null;
        }
        try {
            return jsonDeserialize(dataIntent.getStringExtra(EXTRA_RESPONSE));
        } catch (JSONException e) {
            throw new IllegalArgumentException("Intent contains malformed auth response", e);
        }
    }

    /** The request that exchanges this response's code for tokens. */
    public TokenRequest createTokenExchangeRequest() {
        if (authorizationCode == null) {
            throw new IllegalStateException("authorizationCode not available for exchange request");
        }
        return new TokenRequest(request.configuration, request.clientId, TokenRequest.GRANT_TYPE_AUTHORIZATION_CODE,
                request.redirectUri, authorizationCode, null);
    }

    public JSONObject jsonSerialize() {
        JSONObject o = new JSONObject();
        try {
            o.put("request", request.jsonSerialize());
            o.putOpt("state", state);
            o.putOpt("code", authorizationCode);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return o;
    }

    public String jsonSerializeString() {
        return jsonSerialize().toString();
    }

    public static AuthorizationResponse jsonDeserialize(String json) throws JSONException {
        return jsonDeserialize(new JSONObject(json));
    }

    static AuthorizationResponse jsonDeserialize(JSONObject o) throws JSONException {
        return new AuthorizationResponse(AuthorizationRequest.jsonDeserialize(o.getJSONObject("request")),
                o.optString("state", null), o.optString("code", null));
    }

    /** The result intent that carries this response, as the authorization flow returns it. */
    public Intent toIntent() {
        Intent data = new Intent();
        data.putExtra(EXTRA_RESPONSE, jsonSerializeString());
        return data;
    }

    /** Builds a response. */
    public static final class Builder {
        private final AuthorizationRequest request;
        private String state;
        private String authorizationCode;

        public Builder(AuthorizationRequest request) {
            this.request = request;
        }

        /** Reads the code and state from the redirect URI. */
        public Builder fromUri(Uri uri) {
            state = uri.getQueryParameter("state");
            authorizationCode = uri.getQueryParameter("code");
            return this;
        }

        public AuthorizationResponse build() {
            return new AuthorizationResponse(request, state, authorizationCode);
        }
    }
}
