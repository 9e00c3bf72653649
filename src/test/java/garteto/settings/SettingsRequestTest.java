package garteto.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.renlenex.common.request.Request;
import com.renlenex.privateapi.model.Settings;
import com.telnevia.artboard.application.AppStartup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import garteto.request.RequestCallback;
import host.ServiceHost;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SettingsRequestTest {
    private final StubServer server;
    private final List<String> calls = new ArrayList<>();
    private Settings received;

    public SettingsRequestTest() throws Exception {
        server = StubServer.start();
    }

    @After
    public void stop() {
        server.stop();
    }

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
        ServiceHost host = AppStartup.start(RuntimeEnvironment.getApplication(), server, null);
        final List<Object> observed = new ArrayList<>();
        AppStartup.settingsManager.addObserver(new Observer() {
            public void update(Observable o, Object settings) { observed.add(settings); }
        });

        AppStartup.settingsManager.requestSettings(callback);
        assertTrue(host.runUntil(() -> !calls.isEmpty(), 10000));
        assertEquals("[success]", calls.toString());
        assertEquals(1, server.served("/settings"));
        assertEquals("drawing,art", received.getShareTags(true));
        assertEquals("sketch,painting", received.getShareTags(false));
        assertEquals("rice_paper", received.getTextureInfos().get(1).getId());
        assertEquals(server.url() + "/textures/rice_paper", received.getTextureInfos().get(1).getUrl());
        assertSame(received, observed.get(0));

        server.failing.put("/settings", 500);
        AppStartup.settingsManager.requestSettings(callback);
        assertTrue(host.runUntil(() -> calls.size() == 2, 10000));
        assertEquals("[success, error]", calls.toString());

        // an answer with the "error" status is dropped: no callback, nothing stored
        server.failing.put("/settings", 200);
        received = null;
        AppStartup.settingsManager.requestSettings(callback);
        host.runUntil(() -> false, 1500);
        assertEquals("[success, error]", calls.toString());
        assertNull(received);
        assertEquals(1, observed.size());
    }
}
