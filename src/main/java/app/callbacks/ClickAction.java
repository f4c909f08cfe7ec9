/*
 * Click listener that forwards each click, together with the Function0 captured at construction,
 * to the static ld.a, with the action first and the view second.
 */
package app.callbacks;

import android.view.View;

import com.chartboost.sdk.impl.ld;

import kotlin.jvm.functions.Function0;

public final class ClickAction implements View.OnClickListener {
    public final Function0 action;

    public ClickAction(Function0 action) {
        this.action = action;
    }

    @Override
    public final void onClick(View view) {
        ld.a(this.action, view);
    }
}
