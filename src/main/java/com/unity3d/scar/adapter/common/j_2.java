/*
 * Abstract e_2 base that forwards a, b and c to the i8.c_2 held in field a. It serves f from a map
 * of loaded ads keyed by placement id and reports misses through the c_2 handler. d, e and g are
 * left to subclasses.
 */
package com.unity3d.scar.adapter.common;

import android.app.Activity;
import android.content.Context;

import com.unity3d.scar.adapter.common.scarads.UnityAdFormat;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class j_2 implements e_2 {
    /**
     * The constructor does not set this field, so a, b and c throw NullPointerException until it
     * is assigned.
     */
    public i8.c_2 a;
    public h8.a_2 c;
    public Map<String, h8.a_2> b = new ConcurrentHashMap();
    public c_2 d;

    public j_2(c_2 errorHandler) {
        this.d = errorHandler;
    }

    @Override
    public void a(Context context, boolean flag, i8.b_2 listener) {
        this.a.a(context, flag, listener);
    }

    @Override
    public void b(Context context, String placementId, UnityAdFormat unityAdFormat, i8.b_2 listener) {
        this.a.b(context, placementId, unityAdFormat, listener);
    }

    @Override
    public void c(Context context, List list, i8.b_2 listener) {
        this.a.c(context, list, listener);
    }

    @Override
    public void f(final Activity activity, String queryId, String placementId) {
        // ConcurrentHashMap rejects null keys, so a null placementId throws NullPointerException
        // here instead of reporting an error.
        final h8.a_2 ad = this.b.get(placementId);
        if (ad != null) {
            // The Runnable shows the ad found for this call, even if a later f call changes c
            // before it runs.
            this.c = ad;
            k_2.a(new Runnable() {
                @Override
                public void run() {
                    ad.a(activity);
                }
            });
        } else {
            // A miss is reported as NO_AD_ERROR with the placement id quoted in the message.
            this.d.handleError(b_2.f(placementId, queryId, String.format("Could not find ad for placement '%s'.", new Object[]{placementId})));
        }
    }
}
