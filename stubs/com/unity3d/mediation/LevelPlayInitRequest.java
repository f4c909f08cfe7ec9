// Stand-in for Unity LevelPlay mediation (com.unity3d.mediation.LevelPlayInitRequest).
package com.unity3d.mediation;

/** The app key an init is made with. */
public class LevelPlayInitRequest {
    private final String appKey;

    LevelPlayInitRequest(String appKey) {
        this.appKey = appKey;
    }

    public static class Builder {
        private final String appKey;

        public Builder(String appKey) {
            this.appKey = appKey;
        }

        public LevelPlayInitRequest build() {
            return new LevelPlayInitRequest(appKey);
        }
    }
}
