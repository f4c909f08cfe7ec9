/*
 * Click listener that passes the stored cl instance and the clicked view to the static cl.a on
 * every click.
 */
package app.callbacks;

import android.view.View;

import com.chartboost.sdk.impl.cl;

public final class ClickHandler implements View.OnClickListener {
    public final cl handler;

    public ClickHandler(cl handler) {
        this.handler = handler;
    }

    @Override
    public final void onClick(View view) {
        cl.a(this.handler, view);
    }
}
