/*
 * Runs one HTTP call and turns its outcome into an ApiResult for a PullToRefreshListener. A caller
 * sets it up with the constructor and setters, then calls execute, which creates a Retrofit call
 * for baseUrl, enqueues it with this object as the callback and tracks it in HttpTaskManager under
 * the context's hash. Transport failures go to onFailure; responses are parsed in onResponse and
 * delivered on the main thread to handleSuccess, or to handleError when the stream errors.
 */
package network.request;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import app.api.result.ApiResult;
import app.context.AppContext;
import app.network.ServiceFactory;
import app.util.AndroidUtils;
import app.util.VpnAnalytics;

import com.google.gson.JsonSyntaxException;
import com.fenrivel.halovpnpro.SwanApplication;
import com.fenrivel.halovpnpro.http.core.HttpMethods;
import com.fenrivel.halovpnpro.http.exception.ServerHttpException;

import listener.PullToRefreshListener;
import errors.ErrorMapper;
import events.EventHub;
import io.reactivex.functions.Function;
import app.logging.Logger;
import app.network.RequestMeta;
import parser.ResponseParser;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.TreeMap;

import org.json.JSONException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HttpRequest implements Callback {
    public HttpMethods method = HttpMethods.POST;//默认用post
    public Context context;
    public String path;//路径
    public String baseUrl = "";//基础路径
    public PullToRefreshListener callback;
    /**
     * Sent as form fields for POST and as a key-sorted query string for GET.
     */
    public HashMap params;
    public boolean canceled = false;
    public HashMap tag;//标签，返回结果时带上此标签
    public ResponseParser parser = new ResponseParser();//回复的解析器
    public ResponseKeys keys = new ResponseKeys();//回复的关键字

    /**
     * When true, HttpTaskManager.cancelAll cancels this request and handleSuccess drops results
     * once its Activity is destroyed; when false, the request outlives the page.
     */
    public boolean showLoading = true;

    /**
     * Set by execute; stays null before that, or when the method is neither POST nor GET.
     */
    public Call call = null;

    public long startTime;

    public HashMap headers;
    public int contextHash;//用于任务任务队列标识哪个activity请求的

    public HttpRequest(Context context, String baseUrl, String path, HashMap params) {
        this.context = context;
        this.path = path;
        this.baseUrl = baseUrl;
        this.params = params;
        // Captured once here; HttpTaskManager files and cancels requests by this value.
        contextHash = context.hashCode();
    }

    /**
     * Cancels the call if execute created one. onFailure drops an IOException whose message is
     * "Canceled", so a cancel reported that way reaches no callback.
     */
    public void cancel() {
        if (call != null) {
            call.cancel();
        }
    }

    /**
     * Registers with EventHub before sending. POST sends params as form fields at path; GET
     * appends buildQuery's result to path and sends headers only when the map is non-empty. Any
     * other method leaves call null, so nothing is sent, yet the request is still tracked and
     * logged.
     */
    public void execute() {
        EventHub.register(this);
        switch (method) {
            case POST:
                call = ServiceFactory.createService(baseUrl).postForm(path, params);
                break;
            case GET:
                if (headers != null && headers.size() > 0) {
                    call = ServiceFactory.createService(baseUrl).getWithHeaders(path + buildQuery(params), headers);
                } else {
                    call = ServiceFactory.createService(baseUrl).getText(path + buildQuery(params));
                }
                break;
        }
        if (call != null) {
            call.enqueue(this);
        }
        HttpTaskManager.add(this);
        startTime = System.currentTimeMillis();
        VpnAnalytics.logVpnRequest(AppContext.get(), path, null);
    }

    public int getContextHash() {
        return contextHash;
    }

    /**
     * Sorts params by key and URI-encodes each value but not the key; null values become "null".
     * The query starts with "&" if base URL plus path already contains "?", else "?". E.g. {b=2,
     * a="x y"} with path "list" gives "?a=x%20y&b=2"; null or empty params give "". Keys must be
     * non-null Strings.
     */
    public String buildQuery(HashMap params) {
        String fullUrl = baseUrl + File.separator + path;
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            TreeMap treeMap = new TreeMap(params);
            if (treeMap.size() > 0) {
                if (fullUrl.contains("?")) {
                    sb.append("&");
                } else {
                    sb.append("?");
                }
                for (Object keyObj : treeMap.keySet()) {
                    String key = (String) keyObj;
                    sb.append(String.format("%s=%s", key, Uri.encode(String.valueOf(treeMap.get(key)))));
                    sb.append("&");
                }
                return sb.substring(0, sb.length() - 1);
            } else {
                return "";
            }
        } else {
            return "";
        }
    }

    public HttpMethods getMethod() {
        return method;
    }

    public HashMap getParams() {
        return params;
    }

    /**
     * Used for error and result fields; execute sends path plus query instead.
     */
    public String getFullUrl() {
        return baseUrl + File.separator + path + buildQuery(params);
    }

    public String getPath() {
        return path;
    }

    /**
     * When ErrorMapper knows the exception and test-device mode is off, method gets the mapped
     * message and reason gets the raw message; otherwise method gets the raw message and reason
     * the code plus it, e.g. "04" and "timeout" give "04timeout". With no exception both stay
     * empty.
     */
    public void applyError(ApiResult apiResult, String httpCode) {
        String errorMessage = "";
        String originalError = "";
        if (apiResult.exception != null) {
            if (ErrorMapper.get().find(apiResult.exception) != null && !SwanApplication.testDeviceMode) {
                errorMessage = ErrorMapper.get().find(apiResult.exception).message(context);
                originalError = apiResult.exception.getMessage();
            } else {
                errorMessage = apiResult.exception.getMessage();
                originalError = httpCode + apiResult.exception.getMessage();
            }
        }
        apiResult.method = errorMessage;
        apiResult.requestId = getFullUrl();
        apiResult.tag = path;

        if (apiResult.method == null) {
            apiResult.method = "";
        }
        apiResult.reason = originalError;
    }

    //error
    public final void handleError(Throwable throwable) {
        // Builds a "04" result and runs the hook, then calls onError and onComplete each in its
        // own try, so a throwing listener does not skip the other call or the EventHub report.
        Logger.error(throwable.toString());

        HttpTaskManager.remove(this);
        //返回result
        ApiResult result = new ApiResult();
        result.title = "04";
        result.exception = throwable;
        result.params = tag;
        applyError(result, "04");

        onResultReady(result);

        if (null != callback) {//回调
            try {
                callback.onError(result, throwable);
            } catch (Exception ex) {
                Logger.error(ex.toString());
            }
            try {
                callback.onComplete(result);
            } catch (Exception ex) {
                Logger.error(ex.toString());
            }
        }
        EventHub.fail(this, throwable);
    }

    /**
     * Empty hook a subclass may override; it runs before the listener for failure results, but
     * never for a parsed 2xx response.
     */
    public void onResultReady(ApiResult result) {

    }

    //为false时，页面退出时不取消此请求
    public boolean isShowLoading() {
        return showLoading;
    }

    //succ
    public final void handleSuccess(ApiResult result) {//去除相关请求
        // Results for a destroyed Activity are dropped with no callbacks, no tracking removal and
        // no EventHub report, but only when showLoading is true.
        if (context instanceof Activity && isShowLoading() && !AndroidUtils.isContextAlive(context)) {
            //失效的view，直接忽略
            return;
        }
        HttpTaskManager.remove(this);

        // Success needs title equal to keys.successCode ("200" by default) and no exception; parse
        // results like "02" and HTTP errors like "03#404" also arrive here and go to onError.
        // callback is not null-checked because onResponse subscribes only when one is set.
        if (result.title.equals(keys.successCode) && result.exception == null) {
            callback.onSuccess(result.payload, result);
        } else {
            callback.onError(result, result.exception);
        }
        EventHub.success(this, result);
        callback.onComplete(result);
        long usedTime = System.currentTimeMillis() - startTime;
        VpnAnalytics.logVpnRequestSuccess(AppContext.get(), path, usedTime + "", null);
    }

    public HttpRequest setParser(ResponseParser parser) {
        this.parser = parser;
        parser.setKeys(keys);
        return this;
    }

    public HttpRequest setCallback(PullToRefreshListener callback) {
        this.callback = callback;
        return this;
    }

    /**
     * Ignores meta and returns this unchanged.
     */
    public HttpRequest withOptions(RequestMeta meta) {
        return this;
    }


    public HttpRequest setMethod(HttpMethods method) {
        this.method = method;
        return this;
    }

    public HttpRequest setParams(HashMap params) {
        this.params = params;
        return this;
    }

    /**
     * Cancellation and closed-socket failures return early, with no callback, no removal and no
     * EventHub report. Other failures get "05" for UnknownHostException and "04" otherwise; the
     * listener is called only if set, but removal and EventHub.fail happen either way.
     */
    @Override
    public void onFailure(Call call, Throwable t) {
        //请求被取消或socket关闭时忽略
        if (t instanceof IOException && "Canceled".equals(t.getMessage())) {
            return;
        }

        if (t instanceof SocketException) {
            if ("Socket closed".equals(t.getMessage()) || "Socket is closed".equals(t.getMessage())) {
                return;
            }
        }

        String code = "04";
        if (t instanceof UnknownHostException) {
            code = "05";
        }
        if (callback != null) {
            ApiResult result = new ApiResult();
            result.title = code;
            result.exception = t;
            result.params = tag;
            applyError(result, code);

            onResultReady(result);
            callback.onError(result, t);
            callback.onComplete(result);
        }
        HttpTaskManager.remove(this);

        EventHub.fail(this, t);
    }

    /**
     * With no subscribeOn, the map runs on the thread that calls onResponse, and the last
     * observeOn moves delivery to the main thread. A non-2xx response gives title "03#<code>",
     * e.g. a 404 gives "03#404" and an exception message of "404:" plus the HTTP message.
     */
    @Override
    public void onResponse(Call call, Response response) {
        if (callback != null) {
            //create a ApiResult
            Observable observable = Observable.just(response)
                    .map(new Function() {//解析的时候一并翻译
                        public ApiResult parse(Response response) {
                            ApiResult result = new ApiResult();
                            result.params = tag;
                            if (response.isSuccessful()) {
                                try {
                                    result.response = response;

                                    // The result's headers field receives the request params, not
                                    // response headers.
                                    result.headers = params;
                                    result.requestId = getFullUrl();
                                    result.tag = path;

                                    // Parser errors map to codes: ServerHttpException to "01",
                                    // org.json or Gson syntax errors to "02", anything else to
                                    // "04".
                                    parser.fill((String) response.body(), result);
                                } catch (ServerHttpException e) {
                                    Logger.error(e.toString());
                                    result.title = "01";
                                    result.exception = e;
                                    applyError(result, "01");
                                } catch (JSONException e) {
                                    Logger.error(e.toString());
                                    result.title = "02";
                                    result.exception = e;
                                    applyError(result, "02");
                                } catch (JsonSyntaxException e) {
                                    Logger.error(e.toString());
                                    result.title = "02";
                                    result.exception = e;
                                    applyError(result, "02");
                                } catch (Exception e) {
                                    Logger.error(e.toString());
                                    result.title = "04";
                                    result.exception = e;
                                    applyError(result, "04");
                                }
                            } else {
                                int code = response.code();
                                result.title = "03" + "#" + code;
                                result.exception = new Exception(response.code() + ":" + response.message());
                                applyError(result, result.title);

                                onResultReady(result);
                            }
                            return result;
                        }

                        @Override
                        public Object apply(Object o) {
                            return parse((Response) o);
                        }
                    });


            observable.observeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(o -> handleSuccess((ApiResult) o), throwable -> handleError((Throwable) throwable));
        }
    }
}
