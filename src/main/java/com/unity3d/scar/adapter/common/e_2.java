/*
 * Ad adapter contract implemented by j_2. Three methods take a Context and an i8.b_2 listener, and
 * others take h8.c_2 metadata with a g_2, h_2 or f_2 listener. f takes an Activity with query and
 * placement ids.
 */
package com.unity3d.scar.adapter.common;

import android.app.Activity;
import android.content.Context;
import android.widget.RelativeLayout;

import com.unity3d.scar.adapter.common.scarads.UnityAdFormat;

import java.util.List;

public interface e_2 {
    void a(Context context, boolean flag, i8.b_2 listener);

    void b(Context context, String placementId, UnityAdFormat unityAdFormat, i8.b_2 listener);

    void c(Context context, List list, i8.b_2 listener);

    void d(Context context, h8.c_2 metadata, g_2 listener);

    void e(Context context, RelativeLayout relativeLayout, h8.c_2 metadata, int width, int height, f_2 listener);

    void f(Activity activity, String queryId, String placementId);

    void g(Context context, h8.c_2 metadata, h_2 listener);
}
