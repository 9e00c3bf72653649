/*
 * Walks the experiments screen as a user would. Offline, it shows a retry dialog; after
 * connectivity returns and retry is tapped, it lists the experiment catalogue. Tapping an item
 * starts the variant picker for a result, and the picker's result intent is fed back to the first
 * screen, which applies the variant through PAanalytics.
 */
package com.renlenex.analytics.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.renlenex.analytics.PAanalytics;
import com.renlenex.analytics.R;
import com.telnevia.artboard.application.TestDrawingApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import host.ServiceHost;

@RunWith(RobolectricTestRunner.class)
public class ExperimentsScreenTest {
    @Test
    public void catalogueIsListedAndTheChosenVariantIsApplied() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServiceHost host = TestDrawingApplication.host;
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored after the offline check.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network the screen treats the device as offline and shows the retry
        // dialog.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        ExperimentsActivity screen = Robolectric.buildActivity(ExperimentsActivity.class,
                new Intent(app, ExperimentsActivity.class)).setup().get();
        assertEquals("Experiments", screen.getActionBar().getTitle());
        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please check your internet connection",
                shadowOf(retry).getMessage().toString());
        // offline, nothing is requested until the user is back online and retries
        shadowOf(connectivity).setActiveNetworkInfo(online);
        // Tapping retry with the network back makes the screen request the catalogue.
        com.telnevia.artboard.activity.UserSteps.tap(retry.getButton(AlertDialog.BUTTON_POSITIVE));

        final ListView list = screen.findViewById(R.id.experiments_list);
        // The list fills asynchronously once the catalogue arrives, so the count is polled until
        // both experiments are shown.
        assertTrue(host.runUntil(() -> list.getAdapter().getCount() == 2, 10000));
        TextView name = list.getAdapter().getView(1, null, list).findViewById(R.id.experiment_name);
        // The name row joins the title with status and exclusivity suffixes.
        assertEquals("Brush preview (running) (exclusive)", name.getText().toString());

        com.telnevia.artboard.activity.UserSteps.tap(list.getChildAt(1));
        // The tap starts SelectVariantActivity for a result, and the intent is captured here
        // instead of being launched.
        Intent select = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(SelectVariantActivity.class.getName(), select.getComponent().getClassName());
        // Built from the captured intent, so the picker receives the chosen experiment's extras.
        Activity variants = Robolectric.buildActivity(SelectVariantActivity.class, select).setup().get();
        assertEquals("Variants", variants.getActionBar().getTitle());
        ListView variantList = variants.findViewById(R.id.variants_list);
        // The picker lists a none choice before the experiment's variants, so index 3 is animated.
        assertEquals("[none, original, large, animated]", describe(variantList));
        com.telnevia.artboard.activity.UserSteps.tap(variantList.getChildAt(3));
        // Picking a variant sets the result and finishes the picker.
        assertTrue(variants.isFinishing());

        // Delivers the picker's result back to the first screen, as the system would after the
        // picker finishes; the screen then applies the chosen variant.
        shadowOf(screen).receiveResult(select, Activity.RESULT_OK, shadowOf(variants).getResultIntent());
        assertEquals("animated", PAanalytics.INSTANCE.getExperimentVariant("brush_preview"));
    }

    /**
     * Renders the adapter's items as [a, b, c] using each item's toString.
     */
    private static String describe(ListView list) {
        StringBuilder s = new StringBuilder("[");
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            s.append(i > 0 ? ", " : "").append(list.getAdapter().getItem(i));
        }
        return s.append(']').toString();
    }
}
