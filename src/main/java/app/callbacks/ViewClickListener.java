/*
 * Click listener that forwards the stored r9_2 handler and the clicked view to the static r9_2$b.a
 * on each click.
 */
package app.callbacks;

import android.view.View;

import com.chartboost.sdk.impl.r9_2;
import com.chartboost.sdk.impl.r9_2$b;

public final class ViewClickListener implements View.OnClickListener {
    public final r9_2 handler;

    public ViewClickListener(r9_2 handler) {
        this.handler = handler;
    }

    @Override
    public final void onClick(View view) {
        r9_2$b.a(this.handler, view);
    }
}
