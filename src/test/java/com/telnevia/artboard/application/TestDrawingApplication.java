package com.telnevia.artboard.application;

import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;

import garteto.settings.SettingsManager;

import host.ServiceHost;
import stubserver.StubServer;

/**
 * The app's own application as Robolectric runs it for the start: the stand-in server answers
 * the app's URLs and the service host runs the analytics service, then DrawingApplication starts
 * as on a device. Robolectric picks this class for DrawingApplication by its name. Each test is a
 * new start of the app's process, so the settings manager's one-a-process instance is let go first.
 */
public class TestDrawingApplication extends DrawingApplication {
    public static StubServer server;
    public static ServiceHost host;

    @Override
    public void onCreate() {
        try {
            server = StubServer.start();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        server.pointAppAt(this);
        host = new ServiceHost(this);
        ReflectionHelpers.setStaticField(SettingsManager.class, "m_pInstance", null);
        super.onCreate();
        host.create();
    }
}
