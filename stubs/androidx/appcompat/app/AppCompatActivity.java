// Stand-in for androidx.appcompat.app.AppCompatActivity (androidx.appcompat): an activity with a support action bar.
package androidx.appcompat.app;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

/**
 * The support action bar is the platform action bar: the window's own, or the Toolbar given to
 * {@link #setSupportActionBar}.
 */
public class AppCompatActivity extends FragmentActivity {
    private ActionBar supportActionBar;

    /** Makes the toolbar this activity's action bar (the window theme must have none). */
    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
        supportActionBar = null;
    }

    /** The action bar, or null when the window has none and no toolbar was set. */
    public ActionBar getSupportActionBar() {
        android.app.ActionBar platform = getActionBar();
        if (platform == null) {
            return null;
        }
        if (supportActionBar == null || supportActionBar.platform != platform) {
            supportActionBar = new ActionBar(platform);
        }
        return supportActionBar;
    }
}
