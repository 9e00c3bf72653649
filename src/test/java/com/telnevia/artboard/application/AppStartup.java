package com.telnevia.artboard.application;

import android.app.Application;

import com.renlenex.analytics.AnalyticsListener;
import com.renlenex.analytics.PAanalytics;
import com.renlenex.common.request.RequestManager;

import garteto.settings.SettingsManager;
import host.ServiceHost;
import stubserver.StubServer;

/**
 * DrawingApplication.onCreate's start-up, step for step, for tests while DrawingApplication waits
 * for the screens to compile; the app's server URLs point at the stand-in server. Once per JVM.
 */
public final class AppStartup {
    public static ServiceHost host;
    public static SettingsManager settingsManager;

    private AppStartup() {
    }

    public static ServiceHost start(Application app, StubServer server, AnalyticsListener listener) {
        server.pointAppAt(app);
        settingsManager = new SettingsManager(app);
        host = new ServiceHost(app);
        PAanalytics.INSTANCE.init(app, listener);
        host.create();
        PAanalytics.INSTANCE.setMarket(app, SettingsManager.marketName);
        RequestManager.getInstance().init(app);
        return host;
    }
}
