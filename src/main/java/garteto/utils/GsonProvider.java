/*
 * Lazily builds one shared Gson instance: field names are written in upper camel case unless
 * @SerializedName overrides them, dates use DATE_FORMAT, HTML characters are left unescaped, and
 * NaN or infinite numbers are written instead of rejected.
 */
package garteto.utils;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class GsonProvider {

    public static String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    private static Gson gson = null;

    public static Gson getGson() {
        if (gson == null) {

            gson = new GsonBuilder()
                    .setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE)
                    .setDateFormat(DATE_FORMAT)
                    .serializeSpecialFloatingPointValues()
                    .disableHtmlEscaping()
                    .registerTypeAdapter(Double.class, new JsonSerializer<Double>() {
                        @Override
                        public JsonElement serialize(Double aDouble, Type type, JsonSerializationContext jsonSerializationContext) {
                            // Whole-valued doubles are written as longs, so 3.0 becomes 3 while
                            // 3.5 stays 3.5; NaN, infinities and values beyond the long range fail
                            // the comparison and keep their double form.
                            if (aDouble.doubleValue() == aDouble.longValue())
                                return new JsonPrimitive(aDouble.longValue());
                            else
                                return new JsonPrimitive(aDouble);
                        }
                    })
                    .create();
        }
        return gson;
    }
}
