/*
 * Mutable holder for one API call's outcome: request details, status, headers, params, and the
 * Retrofit response, payload or exception. Its defaults are empty strings, status 200 and
 * retryCount -1.
 */
package app.api.result;

import java.util.HashMap;

import retrofit2.Response;

public class ApiResult {
    public String title = "";
    public String body = "";
    public int statusCode = 200;
    public String url = "";
    public String method = "";
    public String reason = "";
    public int retryCount = -1;
    public Response response = null;
    public Object payload;
    public String requestId = "";
    public String tag = "";
    public Throwable exception;

    public HashMap<String, String> headers = new HashMap<>();
    public HashMap<String, String> params = new HashMap<>();
}
