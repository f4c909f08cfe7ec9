/*
 * Implements bl.b_2 by binding an f2_2 owner to one ShowEvent at construction; a() then passes
 * both to the static f2_2.a, with the owner first.
 */
package app.callbacks;

import com.chartboost.sdk.events.ShowEvent;
import com.chartboost.sdk.impl.bl;
import com.chartboost.sdk.impl.f2_2;

public final class ShowEventCallback implements bl.b_2 {
    public final f2_2 owner;
    public final ShowEvent event;

    public ShowEventCallback(f2_2 owner, ShowEvent event) {
        this.owner = owner;
        this.event = event;
    }

    @Override
    public final void a() {
        f2_2.a(this.owner, this.event);
    }
}
