/*
 * Turns a response holder into a typed result of type T.
 */
package garteto.transform;

import com.renlenex.common.request.ResponseHolder;

public interface RequestTransformer<T> {
    T transform(ResponseHolder responseHolder);
}
