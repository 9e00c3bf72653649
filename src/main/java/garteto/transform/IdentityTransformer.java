/*
 * Passes the response holder through unchanged, for callers that want the raw holder.
 */
package garteto.transform;

import com.renlenex.common.request.ResponseHolder;

public class IdentityTransformer implements RequestTransformer<ResponseHolder> {
    @Override
    public ResponseHolder transform(ResponseHolder holder) {
        return holder;
    }
}
