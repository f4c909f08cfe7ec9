// Stand-in for androidx.activity.result.ActivityResultCallback (androidx.activity).
package androidx.activity.result;

/**
 * Receives the parsed result of a launch.
 */
public interface ActivityResultCallback<O> {
    void onActivityResult(O result);
}
