package com.renlenex.analytics;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.renlenex.analytics.data.Attribute;
import com.renlenex.analytics.data.NetRequest;
import com.renlenex.analytics.event.AnalyticsEvent;
import com.telnevia.artboard.application.AppStartup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import host.ServiceHost;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InstallReferrerTest {
    private final StubServer server;

    public InstallReferrerTest() throws Exception {
        server = StubServer.start();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void referrerBroadcastLogsTheInstallInfoAndSource() throws Exception {
        final List<String> attributes = new ArrayList<>();
        Application app = RuntimeEnvironment.getApplication();
        ServiceHost host = AppStartup.start(app, server, new AnalyticsListener() {
            public void onEventLogged(AnalyticsEvent event) { }
            public void onAttributeLogged(Attribute a) { attributes.add(a.getName() + "=" + a.getValue()); }
            public void onRequestLogged(NetRequest request) { }
        });
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(app.getPackageName())
                .putExtra("referrer", "utm_source=store&utm_medium=banner"));
        assertTrue(host.runUntil(() -> attributes.contains("install_source_broadcast=store"), 5000));
        assertTrue(attributes.contains("install_info_broadcast=utm_source=store&utm_medium=banner"));
    }
}
