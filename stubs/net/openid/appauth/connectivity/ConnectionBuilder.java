// Stand-in for AppAuth (net.openid.appauth.connectivity.ConnectionBuilder).
package net.openid.appauth.connectivity;

import android.net.Uri;

import java.io.IOException;
import java.net.HttpURLConnection;

/** Opens the HTTP connections AppAuth makes. */
public interface ConnectionBuilder {
    HttpURLConnection openConnection(Uri uri) throws IOException;
}
