// Stand-in for AppAuth (net.openid.appauth.TokenResponse).
package net.openid.appauth;

import org.json.JSONException;
import org.json.JSONObject;

/** The token endpoint's answer. */
public class TokenResponse {

    public final String tokenType;
    public final String accessToken;
    /** Absolute expiry time in ms, or null when the server gave none. */
    public final Long accessTokenExpirationTime;
    public final String idToken;
    public final String refreshToken;
    public final String scope;

    TokenResponse(String tokenType, String accessToken, Long accessTokenExpirationTime,
                  String idToken, String refreshToken, String scope) {
        this.tokenType = tokenType;
        this.accessToken = accessToken;
        this.accessTokenExpirationTime = accessTokenExpirationTime;
        this.idToken = idToken;
        this.refreshToken = refreshToken;
        this.scope = scope;
    }

    /** Reads the token endpoint's JSON; expires_in counts from now. */
    static TokenResponse fromServerJson(JSONObject o) throws JSONException {
        Long expiresAt = o.has("expires_in") ? System.currentTimeMillis() + o.getLong("expires_in") * 1000L : null;
        return new TokenResponse(o.optString("token_type", null), o.getString("access_token"),
                expiresAt, o.optString("id_token", null), o.optString("refresh_token", null),
                o.optString("scope", null));
    }

    public JSONObject jsonSerialize() {
        JSONObject o = new JSONObject();
        try {
            o.putOpt("token_type", tokenType);
            o.putOpt("access_token", accessToken);
            o.putOpt("expires_at", accessTokenExpirationTime);
            o.putOpt("id_token", idToken);
            o.putOpt("refresh_token", refreshToken);
            o.putOpt("scope", scope);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return o;
    }

    static TokenResponse jsonDeserialize(JSONObject o) {
        return new TokenResponse(o.optString("token_type", null), o.optString("access_token", null),
                o.has("expires_at") ? o.optLong("expires_at") : null, o.optString("id_token", null),
                o.optString("refresh_token", null), o.optString("scope", null));
    }
}
