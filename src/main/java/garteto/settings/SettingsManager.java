/*
 * Holds the current remote Settings, notifies observers when they change, and creates a persistent
 * device id. It must be constructed once, with the Application, before getInstance or any task
 * that uses it; a second construction throws. requestSettings starts a SettingsTask, which stores
 * a successful result here through setSettings.
 */
package garteto.settings;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.text.TextUtils;

import com.renlenex.common.request.Request;
import com.renlenex.privateapi.exceptions.SocialinApiException;
import com.renlenex.privateapi.model.Settings;

import java.util.Observable;
import java.util.UUID;

import garteto.request.RequestCallback;
import garteto.util.Logger;
import garteto.task.SettingsTask;

/**
 * Process-wide holder for the remote settings and the device id. The constructor registers the
 * single instance and getInstance returns it.
 */
public class SettingsManager extends Observable implements RequestCallback<Settings> {

    /**
     * Market name sent with each settings request; the constructor resets it to its default.
     */
    public static String marketName = "google";

    public static final String TAG = SettingsManager.class.getCanonicalName();

    private static SettingsManager m_pInstance;

    private Settings settings = Settings.DEFAULT;

    private String deviceId;

    private final String cacheDir;

    /**
     * App version code; stays 0 if the package lookup fails.
     */
    private int versionCode = 0;

    private Application application;

    public SettingsManager(Application application) {
        if (m_pInstance != null)
            throw new SocialinApiException(
                    "instance !=null",
                    "trying to reinit with not null instance",
                    "settings get instance");
        else {
            this.application = application;
            marketName = "google";
            // Cache path under external storage for this package, in the form
            // <external>/Android/data/<package>/.cache/.
            cacheDir = Environment.getExternalStorageDirectory().getPath() + "/Android/data/" + application.getPackageName() + "/.cache/";
            m_pInstance = this;
            PackageManager pm = application.getPackageManager();
            try {
                PackageInfo packageInfo = pm.getPackageInfo(application.getPackageName(), PackageManager.GET_META_DATA);
                versionCode = packageInfo.versionCode;
            } catch (Exception e) {
                Logger.debug(TAG, e);
            }
        }
    }

    /**
     * Fires a startup settings request of type "settings" with a timeout of 4; executeDefault
     * passes a null tag. With a null callback the task has none to forward to, but a success still
     * updates the stored settings.
     */
    public void requestSettings(RequestCallback<Settings> callback) {
        SettingsTask settingsTask = new SettingsTask("settings", true);
        if (callback != null) {
            settingsTask.setCallback(callback);
        }
        settingsTask.setTimeout(4);
        settingsTask.executeDefault();
    }

    /**
     * setChanged is required before notifyObservers, which otherwise does nothing; observers
     * receive the new Settings as the argument.
     */
    public void setSettings(Settings settings) {
        this.settings = settings;
        setChanged();
        notifyObservers(settings);
    }

    public static SettingsManager getInstance() {
        if (m_pInstance == null)
            throw new SocialinApiException(
                    "instance == null",
                    "getInstance() when instance == null",
                    "instance not created yet");
        return m_pInstance;
    }

    public Application getApplication() {
        return application;
    }

    /**
     * Returns the cached id, or else reads it from a private preferences file whose name and key
     * are both <package>.deviceid.key. If none is stored, it creates "andy-" plus a random UUID
     * and writes it with commit, a synchronous write, so later launches reuse the same id.
     */
    public String getDeviceId() {
        if (deviceId != null) {
            return deviceId;
        } else {
            String deviceIdKey = application.getPackageName() + ".deviceid.key";
            deviceId = getApplication().getSharedPreferences(deviceIdKey, Context.MODE_PRIVATE).getString(deviceIdKey, "");
            if (TextUtils.isEmpty(deviceId)) {
                deviceId = "andy-" + UUID.randomUUID().toString();
                getApplication().getSharedPreferences(deviceIdKey, Context.MODE_PRIVATE).edit().putString(deviceIdKey, deviceId).commit();
            }
            return deviceId;
        }
    }

    @Override
    public void onStart(Request<Settings> request) {
    }

    @Override
    public void onSuccess(Settings result, Request<Settings> request) {
    }

    @Override
    public void onError(Exception e, Request<Settings> request) {
    }

    @Override
    public void onProgress(Integer... values) {
    }
}
