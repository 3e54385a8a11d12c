/*
 * Builds one OkHttp request from an ApiCallback and runs it asynchronously on a shared client.
 * Call setCallback first, since execute reads the URL and method from the callback; setParams and
 * setBody are optional. Query parameters are appended to the callback's URL, and a POST sends the
 * explicit body or else the callback's string as JSON. The result always comes back through the
 * callback's onResponse, on an OkHttp worker thread rather than the main thread.
 */
package com.lansalix.text.translate.util;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** One HTTP request to a service: its URL, method and body come from the callback, which gets the answer. */
public class ApiRequest {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * One client for every request, so connections and threads are pooled across them.
     */
    private static final OkHttpClient client = new OkHttpClient();
    private ApiCallback callback;
    private String name;
    private Map<String, String> params;
    private RequestBody body;

    public ApiRequest(Context context) {
    }

    public void setCallback(ApiCallback callback, String name) {
        this.callback = callback;
        this.name = name;
    }

    /** Sent as query parameters. */
    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    /** Sent in place of the callback's body. */
    public void setBody(RequestBody body) {
        this.body = body;
    }

    public void execute() {
        // HttpUrl.get throws IllegalArgumentException for a URL it cannot parse, before anything
        // is sent.
        HttpUrl.Builder url = HttpUrl.get(callback.getUrl()).newBuilder();
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                url.addQueryParameter(param.getKey(), param.getValue());
            }
        }
        Request.Builder request = new Request.Builder().url(url.build());
        // A GET sends no body. A body set with setBody is ignored unless the type is POST.
        if (callback.getType() == ApiCallback.CallbackType.POST) {
            request.post(body != null ? body : RequestBody.create(JSON, callback.getBody()));
        }
        final ApiCallback receiver = callback;
        client.newCall(request.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.w("ApiRequest", name + " failed", e);
                // On a network failure both the response and the body text are null and succeed is
                // false.
                receiver.onResponse(null, null, false, e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String text = response.body().string();
                // The whole body is read first. A failed answer gives an error message of the
                // code, a space and the body text, for example a 404 followed by the body.
                receiver.onResponse(response, text, response.isSuccessful(),
                        response.isSuccessful() ? null : response.code() + " " + text);
            }
        });
    }

    public interface ApiCallback {
        boolean isSigned();

        String getUrl();

        CallbackType getType();

        String getBody();

        void onResponse(Response response, String responseBody, boolean succeed, String errMsg);

        enum CallbackType {
            GET, POST
        }
    }
}
