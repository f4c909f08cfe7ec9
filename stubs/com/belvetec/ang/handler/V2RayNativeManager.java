// Stand-in for V2RayNativeManager, the native bridge that loads the libv2ray (Xray) core library
// and hands out its controllers. It loads no native library: controllers are the stand-in
// libv2ray.CoreController, and the core environment needs no set-up.
package com.belvetec.ang.handler;

import android.app.Service;

import libv2ray.CoreCallbackHandler;
import libv2ray.CoreController;

/**
 * Entry points to the Xray core.
 */
public final class V2RayNativeManager {

    private V2RayNativeManager() {
    }

    /** Creates a core controller that reports to the given callbacks. */
    public static CoreController newCoreController(CoreCallbackHandler handler) {
        return new CoreController(handler);
    }

    /** Prepares the core environment for the service (assets, keys); nothing to do here. */
    public static void initCoreEnv(Service service) {
    }
}
