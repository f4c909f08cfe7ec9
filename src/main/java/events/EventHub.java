package events;

import java.util.ArrayList;
import java.util.List;

import app.api.result.ApiResult;
import network.request.HttpRequest;

/**
 * Hub for HTTP task events: every request is announced when it starts and again when it succeeds
 * or fails, to each registered handler. SwanApplication.initHttpClient resets the handler list.
 */
public final class EventHub {

    /** Receives the life events of every HttpRequest. */
    public interface Handler {
        /** The request was just sent. */
        void onRequest(HttpRequest request);

        /** The request came back and was parsed (its code may still be an error code). */
        void onSuccess(HttpRequest request, ApiResult result);

        /** The request failed before a parsed result existed. */
        void onFail(HttpRequest request, Throwable error);
    }

    private static final List<Handler> HANDLERS = new ArrayList<>();

    private EventHub() {
    }

    /** The live handler list; callers add to and clear it directly. */
    public static List<Handler> getHandlers() {
        return HANDLERS;
    }

    public static void register(HttpRequest request) {
        for (Handler handler : new ArrayList<>(HANDLERS)) {
            handler.onRequest(request);
        }
    }

    public static void success(HttpRequest request, ApiResult result) {
        for (Handler handler : new ArrayList<>(HANDLERS)) {
            handler.onSuccess(request, result);
        }
    }

    public static void fail(HttpRequest request, Throwable error) {
        for (Handler handler : new ArrayList<>(HANDLERS)) {
            handler.onFail(request, error);
        }
    }
}
