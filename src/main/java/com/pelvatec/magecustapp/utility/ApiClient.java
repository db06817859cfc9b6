package com.pelvatec.magecustapp.utility;

import android.content.Context;

import com.pelvatec.magecustapp.startup.MagentoApplication;

import java.io.IOException;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit client for the store's REST API. The store URL saved under "host" takes the
 * place of the scheme, host and port of the base URL given, whose path (rest/V1/) stays; storeUrl
 * does the same for any other URL of the store, such as a product image's.
 */
public class ApiClient {

    public static Retrofit getClient(final Map<String, String> headers, String baseUrl) {
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Request.Builder request = chain.request().newBuilder();
                        for (Map.Entry<String, String> header : headers.entrySet()) {
                            request.header(header.getKey(), header.getValue());
                        }
                        return chain.proceed(request.build());
                    }
                })
                .build();
        return new Retrofit.Builder()
                .baseUrl(storeUrl(baseUrl))
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    public static String storeUrl(String url) {
        HttpUrl given = HttpUrl.get(url);
        String host = MagentoApplication.getInstance()
                .getSharedPreferences("appPreferences", Context.MODE_PRIVATE).getString("host", "");
        HttpUrl store = HttpUrl.parse(host);
        // No store URL saved yet: the URL is used as given.
        if (store == null) {
            return url;
        }
        return given.newBuilder().scheme(store.scheme()).host(store.host()).port(store.port()).build().toString();
    }
}
