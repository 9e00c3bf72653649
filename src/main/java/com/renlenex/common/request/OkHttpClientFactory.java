package com.renlenex.common.request;

import android.content.Context;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.renlenex.analytics.DeviceInfoInterceptor;
import com.renlenex.analytics.NetworkDebugInterceptor;

import garteto.util.Logger;

import okhttp3.Cache;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;

/**
 * Factory to connection client setup. Please, store single instance of your http client and not try to create new
 * instance for each request
 */
public class OkHttpClientFactory {

    /**
     * Stays null until init() is called, and getInstance() only logs in that case.
     */
    private static OkHttpClientFactory instance;

    private DeviceInfoInterceptor analyticsInterceptor;
    private NetworkDebugInterceptor eventInterceptor;

    private OkHttpClientFactory(Context context) {
        eventInterceptor = new NetworkDebugInterceptor();
        analyticsInterceptor = new DeviceInfoInterceptor(context);
    }

    /**
     * Returns null before init(), so callers fail on first use rather than here.
     */
    public static OkHttpClientFactory getInstance() {
        if (instance == null) {
            Logger.error("OkHttpClientFactory is not initialized");
        }
        return instance;
    }

    /**
     * Every call replaces the instance with one built from the given context.
     */
    public static void init(Context context) {
        instance = new OkHttpClientFactory(context);
    }

    /**
     * Creates {@link OkHttpClient} with its set up task: timeouts, cache, etc.
     *
     * @return configured {@link OkHttpClient}
     */
    public OkHttpClient createClient(File cacheFile, Interceptor... interceptors) {
        // The cache holds 10 * 1024 * 1024 = 10485760 bytes. The timeouts are 10 s to connect, 20
        // s to write and 10 s to read.
        OkHttpClient.Builder clientBuilder = buildClientBuilder(new Cache(cacheFile, 10 * 1024 * 1024), 10, 20, 10, TimeUnit.SECONDS, null, interceptors);
        return clientBuilder.build();
    }

    /**
     * Creates different types of connections.
     *
     * @param cache   - specify to user another type of cache
     * @param connect - a connect timeout (in case you need the timeout is specific)
     * @param write   - a write timeout
     * @param read    - a read timeout
     * @param unit    - TimeUnit
     * @return configured {@link OkHttpClient.Builder}
     */
    public OkHttpClient.Builder buildClientBuilder(Cache cache, long connect, long write, long read, TimeUnit unit, List<Protocol> protocols, Interceptor... interceptors) {
        // Interceptors run in the order added: the caller's first, then the analytics and event
        // interceptors, which are always appended.
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder()
                .connectTimeout(connect, unit)
                .readTimeout(read, unit)
                .writeTimeout(write, unit);

        if (interceptors != null) {
            for (Interceptor interceptor : interceptors) {
                // Null entries are skipped, so callers may pass optional interceptors directly.
                if (interceptor != null) {
                    clientBuilder.addInterceptor(interceptor);
                }
            }
        }

        clientBuilder
                .addInterceptor(analyticsInterceptor)
                .addInterceptor(eventInterceptor);

        // With a null cache the client caches nothing. With null protocols OkHttp's defaults
        // remain.
        if (cache != null) {
            clientBuilder.cache(cache);
        }

        if (protocols != null) {
            clientBuilder.protocols(protocols);
        }

        return clientBuilder;
    }
}
