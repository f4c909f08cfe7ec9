package app.servers;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Ad state around a connection, shared through ServerManager.getStats().
 */
public class ConnectionStats {
    public final AtomicBoolean active = new AtomicBoolean(false);
    /**
     * True while an ad is being loaded or shown.
     */
    public final AtomicBoolean adShowing = new AtomicBoolean(false);
    public final AtomicBoolean adShown = new AtomicBoolean(false);
    /**
     * When the last ad was shown, in epoch milliseconds.
     */
    public final AtomicLong lastAdTime = new AtomicLong(0L);
}
