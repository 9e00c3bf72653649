/*
 * Callback for a typed request: a start, progress updates, then either an error or a result.
 */
package garteto.request;

import com.renlenex.common.request.Request;

public interface RequestCallback<T> {
    void onStart(Request<T> request);

    void onError(Exception exc, Request<T> request);

    void onSuccess(T t, Request<T> request);

    void onProgress(Integer... progress);
}
