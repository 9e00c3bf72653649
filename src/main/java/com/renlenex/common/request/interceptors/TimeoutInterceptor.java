package com.renlenex.common.request.interceptors;

import java.io.IOException;
import java.net.SocketTimeoutException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Tries a request that timed out once more, with twice the read timeout.
 */
public class TimeoutInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        try {
            return chain.proceed(chain.request());
        } catch (SocketTimeoutException e) {
            return chain.withReadTimeout(chain.readTimeoutMillis() * 2, java.util.concurrent.TimeUnit.MILLISECONDS)
                    .proceed(chain.request());
        }
    }
}
