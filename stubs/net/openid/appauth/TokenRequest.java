// Stand-in for AppAuth (net.openid.appauth.TokenRequest).
package net.openid.appauth;

import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

/** A request to the token endpoint: a code exchange or a refresh. */
public class TokenRequest {

    public static final String GRANT_TYPE_AUTHORIZATION_CODE = "authorization_code";
    public static final String GRANT_TYPE_REFRESH_TOKEN = "refresh_token";

    public final AuthorizationServiceConfiguration configuration;
    public final String clientId;
    public final String grantType;
    public final Uri redirectUri;
    public final String authorizationCode;
    public final String refreshToken;

    TokenRequest(AuthorizationServiceConfiguration configuration, String clientId, String grantType,
                 Uri redirectUri, String authorizationCode, String refreshToken) {
        this.configuration = configuration;
        this.clientId = clientId;
        this.grantType = grantType;
        this.redirectUri = redirectUri;
        this.authorizationCode = authorizationCode;
        this.refreshToken = refreshToken;
    }

    /** The form parameters sent to the token endpoint. */
    public Map<String, String> getRequestParameters() {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("grant_type", grantType);
        if (redirectUri != null) {
            params.put("redirect_uri", redirectUri.toString());
        }
        if (authorizationCode != null) {
            params.put("code", authorizationCode);
        }
        if (refreshToken != null) {
            params.put("refresh_token", refreshToken);
        }
        params.put("client_id", clientId);
        return params;
    }
}
