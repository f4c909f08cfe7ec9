/*
 * Receives the asynchronous result of query generation and forwards it to a QueryListener, adding
 * the ad unit id the query was made for so the listener can tell results apart.
 */
package app.ads.query;

import com.google.android.gms.ads.query.QueryInfo;
import com.google.android.gms.ads.query.QueryInfoGenerationCallback;

import app.signals.QueryListener;

public class QueryInfoCallback extends QueryInfoGenerationCallback {
    public String adUnitId;

    public QueryListener listener;

    public QueryInfoCallback(String adUnitId, QueryListener listener){
        this.adUnitId = adUnitId;
        this.listener = listener;
    }

    @Override
    public void onFailure(String error) {
        listener.onFailure(error);
    }

    @Override
    public void onSuccess(QueryInfo queryInfo) {
        String query = queryInfo.getQuery();
        // The listener gets both the extracted query string and the full QueryInfo object.
        listener.onQuerySuccess(adUnitId,query,queryInfo);
    }
}
