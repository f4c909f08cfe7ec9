// Stand-in for AppAuth (net.openid.appauth.AuthState).
package net.openid.appauth;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** The tokens and last responses of one sign-in, refreshed on demand. */
public class AuthState {

    /** A token counts as expired this long before its expiry time. */
    private static final long EXPIRY_TIME_TOLERANCE_MS = 60000L;

    private AuthorizationResponse lastAuthorizationResponse;
    private TokenResponse lastTokenResponse;
    private String refreshToken;
    private AuthorizationException authorizationException;
    private boolean needsTokenRefreshOverride;
    /** Actions waiting for a refresh in flight; null when none is. */
    private List<AuthStateAction> pendingActions;

    public AuthState() {
    }

    public boolean isAuthorized() {
        return authorizationException == null && (getAccessToken() != null || getIdToken() != null);
    }

    /**
     * Unlike AppAuth's getAccessToken, this never falls back to an access token carried by the
     * last authorization response, so with no token response it is always null.
     */
    public String getAccessToken() {
        if (authorizationException != null || lastTokenResponse == null) {
            return null;
        }
        return lastTokenResponse.accessToken;
    }

    public String getIdToken() {
        if (authorizationException != null || lastTokenResponse == null) {
            return null;
        }
        return lastTokenResponse.idToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setNeedsTokenRefresh(boolean needsTokenRefresh) {
        needsTokenRefreshOverride = needsTokenRefresh;
    }

    public boolean getNeedsTokenRefresh() {
        if (needsTokenRefreshOverride) {
            return true;
        }
        if (lastTokenResponse == null || lastTokenResponse.accessTokenExpirationTime == null) {
            return getAccessToken() == null;
        }
        return lastTokenResponse.accessTokenExpirationTime <= System.currentTimeMillis() + EXPIRY_TIME_TOLERANCE_MS;
    }

    /** Records an authorization response; an authorization error ends the state's authorization. */
    public void update(AuthorizationResponse authResponse, AuthorizationException ex) {
        if (ex != null) {
            if (ex.type == AuthorizationException.TYPE_OAUTH_AUTHORIZATION_ERROR) {
                authorizationException = ex;
            }
            return;
        }
        lastAuthorizationResponse = authResponse;
        lastTokenResponse = null;
        refreshToken = null;
        authorizationException = null;
    }

    /** Records a token response; a token endpoint error ends the state's authorization. */
    public void update(TokenResponse tokenResponse, AuthorizationException ex) {
        if (ex != null) {
            if (ex.type == AuthorizationException.TYPE_OAUTH_TOKEN_ERROR) {
                authorizationException = ex;
            }
            return;
        }
        authorizationException = null;
        lastTokenResponse = tokenResponse;
        if (tokenResponse.refreshToken != null) {
            refreshToken = tokenResponse.refreshToken;
        }
    }

    /**
     * Runs the action with the current tokens, refreshing them first when they have expired or a
     * refresh was asked for. Actions that arrive while a refresh is in flight share its result.
     */
    public void performActionWithFreshTokens(AuthorizationService service, AuthStateAction action) {
        if (!getNeedsTokenRefresh()) {
            action.execute(getAccessToken(), getIdToken(), null);
            return;
        }
        if (refreshToken == null || lastAuthorizationResponse == null) {
            action.execute(null, null, new AuthorizationException(
                    AuthorizationException.TYPE_OAUTH_AUTHORIZATION_ERROR, 1008, null,
                    "No refresh token available and token have expired", null, null));
            return;
        }
        synchronized (this) {
            if (pendingActions != null) {
                pendingActions.add(action);
                return;
            }
            pendingActions = new ArrayList<>();
            pendingActions.add(action);
        }
        AuthorizationRequest request = lastAuthorizationResponse.request;
        TokenRequest refresh = new TokenRequest(request.configuration, request.clientId,
                TokenRequest.GRANT_TYPE_REFRESH_TOKEN, null, null, refreshToken);
        service.performTokenRequest(refresh, (response, ex) -> {
            update(response, ex);
            List<AuthStateAction> actions;
            synchronized (this) {
                actions = pendingActions;
                pendingActions = null;
            }
            // After a failed refresh each waiting action still gets whatever tokens the state
            // holds, which are not null when the error was not a token error. AppAuth passes null
            // tokens alongside the error.
            if (ex == null) {
                needsTokenRefreshOverride = false;
            }
            for (AuthStateAction a : actions) {
                a.execute(getAccessToken(), getIdToken(), ex);
            }
        });
    }

    public JSONObject jsonSerialize() {
        JSONObject o = new JSONObject();
        try {
            o.putOpt("refreshToken", refreshToken);
            if (lastAuthorizationResponse != null) {
                o.put("lastAuthorizationResponse", lastAuthorizationResponse.jsonSerialize());
            }
            if (lastTokenResponse != null) {
                o.put("lastTokenResponse", lastTokenResponse.jsonSerialize());
            }
            if (authorizationException != null) {
                o.put("authorizationException", authorizationException.toJson());
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return o;
    }

    public String jsonSerializeString() {
        return jsonSerialize().toString();
    }

    public static AuthState jsonDeserialize(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        AuthState state = new AuthState();
        state.refreshToken = o.optString("refreshToken", null);
        JSONObject auth = o.optJSONObject("lastAuthorizationResponse");
        if (auth != null) {
            state.lastAuthorizationResponse = AuthorizationResponse.jsonDeserialize(auth);
        }
        JSONObject token = o.optJSONObject("lastTokenResponse");
        if (token != null) {
            state.lastTokenResponse = TokenResponse.jsonDeserialize(token);
        }
        JSONObject ex = o.optJSONObject("authorizationException");
        if (ex != null) {
            state.authorizationException = AuthorizationException.fromJson(ex.toString());
        }
        return state;
    }

    /** Receives fresh tokens, or the error that kept them from being refreshed. */
    public interface AuthStateAction {
        void execute(String accessToken, String idToken, AuthorizationException ex);
    }
}
