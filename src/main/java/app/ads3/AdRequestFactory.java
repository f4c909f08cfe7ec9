/*
 * Builds ad requests that all carry the request agent and network extras from the stored config.
 * buildWithAdString adds an ad string on top of these unless the string is empty.
 */
package app.ads3;

import app.ads.AdUnitId;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

public class AdRequestFactory {
    public AdUnitId config;
    
    public AdRequestFactory(AdUnitId config) {
        this.config = config;
    }
    
    public AdRequest build() {
        return newBuilder().build();
    }
    
    public AdRequest buildWithAdString(String adString) {
        // An empty ad string falls back to the plain request; a null one throws here.
        if (adString.isEmpty()) {
            return build();
        }
        return newBuilder().setAdString(adString).build();
    }
    
    public AdRequest.Builder newBuilder() {
        return new AdRequest.Builder()
            .setRequestAgent(config.getRequestAgent())
            .addNetworkExtrasBundle(AdMobAdapter.class, config.getNetworkExtras());
    }
}
