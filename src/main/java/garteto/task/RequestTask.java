/*
 * Base class for a request that keeps a state code and forwards to an optional callback.
 * Subclasses send the request in loadRequest and register the task as its callback. onSuccess
 * turns null or "error" responses into onError; otherwise it marks the state finished and forwards
 * the result.
 */
package garteto.task;

import com.renlenex.common.request.Request;
import com.renlenex.privateapi.exceptions.SocialinApiException;
import com.renlenex.privateapi.model.BaseResponse;
import com.renlenex.privateapi.model.RequestParams;

import garteto.request.RequestCallback;

public abstract class RequestTask<T extends RequestParams, P extends BaseResponse> implements RequestCallback<P> {

    // -1 idle, 0 loading, 1 failed, 2 finished
    protected int state = -1;
    protected int lastState = -1;

    protected RequestCallback<P> callback;

    /**
     * Starts as getTimeout's value of 4, read in the constructor; setTimeout replaces it per task.
     */
    protected int timeout;
    protected T result;

    public RequestTask() {
        timeout = getTimeout();
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getTimeout() {
        return 4;
    }

    public void setCallback(RequestCallback<P> callback) {
        this.callback = callback;
    }

    public abstract void loadRequest(String type, T result);

    /**
     * Passes the stored result along with the type; executeDefault uses a null type.
     */
    public void execute(String type) {
        loadRequest(type, result);
    }

    public void executeDefault() {
        execute(null);
    }

    @Override
    public void onStart(Request<P> request) {
    }

    @Override
    public void onSuccess(P obj, Request<P> request) {
        if (obj == null || "error".equals(obj.status)) {
            if (obj != null) {
                // The exception carries the status, message and reason; a null response yields
                // status "-1".
                onError(new SocialinApiException(obj.status, obj.message, obj.reason), request);
            } else {
                onError(new SocialinApiException("-1", "Result object is null", ""), request);
            }

            return;
        }

        state = 2;

        if (callback != null) {
            callback.onSuccess(obj, request);
        }
    }

    @Override
    public void onError(Exception e, Request<P> request) {
        // The failed state 1 is set before forwarding, so the callback already sees it.
        state = 1;
        if (callback != null) {
            callback.onError(e, request);
        }
    }

    @Override
    public void onProgress(Integer... values) {
        if (callback != null) {
            callback.onProgress(values);
        }
    }
}
