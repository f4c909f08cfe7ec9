package app.scheduler;

import io.reactivex.internal.schedulers.NewThreadWorker;
import io.reactivex.internal.schedulers.RxThreadFactory;

import java.util.concurrent.ThreadFactory;

import io.reactivex.Scheduler;

/**
 * Schedules work on a new thread.
 */
public final class NewThreadScheduler extends Scheduler {
    public static final RxThreadFactory DEFAULT_FACTORY;
    static {
        int priority = Math.max(Thread.MIN_PRIORITY, Math.min(Thread.MAX_PRIORITY, Integer.getInteger("rx2.newthread-priority", Thread.NORM_PRIORITY)));
        DEFAULT_FACTORY = new RxThreadFactory("RxNewThreadScheduler", priority);
    }

    public final ThreadFactory threadFactory;

    /** Creates a NewThreadScheduler with default priority. */
    public NewThreadScheduler() {
        this(DEFAULT_FACTORY);
    }

    /**
     * Creates a NewThreadScheduler with the given {@link java.util.concurrent.ThreadFactory}.
     * @param threadFactory the factory to use
     */
    public NewThreadScheduler(ThreadFactory threadFactory) {
        this.threadFactory = threadFactory;
    }

    @Override
    public Scheduler.Worker createWorker() {
        return new NewThreadWorker(threadFactory);
    }
}
