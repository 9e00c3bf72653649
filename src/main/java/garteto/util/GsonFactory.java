/*
 * Builds and caches a Gson instance: getGson creates it on its first call and returns the stored
 * one afterwards.
 */
package garteto.util;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Type;

public class GsonFactory {

    private static Gson gson = null;

    private static Gson fallbackGson = null;

    private static Gson secondaryGson = null;

    // Writes doubles without a fractional part as integral numbers.
    private static final JsonSerializer<Double> doubleSerializer = new JsonSerializer<Double>() {
        @Override
        public JsonElement serialize(Double src, Type typeOfSrc, JsonSerializationContext context) {
            // The double is compared with its long value widened back to double: 3.0 matches and
            // is written as 3, 2.5 does not and stays 2.5; NaN, infinities and values past the
            // long range, such as 1e19, never match and keep the double form.
            if (src == src.longValue()) {
                return new JsonPrimitive(src.longValue());
            } else {
                return new JsonPrimitive(src);
            }
        }
    };

    private static final ExclusionStrategy annotationExclusion = new ExclusionStrategy() {
        @Override
        public boolean shouldSkipField(FieldAttributes f) {
            return f.getAnnotation(SerializedName.class) != null;
        }

        @Override
        public boolean shouldSkipClass(Class<?> clazz) {
            return false;
        }
    };

    public static Gson getGson(){
        if (gson == null) {
            // Field names are written upper camel case (userName becomes UserName), dates use the
            // given pattern, NaN and infinities are allowed rather than rejected, HTML characters
            // are not escaped, and Double values go through doubleSerializer.
            gson = new GsonBuilder()
                    .setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE)
                    .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                    .serializeSpecialFloatingPointValues()
                    .disableHtmlEscaping()
                    .registerTypeAdapter(Double.class, doubleSerializer)
                    .create();
        }
        return gson;
    }
}
