/*
 * An OkHttp interceptor that logs a line before each request goes out and another when its answer
 * comes back.
 */
package com.renlenex.common.request.interceptors;

import java.io.IOException;

import garteto.util.Logger;
import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Logs each request's method and URL, and its answer's code and time.
 */
public class LoggingInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        okhttp3.Request request = chain.request();
        long start = System.nanoTime();
        Logger.debug("Request", request.method() + " " + request.url());
        // If proceed throws, the exception passes on and no response line is logged.
        Response response = chain.proceed(request);
        // Integer division of the nanoTime difference gives whole milliseconds, rounded down. For
        // example, 2,499,999 ns logs as 2 ms.
        Logger.debug("Response", response.code() + " " + request.url() + " in " + (System.nanoTime() - start) / 1000000 + " ms");
        return response;
    }
}
