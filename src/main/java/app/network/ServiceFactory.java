package app.network;

import com.fenrivel.halovpnpro.SwanApplication;

import app.json.JsonConverterFactory;

import network.request.HttpApi;

import retrofit2.Retrofit;

/**
 * Factory for creating Retrofit service interfaces.
 */
public abstract class ServiceFactory {

    /**
     * Creates a new HTTP API service interface.
     */
    public static HttpApi createService(String url) {
        // Retrofit rejects a base URL whose path does not end in "/". Every service built here
        // shares the client returned by SwanApplication.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(url)
                .client(SwanApplication.getInstance().getHttpClient())
                .addConverterFactory(new JsonConverterFactory())
                .build();
        HttpApi api = retrofit.create(HttpApi.class);
        return api;
    }
}
