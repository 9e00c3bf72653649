package com.renlenex.analytics;

import com.renlenex.analytics.data.Attribute;
import com.renlenex.analytics.data.NetRequest;
import com.renlenex.analytics.event.AnalyticsEvent;

/**
 * Told of each event, attribute and network request that PAanalytics logs.
 */
public interface AnalyticsListener {
    void onEventLogged(AnalyticsEvent event);

    void onAttributeLogged(Attribute attribute);

    void onRequestLogged(NetRequest request);
}
