/*
 * Checks network state and runs synchronous HTTP GET and POST calls through one shared
 * OkHttpClient, returning the response body as text whatever the status code. execute blocks, so
 * the request methods must run off the main thread, where Android rejects network calls.
 */
package com.pelvatec.magecustapp.utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Network state and blocking HTTP requests whose response body is returned as a String.
 */
public class RequestManger {

    /**
     * Marks the tasks that issue their requests through this class.
     */
    public interface Constantas {
    }

    /**
     * One client shared by all calls, so its connection pool and threads are reused.
     */
    private static final OkHttpClient client = new OkHttpClient();

    public static boolean isConnectedToInternet(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        // getActiveNetworkInfo is null when no network is active, so the result is false then.
        return info != null && info.isConnected();
    }

    public static String getHttpRequestWithHeader(Map<String, String> headers, String url) throws IOException {
        // Headers.of throws on a null name or value, so every map entry needs both.
        return execute(new Request.Builder().url(url).headers(Headers.of(headers)).build());
    }

    public static String postHttpRequestWithHeader(JSONObject body, Map<String, String> headers, String url) throws IOException {
        // The JSON body is sent as UTF-8 text from JSONObject.toString().
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body.toString());
        return execute(new Request.Builder().url(url).headers(Headers.of(headers)).post(requestBody).build());
    }

    private static String execute(Request request) throws IOException {
        // No status check: an error answer's body is returned just like a success body.
        okhttp3.Response response = client.newCall(request).execute();
        try {
            return response.body().string();
        } finally {
            // Closing in finally releases the connection even if reading the body throws.
            response.close();
        }
    }
}
