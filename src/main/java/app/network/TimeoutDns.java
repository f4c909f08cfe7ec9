/*
 * Resolves a hostname with InetAddress.getAllByName on a new thread and waits at most the
 * configured timeout for the answer, so a stalled system resolver cannot hold the caller longer
 * than that. Any failure, whether a timeout, an interruption or a resolver error, reaches the
 * caller as an UnknownHostException carrying the original exception as its cause.
 */
package app.network;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import okhttp3.Dns;

/**
 * DNS resolver with configurable timeout.
 */
public class TimeoutDns implements Dns {
    public long timeout;
    public TimeUnit timeUnit;

    public TimeoutDns(long timeout, TimeUnit timeUnit) {
        this.timeout = timeout;
        this.timeUnit = timeUnit;
    }

    @Override
    public List<InetAddress> lookup(final String hostname) throws UnknownHostException {

        if (hostname == null) {
            throw new UnknownHostException("hostname == null");
        }

        FutureTask<List<InetAddress>> futureTask = new FutureTask<List<InetAddress>>(new Callable<List<InetAddress>>() {
            @Override
            public List<InetAddress> call() throws UnknownHostException {
                return Arrays.asList(InetAddress.getAllByName(hostname));
            }
        });

        try {
            // A lookup that times out is not stopped; its thread keeps running and the result it
            // produces later is discarded.
            new Thread(futureTask).start();
            return futureTask.get(timeout, timeUnit);
        } catch (Exception e) {
            UnknownHostException unknownHostException = new UnknownHostException("Broken system behaviour for dns lookup of " + hostname);
            unknownHostException.initCause(e);
            throw unknownHostException;
        }
    }
}
