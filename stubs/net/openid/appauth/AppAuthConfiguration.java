// Stand-in for AppAuth (net.openid.appauth.AppAuthConfiguration).
package net.openid.appauth;

import android.net.Uri;

import app.network.HostSetting;

import net.openid.appauth.connectivity.ConnectionBuilder;

import java.net.HttpURLConnection;
import java.net.URL;

/** How an AuthorizationService connects. */
public class AppAuthConfiguration {
    /** A plain connection to the URI (placeholder hosts go where the host setting says). */
    static final ConnectionBuilder DEFAULT_CONNECTION_BUILDER =
            (Uri uri) -> (HttpURLConnection) HostSetting.rewrite(new URL(uri.toString())).openConnection();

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
