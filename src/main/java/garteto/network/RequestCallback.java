package garteto.network;

/**
 * The answer to an AnalyticsRequest: its body on success (a 2xx status), else the failure.
 */
public interface RequestCallback {
    void onSuccess(String response, AnalyticsRequest request);

    void onError(Exception e, AnalyticsRequest request);
}
