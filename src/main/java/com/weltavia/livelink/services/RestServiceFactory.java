package com.weltavia.livelink.services;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Factory that creates online and offline Retrofit clients
 */
public class RestServiceFactory {

    private static final long CACHE_SIZE = 1024 * 1024;
    private static final String TAG_HTTP_CLIENT = "OkHttp";
    private static Retrofit offlineRetrofit;
    private static OkHttpClient okHttpClient;
    private static Retrofit onlineRetrofit;

    /**
     * Returns an instance of Retrofit2 client
     */
    public static Retrofit getOnlineClient(String baseUrl) {
        // The client is built once from the first baseUrl; later calls return it unchanged
        // whatever baseUrl they pass.
        if (onlineRetrofit == null) {
            onlineRetrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(getHttpClient())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return onlineRetrofit;
    }

    /**
     * Creates an instance of {@param serviceClass} that can be used to fire APIs
     */
    public static <S> S createOnlineService(String baseUrl, Class<S> serviceClass) {
        // Each call builds a new service proxy, but the Retrofit client behind it is shared.
        return getOnlineClient(baseUrl).create(serviceClass);
    }

    /**
     * Returns an instance of Retrofit2 client
     */
    public static Retrofit getOfflineClient(String baseUrl) {
        // Same rule as the online client: the first baseUrl is kept. The two clients are cached
        // separately, so each can hold its own base URL.
        if (offlineRetrofit == null) {
            offlineRetrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(getHttpClient())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return offlineRetrofit;
    }

    /**
     * Creates an instance of {@param serviceClass} that can be used to fire APIs
     */
    public static <S> S createOfflineService(String baseUrl, Class<S> serviceClass) {
        return getOfflineClient(baseUrl).create(serviceClass);
    }

    /**
     * Returns an OkHttpClient with 60-second read and connect timeouts
     */
    private static OkHttpClient getHttpClient() {
        OkHttpClient okHttpClient = RestServiceFactory.okHttpClient;
        if (okHttpClient == null) {
            OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
            httpClient.readTimeout(60, TimeUnit.SECONDS);
            httpClient.connectTimeout(60, TimeUnit.SECONDS);
            okHttpClient = httpClient.build();
        }

        return okHttpClient;
    }
}
