/*
 * Shows a crash screen after an uncaught failure. It builds a CrashLog from the Throwable passed
 * in the launching intent, reports it to the analytics crash handler and the app log, and keeps it
 * across recreation through the saved instance state. From there the user can either mail the
 * report through any app that accepts a send intent, or skip to the projects gallery, which closes
 * this screen.
 */
package com.telnevia.artboard.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.hdsldjjf.hfskfs.R;
import com.renlenex.analytics.exception.CrashLog;
import com.renlenex.analytics.exception.AnalyticsExceptionHandler;

import garteto.drawui.AppUtils;
import garteto.util.Logger;

public class ExceptionReportActivity extends AppCompatActivity {

    /**
     * Set in onCreate before any button can be pressed, either from the intent or from the bundle
     * saved under "crash_log"; the send action reads all of its fields.
     */
    CrashLog crashLog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exception_report);
        // On first creation the crash is built from the launching intent and reported. After
        // recreation the saved CrashLog is restored instead, and not reported again.
        if (savedInstanceState == null) {
            readCrashFromIntent(getIntent());
            reportCrash();
        } else
            crashLog = savedInstanceState.getParcelable("crash_log");

        findViewById(R.id.btn_skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openGallery();
            }
        });
        findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCrashReport();
            }
        });
        // Tablets follow the user's rotation setting, while phones are held in portrait.
        if (AppUtils.isTablet(getResources())) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key must match the one read back in onCreate, or a recreated screen would have no
        // crash to send.
        outState.putParcelable("crash_log", crashLog);
    }

    private void readCrashFromIntent(Intent intent) {
        Throwable throwable = (Throwable) intent.getSerializableExtra("EXCEPTION");
        // setHandled(false) records the crash as unhandled; a missing "EXCEPTION" extra leaves the
        // throwable null.
        crashLog = new CrashLog.Builder(getApplicationContext())
                .setThrowable(throwable)
                .setHandled(false).build();
    }

    public void reportCrash() {
        AnalyticsExceptionHandler.logCrash(crashLog);
        Logger.errorMessages("ArtBoard", crashLog.getStackTrace());
    }

    private void sendCrashReport() {
        // Without a network the user only sees a toast, and no send intent is started.
        if (AppUtils.isNetworkAvailable(this)) {
            try {
                Intent i = new Intent(Intent.ACTION_SEND);
                // The arguments fill the format string in this order: app version, device name, OS
                // version, date, stack trace, so the resource placeholders must follow the same
                // order.
                String message = getString(R.string.crash_report_email_text,
                        crashLog.getAppVersion(), crashLog.getDeviceName(), crashLog.getOsVersion(), crashLog.getDate(), crashLog.getStackTrace());
                i.setType("plain/text");
                i.putExtra(Intent.EXTRA_EMAIL, new String[]{"crash-reports@app.example"});
                i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.crash_report_email_subject, crashLog.getAppVersion()));
                i.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(i);
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(this, getString(R.string.error_msg_no_email_app), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.no_internet_title), Toast.LENGTH_SHORT).show();
        }
    }

    private void openGallery() {
        final Intent intent = new Intent(this, ProjectsGalleryActivity.class);
        startActivity(intent);
        // Finishing removes this screen from the back stack, so Back from the gallery does not
        // return here.
        finish();
    }
}
