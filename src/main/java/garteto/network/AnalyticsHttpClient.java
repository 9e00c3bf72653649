/*
 * Sends analytics requests asynchronously through one shared OkHttp client and reports each result
 * to a RequestCallback on OkHttp's worker thread. getInstance builds the client once. getRequest
 * and postRequest turn an AnalyticsRequest into an OkHttp request through build, and send enqueues
 * it. When a request marked forceCache fails, send retries it once from the cache alone before the
 * callback hears of the failure.
 */
package garteto.network;

import android.content.Context;

import com.renlenex.common.request.OkHttpClientFactory;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import garteto.utils.GsonProvider;
import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends the analytics part's requests on OkHttp's threads, with a client from OkHttpClientFactory
 * (so they carry the device headers and are watched by network monitoring) and its own cache.
 */
public class AnalyticsHttpClient {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static AnalyticsHttpClient instance;

    private final OkHttpClient client;

    private AnalyticsHttpClient(Context context) {
        // createClient needs the factory to be set up, so init runs here only if nothing has
        // initialised it yet.
        if (OkHttpClientFactory.getInstance() == null) {
            OkHttpClientFactory.init(context);
        }
        client = OkHttpClientFactory.getInstance().createClient(new File(context.getCacheDir(), "AnalyticsNet"));
    }

    public static synchronized AnalyticsHttpClient getInstance(Context context) {
        if (instance == null) {
            // Only the application context is passed on, so the singleton never keeps an activity
            // alive.
            instance = new AnalyticsHttpClient(context.getApplicationContext());
        }
        return instance;
    }

    public void getRequest(AnalyticsRequest request, RequestCallback callback) {
        send(build(request).get().build(), request, callback);
    }

    public void postRequest(AnalyticsRequest request, RequestCallback callback) {
        String json = GsonProvider.getGson().toJson(request.body);
        send(build(request).post(RequestBody.create(JSON, json)).build(), request, callback);
    }

    private static Request.Builder build(AnalyticsRequest request) {
        Request.Builder builder = new Request.Builder().url(request.url);
        if (request.headers != null) {
            for (Map.Entry<String, String> header : request.headers.entrySet()) {
                // Entries with null values are skipped. header replaces any earlier value under
                // the same name.
                if (header.getValue() != null) {
                    builder.header(header.getKey(), header.getValue());
                }
            }
        }
        return builder;
    }

    private void send(final Request httpRequest, final AnalyticsRequest request, final RequestCallback callback) {
        client.newCall(httpRequest).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // The retry marker is the request's own cache control. The first failure resends
                // with FORCE_CACHE, whose onlyIfCached is true, so a second failure goes to
                // onError instead of looping.
                if (request.forceCache && !httpRequest.cacheControl().onlyIfCached()) {
                    send(httpRequest.newBuilder().cacheControl(CacheControl.FORCE_CACHE).build(), request, callback);
                } else {
                    callback.onError(e, request);
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (response.isSuccessful()) {
                        callback.onSuccess(response.body().string(), request);
                    } else {
                        // A non-2xx status goes through onFailure so it can fall back to the cache
                        // too. For example, a 503 on a forceCache request is retried from cache.
                        onFailure(call, new IOException("HTTP " + response.code() + " from " + httpRequest.url()));
                    }
                } catch (IOException e) {
                    callback.onError(e, request);
                } finally {
                    // Closing in finally releases the connection whether the body was read or
                    // reading it threw.
                    response.close();
                }
            }
        });
    }
}
