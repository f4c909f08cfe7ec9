// Stand-in for androidx.appcompat.app.AppCompatDialogFragment (androidx.appcompat).
package androidx.appcompat.app;

import androidx.fragment.app.DialogFragment;

/**
 * A DialogFragment under the appcompat name.
 */
public class AppCompatDialogFragment extends DialogFragment {
}
