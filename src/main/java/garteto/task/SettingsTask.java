/*
 * Fetches app settings through the request factory and stores a successful result in
 * SettingsManager. It then forwards the result to any callback and sends the
 * "app.settings.received" broadcast. Any response whose status isn't "success" is routed to
 * onError.
 */
package garteto.task;

import android.content.Intent;

import com.renlenex.common.request.Request;
import com.renlenex.privateapi.model.RequestParams;
import com.renlenex.privateapi.model.Settings;

import garteto.util.Logger;
import garteto.settings.SettingsManager;
import garteto.settings.SettingsRequestFactory;

public class SettingsTask extends RequestTask<RequestParams, Settings> {

    int requestId = -1;

    private final String type;
    private final boolean startup;


    public SettingsTask(String type, boolean startup) {
        super();
        this.type = type;
        this.startup = startup;
    }


    @Override
    public void loadRequest(String tag, RequestParams result) {
        // The first parameter goes out as the request tag, while the query type is the one given
        // to the constructor.
        this.result = result;
        // skip while a request is already loading
        if (state != 0) {
            state = 0;
            requestId = SettingsRequestFactory.getInstance().createSettingsRequest("com.renlenex.draw", SettingsManager.marketName, type, tag, this, timeout, 0, startup);
        }
    }

    @Override
    public void onSuccess(Settings obj, Request<Settings> request) {
        // Null results and any status other than "success" are reported through onError.
        if (obj == null || !"success".equals(obj.status)) {
            onError(new Exception("Settings request failed: " + (obj == null ? "empty response" : obj.status)), request);
            return;
        }
        // Only a "success" status is applied.
        if ("success".equals(obj.status)) {
            // Settings are stored before super.onSuccess, so the callback already finds them in
            // SettingsManager.
            SettingsManager.getInstance().setSettings(obj);
            Logger.debug("Settings: ", obj.toString());
            super.onSuccess(obj, request);
            SettingsManager.getInstance().getApplication().sendBroadcast(new Intent("app.settings.received"));
        }
    }

    @Override
    public void onError(Exception e, Request<Settings> request) {
        // Although -1 is set here, super.onError then sets 1; either way state isn't 0, so a later
        // loadRequest sends a new request.
        state = -1;
        super.onError(e, request);
    }
}
