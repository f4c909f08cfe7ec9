// Stand-in for androidx.activity.ComponentActivity (androidx.activity): an Activity with a Lifecycle and activity-result launchers.
package androidx.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports its lifecycle to observers and starts requests registered with
 * {@link #registerForActivityResult}: an intent through startActivityForResult, a permission
 * through requestPermissions; the answer comes back through onActivityResult /
 * onRequestPermissionsResult to the registered callback.
 */
public class ComponentActivity extends Activity implements LifecycleOwner {
    private static final int FIRST_REQUEST_CODE = 0xAC00;

    private final LifecycleRegistry lifecycleRegistry = new LifecycleRegistry(this);
    private final Map<Integer, Registration<?, ?>> registrations = new HashMap<>();
    private int nextRequestCode = FIRST_REQUEST_CODE;

    @Override
    public Lifecycle getLifecycle() {
        return lifecycleRegistry;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START);
        ProcessLifecycleOwner.activityStarted();
    }

    @Override
    protected void onResume() {
        super.onResume();
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
        ProcessLifecycleOwner.activityResumed();
    }

    @Override
    protected void onPause() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
        ProcessLifecycleOwner.activityPaused();
        super.onPause();
    }

    @Override
    protected void onStop() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        ProcessLifecycleOwner.activityStopped();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
        super.onDestroy();
    }

    /**
     * Registers a request; the returned launcher starts it and the callback gets the result.
     */
    public final <I, O> ActivityResultLauncher<I> registerForActivityResult(
            ActivityResultContract<I, O> contract, ActivityResultCallback<O> callback) {
        // Codes count up from a fixed start, and registering is allowed at any point; androidx
        // picks random codes and throws if registration comes after the activity has started.
        int requestCode = nextRequestCode++;
        Registration<I, O> registration = new Registration<>(requestCode, contract, callback);
        registrations.put(requestCode, registration);
        return registration;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Registration<?, ?> registration = registrations.get(requestCode);
        if (registration != null) {
            // The callback runs at once, even before onStart; androidx keeps a result that arrives
            // before the activity has started until it starts.
            registration.deliver(resultCode, data);
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Registration<?, ?> registration = registrations.get(requestCode);
        if (registration != null) {
            Intent data = new Intent()
                    .putExtra(ActivityResultContracts.RequestPermission.EXTRA_PERMISSIONS, permissions)
                    .putExtra(ActivityResultContracts.RequestPermission.EXTRA_PERMISSION_GRANT_RESULTS, grantResults);
            registration.deliver(RESULT_OK, data);
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private final class Registration<I, O> extends ActivityResultLauncher<I> {
        private final int requestCode;
        private final ActivityResultContract<I, O> contract;
        private final ActivityResultCallback<O> callback;

        Registration(int requestCode, ActivityResultContract<I, O> contract, ActivityResultCallback<O> callback) {
            this.requestCode = requestCode;
            this.contract = contract;
            this.callback = callback;
        }

        @Override
        public void launch(I input) {
            ActivityResultContract.SynchronousResult<O> now =
                    contract.getSynchronousResult(ComponentActivity.this, input);
            if (now != null) {
                callback.onActivityResult(now.getValue());
                return;
            }
            Intent intent = contract.createIntent(ComponentActivity.this, input);
            if (ActivityResultContracts.RequestPermission.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                requestPermissions(
                        intent.getStringArrayExtra(ActivityResultContracts.RequestPermission.EXTRA_PERMISSIONS),
                        requestCode);
            } else {
                // Every non-permission request goes through startActivityForResult; androidx sends
                // an IntentSenderRequest through startIntentSenderForResult instead.
                startActivityForResult(intent, requestCode);
            }
        }

        void deliver(int resultCode, Intent data) {
            callback.onActivityResult(contract.parseResult(resultCode, data));
        }
    }
}
