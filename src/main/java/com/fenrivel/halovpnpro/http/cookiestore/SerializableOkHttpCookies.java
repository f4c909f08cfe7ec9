/*
 * Wraps an OkHttp Cookie for Java serialization. Both cookie fields are transient, so the custom
 * writeObject and readObject methods alone define the stored form: nine values written and read
 * back in one fixed order. Deserialization rebuilds a Cookie into decodedCookie and leaves the
 * final cookie field null, and getCookie() returns whichever of the two is set.
 */
package com.fenrivel.halovpnpro.http.cookiestore;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import okhttp3.Cookie;

public class SerializableOkHttpCookies implements Serializable {
    private static final long serialVersionUID = -8037134595332649387L;
    public transient final Cookie cookie;
    public transient Cookie decodedCookie;

    public SerializableOkHttpCookies(Cookie cookie) {
        this.cookie = cookie;
    }


    /**
     * The reads must match the order and types used by writeObject exactly, or later values are
     * read from the wrong positions.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException{
        String name = (String)in.readObject();
        String value = (String)in.readObject();
        long expiresAt = in.readLong();
        String domain = (String)in.readObject();
        String path = (String)in.readObject();
        boolean secure = in.readBoolean();
        boolean httpOnly = in.readBoolean();
        boolean hostOnly = in.readBoolean();
        boolean persistent = in.readBoolean();

        Cookie.Builder builder = new Cookie.Builder();
        builder = builder.name(name);
        builder =  builder.value(value);
        // An expiry is restored only for persistent cookies; the others are rebuilt as session
        // cookies.
        builder = persistent ? builder.expiresAt(expiresAt) : builder;
        // The host-only flag has no setter of its own, so it is restored by choosing between
        // hostOnlyDomain and domain.
        builder = hostOnly ? builder.hostOnlyDomain(domain) : builder.domain(domain);
        builder = builder.path(path);
        builder = secure ? builder.secure() : builder;
        builder = httpOnly ? builder.httpOnly() : builder;
        decodedCookie = builder.build();
    }

    /**
     * The cookie field must be set here, which holds for instances built with the constructor.
     */
    private void writeObject(ObjectOutputStream out) throws IOException{
        out.writeObject(cookie.name());
        out.writeObject(cookie.value());
        out.writeLong(cookie.expiresAt());
        out.writeObject(cookie.domain());
        out.writeObject(cookie.path());
        out.writeBoolean(cookie.secure());
        out.writeBoolean(cookie.httpOnly());
        out.writeBoolean(cookie.hostOnly());
        out.writeBoolean(cookie.persistent());
    }

    public Cookie getCookie(){
        return decodedCookie != null ? decodedCookie : cookie;
    }
}
