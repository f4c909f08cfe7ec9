/*
 * Builds an ad signal query for an ad unit and hands the result back asynchronously. generateQuery
 * takes a request from the injected factory and the mapped ad format and passes them to
 * QueryInfo.generate. The outcome goes to a QueryInfoCallback, which wraps the caller's metadata
 * and callback in a UnityQueryAdapter. generateDefaultQuery looks up a unit id with
 * getDefaultAdString and then follows the same path. Nothing is returned synchronously; results
 * arrive only through the callback.
 */
package app.ads.query;

import android.content.Context;

import com.google.android.gms.ads.AdFormat;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.query.QueryInfo;
import com.unity3d.scar.adapter.common.a_2;
import com.unity3d.scar.adapter.common.scarads.UnityAdFormat;

import app.ads3.AdRequestFactory;

import app.signals.AdQueryCallback;
import app.signals.BaseQueryProvider;
import app.signals.QueryGenerator;
import app.signals.UnityQueryAdapter;

public class AdQueryProvider extends BaseQueryProvider implements QueryGenerator {
    public AdRequestFactory requestFactory;

    public AdQueryProvider(AdRequestFactory requestFactory){
        this.requestFactory = requestFactory;
    }

    @Override
    public void generateQuery(final Context context,
                              String adUnitId,
                              UnityAdFormat adFormat,
                              a_2 scarAdMetadata,
                              AdQueryCallback adQueryCallback) {

        AdRequest adRequest = requestFactory.build2();

        QueryInfoCallback  callback = new QueryInfoCallback(adUnitId,
                new UnityQueryAdapter(scarAdMetadata,adQueryCallback));

        // Generation runs asynchronously; later the callback gets either the query string or an
        // error, tagged with this adUnitId.
        QueryInfo.generate(context, toAdFormat(adFormat), adRequest,callback);

    }

    @Override
    public void generateDefaultQuery(final Context context,
                                     UnityAdFormat adFormat,
                                     a_2 scarAdMetadata,
                                     AdQueryCallback adQueryCallback) {

        String adUnitId = getDefaultAdString(adFormat);

        generateQuery(context,adUnitId,adFormat,scarAdMetadata,adQueryCallback);
    }


    /**
     * Maps the three known formats one to one; any other enum value falls through the switch to
     * AdFormat.UNKNOWN instead of throwing.
     */
    public AdFormat toAdFormat(UnityAdFormat adFormat){
        switch (adFormat){
            case BANNER: return AdFormat.BANNER;
            case INTERSTITIAL: return AdFormat.INTERSTITIAL;
            case REWARDED: return AdFormat.REWARDED;
        }

        return AdFormat.UNKNOWN;
    }
}
