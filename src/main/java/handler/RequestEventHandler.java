/*
 * Writes one log line per request as EventHub announces it, giving the method and full URL; the
 * success and failure callbacks do nothing here.
 */
package handler;

import app.api.result.ApiResult;
import app.logging.Logger;
import events.EventHub;
import network.request.HttpRequest;

/**
 * Logs each HTTP request as it is sent.
 */
public class RequestEventHandler implements EventHub.Handler {

    @Override
    public void onRequest(HttpRequest request) {
        Logger.log("HttpRequest", request.getMethod() + " " + request.getFullUrl());
    }

    @Override
    public void onSuccess(HttpRequest request, ApiResult result) {
    }

    @Override
    public void onFail(HttpRequest request, Throwable error) {
    }
}
