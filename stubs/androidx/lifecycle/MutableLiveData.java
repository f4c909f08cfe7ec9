// Stand-in for androidx.lifecycle.MutableLiveData (lifecycle-livedata): LiveData with public setters.
package androidx.lifecycle;

/**
 * A LiveData whose value anyone may set.
 */
public class MutableLiveData<T> extends LiveData<T> {
    @Override
    public void setValue(T value) {
        super.setValue(value);
    }

    @Override
    public void postValue(T value) {
        super.postValue(value);
    }
}
