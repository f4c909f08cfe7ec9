/*
 * Tracks live HttpRequests per Context, keyed by the context's hashCode with a HashSet per key, so
 * a page can cancel its pending requests when it exits. HttpRequest.execute adds, completion
 * removes, and cancelAll cancels the showLoading requests and forgets the whole key.
 */
package network.request;

import android.content.Context;
import android.util.SparseArray;

import app.logging.Logger;

import java.util.HashSet;

public abstract class HttpTaskManager {
    /**
     * 使用请求任务管理类，可以避免activity退出时，对已经退出的请求响应堵塞
     */
    public static SparseArray tasks = new SparseArray();

    public static void add(HttpRequest httpRequest) {
        int tag = httpRequest.getContextHash();

        if (tasks.get(tag) != null) {
            ((HashSet) tasks.get(tag)).add(httpRequest);
        } else {
            tasks.put(tag, new HashSet());
            ((HashSet) tasks.get(tag)).add(httpRequest);
        }

        if (tasks.get(tag) != null) {
            Logger.debug("HttpTaskManager", tasks.get(tag).toString());
        }
    }

    /**
     * Requests with showLoading false are not cancelled but are still dropped from tracking, so
     * their later remove finds no set and does nothing.
     */
    public static void cancelAll(Context context) {
        if (context != null) {
            int tag = context.hashCode();
            if (tasks.get(tag) != null) {
                Logger.debug("HttpTaskManager", "cancel");
                HashSet<HttpRequest> requests = (HashSet<HttpRequest>) tasks.get(tag);
                for (HttpRequest request : requests) {
                    if (request.isShowLoading()) {
                        Logger.debug("HttpTaskManager", request.toString() + "  " + request.getFullUrl());
                        request.cancel();
                    }
                }
                ((HashSet) tasks.get(tag)).clear();
                tasks.remove(tag);
            }
        }
    }

    public static SparseArray getTasks() {
        return tasks;
    }

    /**
     * Leaves an emptied set in place; only cancelAll deletes a key.
     */
    public static void remove(HttpRequest httpRequest) {
        int tag = httpRequest.getContextHash();
        if (tasks.get(tag) != null) {
            ((HashSet) tasks.get(tag)).remove(httpRequest);

            Logger.debug("HttpTaskManager", tasks.get(tag).toString());
        }
    }
}
