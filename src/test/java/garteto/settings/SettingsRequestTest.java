/*
 * Runs with the manifest's application, which Robolectric replaces by TestDrawingApplication, so
 * the stub server, the service host and the app's own first settings fetch already exist when the
 * test starts. After that fetch the test registers an observer on the shared SettingsManager. It
 * then makes three requests through one callback: a normal answer, an HTTP 500 and an answer sent
 * with status 200. The callback's trace in calls and the observer's list show the outcome of each
 * request.
 */
package garteto.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.renlenex.common.request.Request;
import com.renlenex.privateapi.model.Settings;
import com.telnevia.artboard.application.DrawingApplication;
import com.telnevia.artboard.application.TestDrawingApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import garteto.request.RequestCallback;
import host.ServiceHost;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsRequestTest {
    /**
     * Each callback outcome in order as a word, compared through its toString, for example
     * [success, error].
     */
    private final List<String> calls = new ArrayList<>();
    private Settings received;

    private final RequestCallback<Settings> callback = new RequestCallback<Settings>() {
        public void onStart(Request<Settings> request) { }
        public void onError(Exception e, Request<Settings> request) { calls.add("error"); }
        public void onSuccess(Settings settings, Request<Settings> request) {
            received = settings;
            calls.add("success");
        }
        public void onProgress(Integer... progress) { }
    };

    @Test
    public void settingsComeFromTheServerAndFailuresKeepThem() throws Exception {
        StubServer server = TestDrawingApplication.server;
        ServiceHost host = TestDrawingApplication.host;
        // the app's start fetches the settings first
        DrawingApplication app = (DrawingApplication) RuntimeEnvironment.getApplication();
        // runUntil runs the host until the condition holds or 10 s pass, and its result must be
        // true.
        assertTrue(host.runUntil(() -> app.getSettings() != null, 10000));
        SettingsManager settingsManager = app.getSharedManager();
        final List<Object> observed = new ArrayList<>();
        settingsManager.addObserver(new Observer() {
            public void update(Observable o, Object settings) { observed.add(settings); }
        });

        settingsManager.requestSettings(callback);
        assertTrue(host.runUntil(() -> !calls.isEmpty(), 10000));
        assertEquals("[success]", calls.toString());
        // Two requests reached /settings: the one from the app's start and this one.
        assertEquals(2, server.served("/settings"));
        assertEquals("drawing,art", received.getShareTags(true));
        assertEquals("sketch,painting", received.getShareTags(false));
        assertEquals("rice_paper", received.getTextureInfos().get(1).getId());
        // Texture URLs in the answer resolve against the stub server's address.
        assertEquals(server.url() + "/textures/rice_paper", received.getTextureInfos().get(1).getUrl());
        assertSame(received, observed.get(0));

        server.failing.put("/settings", 500);
        settingsManager.requestSettings(callback);
        assertTrue(host.runUntil(() -> calls.size() == 2, 10000));
        assertEquals("[success, error]", calls.toString());

        // an answer with the "error" status is reported as an error, and nothing is stored
        server.failing.put("/settings", 200);
        received = null;
        settingsManager.requestSettings(callback);
        assertTrue(host.runUntil(() -> calls.size() == 3, 10000));
        assertEquals("[success, error, error]", calls.toString());
        // received stays null and the observer still holds only the first settings, so neither
        // failed request reached observers.
        assertNull(received);
        assertEquals(1, observed.size());
    }
}
