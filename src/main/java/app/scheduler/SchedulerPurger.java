/*
 * Keeps a registry of ScheduledThreadPoolExecutors and sweeps it on one shared single-thread
 * executor. Each sweep calls purge() on every live executor and drops every executor that has shut
 * down. The settings are read once, in the static initializer, from the system properties
 * rx2.purge-enabled and rx2.purge-period-seconds, and the purge thread is started right after.
 * createScheduledExecutor builds a one-thread executor and registers it; executors made elsewhere
 * are swept only if passed to registerExecutor.
 */
package app.scheduler;

import io.reactivex.functions.Function;

import io.reactivex.internal.schedulers.RxThreadFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Shared purger for ScheduledExecutorService instances.
 */
public abstract class SchedulerPurger {
    /**
     * Used as a concurrent set: each executor is stored as both its own key and value, and only
     * the keys are ever read.
     */
    public static final Map purgeRegistry;
    public static final AtomicReference purgeExecutorRef;
    public static final int PURGE_PERIOD_SECONDS;
    public static final boolean PURGE_ENABLED;

    static {
        purgeRegistry = new ConcurrentHashMap();
        purgeExecutorRef = new AtomicReference();

        SystemPropertyReader propertyReader = new SystemPropertyReader();
        // Only the exact string "true" enables purging, so a set value such as "TRUE" or "yes"
        // disables it. An unset property or a reader error keeps the default, true.
        PURGE_ENABLED = getBooleanProperty(true, "rx2.purge-enabled", true, true, propertyReader);
        // Read only when purging is enabled. An unparsable value such as "abc" throws inside
        // getIntProperty and yields 1, and an unset property also yields 1.
        PURGE_PERIOD_SECONDS = getIntProperty(PURGE_ENABLED, "rx2.purge-period-seconds", 1, 1, propertyReader);
        initPurge();
    }

    /**
     * Creates a {@link ScheduledThreadPoolExecutor} using Executors.newScheduledThreadPool
     * and registers it with the shared purge task.
     *
     * @param factory the thread factory
     * @return the created executor
     */
    public static ScheduledExecutorService createScheduledExecutor(ThreadFactory factory) {
        ScheduledExecutorService exec = Executors.newScheduledThreadPool(1, factory);
        registerExecutor(PURGE_ENABLED, exec);
        return exec;
    }

    /**
     * thread chooses between consulting the reader and returning defaultAndroid directly. Any
     * exception from the reader, including a failed String cast, is swallowed and gives
     * defaultThread.
     */
    public static boolean getBooleanProperty(boolean thread, String key, boolean defaultThread, boolean defaultAndroid, Function reader) {
        if (thread) {
            try {
                String value = (String)reader.apply(key);
                if (value != null) {
                    return "true".equals(value);
                }
            } catch (Throwable ex) {
            }
            return defaultThread;
        }
        return defaultAndroid;
    }

    public static int getIntProperty(boolean thread, String key, int defaultThread, int defaultAndroid, Function reader) {
        if (thread) {
            try {
                String value = (String)reader.apply(key);
                if (value != null) {
                    return Integer.parseInt(value);
                }
            } catch (Throwable ex) {
            }
            return defaultThread;
        }
        return defaultAndroid;
    }

    public static void initPurge() {
        startPurgeThread(PURGE_ENABLED);
    }

    public static void registerExecutor(boolean thread, ScheduledExecutorService exec) {
        // Only ScheduledThreadPoolExecutor instances are kept, because purge() is defined on that
        // class. Other implementations are ignored, and nothing is kept while purging is disabled.
        if (thread && exec instanceof ScheduledThreadPoolExecutor) {
            purgeRegistry.put((ScheduledThreadPoolExecutor) exec, exec);
        }
    }

    /**
     * Starts the shared purge executor once; a losing concurrent attempt shuts its executor down.
     */
    public static void startPurgeThread(boolean thread) {
        // With purging disabled, the loop never runs and no purge thread exists. Otherwise it
        // repeats until an executor has been published, whether by this call or by another one.
        while (thread) {
            ScheduledExecutorService current = (ScheduledExecutorService)purgeExecutorRef.get();
            if (current != null) {
                return;
            }
            ScheduledExecutorService next = Executors.newScheduledThreadPool(1, new RxThreadFactory("RxSchedulerPurge"));
            if (purgeExecutorRef.compareAndSet(current, next)) {
                PurgeTask task = new PurgeTask();
                // The first sweep comes one period after start, then one every period; with the
                // default of 1, the registry is swept each second.
                next.scheduleAtFixedRate(task, PURGE_PERIOD_SECONDS, PURGE_PERIOD_SECONDS, TimeUnit.SECONDS);
                return;
            }
            next.shutdownNow();
        }
    }

    public static final class PurgeTask implements Runnable {
        /**
         * Iterates over the registered executors and purges or removes them.
         */
        @Override
        public void run() {
            // The keys are copied first, so removals during the sweep don't affect the loop.
            // Executors registered during a sweep are handled on the next run.
            List<ScheduledThreadPoolExecutor> list = new ArrayList<ScheduledThreadPoolExecutor>(purgeRegistry.keySet());
            for (ScheduledThreadPoolExecutor exec : list) {
                if (exec.isShutdown()) {
                    purgeRegistry.remove(exec);
                } else {
                    exec.purge();
                }
            }
        }
    }

    public static final class SystemPropertyReader implements Function {
        public String getSystemProperty(String name) {
            return System.getProperty(name);
        }

        @Override
        public Object apply(Object t) {
            return getSystemProperty((String)t);
        }
    }
}
