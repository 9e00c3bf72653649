/*
 * Builds the GET request for app settings, hands it to the shared RequestManager, and returns the
 * request id. The base URL comes from a preference with a built-in default and is read once, when
 * the singleton is first created.
 */
package garteto.settings;

import android.content.Context;
import android.content.pm.PackageManager;

import com.renlenex.common.request.Request;
import com.renlenex.common.request.RequestManager;
import com.renlenex.privateapi.model.Settings;

import garteto.request.RequestCallback;
import garteto.parser.ParserFactory;

/**
 * Lazily created singleton that builds GET requests to the "settings" path under its base URL.
 */
public class SettingsRequestFactory{

    private String baseUrl;
    private String currentUrl;
    /**
     * Version code as a string; it stays "0" until getInstance reads it.
     */
    static String apiVersion = "0";

    private SettingsRequestFactory(String apiUrl) {
        this.baseUrl = apiUrl;
        currentUrl = baseUrl;
    }

    private static SettingsRequestFactory instance;

    /**
     * The first call also sets apiVersion from the app's versionCode. It needs SettingsManager
     * already constructed, because getInstance throws otherwise.
     */
    public static SettingsRequestFactory getInstance() {
        if (instance == null) {
            // The preference "app_settings_url" (in the analytics preferences, beside analytics_url)
            // points the requests at another server.
            instance = new SettingsRequestFactory(SettingsManager.getInstance().getApplication()
                    .getSharedPreferences("com.renlenex.analytics", Context.MODE_PRIVATE)
                    .getString("app_settings_url", "https://api.paintapp.example/"));
                try {
                    apiVersion = String.valueOf(SettingsManager.getInstance().getApplication().getPackageManager().getPackageInfo(SettingsManager.getInstance().getApplication().getPackageName(), PackageManager.GET_META_DATA).versionCode);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
            }
        }
        return instance;
    }

    /**
     * Produces <base>settings with the app and market parameters. It adds paid=true for markets
     * containing "china", type when it is non-null, and onAppStartup=true for startup requests.
     * timeOut goes to setRetries and length to setContentLength, and the id is returned even when
     * the request isn't enqueued.
     */
    public int  createSettingsRequest(String app,String market,String type,String tag, RequestCallback<Settings> addCommentRequestCallback, int timeOut, long length,boolean startup) {
        StringBuilder builder = new StringBuilder();
        // currentUrl must end in a slash, because "settings" is appended directly to it.
        builder.append(currentUrl).append("settings");

        Request<Settings> request = new Request<Settings>(builder.toString(), ParserFactory.create(Settings.class), "GET");

        request.addQueryParam("app", app);
        request.addQueryParam("market",market);
        if(market.contains("china"))
            request.addQueryParam("paid","true");
        request.setContentLength(length);
        request.setRetries(timeOut);

        if(type!=null) {
            request.addQueryParam("type",type);
        }

        if (startup)
            request.addQueryParam("onAppStartup","true");

        enqueueRequest(request, tag, addCommentRequestCallback);

        return request.getRequestId();
    }


    /**
     * Enqueues only when a callback is given; with null the request is built but never sent.
     */
    private <T> void enqueueRequest(Request<T> request, String tag, RequestCallback<T> addCommentRequestCallback) {
        if (addCommentRequestCallback != null) {
            RequestManager.getInstance().enqueue(request, tag, addCommentRequestCallback);
        }
    }
}
