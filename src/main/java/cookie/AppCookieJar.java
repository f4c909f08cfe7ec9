/*
 * Keeps OkHttp cookies in memory and mirrors persistent ones into a private SharedPreferences
 * file, stored as Base64 of a serialized SerializableOkHttpCookies. In memory they sit in a map
 * from domain to cookies keyed by domain, path and name. The constructor reloads the file.
 * saveFromResponse writes to both stores, and loadForRequest removes expired cookies from both
 * while collecting those that match the URL. Both callbacks are synchronized on the jar.
 */
package cookie;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.fenrivel.halovpnpro.http.cookiestore.SerializableOkHttpCookies;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.logging.Logger;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * Cookie jar of the app's HTTP client. Cookies are kept per host in memory; persistent ones are
 * also saved (serialized through SerializableOkHttpCookies) in a private prefs file, so they
 * survive a restart. Expired cookies are dropped when read.
 */
public class AppCookieJar implements CookieJar {

    private static final String PREFS = "http_cookies";

    private final SharedPreferences prefs;
    /**
     * The outer key is cookie.domain(); the inner key is the string from key(), which is also used
     * as the prefs key.
     */
    private final Map<String, Map<String, Cookie>> cookies = new HashMap<>();

    public AppCookieJar(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            Cookie cookie = decode(String.valueOf(entry.getValue()));
            if (cookie != null) {
                // An entry that fails to decode is skipped and left in the file.
                hostCookies(cookie.domain()).put(key(cookie), cookie);
            }
        }
    }

    @Override
    public synchronized void saveFromResponse(HttpUrl url, List<Cookie> list) {
        SharedPreferences.Editor editor = prefs.edit();
        for (Cookie cookie : list) {
            String key = key(cookie);
            hostCookies(cookie.domain()).put(key, cookie);
            if (cookie.persistent()) {
                // A cookie with the same domain, path and name replaces the old one, both in
                // memory and in the file.
                editor.putString(key, encode(cookie));
            } else {
                // A session cookie stays in memory only, and any saved copy under the same key is
                // removed, so it is gone after a restart.
                editor.remove(key);
            }
        }
        editor.apply();
    }

    @Override
    public synchronized List<Cookie> loadForRequest(HttpUrl url) {
        List<Cookie> result = new ArrayList<>();
        long now = System.currentTimeMillis();
        SharedPreferences.Editor editor = prefs.edit();
        // Every domain is scanned, not just the URL's host; cookie.matches does the domain, path
        // and scheme check.
        for (Map<String, Cookie> byName : cookies.values()) {
            Iterator<Map.Entry<String, Cookie>> it = byName.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, Cookie> entry = it.next();
                Cookie cookie = entry.getValue();
                // Expired cookies are removed from memory and from the file on the first request
                // after they lapse, whatever URL that request is for.
                if (cookie.expiresAt() < now) {
                    it.remove();
                    editor.remove(entry.getKey());
                } else if (cookie.matches(url)) {
                    result.add(cookie);
                }
            }
        }
        editor.apply();
        return result;
    }

    private Map<String, Cookie> hostCookies(String domain) {
        Map<String, Cookie> map = cookies.get(domain);
        if (map == null) {
            map = new HashMap<>();
            cookies.put(domain, map);
        }
        return map;
    }

    private static String key(Cookie cookie) {
        // Two cookies with the same name but different paths get different keys, so both are kept.
        return cookie.domain() + "|" + cookie.path() + "|" + cookie.name();
    }

    private static String encode(Cookie cookie) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(new SerializableOkHttpCookies(cookie));
        } catch (IOException e) {
            Logger.log("AppCookieJar", "encode failed " + e);
            // On failure "" is stored; at the next start decode fails on it and returns null, so
            // the cookie is not reloaded.
            return "";
        }
        return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
    }

    private static Cookie decode(String text) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(text, Base64.NO_WRAP)))) {
            return ((SerializableOkHttpCookies) in.readObject()).getCookie();
        } catch (Exception e) {
            Logger.log("AppCookieJar", "decode failed " + e);
            return null;
        }
    }
}
