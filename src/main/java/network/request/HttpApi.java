/*
 * Retrofit endpoints whose @Url argument is resolved against the service's base URL: a
 * form-encoded POST, a plain GET and a GET with extra headers, each yielding the body as a String.
 */
package network.request;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.Url;

public interface HttpApi {

    @FormUrlEncoded
    @POST
    Call<String> postForm(@Url String url, @FieldMap HashMap<String, String> field);

    @GET
    Call<String> getText(@Url String url);

    @GET
    Call<String> getWithHeaders(@Url String url, @HeaderMap Map<String, String> headerMap);
}
