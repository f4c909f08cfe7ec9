// Stand-in for Google Mobile Ads (com.google.android.gms.ads.initialization.InitializationStatus).
package com.google.android.gms.ads.initialization;

import java.util.Collections;
import java.util.Map;

/** The stand-in has no mediation adapters, so the map is empty. */
public class InitializationStatus {
    public Map<String, Object> getAdapterStatusMap() {
        return Collections.emptyMap();
    }
}
