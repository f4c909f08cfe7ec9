// Stand-in for com.google.firebase.perf.network.FirebasePerfUrlConnection (Firebase Performance): returns the connection unchanged.
package com.google.firebase.perf.network;

/**
 * Pass-through: no timing is recorded.
 */
public final class FirebasePerfUrlConnection {
    private FirebasePerfUrlConnection() {
    }

    public static Object instrument(Object connection) {
        return connection;
    }
}
