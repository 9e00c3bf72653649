/*
 * Measures each HTTP call that passes through an OkHttp chain and attaches the results to the
 * response. Requests to the network-monitoring endpoint and cache-only requests are forwarded
 * unchanged. Other requests get a start time, a random ray id when the URL contains the service
 * host, and, in debug mode, snapshots of the request and response. A socket timeout is logged at
 * once through PAanalytics.INSTANCE and rethrown. A completed response is rebuilt with its body
 * wrapped in ProgressResponseBody together with these values.
 */
package com.renlenex.analytics;

import com.renlenex.analytics.data.NetRequest;
import com.renlenex.analytics.data.NetRequestDebug;
import com.renlenex.analytics.services.AnalyticsDispatcher;

import java.io.EOFException;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import garteto.network.ProgressResponseBody;
import garteto.utils.AnalyticsUtils;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;

/**
 * OkHttp interceptor that times each call and adds a "Ray-Id" header to requests whose URL
 * contains "renlenex.com". It hands the response details to ProgressResponseBody, which wraps the
 * original body.
 */
public class NetworkDebugInterceptor implements Interceptor {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final String TAG = NetworkDebugInterceptor.class.getSimpleName();

    /**
     * Read once from PAanalytics.INSTANCE when the class initializes. It is shared by every
     * instance, and setDebugMode changes it for calls intercepted afterwards.
     */
    private static boolean debugMode = PAanalytics.INSTANCE.isNetworkMonitoringDebugMode();

    public static void setDebugMode(boolean debugMode) {
        NetworkDebugInterceptor.debugMode = debugMode;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request originalRequest = chain.request();
        Request.Builder requestBuilder = originalRequest.newBuilder();
        String url = originalRequest.url().toString();

        // Requests to the analytics endpoint and cache-only requests pass through untouched.
        if (url.equals(AnalyticsDispatcher.getNetworkMonitoringEndpoint()) ||
                originalRequest.cacheControl().onlyIfCached()) {
            return chain.proceed(originalRequest);
        }
        // Stays null for other hosts. NetRequest then makes its own random ray id, which was never
        // sent as a header.
        UUID uuid = null;
        if(url.contains("renlenex.com")) {
            uuid = UUID.randomUUID();
            requestBuilder.addHeader("Ray-Id", uuid.toString());
        }

        // Wall-clock start time in milliseconds. It is also handed to ProgressResponseBody.
        long t1 = System.currentTimeMillis();
        Response response = null;
        try {
            response = chain.proceed(requestBuilder.build());
        } catch (SocketTimeoutException ste) {
            long timeSpent = System.currentTimeMillis() - t1;
            NetRequest request = new NetRequest(uuid, timeSpent, url);
            PAanalytics.INSTANCE.logRequest(request);
            throw ste;
        }

        int status = response.code();
        final float httpVersion = parseProtocolVersion(response.protocol());
        final String responseType = response
                .headers()
                .get("Content-Type");

        NetRequestDebug requestDebug = null;
        NetRequestDebug responseDebug = null;
        // The snapshots are built from originalRequest, so the Ray-Id header added above does not
        // appear in the captured request headers. Building the response snapshot buffers the whole
        // body before it is wrapped.
        if(NetworkDebugInterceptor.debugMode) {
            requestDebug = buildRequestDebug(originalRequest);
            responseDebug = buildResponseDebug(response);
        }

        return response.newBuilder()
                .body(new ProgressResponseBody(
                        response.body(),
                        url,
                        status,
                        responseType,
                        httpVersion,
                        t1,
                        uuid,
                        NetworkDebugInterceptor.debugMode,
                        requestDebug,
                        responseDebug))
                .build();
    }

    /**
     * Known protocols map to fixed numbers. For any other protocol, runs of characters that are
     * not digits or dots are removed, and so is every dot not followed by a digit. So "spdy/3.1"
     * becomes "3.1" and gives 3.1, and a string with no digits becomes empty and gives 0.
     */
    private float parseProtocolVersion(Protocol protocol) {
        float versionNumber;
        switch (protocol) {
            case HTTP_1_0:
                versionNumber = 1f;
                break;
            case HTTP_1_1:
                versionNumber = 1.1f;
                break;
            case HTTP_2:
                versionNumber = 2f;
                break;
            default:
                String version = protocol.toString().replaceAll("[^\\d.]+|\\.(?!\\d)", "");
                versionNumber = version.isEmpty() ? 0f : Float.valueOf(version);
        }
        return versionNumber;
    }

    /**
     * A repeated header name keeps only its last value, because the map is keyed by name. The body
     * is decoded with the content type's charset, or UTF-8 if there is none, and only when its
     * start looks like text. Otherwise, or on an IOException, it stays empty, which
     * NetRequestDebug stores as no body.
     */
    private NetRequestDebug buildResponseDebug(Response response) {
        Map<String, String> headersMap = new HashMap<>();
        Headers headers = response.headers();
        for (int i = 0, size = headers.size(); i < size; i++) {
            headersMap.put(headers.name(i), headers.value(i));
        }

        String body = "";
        ResponseBody responseBody = response.body();
        BufferedSource source = responseBody.source();
        try {
            source.request(Long.MAX_VALUE); // Buffer the entire body.
            Buffer buffer = source.buffer();
            Charset charset = UTF8;
            MediaType contentType = responseBody.contentType();
            if (contentType != null) {
                charset = contentType.charset(UTF8);
            }
            if(isPrintable(buffer)) {
                // Reads from a clone so that the buffered bytes remain for whoever consumes the
                // wrapped body.
                body = buffer.clone().readString(charset);
            }
        } catch (IOException e) {
            AnalyticsUtils.log(TAG, e.toString());
        }

        return new NetRequestDebug(headersMap, body);
    }

    /**
     * Looks at up to 16 code points taken from a copy of the first 64 bytes, so the original
     * buffer is not consumed. A control character that is not whitespace, such as NUL, gives
     * false, while tab and newline pass. An empty buffer gives true.
     */
    static private boolean isPrintable(Buffer buffer) {
        try {
            Buffer prefix = new Buffer();
            long byteCount = buffer.size() < 64 ? buffer.size() : 64;
            buffer.copyTo(prefix, 0, byteCount);
            for (int i = 0; i < 16; i++) {
                if (prefix.exhausted()) {
                    break;
                }
                int codePoint = prefix.readUtf8CodePoint();
                if (Character.isISOControl(codePoint) && !Character.isWhitespace(codePoint)) {
                    return false;
                }
            }
            return true;
        } catch (EOFException e) {
            return false; // Truncated UTF-8 sequence.
        }
    }

    /**
     * Copies the headers the same way as the response snapshot and writes the body into a fresh
     * buffer. The body is read as UTF-8 whatever the content type. If writing fails, the stack
     * trace is printed and whatever reached the buffer is used. A request with no body gives a
     * null body.
     */
    private NetRequestDebug buildRequestDebug(Request originalRequest) {
        Map<String, String> headersMap = new HashMap<>();
        Headers headers = originalRequest.headers();
        for (int i = 0, size = headers.size(); i < size; i++) {
            headersMap.put(headers.name(i), headers.value(i));
        }

        NetRequestDebug netRequestDebug;
        if(originalRequest.body() != null) {
            Buffer b = new Buffer();
            try {
                originalRequest.body().writeTo(b);
            } catch (IOException e) {
                e.printStackTrace();
            }

            netRequestDebug = new NetRequestDebug(headersMap, b.readUtf8());
        } else {
            netRequestDebug = new NetRequestDebug(headersMap, null);
        }
        return netRequestDebug;
    }
}
