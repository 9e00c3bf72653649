/*
 * Yields the response holder's body as a String through getBodyString.
 */
package garteto.transform;

import com.renlenex.common.request.ResponseHolder;

public class StringTransformer implements RequestTransformer<String> {
    @Override
    public String transform(ResponseHolder holder) {
        return holder.getBodyString();
    }
}
