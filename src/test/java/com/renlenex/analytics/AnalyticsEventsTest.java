/*
 * Drives one analytics event through the app's shared stub server and service host: the event is
 * stored locally, kept while the events endpoint answers 500, then posted together with the
 * session's attributes once the endpoint recovers. Only attributes keyed to the current session
 * are sent and then removed from the database, while an attribute of another session stays.
 */
package com.renlenex.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.renlenex.analytics.data.Attribute;
import com.telnevia.artboard.analytics.AnalyticEventGenerator;
import com.telnevia.artboard.analytics.EventLogger;
import com.telnevia.artboard.application.TestDrawingApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import garteto.database.EventDatabase;
import host.ServiceHost;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsEventsTest {
    /**
     * True when any body posted so far to the events path contains the text; it is a plain
     * substring match, so a field name or a value anywhere in the body counts.
     */
    private static boolean postedHas(StubServer server, String text) {
        for (String body : server.posted("/events")) {
            if (body.contains(text)) return true;
        }
        return false;
    }

    @Test
    public void appEventIsStoredThenPostedAndKeptWhileTheServerFails() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StubServer server = TestDrawingApplication.server;
        ServiceHost host = TestDrawingApplication.host;
        final EventDatabase database = EventDatabase.getInstance(app);

        // an attribute of another session, stored before this session's own, waits for that
        // session's events
        Attribute earlier = new Attribute().setName("first_tool").setValue("brush");
        earlier.setKey("earlier-session");
        database.insertAttribute(earlier);
        Attribute own = new Attribute().setName("favourite_tool").setValue("fill");
        // Keyed by the current session id, so this attribute is meant to go out with this
        // session's events.
        own.setKey(PAanalytics.INSTANCE.getCurrentSessionId());
        database.insertAttribute(own);
        // Every post to the events path fails with status 500 until this entry is removed, so the
        // event has to stay unsent.
        server.failing.put("/events", 500);
        EventLogger.logEvent(app, new AnalyticEventGenerator.ProjectOpenEvent("project-42", "gallery"));
        // The event reaches the database asynchronously, so the unsent count is polled for up to
        // 10 s.
        assertTrue(host.runUntil(() -> database.countUnsentEvents() > 0, 10000));
        PAanalytics.INSTANCE.flushEvents();
        // A condition that never holds is used only to let 1.5 s pass, giving the failing flush
        // time to finish before the count is checked.
        host.runUntil(() -> false, 1500);
        assertTrue(database.countUnsentEvents() > 0);

        server.failing.remove("/events");
        PAanalytics.INSTANCE.flushEvents();
        assertTrue(host.runUntil(() -> postedHas(server, "project_open"), 10000));
        assertTrue(postedHas(server, "project-42"));
        // A count of zero means the stored event was marked sent after the successful post.
        assertTrue(host.runUntil(() -> database.countUnsentEvents() == 0, 10000));
        assertTrue(postedHas(server, "favourite_tool"));
        assertTrue(host.runUntil(() -> database.getAttributes(own.getKey()).stream()
                .noneMatch(a -> a.getName().equals("favourite_tool")), 10000));
        // The other session's attribute is neither sent nor removed, so exactly one row remains
        // under its key.
        assertEquals(1, database.getAttributes("earlier-session").size());
    }
}
