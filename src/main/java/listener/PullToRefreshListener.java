package listener;

import app.api.result.ApiResult;

/**
 * Callbacks of one HttpRequest (and of the pull-to-refresh views that wrap them). All bodies are
 * empty; onError, which HttpRequest calls for every failure, hands over to onFailure.
 */
public abstract class PullToRefreshListener {

    public void onStart(ApiResult result) {
    }

    public void onSuccess(Object result, ApiResult apiResult) {
    }

    public void onFailure(ApiResult result, Throwable error) {
    }

    public void onError(ApiResult result, Throwable error) {
        onFailure(result, error);
    }

    public void onComplete(ApiResult result) {
    }
}
