// Stands in for the outside common library (com.lib.commonlib), which can't be had here.
package com.lib.commonlib.http;

import com.lib.commonlib.utils.MLog;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * HTTP through OkHttp 3: POST of the given body with its content type, GET when the body is null.
 * enqueue calls back on OkHttp's threads, execute on the caller's thread.
 */
public class OkHttpClientImpl {

    private static final String TEXT = "text/plain; charset=utf-8";
    private static final String OCTET_STREAM = "application/octet-stream";

    private final OkHttpClient client = new OkHttpClient();

    public void enqueue(String url, String body, Callback callback) {
        enqueue(url, body, TEXT, callback);
    }

    public void enqueue(String url, String body, String contentType, Callback callback) {
        RequestBody requestBody = body == null ? null : RequestBody.create(MediaType.parse(contentType), body);
        client.newCall(request(url, requestBody)).enqueue(callback);
    }

    public void execute(String url, byte[] body, Callback callback) {
        RequestBody requestBody = body == null ? null : RequestBody.create(MediaType.parse(OCTET_STREAM), body);
        execute(client.newCall(request(url, requestBody)), callback);
    }

    public void execute(String url, String body, String contentType, Callback callback) {
        RequestBody requestBody = body == null ? null : RequestBody.create(MediaType.parse(contentType), body);
        execute(client.newCall(request(url, requestBody)), callback);
    }

    private static Request request(String url, RequestBody body) {
        Request.Builder builder = new Request.Builder().url(url);
        return body == null ? builder.get().build() : builder.post(body).build();
    }

    private static void execute(Call call, Callback callback) {
        Response response;
        try {
            response = call.execute();
        } catch (IOException e) {
            callback.onFailure(call, e);
            return;
        }
        try (Response r = response) {
            callback.onResponse(call, r);
        } catch (IOException e) {
            MLog.e("http response callback error", e);
        }
    }
}
