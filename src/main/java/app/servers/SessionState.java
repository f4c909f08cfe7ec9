package app.servers;

import com.fenrivel.halovpnpro.SwanApplication;
import com.fenrivel.halovpnpro.ui.model.SubscriptionInfo;
import app.event.NameValuePair;
import config.Launcher;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class SessionState {
    public static SessionState instance;
    public AtomicBoolean ready = new AtomicBoolean(true);
    public AtomicBoolean pending = new AtomicBoolean(false);
    public AtomicBoolean firstRun = new AtomicBoolean(true);
    public AtomicLong lastActiveTime = new AtomicLong(0L);
    public NameValuePair listener = null;
    public AtomicInteger count = new AtomicInteger(0);
    public Set bannedProxyCountries = new HashSet<>();
    public Set vpnExcludedCountries = new HashSet<>();
    public Set adCountryCodes = new HashSet<>();
    public AtomicLong lastCheckTime = new AtomicLong(0L);
    public AtomicLong snapshotTime = new AtomicLong(0L);
    public String host = "";
    public String protocol = "";
    public int port = 0;
    public SubscriptionInfo subscription;

    /**
     * Created on first call; later calls return the same object.
     */
    public static SessionState getInstance() {
        if (instance == null) {
            instance = new SessionState();
        }
        return instance;
    }

    public void refresh() {
        // The fields are reassigned, not filled in place, so anyone holding an earlier set keeps
        // the old contents.
        this.bannedProxyCountries = AdConfig.getInstance().getBannedProxyCountries();
        this.vpnExcludedCountries = AdConfig.getInstance().getVpnExcludedCountries();
        this.adCountryCodes = AdConfig.getInstance().getAdCountryCodes();
        new Launcher(SwanApplication.getAppContext()).start();
    }

    /**
     * Returns true once more than the configured interval (in seconds) has passed
     * since the last activity; false if no activity has been recorded.
     */
    public boolean isTimedOut() {
        // Zero marks "no activity", both initially and after reset(), so it is never read as a
        // timestamp.
        if (lastActiveTime.get() == 0L) {
            return false;
        }
        long lastActive = lastActiveTime.get();
        long now = System.currentTimeMillis();
        // The interval is in seconds, so it is scaled to milliseconds; 30 gives 30000 ms, and
        // exactly 30000 ms since activity is still not timed out.
        return (now - lastActive) > (AdConfig.getInstance().getAdActiveIntervalTarget() * 1000L);
    }

    /** Whether at least the given number of seconds has passed since the last check. */
    public boolean isIntervalElapsed(long seconds) {
        // While lastCheckTime is still 0, this is true for any realistic seconds, because the
        // current time in milliseconds far exceeds seconds * 1000.
        return System.currentTimeMillis() - lastCheckTime.get() >= 1000L * seconds;
    }

    public void reset() {
        lastActiveTime.set(0L);
    }

    public void touch() {
        lastActiveTime.set(System.currentTimeMillis());
    }
}
