// Stand-in for androidx.tracing.Trace (androidx.tracing): forwards to android.os.Trace.
package androidx.tracing;

/**
 * Trace sections.
 */
public final class Trace {
    private Trace() {
    }

    public static boolean isEnabled() {
        return android.os.Trace.isEnabled();
    }

    public static void beginSection(String label) {
        android.os.Trace.beginSection(label);
    }

    public static void endSection() {
        android.os.Trace.endSection();
    }
}
