// Stand-in for libv2ray.CoreController, the gomobile-built Xray core (libv2ray AAR). It runs no
// proxy: it keeps the running state and the config it was started with, reports start and stop
// to its CoreCallbackHandler, and answers measureDelay with a delay, as the real core does once
// its outbound works. A test may tell it to fail a start or a delay measurement.
package libv2ray;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One core instance; created through V2RayNativeManager.newCoreController.
 */
public class CoreController {

    /** Delay in ms that measureDelay reports; -1 reports a failed measurement. */
    private static volatile long measuredDelay = 100L;
    /** When set, the next starts throw as a core that cannot start does. */
    private static volatile boolean failStart = false;

    /** The config JSON of the last start, as the core read it. */
    private static volatile String lastConfig;

    private final CoreCallbackHandler callbackHandler;
    private volatile boolean running = false;

    public CoreController(CoreCallbackHandler callbackHandler) {
        this.callbackHandler = callbackHandler;
    }

    /** Test control: the delay measureDelay reports (-1 = the probe fails). */
    public static void setMeasuredDelay(long delayMs) {
        measuredDelay = delayMs;
    }

    /** Test control: makes startLoop fail (true) or succeed (false). */
    public static void setFailStart(boolean fail) {
        failStart = fail;
    }

    /** Test inspection: the config JSON the last successful start ran with. */
    public static String getLastConfig() {
        return lastConfig;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Starts the core with a JSON config on the given tun fd. A config that is not JSON or has no
     * outbound is refused, as the real core refuses it.
     */
    public synchronized void startLoop(String configContent, int tunFd) throws Exception {
        if (running) {
            return;
        }
        if (failStart) {
            throw new Exception("core start failed");
        }
        try {
            if (new JSONObject(configContent).optJSONArray("outbounds") == null) {
                throw new Exception("config has no outbounds");
            }
        } catch (JSONException e) {
            throw new Exception("invalid config: " + e.getMessage());
        }
        lastConfig = configContent;
        running = true;
        callbackHandler.startup();
    }

    /** Stops the core; the shutdown callback follows, as in the real core. */
    public void stopLoop() throws Exception {
        synchronized (this) {
            if (!running) {
                return;
            }
            running = false;
        }
        callbackHandler.onEmitStatus(0, "Core stopped");
        callbackHandler.shutdown();
    }

    /** Traffic counter of an outbound; the stand-in moves no traffic. */
    public long queryStats(String tag, String link) {
        return 0L;
    }

    /**
     * Measures the delay of a request to the URL through the proxy outbound, in ms.
     */
    public long measureDelay(String url) throws Exception {
        if (!running) {
            throw new Exception("core is not running");
        }
        long delay = measuredDelay;
        if (delay < 0) {
            throw new Exception("measure delay failed: " + url);
        }
        return delay;
    }
}
