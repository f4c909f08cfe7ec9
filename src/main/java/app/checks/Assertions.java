package app.checks;

/**
 * Argument checks.
 */
public final class Assertions {

    private Assertions() {
    }

    /**
     * Ensures that a reference is not null.
     *
     * @param reference Reference to check.
     * @return The reference, when it is not null.
     * @throws NullPointerException If the reference is null.
     */
    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }
}
