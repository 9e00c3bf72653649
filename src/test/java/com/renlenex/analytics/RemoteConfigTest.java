/*
 * Follows the service's settings load: first the appstart tag, then the full remote config, whose
 * values are read through PAanalytics typed getters with defaults. Experiments are checked only
 * after the settings that name them. Segments are checked only once the service has written them
 * to shared preferences, since the client reads them from the service afterwards.
 */
package com.renlenex.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.telnevia.artboard.application.TestDrawingApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.ServiceHost;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {
    @Test
    public void serviceLoadsTheStartUpThenTheFullSettingsAndAppliesExperiments() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServiceHost host = TestDrawingApplication.host;
        final PAanalytics analytics = PAanalytics.INSTANCE;
        // The appstart tag marks the start-up settings as loaded.
        assertTrue(host.runUntil(() -> analytics.tagIsLoaded("appstart"), 10000));
        // brush_limit reaching 12 marks the full settings as loaded, and the default 0 is returned
        // until then.
        assertTrue(host.runUntil(() -> analytics.getSettingInt("brush_limit", 0) == 12, 10000));
        // At least two config requests are expected: one for start-up and one for the full set.
        assertTrue(TestDrawingApplication.server.served("/remote-config") >= 2);
        assertEquals("spring", analytics.getSetting("welcome_banner", "none"));
        assertTrue(analytics.getSettingBoolean("show_tips", false));
        // The log setting is read as a JSON object, and its session_timeout of 600000 ms is ten
        // minutes.
        assertEquals(600000L, analytics.getSetting("log", com.google.gson.JsonObject.class, null)
                .get("session_timeout").getAsLong());
        // the experiments are applied after the settings that name them
        assertTrue(host.runUntil(() -> "compact".equals(analytics.getExperimentVariant("toolbar_layout")), 10000));
        // the service stores the segments, then tells the client, which takes them from the service
        assertTrue(host.runUntil(() -> app.getSharedPreferences("com.renlenex.analytics", 0)
                .contains("segments_service_key"), 10000));
        // Segments print as a list in their stored order, so this comparison is order-sensitive.
        assertTrue(host.runUntil(() -> "[artists, new_users]".equals(String.valueOf(analytics.getSegments(app))), 10000));
    }
}
