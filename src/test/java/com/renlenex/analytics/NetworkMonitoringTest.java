package com.renlenex.analytics;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.renlenex.common.request.Request;
import com.telnevia.artboard.application.AppStartup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import host.ServiceHost;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetworkMonitoringTest {
    private final StubServer server;

    public NetworkMonitoringTest() throws Exception {
        server = StubServer.start();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void requestThroughTheAppsClientIsRecordedAndPosted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServiceHost host = AppStartup.start(app, server, null);
        PAanalytics.INSTANCE.setNetworkMonitoringEnabled(true, false);
        AppStartup.settingsManager.requestSettings(null);
        assertTrue(host.runUntil(() -> server.served("/settings") == 1, 10000));
        host.runUntil(() -> false, 500);
        PAanalytics.INSTANCE.flushNetRequest();
        assertTrue(host.runUntil(() -> {
            for (String body : server.posted("/requests")) {
                if (body.contains(server.url() + "/settings")) return true;
            }
            return false;
        }, 10000));
    }
}
