// Stand-in for AppAuth (net.openid.appauth.AuthorizationException).
package net.openid.appauth;

import android.content.Intent;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

/** An error of the authorization flow or of a token request. */
public class AuthorizationException extends Exception {

    /** The intent extra that carries an error back from the authorization flow. */
    public static final String EXTRA_EXCEPTION = "net.openid.appauth.AuthorizationException";

    public static final int TYPE_GENERAL_ERROR = 0;
    public static final int TYPE_OAUTH_AUTHORIZATION_ERROR = 1;
    public static final int TYPE_OAUTH_TOKEN_ERROR = 2;

    /**
     * This stub has no equals override, so two errors compare by identity. AppAuth's equals
     * matches on type and code.
     */
    public final int type;
    public final int code;
    public final String error;
    public final String errorDescription;
    public final Uri errorUri;

    public AuthorizationException(int type, int code, String error, String errorDescription,
                                  Uri errorUri, Throwable rootCause) {
        super(errorDescription, rootCause);
        this.type = type;
        this.code = code;
        this.error = error;
        this.errorDescription = errorDescription;
        this.errorUri = errorUri;
    }

    /** The error of an authorization flow's result intent, or null. */
    public static AuthorizationException fromIntent(Intent data) {
        if (data == null || !data.hasExtra(EXTRA_EXCEPTION)) {
            return null;
        }
        try {
            return fromJson(data.getStringExtra(EXTRA_EXCEPTION));
        } catch (JSONException e) {
            throw new IllegalArgumentException("Intent contains malformed exception data", e);
        }
    }

    public static AuthorizationException fromJson(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        String uri = o.optString("errorUri", null);
        return new AuthorizationException(o.getInt("type"), o.getInt("code"),
                o.optString("error", null), o.optString("errorDescription", null),
                uri == null ? null : Uri.parse(uri), null);
    }

    /** A copy of a template error with the server's own error text. */
    static AuthorizationException fromOAuthTemplate(AuthorizationException template, String error,
                                                    String errorDescription, Uri errorUri) {
        return new AuthorizationException(template.type, template.code,
                error != null ? error : template.error,
                errorDescription != null ? errorDescription : template.errorDescription,
                errorUri != null ? errorUri : template.errorUri, null);
    }

    /** A copy of a template error caused by the given throwable. */
    static AuthorizationException fromTemplate(AuthorizationException template, Throwable rootCause) {
        return new AuthorizationException(template.type, template.code, template.error,
                template.errorDescription, template.errorUri, rootCause);
    }

    public JSONObject toJson() {
        JSONObject o = new JSONObject();
        try {
            o.put("type", type);
            o.put("code", code);
            o.putOpt("error", error);
            o.putOpt("errorDescription", errorDescription);
            o.putOpt("errorUri", errorUri == null ? null : errorUri.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return o;
    }

    public String toJsonString() {
        return toJson().toString();
    }

    /** The result intent that carries this error, as the authorization flow returns it. */
    public Intent toIntent() {
        Intent data = new Intent();
        data.putExtra(EXTRA_EXCEPTION, toJsonString());
        return data;
    }

    /** Errors not defined by OAuth. */
    public static final class GeneralErrors {
        /**
         * AppAuth defines more general errors, including the codes skipped here; this stub has
         * only these four.
         */
        public static final AuthorizationException INVALID_DISCOVERY_DOCUMENT =
                general(0, "Invalid discovery document");
        public static final AuthorizationException USER_CANCELED_AUTH_FLOW =
                general(1, "User cancelled flow");
        public static final AuthorizationException NETWORK_ERROR =
                general(3, "Network error");
        public static final AuthorizationException JSON_DESERIALIZATION_ERROR =
                general(5, "JSON deserialization error");

        private static AuthorizationException general(int code, String description) {
            return new AuthorizationException(TYPE_GENERAL_ERROR, code, null, description, null, null);
        }
    }

    /** The OAuth errors of the token endpoint. */
    public static final class TokenRequestErrors {
        public static final AuthorizationException INVALID_REQUEST = token(2000, "invalid_request");
        public static final AuthorizationException INVALID_CLIENT = token(2001, "invalid_client");
        public static final AuthorizationException INVALID_GRANT = token(2002, "invalid_grant");
        public static final AuthorizationException UNAUTHORIZED_CLIENT = token(2003, "unauthorized_client");
        public static final AuthorizationException UNSUPPORTED_GRANT_TYPE = token(2004, "unsupported_grant_type");
        public static final AuthorizationException INVALID_SCOPE = token(2005, "invalid_scope");
        /**
         * AppAuth also defines CLIENT_ERROR (code 2006, no error string), which this stub leaves
         * out.
         */
        public static final AuthorizationException OTHER = token(2007, null);

        private static AuthorizationException token(int code, String error) {
            return new AuthorizationException(TYPE_OAUTH_TOKEN_ERROR, code, error, null, null, null);
        }

        /** The template for an OAuth error string. */
        public static AuthorizationException byString(String error) {
            for (AuthorizationException e : new AuthorizationException[]{INVALID_REQUEST,
                    INVALID_CLIENT, INVALID_GRANT, UNAUTHORIZED_CLIENT, UNSUPPORTED_GRANT_TYPE,
                    INVALID_SCOPE}) {
                if (e.error.equals(error)) {
                    return e;
                }
            }
            return OTHER;
        }
    }
}
