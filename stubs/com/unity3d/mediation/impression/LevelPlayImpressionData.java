// Stand-in for Unity LevelPlay mediation (com.unity3d.mediation.impression.LevelPlayImpressionData).
package com.unity3d.mediation.impression;

import org.json.JSONException;
import org.json.JSONObject;

/** The data of one impression. */
public class LevelPlayImpressionData {
    /**
     * Holds three keys only; the SDK's data also carries revenue and more.
     */
    private final JSONObject allData = new JSONObject();

    public LevelPlayImpressionData(String adUnitId, String adFormat, String adNetwork) {
        try {
            allData.put("mediationAdUnitId", adUnitId);
            allData.put("adFormat", adFormat);
            allData.put("adNetwork", adNetwork);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public JSONObject getAllData() {
        return allData;
    }
}
