/*
 * Runnable that calls sendSilentRequest on its manager, posted as a delayed retry.
 */
package app.core;

public class RetryTask implements Runnable {
    private final SilentRequestManager manager;

    public RetryTask(SilentRequestManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.sendSilentRequest();
    }
}
