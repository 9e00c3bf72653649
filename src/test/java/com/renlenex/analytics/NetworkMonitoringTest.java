/*
 * Confirms that the remote settings turn network monitoring on, and that the settings request made
 * at start-up is recorded and then posted to the requests endpoint.
 */
package com.renlenex.analytics;

import static org.junit.Assert.assertTrue;

import com.telnevia.artboard.application.TestDrawingApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.ServiceHost;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class NetworkMonitoringTest {
    @Test
    public void theRemoteConfigSwitchesTheRequestLogOnAndItCarriesTheStartsOwnCalls() throws Exception {
        StubServer server = TestDrawingApplication.server;
        ServiceHost host = TestDrawingApplication.host;
        // Monitoring stays off until the remote settings switch it on, so the flag is polled.
        assertTrue(host.runUntil(() -> PAanalytics.INSTANCE.isNetworkMonitoringEnabled(), 10000));
        assertTrue(host.runUntil(() -> server.served("/settings") == 1, 10000));
        // Half a second with a never-true condition lets the request log take in the settings call
        // before it is flushed.
        host.runUntil(() -> false, 500);
        PAanalytics.INSTANCE.flushNetRequest();
        assertTrue(host.runUntil(() -> {
            for (String body : server.posted("/requests")) {
                // Matches the full settings URL of the stub server anywhere in a posted body.
                if (body.contains(server.url() + "/settings")) return true;
            }
            return false;
        }, 10000));
    }
}
