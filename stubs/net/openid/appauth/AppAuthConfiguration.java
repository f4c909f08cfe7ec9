// Stand-in for AppAuth (net.openid.appauth.AppAuthConfiguration).
package net.openid.appauth;

import android.net.Uri;

import net.openid.appauth.connectivity.ConnectionBuilder;

import java.net.HttpURLConnection;
import java.net.URL;

/** How an AuthorizationService connects. */
public class AppAuthConfiguration {
    /** A plain connection to the URI. */
    static final ConnectionBuilder DEFAULT_CONNECTION_BUILDER =
            (Uri uri) -> (HttpURLConnection) new URL(uri.toString()).openConnection();

    final ConnectionBuilder connectionBuilder;

    AppAuthConfiguration(ConnectionBuilder connectionBuilder) {
        this.connectionBuilder = connectionBuilder;
    }

    /** Builds a configuration. */
    public static class Builder {
        private ConnectionBuilder connectionBuilder = DEFAULT_CONNECTION_BUILDER;

        public Builder setConnectionBuilder(ConnectionBuilder connectionBuilder) {
            this.connectionBuilder = connectionBuilder;
            return this;
        }

        public AppAuthConfiguration build() {
            return new AppAuthConfiguration(connectionBuilder);
        }
    }
}
