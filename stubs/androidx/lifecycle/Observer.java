// Stand-in for androidx.lifecycle.Observer (lifecycle-livedata): receives LiveData values.
package androidx.lifecycle;

/**
 * Called with each value a LiveData hands out.
 */
public interface Observer<T> {
    void onChanged(T value);
}
