package com.renlenex.common.request;

import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.renlenex.common.util.Charsets;

import garteto.util.Logger;
import garteto.request.RequestCallback;
import garteto.transform.RequestTransformer;
import garteto.transform.StringTransformer;

import oauth.signpost.http.HttpRequest;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * HTTP request entity.
 */
public class Request<T> implements HttpRequest {

    private static final String TAG = Request.class.getSimpleName();
    private static int instanceCount = 0;

    // request parameters
    private String url;
    private String method = "GET";
    private RequestTransformer<T> parser;
    private int retries;
    private boolean cached;
    private boolean streaming;
    private BodyType bodyType = BodyType.SIMPLE;
    private Map<String, String> headers;
    private Map<String, Object> bodyParams;
    private JsonElement jsonBody;
    private Map<String, String> queryParams;
    private MultipartPart multipartPart;
    private RequestCallback<T> responseCallback;
    private String rawBody;
    private int requestId = 0;
    private int contentLength;
    private boolean retryable = true;



    public void setCacheEnabled(boolean cacheEnabled) {
        this.cacheEnabled = cacheEnabled;
    }

    private boolean cacheEnabled = false;

    public boolean getRetryable() {
        return retryable;
    }


    /**
     * Wraps an OkHttp request for OAuth signing. The url, parser and headers fields stay null
     * here, so only the HttpRequest methods below apply to such instances.
     */
    public Request(okhttp3.Request r){
        httpRequest = r;
    }

    private okhttp3.Request httpRequest;

    public Request(String url, RequestTransformer<T> parser) {
        this(url, parser,"GET");
    }


    public Request(String url, RequestTransformer<T> parser, String method) {
        // Requests built without an explicit count get 5 retries.
        this(url, parser, method, 5);
    }

    /**
     * Constructs a new request with specified url.
     * @param url the URL of the request
     * @param parser transformer of the response; a string transformer is used if null
     */
    public Request(String url, RequestTransformer<T> parser, String method, int retries) {
        this.url = url;
        this.method = method;
        this.parser = parser;
        this.retries = retries;

        if (this.parser == null) {
            // The cast is unchecked, so a caller passing null must use a T that matches what
            // StringTransformer produces.
            this.parser = (RequestTransformer<T>) new StringTransformer();
        }

        // Ids start at 1 and take the next shared counter value on each call of this constructor;
        // requests built from an okhttp3.Request keep id 0.
        requestId = ++instanceCount;
        cached = false;
        streaming = false;
        headers = new HashMap<String, String>();
    }

    public String getMethod() {
        return method;
    }

    /**
     * Gets body type of the request.
     * @return body type
     */
    public BodyType getBodyType() {
        return bodyType;
    }

    /**
     * Gets headers of the request.
     * @return headers of the request
     */
    public Map<String, String> getHeaders() {
        return headers;
    }

    /**
     * Returns multipart part of the request.
     * @return multipart part of the request.
     */
    public MultipartPart getMultipartPart() {
        return multipartPart;
    }

    /**
     * @return request's callback
     */
    public RequestCallback<T> getResponseCallback() {
        return responseCallback;
    }

    /**
     * Sets request's callback
     */
    public void setResponseCallback(RequestCallback<T> callback) {
        responseCallback = callback;
    }

    /**
     * Gets raw body of the request.
     * @return raw body of the request
     */
    public String getRawBody() {
        return rawBody;
    }

    /**
     * Sets raw body of the request.
     * @param rawBody body to set
     */
    public void setRawBody(String rawBody) {
        this.rawBody = rawBody;
    }

    /**
     * @return if caching is enabled for this request
     */
    public boolean getCached() {
        return cached;
    }

    /**
     * Sets cached flag for this request
     *
     * @param cached value of cached flag
     */
    public void setCached(boolean cached) {
        this.cached = cached;
    }

    /**
     * @return if streaming is enabled for this request
     */
    public boolean getStreaming() {
        return streaming;
    }

    /**
     * Sets streaming flag for this request
     */
    public void setStreaming(boolean streaming) {
        this.streaming = streaming;
    }

    public JsonElement getJsonBody() {
        return jsonBody;
    }

    /**
     * Adds a key-value pair to the query parameters
     */
    public void addQueryParam(String key, String value) {
        if (queryParams == null) {
            queryParams = new HashMap<String, String>();
        }
        queryParams.put(key, value);
    }

    /**
     * Returns body params of the request.
     * @return body params of the request.
     */
    public Map<String, Object> getBodyParams() {
        return bodyParams;
    }

    /**
     * Returns the id of the request.
     * @return int value of request id
     */
    public int getRequestId() {
        return requestId;
    }

    /**
     * Returns the content length of the request.
     * @return int value of request content length
     */
    public int getContentLength() {
        return contentLength;
    }

