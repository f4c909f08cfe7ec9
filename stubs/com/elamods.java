// Stand-in for com.elamods, the Application base class SwanApplication extends: a plain Application, no behaviour.
package com;

import android.app.Application;

/**
 * A plain Application.
 */
public class elamods extends Application {
    public elamods(int unused) {
        super();
    }
}
