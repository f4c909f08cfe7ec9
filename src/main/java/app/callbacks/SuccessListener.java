/*
 * Adapts a Kotlin Function1 to the Google Play services OnSuccessListener: when the task succeeds,
 * the function and the result object are handed to v2_2.a, with the function first.
 */
package app.callbacks;

import com.chartboost.sdk.impl.v2_2;
import com.google.android.gms.tasks.OnSuccessListener;

import kotlin.jvm.functions.Function1;

public final class SuccessListener implements OnSuccessListener {
    public final Function1 callback;

    public SuccessListener(Function1 callback) {
        this.callback = callback;
    }

    @Override
    public final void onSuccess(Object result) {
        v2_2.a(this.callback, result);
    }
}
