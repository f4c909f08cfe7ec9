/*
 * A checked exception that carries only a message string.
 */
package com.fenrivel.halovpnpro.http.exception;

public class ServerHttpException extends Exception {
    public ServerHttpException(String msg) {
        super(msg);
    }
}
