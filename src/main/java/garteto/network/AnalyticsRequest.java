package garteto.network;

import java.util.Map;

/**
 * A request of the analytics part: its URL, headers, the body posted as JSON, and whether a cached
 * answer may stand in when the server cannot be reached.
 */
public class AnalyticsRequest {
    final String url;
    Map<String, String> headers;
    Object body;
    boolean forceCache;

    public AnalyticsRequest(String url) {
        this.url = url;
    }

    /** When the server cannot be reached, the last answer kept in the cache is used. */
    public void useForceCache() {
        forceCache = true;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public void setBody(Object body) {
        this.body = body;
    }
}
