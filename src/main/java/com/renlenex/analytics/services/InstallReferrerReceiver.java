/*
 * Handles a broadcast carrying a "referrer" extra: a non-empty value is logged unchanged as an
 * attribute, and if AnalyticsUtils can pull a UTM source out of it, that source is logged as a
 * second attribute.
 */
package com.renlenex.analytics.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.renlenex.analytics.PAanalytics;
import com.renlenex.analytics.data.Attribute;
import garteto.utils.AnalyticsUtils;

public class InstallReferrerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        if (!TextUtils.isEmpty(referrer)) {
            PAanalytics.INSTANCE.logAttribute(new Attribute().setName("install_info_broadcast").setValue((Object) referrer));
            String source = AnalyticsUtils.getUtmSource(referrer);
            // A null source leaves only the raw referrer recorded.
            if (source != null) {
                PAanalytics.INSTANCE.logAttribute(new Attribute().setName("install_source_broadcast").setValue((Object) source));
            }
        }

    }


}
