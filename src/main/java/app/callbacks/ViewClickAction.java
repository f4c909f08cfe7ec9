/*
 * Click listener that hands the Function0 captured at construction and the clicked view to the
 * static hl.a on every click.
 */
package app.callbacks;

import android.view.View;

import com.chartboost.sdk.impl.hl;

import kotlin.jvm.functions.Function0;

public final class ViewClickAction implements View.OnClickListener {
    public final Function0 action;

    public ViewClickAction(Function0 action) {
        this.action = action;
    }

    @Override
    public final void onClick(View view) {
        hl.a(this.action, view);
    }
}
