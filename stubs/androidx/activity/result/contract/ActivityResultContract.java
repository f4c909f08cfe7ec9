// Stand-in for androidx.activity.result.contract.ActivityResultContract (androidx.activity).
package androidx.activity.result.contract;

import android.content.Context;
import android.content.Intent;

/**
 * Turns an input into an intent to start and a result code plus data into an output.
 */
public abstract class ActivityResultContract<I, O> {
    public abstract Intent createIntent(Context context, I input);

    public abstract O parseResult(int resultCode, Intent intent);

    /**
     * A result known without starting anything (e.g. a permission already granted), or null.
     */
    public SynchronousResult<O> getSynchronousResult(Context context, I input) {
        return null;
    }

    /**
     * A result answered at once.
     */
    public static final class SynchronousResult<T> {
        private final T value;

        public SynchronousResult(T value) {
            this.value = value;
        }

        public T getValue() {
            return value;
        }
    }
}
