/*
 * Builds OkHttp requests and runs them synchronously on the calling thread through one lazily
 * created client shared by the process. Each public call builds a Request, a GET or a POST when a
 * JSON body is given. exec runs it and packs the code, body and error into an HttpResult, and the
 * String variants keep only the body. getIns gives the single instance. initNetTools or the first
 * call creates the client, and release drops it so that the next call builds a fresh one.
 */
package com.linklib.utils;

import android.app.Application;

import com.linklib.data.HttpResult;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/** HTTP calls over one OkHttpClient (10 s timeouts; the JVM proxy settings apply). */
public class OKHttpUtils {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static OKHttpUtils instance;

    private OkHttpClient client;

    public static synchronized OKHttpUtils getIns() {
        if (instance == null) instance = new OKHttpUtils();
        return instance;
    }

    /**
     * The application argument is not used, and a second call keeps the existing client.
     */
    public synchronized void initNetTools(Application application) {
        if (client != null) return;
        client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .build();
    }

    private synchronized OkHttpClient client() {
        if (client == null) initNetTools(null);
        return client;
    }

    private static Request build(String url, Map<String, String> headers, String json) {
        Request.Builder builder = new Request.Builder().url(url);
        if (headers != null) {
            for (Map.Entry<String, String> e : headers.entrySet()) {
                // Entries with a null key or value are skipped, and header() replaces any earlier
                // value of the same name.
                if (e.getKey() != null && e.getValue() != null) builder.header(e.getKey(), e.getValue());
            }
        }
        if (json != null) builder.post(RequestBody.create(JSON, json));
        return builder.build();
    }

    private HttpResult exec(Request request) {
        HttpResult result = new HttpResult();
        // try-with-resources closes the response and its body on every path. body.string() reads
        // the whole body into memory and can block up to the read timeout.
        try (Response response = client().newCall(request).execute()) {
            result.setCode(response.code());
            ResponseBody body = response.body();
            result.setResult(body == null ? "" : body.string());
            // A non-2xx answer keeps its code and body and also gets the status message, so a 404
            // carries both its page text and its reason phrase.
            if (!response.isSuccessful()) result.setErrMsg(response.message());
        } catch (IOException | IllegalArgumentException ex) {
            // Code 0 marks that no HTTP answer arrived, such as after a timeout or a refused
            // connection.
            result.setCode(0);
            result.setErrMsg(String.valueOf(ex.getMessage()));
        }
        return result;
    }

    /** Body of a GET, or "" when no answer came. */
    public String getUrlStr(String url) {
        return exec(build(url, null, null)).getResult();
    }

    /** Body of a JSON POST, or "". */
    public String getJsonUrlStr(String url, String json) {
        return exec(build(url, null, json)).getResult();
    }

    /** GET when json is null, JSON POST otherwise, with the given headers (may be null). */
    public String getJsonUrlStr(String url, Map<String, String> headers, String json) {
        return exec(build(url, headers, json)).getResult();
    }

    /** JSON POST giving HTTP code, body and error message (code 0 when no answer came). */
    public HttpResult getJsonUrlStrNew(String url, String json) {
        return exec(build(url, null, json));
    }

    /** A GET call not yet run; the caller executes it and closes the response. */
    public Call pUrl(String url) {
        return client().newCall(build(url, null, null));
    }

    public synchronized void release() {
        if (client != null) {
            // Shutting down the dispatcher's executor and evicting pooled connections releases
            // threads and sockets before the reference is dropped.
            client.dispatcher().executorService().shutdown();
            client.connectionPool().evictAll();
            client = null;
        }
    }
}
