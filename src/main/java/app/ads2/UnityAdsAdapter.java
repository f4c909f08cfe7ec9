/*
 * Builds interstitial, banner and rewarded ad loaders on one AdRequestFactory made from the game
 * id, and passes each load to k_2.a as a Runnable. The constructor also sets the inherited field a
 * to an AdQueryProvider that wraps the same factory. Interstitial and rewarded loaders are put
 * into the inherited b under their placement id, but only once their load reports onAdLoaded.
 * Banner loaders are loaded with no listener and are not stored.
 */
package app.ads2;

import android.content.Context;
import android.widget.RelativeLayout;

import com.unity3d.scar.adapter.common.c_2;
import com.unity3d.scar.adapter.common.e_2;
import com.unity3d.scar.adapter.common.f_2;
import com.unity3d.scar.adapter.common.g_2;
import com.unity3d.scar.adapter.common.h_2;
import com.unity3d.scar.adapter.common.j_2;
import com.unity3d.scar.adapter.common.k_2;

import app.ads.query.AdQueryProvider;
import app.ads3.AdRequestFactory;
import adunits.AdUnitId;
import adcommon.AdLoadListener;
import adcommon.AdMeta;
import adloaders.BannerAdLoader;
import adloaders.InterstitialAdLoader;
import adloaders.RewardedAdLoader;

public class UnityAdsAdapter extends j_2 implements e_2 {

    /**
     * Shared by every loader this adapter builds and by the AdQueryProvider, so all requests carry
     * the same AdUnitId built from the game id.
     */
    public AdRequestFactory adLoader;


    public UnityAdsAdapter(c_2 scarAdMetadata, String gameId) {
        super(scarAdMetadata);
        adLoader = new AdRequestFactory(new AdUnitId(gameId));
        a = new AdQueryProvider(adLoader);
    }

    @Override
    public void d(Context context, AdMeta adMeta, g_2 listener) {
        final InterstitialAdLoader loader;
        // The loader is built on the calling thread; only its load() call is deferred through
        // k_2.a.
        loader = new InterstitialAdLoader(context, adLoader, adMeta, d, listener);

        k_2.a(new Runnable() {
            public void run() {
                loader.load(new AdLoadListener() {
                    public void onAdLoaded() {
                        // A loader is added only after a successful load, so a load that never
                        // reports onAdLoaded leaves no entry for the placement id.
                        UnityAdsAdapter.this.b.put(adMeta.getPlacementId(), loader);
                    }
                });
            }
        });
    }

    @Override
    public void e(Context context, RelativeLayout container, AdMeta adMeta, int width, int height, f_2 listener) {
        BannerAdLoader loader = new BannerAdLoader(context, container, adLoader, adMeta, width, height, d, listener);

        k_2.a(new Runnable() {
            public void run() {
                // A null listener means the banner gets no load callback here and is never put
                // into b.
                loader.load(null);
            }
        });

    }

    @Override
    public void g(Context context, AdMeta adMeta, h_2 listener) {
        final RewardedAdLoader loader;
        loader = new RewardedAdLoader(context, adLoader, adMeta, d, listener);
        k_2.a(new Runnable() {
            public void run() {
                loader.load(new AdLoadListener() {
                    public void onAdLoaded() {
                        UnityAdsAdapter.this.b.put(adMeta.getPlacementId(), loader);
                    }
                });
            }
        });
    }


}
