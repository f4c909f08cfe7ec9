// Stand-in for androidx.appcompat.app.ActionBar (androidx.appcompat): here a thin wrapper over the platform action bar.
package androidx.appcompat.app;

/**
 * Forwards to the activity's platform action bar.
 */
public class ActionBar {
    final android.app.ActionBar platform;

    ActionBar(android.app.ActionBar platform) {
        this.platform = platform;
    }

    public void setTitle(CharSequence title) {
        platform.setTitle(title);
    }

    public void setTitle(int resId) {
        platform.setTitle(resId);
    }

    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        platform.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    public void setDisplayShowTitleEnabled(boolean showTitle) {
        platform.setDisplayShowTitleEnabled(showTitle);
    }

    public void hide() {
        platform.hide();
    }
}
