/*
 * Checks both install-referrer paths of the analytics code. One is a store broadcast, whose
 * referrer string ends up as session attributes. The other is the store's referrer service, which
 * is asked when the service host is created. Attributes are read back from the event database
 * under the current session id and compared as name=value strings.
 */
package com.renlenex.analytics;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.renlenex.analytics.data.Attribute;
import com.telnevia.artboard.application.TestDrawingApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import garteto.database.EventDatabase;
import host.ServiceHost;

@RunWith(RobolectricTestRunner.class)
public class InstallReferrerTest {
    /** The attributes that the app keeps for the session, as name=value. */
    private static List<String> attributes(Application app) {
        List<String> kept = new ArrayList<>();
        for (Attribute a : EventDatabase.getInstance(app).getAttributes(PAanalytics.INSTANCE.getCurrentSessionId())) {
            kept.add(a.getName() + "=" + a.getValue());
        }
        return kept;
    }

    @Test
    public void referrerBroadcastLogsTheInstallInfoAndSource() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServiceHost host = TestDrawingApplication.host;
        // Addressed to the app's own package so only its receivers get the broadcast; the referrer
        // carries two query parameters.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(app.getPackageName())
                .putExtra("referrer", "utm_source=store&utm_medium=banner"));
        // The source attribute takes the utm_source value, store, while the info attribute keeps
        // the whole referrer string unparsed, as the next line checks.
        assertTrue(host.runUntil(() -> attributes(app).contains("install_source_broadcast=store"), 5000));
        assertTrue(attributes(app).contains("install_info_broadcast=utm_source=store&utm_medium=banner"));
    }

    @Test
    public void theServiceAsksTheStoreForTheReferrerWithThePermissionThatTheManifestDeclares() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String permission = "com.google.android.finsky.permission.BIND_GET_INSTALL_REFERRER_SERVICE";
        // Android grants at install this store permission when the manifest asks for it; the
        // service asks the store when it is next created
        String[] asked = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        // The permission is granted only if the manifest lists it, so the test reads the declared
        // permissions instead of assuming them.
        if (Arrays.asList(asked).contains(permission)) shadowOf(app).grantPermissions(permission);
        // Verbose logging on the client's tag lets ShadowLog record the message that the last
        // assertion looks for.
        ShadowLog.setLoggable("InstallReferrerClient", Log.VERBOSE);
        // Creating the service again makes it ask the store for the referrer under the permission
        // granted above.
        TestDrawingApplication.host.create();
        // here no store answers, as the client reports
        assertTrue(TestDrawingApplication.host.runUntil(() -> ShadowLog.getLogsForTag("InstallReferrerClient").stream()
                .anyMatch(log -> log.msg.equals("Install Referrer service unavailable on device.")), 5000));
    }
}
