// Stand-in for Unity LevelPlay mediation (com.unity3d.mediation.LevelPlayAdInfo).
package com.unity3d.mediation;

/** Which unit and network an ad event concerns. */
public class LevelPlayAdInfo {
    private final String adUnitId;
    private final String adFormat;
    private final String adNetwork;

    public LevelPlayAdInfo(String adUnitId, String adFormat, String adNetwork) {
        this.adUnitId = adUnitId;
        this.adFormat = adFormat;
        this.adNetwork = adNetwork;
    }

    public String getAdNetwork() {
        return adNetwork;
    }

    @Override
    public String toString() {
        return "adUnitId: " + adUnitId + ", adFormat: " + adFormat + ", adNetwork: " + adNetwork;
    }
}
