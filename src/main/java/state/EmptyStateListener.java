package state;

/**
 * The retry button of an empty or failure state. The views call onReconnect; screens override
 * onRetry (or onReconnect itself).
 */
public abstract class EmptyStateListener {

    public void onReconnect() {
        onRetry();
    }

    public void onRetry() {
    }
}
