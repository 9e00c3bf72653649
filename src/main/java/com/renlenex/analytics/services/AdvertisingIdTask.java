/*
 * Reads the device's advertising ID from Google Play services on a background thread and reports
 * it through PAanalytics as an "advertising_id" attribute. The last reported ID is kept in the
 * SDK's shared preferences. A report goes out whenever the ID differs from the stored one, and
 * also when it is unchanged if the task was built with reportUnchanged set. AnalyticsDispatcher
 * later reads the same preference key to fill the request header.
 */
package com.renlenex.analytics.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.renlenex.analytics.PAanalytics;
import com.renlenex.analytics.data.Attribute;
import garteto.utils.AnalyticsUtils;

import java.io.IOException;

/**
 * Runs once per execute(); the whole job happens in doInBackground and there is no result or
 * progress.
 */
public class AdvertisingIdTask extends AsyncTask<Void, Void, Void> {

    private final String tag = AdvertisingIdTask.class.getName();
    private Context context;
    private boolean reportUnchanged;

    public AdvertisingIdTask(Context context, boolean reportUnchanged) {
        this.context = context;
        this.reportUnchanged = reportUnchanged;
    }

    @Override
    protected Void doInBackground(Void... params) {
        AdvertisingIdClient.Info info = null;
        try {
            // This is a blocking call, so it only belongs off the main thread, as doInBackground
            // is. On any of the caught failures, info stays null and nothing is reported.
            info = AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException | IOException e) {
            AnalyticsUtils.log(tag, e.toString());
        }

        // A null or empty ID is ignored, so the stored value is never overwritten with an empty
        // one.
        if (info != null && !TextUtils.isEmpty(info.getId())) {
            SharedPreferences preferences = context.getSharedPreferences("com.renlenex.analytics", Context.MODE_PRIVATE);
            String storedId = preferences.getString("advertising_id", "");
            String advertisingId = info.getId();
            // The new ID is stored before it is logged, so the next run sees it as unchanged.
            if (!storedId.equals(advertisingId)) {
                preferences.edit().putString("advertising_id", advertisingId).apply();

                Attribute advertisingIdAttribute = new Attribute()
                        .setName("advertising_id")
                        .setValue((Object) advertisingId);
                PAanalytics.INSTANCE.logAttribute(advertisingIdAttribute);
            } else if (reportUnchanged) {
                Attribute advertisingIdAttribute = new Attribute()
                        .setName("advertising_id")
                        .setValue((Object) advertisingId);
                PAanalytics.INSTANCE.logAttribute(advertisingIdAttribute);
            }
        }
        return null;
    }

}
