/*
 * Starts the app's process-wide services when the process is created and keeps the most recent
 * settings that SettingsManager delivers. onCreate builds the SettingsManager and initialises
 * analytics with this object as its listener. It then sets up the request manager and starts a
 * settings fetch, and finally records the device id and installs the crash handler. The analytics
 * callbacks here do nothing.
 */
package com.telnevia.artboard.application;

import android.app.Application;

import com.telnevia.artboard.activity.ExceptionReportActivity;
import com.renlenex.analytics.AnalyticsListener;
import com.renlenex.analytics.PAanalytics;
import com.renlenex.analytics.data.Attribute;
import com.renlenex.analytics.data.NetRequest;
import com.renlenex.analytics.event.AnalyticsEvent;
import com.renlenex.common.request.Request;
import com.renlenex.common.request.RequestManager;
import com.renlenex.privateapi.exceptions.CrashHandler;
import com.renlenex.privateapi.model.Settings;

import garteto.request.RequestCallback;
import garteto.settings.SettingsManager;
import garteto.utils.AnalyticsUtils;

public class DrawingApplication extends Application implements AnalyticsListener {
    /**
     * Stays null until a settings request succeeds; a failed request leaves the earlier value in
     * place.
     */
    private Settings         settings;
    private SettingsManager  settingsManager;

    @Override
    public void onCreate() {
        super.onCreate();
        this.settingsManager = new SettingsManager(this);
        PAanalytics.INSTANCE.init(this, this);
        PAanalytics.INSTANCE.setMarket(this, SettingsManager.marketName);
        RequestManager.getInstance().init(this);
        // Passing null fetches settings with no follow-up action, so the result only lands in the
        // settings field.
        loadSettings(null);
        AnalyticsUtils.setDeviceId(getApplicationContext(), settingsManager.getDeviceId());
        CrashHandler.init(this, ExceptionReportActivity.class);
        System.setProperty("packageName", getPackageName());
    }

    /**
     * onLoaded runs only after a successful response, right after the field is updated. onError is
     * empty, so on failure the callback never runs and the caller gets no signal.
     */
    public void loadSettings(final Runnable onLoaded) {
        settingsManager.requestSettings(new RequestCallback<Settings>() {
            @Override
            public void onStart(Request<Settings> request) {
            }

            @Override
            public void onSuccess(Settings responce, Request<Settings> request) {
                settings = responce;
                if (onLoaded != null)
                    onLoaded.run();
            }

            @Override
            public void onProgress(Integer... values) {
            }

            @Override
            public void onError(Exception e, Request<Settings> request) {
            }
        });
    }

    /**
     * Can return null until the first fetch has succeeded.
     */
    public Settings getSettings() {
        return settings;
    }

    /**
     * Returns SettingsManager.getInstance(), not the settingsManager field created in onCreate.
     */
    public SettingsManager getSharedManager() {
        return SettingsManager.getInstance();
    }

    @Override
    public void onAttributeLogged(Attribute attr) {
    }

    @Override
    public void onRequestLogged(NetRequest netReq) {

    }

    @Override
    public void onEventLogged(AnalyticsEvent event) {

    }
}
