package app.billing;

import androidx.lifecycle.MutableLiveData;

/**
 * LiveData the billing code posts to from any thread (statuses, new payments); observers get the
 * latest value on the main thread.
 */
public class MutableValueLiveData<T> extends MutableLiveData<T> {
}