    /**
     * Sets number of retries of the request.
     *
     * @param retries number of retries
     */
    public void setRetries(int retries) {
        this.retries = retries;
    }

    /**
     * Gets number of retries of the request.
     *
     * @return number of retries
     */
    public int getRetries() {
        return retries;
    }

    public void setContentLength(long contentLength){
        // Lengths above Integer.MAX_VALUE wrap on the cast, e.g. 3,000,000,000 becomes
        // -1,294,967,296.
        this.contentLength = (int)contentLength;
    }

    public String buildUrl() {
        if (queryParams == null) {
            return url;
        } else {
            return appendQuery(url, queryParams);
        }
    }

    private String appendQuery(String url, Map<String, String> params) {
        String queryString = encodeParams(params);
        // encodeParams yields null for an empty map and "" when every pair is skipped; in both
        // cases the URL is returned unchanged.
        if (!TextUtils.isEmpty(queryString)) {
            // Appends to an existing query instead of starting a second one, e.g. "a?x=1" with
            // {y=2} gives "a?x=1&y=2".
            if (url.contains("?")) {
                url = new StringBuilder(url).append('&').append(queryString).toString();
            } else {
                url = new StringBuilder(url).append('?').append(queryString).toString();
            }
        }
        return url;
    }

    /**
     * Constructs a query string from a key-value map
     *
     * @param params Map with key value pairs
     * @return Query string
     */
    public static String encodeParams(Map<String, String> params) {
        if (params == null || params.isEmpty()) {
            return null;
        } else {
            StringBuilder encodedParams = new StringBuilder();
            Iterator<String> iterator = params.keySet().iterator();
            try {
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    String value = params.get(key);
                    // Pairs with a null key or value are left out.
                    if (key != null && value != null) {
                        if (encodedParams.length() > 0) {
                            encodedParams.append('&');
                        }
                        encodedParams.append(key);
                        encodedParams.append('=');
                        // Only values are URL-encoded; keys are appended exactly as given.
                        encodedParams.append(URLEncoder.encode(value, Charsets.DEFAULT_CHARSET.name()));
                    }
                }
            } catch (UnsupportedEncodingException e) {
                Logger.errorMessages(new Object[]{TAG, "Got unexpected exception: " + e.getMessage()});
                // On an encoding failure the caller gets null, so the URL is sent without the
                // query.
                return null;
            }
            return encodedParams.toString();
        }
    }

    public enum BodyType {
        SIMPLE, MULTIPART, FORM
    }

    static class MultipartPart {

        private String fieldName;
        private String fileName;
        private File file;

        public String getFieldName() {
            return fieldName;
        }

        public String getFileName() {
            return fileName;
        }

        public File getFile() {
            return file;
        }

    }

    protected T parseResponse(ResponseHolder response) {
        // The parser is never null for instances from the url constructors, but it is null for the
        // okhttp3.Request wrapper.
        return parser.transform(response);
    }


    @Override
    public String getContentType() {
        // Returns null when there is no body or the body declares no content type.
        if(httpRequest.body()!=null && httpRequest.body().contentType()!=null)
            return httpRequest.body().contentType().toString();
        return null;
    }

    @Override
    public String getHeader(String key) {
        return this.httpRequest.header(key);
    }

    @Override
    public InputStream getMessagePayload() throws IOException {
        // A request without a body yields null rather than an empty stream.
        if(httpRequest.body()==null)
            return null;

        // The whole body is written into an in-memory buffer before it is read.
        okio.Buffer outBuffer = new okio.Buffer();
        httpRequest.body().writeTo(outBuffer);
        InputStream s = outBuffer.inputStream();
        return s;
    }

    @Override
    public String getRequestUrl() {
        return httpRequest.url().toString();
    }

    @Override
    public void setHeader(String key, String value) {
        // okhttp3.Request is immutable, so each change rebuilds and replaces the wrapped request.
        // unwrap() always returns the latest copy, and header() replaces any earlier value for the key.
        this.httpRequest = this.httpRequest.newBuilder().header(key,value).build();
    }

    @Override
    public void setRequestUrl(String url) {
        // This rebuilds the wrapped request in the same way as setHeader, so earlier headers are
        // kept.
        this.httpRequest = this.httpRequest.newBuilder().url(url).build();
    }

    @Override
    public Map<String, String> getAllHeaders() {
        Map<String, String> all = new HashMap<String, String>();
        for (String name : httpRequest.headers().names()) {
            all.put(name, httpRequest.header(name));
        }
        return all;
    }

    @Override
    public Object unwrap() {
        // OkHttpOAuthProvider.sendRequest casts this value back to okhttp3.Request and executes
        // it.
        return httpRequest;
    }
}
