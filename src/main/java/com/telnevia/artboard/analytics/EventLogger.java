/*
 * Sends an analytics event to two places: the PAanalytics instance receives the event object
 * itself, and Facebook's app events logger receives its name, with the parameters copied into a
 * Bundle. The Facebook SDK is initialised first if it is not already.
 */
package com.telnevia.artboard.analytics;

import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.gson.Gson;
import com.renlenex.analytics.PAanalytics;
import com.renlenex.analytics.event.AnalyticsEvent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventLogger {

    private static Gson gson = new Gson();

    public static void logEvent(Context context, AnalyticsEvent event) {
        // Initialisation has to happen before AppEventsLogger.newLogger is called below.
        if (!FacebookSdk.isInitialized())
            FacebookSdk.sdkInitialize(context);
        HashMap<String, Object> attributes = new HashMap<>(event.getParams());
        String eventName = event.getEventName();
        Bundle bundle = new Bundle();


        // A value of any type not listed here, including null, is left out of the Facebook bundle,
        // though PAanalytics still gets the whole event.
        for (Map.Entry<String, Object> entry : attributes.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof String) {
                bundle.putString(entry.getKey(), (String) value);
            } else if (value instanceof Integer) {
                bundle.putInt(entry.getKey(), (int) value);
            } else if (value instanceof Float) {
                bundle.putFloat(entry.getKey(), (Float) value);
            } else if (value instanceof Boolean) {
                bundle.putBoolean(entry.getKey(), (boolean) value);
            } else if (value instanceof HashMap) {
                // The whole map becomes one JSON string; for example, a map with the single entry
                // "size" to 5 becomes {"size":5}.
                String json = gson.toJson(value);
                bundle.putString(entry.getKey(), json);
            } else if (value instanceof List) {
                // Two-element lists are sent as the concatenated JSON of both elements
                List x = (List) value;
                // A list with fewer than two elements contributes only the elements it has, and
                // elements after the second are dropped.
                String json_0 = x.size() > 0 ? gson.toJson(x.get(0)) : "";
                String json_1 = x.size() > 1 ? gson.toJson(x.get(1)) : "";
                bundle.putString(entry.getKey(), json_0 + json_1);
            }
        }
        PAanalytics.INSTANCE.logEvent(event);

        // Facebook
        AppEventsLogger fb = AppEventsLogger.newLogger(context);
        fb.logEvent(eventName, bundle);


    }


}
