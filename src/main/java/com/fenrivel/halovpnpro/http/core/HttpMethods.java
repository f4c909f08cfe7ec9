/*
 * The HTTP request methods, with all() returning them in declaration order.
 */
package com.fenrivel.halovpnpro.http.core;

public enum HttpMethods {
    GET, HEAD, TRACE, OPTIONS, DELETE, PUT, POST, PATCH;

    public static HttpMethods[] all() {
        return new HttpMethods[] {
            GET, HEAD, TRACE, OPTIONS, DELETE, PUT, POST, PATCH
        };
    }
}
