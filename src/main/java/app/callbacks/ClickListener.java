/*
 * Click listener that hands the stored c9_2 instance and the clicked view to the static c9_2.a on
 * each click.
 */
package app.callbacks;

import android.view.View;

import com.chartboost.sdk.impl.c9_2;

public final class ClickListener implements View.OnClickListener {
    public final c9_2 handler;

    public ClickListener(c9_2 handler) {
        this.handler = handler;
    }

    @Override
    public final void onClick(View view) {
        c9_2.a(this.handler, view);
    }
}
