package garteto.parser;

import com.renlenex.common.request.ResponseHolder;

import garteto.transform.RequestTransformer;
import garteto.util.GsonFactory;

public final class ParserFactory {
    private ParserFactory() {
    }

    /** Reads a response body as JSON into the given class, with the app's Gson. */
    public static <T> RequestTransformer<T> create(final Class<T> type) {
        return new RequestTransformer<T>() {
            @Override
            public T transform(ResponseHolder holder) {
                return GsonFactory.getGson().fromJson(holder.getBodyString(), type);
            }
        };
    }
}
