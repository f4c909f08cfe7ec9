// Stand-in for androidx.startup.StartupException (androidx.startup): a failure while initialising components.
package androidx.startup;

/**
 * Wraps what went wrong while a component was initialised.
 */
public final class StartupException extends RuntimeException {
    public StartupException(Throwable throwable) {
        super(throwable);
    }
}
