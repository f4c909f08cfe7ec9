package handler;

import app.api.result.ApiResult;
import app.logging.Logger;
import events.EventHub;
import network.request.HttpRequest;

/**
 * Logs how each HTTP request ended: its result code and time taken, or the failure.
 */
public class ResponseEventHandler implements EventHub.Handler {

    @Override
    public void onRequest(HttpRequest request) {
    }

    @Override
    public void onSuccess(HttpRequest request, ApiResult result) {
        long used = System.currentTimeMillis() - request.startTime;
        Logger.log("HttpResponse", request.getPath() + " code=" + result.title + " " + used + "ms");
    }

    @Override
    public void onFail(HttpRequest request, Throwable error) {
        Logger.log("HttpResponse", request.getPath() + " failed: " + error);
    }
}
