/*
 * An OkHttp interceptor shared as one instance, which checks connectivity on each request.
 */
package com.renlenex.common.request.interceptors;

import android.content.Context;

import java.io.IOException;

import garteto.utils.AnalyticsUtils;
import okhttp3.CacheControl;
import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Without a network connection, answers GET requests from the response cache.
 */
public class CacheInterceptor implements Interceptor {
    private static CacheInterceptor instance;

    private final Context context;

    private CacheInterceptor(Context context) {
        this.context = context;
    }

    public static synchronized CacheInterceptor getInstance(Context context) {
        if (instance == null) {
            // The application context keeps the shared instance from holding a shorter-lived
            // context; the first caller's context is the one kept.
            instance = new CacheInterceptor(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        okhttp3.Request request = chain.request();
        // Only GET requests are switched to the cache. With FORCE_CACHE and no cached copy, OkHttp
        // answers 504 instead of going to the network.
        if ("GET".equals(request.method()) && !AnalyticsUtils.isNetworkConnected(context)) {
            request = request.newBuilder().cacheControl(CacheControl.FORCE_CACHE).build();
        }
        return chain.proceed(request);
    }
}
