// Stand-in for androidx.activity.result.ActivityResultLauncher (androidx.activity).
package androidx.activity.result;

/**
 * Starts the request it was registered for; the result goes to the registered callback.
 */
public abstract class ActivityResultLauncher<I> {
    public abstract void launch(I input);
}
