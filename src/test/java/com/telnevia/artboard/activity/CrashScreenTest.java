/*
 * Reproduces an uncaught crash and follows the report screen that the crash starts. The crash is
 * thrown on a thread of its own, the next started activity must be ExceptionReportActivity, and
 * the test builds that screen from the intent. It waits through TestDrawingApplication.host until
 * the crash message shows up in bodies posted to the events path of TestDrawingApplication.server.
 * It then checks that a recreated screen sends nothing more, and drives the send and skip buttons.
 */
package com.telnevia.artboard.activity;

import static com.telnevia.artboard.activity.UserSteps.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.hdsldjjf.hfskfs.R;
import com.telnevia.artboard.application.TestDrawingApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The crash screen, in a JVM of its own: the analytics service that logs the crash is the one the
 * app's start set up.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashScreenTest {
    @Test
    public void aCrashOpensTheReportScreenWhichLogsItSendsItByMailOrSaysThereIsNoMailAppAndSkipsToTheGallery() throws Exception {
        // The exception has no handler on this thread, so it reaches the default
        // uncaught-exception handler; join waits for that, so the report intent has already been
        // started when it is read.
        Thread crashing = new Thread(new Runnable() {
            public void run() {
                throw new IllegalStateException("boom in the drawing");
            }
        });
        crashing.start();
        crashing.join();
        Intent report = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ExceptionReportActivity.class.getName(), report.getComponent().getClassName());
        ActivityController<ExceptionReportActivity> controller = Robolectric.buildActivity(ExceptionReportActivity.class, report).setup();
        // runUntil is expected to see at least one logged crash within 15000; crashesSent flushes
        // the analytics queue on each check.
        assertTrue(TestDrawingApplication.host.runUntil(() -> crashesSent() > 0, 15000));
        // a turned screen keeps its crash and does not log it again
        int sent = crashesSent();
        ExceptionReportActivity screen = controller.recreate().get();
        // A false result means no further occurrence arrived within 5000 after the recreate.
        assertFalse(TestDrawingApplication.host.runUntil(() -> crashesSent() > sent, 5000));

        tap(screen.findViewById(R.id.btn_send));
        Intent mail = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("boom in the drawing"));
        // With checkActivities on, Robolectric starts an intent only if an installed activity
        // resolves it, so the second send finds no mail app and the screen shows its error toast
        // instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tap(screen.findViewById(R.id.btn_send));
        assertEquals(screen.getString(R.string.error_msg_no_email_app), ShadowToast.getTextOfLatestToast());

        tap(screen.findViewById(R.id.btn_skip));
        assertEquals(ProjectsGalleryActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // Skip starts the gallery and finishes the report screen.
        assertTrue(screen.isFinishing());
    }

    /** How often the crash's message has reached the events server; asks the app to send first. */
    private static int crashesSent() {
        // Counts occurrences of the message over all posted bodies. Split with limit -1 keeps
        // trailing empty pieces, so n occurrences give n + 1 pieces even when a body ends with the
        // message; "x boom in the drawing y boom in the drawing" gives 3 pieces, so it counts 2.
        int count = 0;
        for (String body : TestDrawingApplication.server.posted("/events")) {
            count += body.split("boom in the drawing", -1).length - 1;
        }
        // The flush comes after the count, so an event sent by this flush is counted only by a
        // later call.
        com.renlenex.analytics.PAanalytics.INSTANCE.flushEvents();
        return count;
    }

}
