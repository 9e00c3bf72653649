/*
 * Provides one process-wide entry point for an analytics library: init hooks the activity
 * lifecycle to send start, stop and load actions to a background service, tracks the current
 * activity and last touch position, and binds to that service off the main thread. Once bound,
 * settings, segments, session and experiment data are read over the service's remote interface,
 * with values cached in a private SharedPreferences file as the fallback. Availability notices
 * from the service are recorded in lastSettingsStatus and passed on to registered callbacks.
 * Events, attributes and requests are queued with EventLogger and mirrored to the
 * AnalyticsListener. Logging, flushing, experiment and lock-checked setter calls do nothing until
 * init has run, and do nothing again once forceDisable has finished.
 */
package com.renlenex.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.renlenex.analytics.data.Attribute;
import com.renlenex.analytics.data.NetRequest;
import com.renlenex.analytics.event.AnalyticsEvent;
import com.renlenex.analytics.services.PAanalyticsService;
import com.renlenex.analytics.services.FlushManager;
import com.renlenex.analytics.services.AnalyticsDispatcher;
import com.renlenex.analytics.services.EventLogger;
import garteto.service.SettingsAvailabilityListener;
import garteto.service.SettingsService;
import garteto.utils.AnalyticsUtils;
import garteto.utils.GsonProvider;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The single enum constant gives one instance per process, so all state below is shared by every
 * caller.
 */
public enum PAanalytics {
  INSTANCE;
  private static final String TAG = PAanalytics.class.getSimpleName();
  /**
   * Number of seconds checkSettingsService waits for the service connection before it carries on
   * without one.
   */
  private static final long LOCK_TIMEOUT = 5L;

  /**
   * Keys used in the shared preferences file that getSharedPreferences opens; each setter below
   * writes one of them, and the matching getter reads it back with its own default.
   */
  public static final String PREFERENCE_KEY_LOCKED = "locked";
  public static final String PREFERENCE_KEY_ANALYTICS_ENABLED = "analytics_enabled";
  public static final String PREFERENCE_KEY_ANALYTICS_DEBUG_MODE_ENABLED = "analytics_debug_mode_enabled";
  public static final String PREFERENCE_KEY_ANALYTICS_SETTINGS_URL = "analytics_settings_url";
  public static final String PREFERENCE_KEY_NETWORK_MONITORING_ENABLED = "network_monitoring_enabled";
  public static final String PREFERENCE_KEY_NETWORK_MONITORING_DEBUG_MODE = "network_monitoring_debug_mode";
  public static final String PREFERENCE_KEY_DIRECT_SEND_MODE = "direct_send_mode";
  public static final String PREFERENCE_KEY_TRACKABLE_EXPERIMENTS_LIST = "trackable_experiments_list";
  public static final String PREFERENCE_KEY_USER_ID = "user_id";
  public static final String PREFERENCE_KEY_API_KEY = "api_key";
  public static final String PREFERENCE_KEY_EXPERIMENTS_LIST = "experiments_list_key_new";
  public static final String PREFERENCE_KEY_EXPERIMENTS_MAP = "experiments_key";

  /**
   * Manifest meta-data entry read in init: a comma-separated list of activity class names that
   * must not trigger the app-load action.
   */
  private static final String APP_LOAD_META_DATA_NAME = "com.renlenex.analytics.app.load.exclude";
  public static final String INCREMENTAL_ATTRIBUTE_TYPE = "$inc";
  public static final String OVERWRITE_ATTRIBUTE_TYPE = "$overwrite";

  private static final String EXPERIMENT_VARIANT_ORIGINAl = "original";

  /**
   * Set at the end of init; together with forceDisable it makes up the gate checked by
   * isServiceInited.
   */
  private boolean isInitialized = false;
  private boolean forceDisable = false;
  private Context context;
  private SharedPreferences sharedPreferences;
  private JsonParser jsonParser = new JsonParser();
  private Gson gson = GsonProvider.getGson();
  private volatile SettingsService settingsService;
  private WeakReference<Activity> activityWeakReference;
  /**
   * Raw screen coordinates of the last touch on the overlay; both are reset to null on every
   * resume and stay null until the next touch.
   */
  private Float lastTouchXCoordinate;
  private Float lastTouchYCoordinate;
  /**
   * Null until isLocked first reads the persisted flag; after that, lockValues keeps it in step
   * with the stored value.
   */
  private Boolean locked;
  private AnalyticsListener listener;

  /**
   * Created on each real bind attempt and counted down once the service connects, so that
   * checkSettingsService can wait for the binder.
   */
  private CountDownLatch startSignal;
  private boolean serviceBound;

  private List<String> segments;
  private List<Experiment> trackableExperiments;
  private volatile Map<String, Experiment> experimentsMap = new HashMap<>();
  private List<Experiment> experiments = new ArrayList<>();
  /**
   * Last availability the service reported for each key; the "_FULL_" entry stands for all keys
   * and is used when a key has no entry of its own.
   */
  private volatile Map<String, Boolean> lastSettingsStatus = new HashMap<>();

  private String[] appLoadExcludeActivities;
  /**
   * Becomes true in logAppLoad, so the app-load action is sent at most once per process unless
   * logAppLoad is called directly.
   */
  private boolean loggedAppLoad;

  /**
   * Setting key to weak callback references, notified on every availability change; the caller
   * must keep its callback reachable or it is dropped on the next notification.
   */
  private final Map<String, List<WeakReference<ResultCallback>>> listeners = new ConcurrentHashMap<>();
  /**
   * Same layout as listeners, but each entry is removed after its first notification.
   */
  private final Map<String, List<WeakReference<ResultCallback>>> singleTimeListeners = new ConcurrentHashMap<>();
  private View simpleView;
  private Long userId = null;
  private String apiKey = null;
  private String market = null;

  /**
   * Runs once: later calls log and return. ctx must be the Application itself, because it is cast
   * to Application below to register the lifecycle callbacks.
   */
  public void init(final Context ctx, AnalyticsListener listener) {
    if (forceDisable) {
      AnalyticsUtils.log(TAG, "PAanalyticsService is force disabled!!");
      return;
    }

    if (isInitialized) {
      AnalyticsUtils.log(TAG, "PAanalyticsService is initialized!!");
      return;
    }

    // Only the application context is kept, so no activity is held by this singleton through this
    // field.
    context = ctx.getApplicationContext();
    this.listener = listener;
    simpleView = createSimpleView(ctx);
    PackageManager packageManager = ctx.getPackageManager();
    try {
      ApplicationInfo applicationInfo = packageManager.getApplicationInfo(
              ctx.getPackageName(),
              PackageManager.GET_META_DATA
      );
      Bundle bundle = applicationInfo.metaData;
      if (bundle != null) {
        String excludeList = bundle.getString(APP_LOAD_META_DATA_NAME);
        if (excludeList != null) {
          // Entries are split on commas without trimming, and each is matched case-insensitively
          // against the full class name in onActivityResumed.
          appLoadExcludeActivities = excludeList.split(",");
        }
      }
    } catch (PackageManager.NameNotFoundException e) {
      //ignored
    }

    final Application application = (Application) ctx;
    application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {

      // Only the first created activity is checked for the launch extra, so later activities never
      // overwrite the stored path.
      boolean firstActivity = true;
      private volatile boolean simpleViewAttached = false;

      @Override
      public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // If the first activity was started with the "pa_automation" extra, its value is persisted
        // under "config_file_path" for other code to read.
        if (firstActivity) {
          Intent intent = activity.getIntent();
          if (intent.hasExtra("pa_automation")) {
            String configPath = intent.getStringExtra("pa_automation");
            getSharedPreferences(ctx).edit().putString("config_file_path", configPath).apply();
          }
          firstActivity = false;
        }

      }

      @Override
      public void onActivityStarted(Activity activity) {
        // Each time any activity starts or stops, the matching action is sent to the service
        // through startService, so one screen change produces a stopped and a started action.
        Intent intent = new Intent(ctx, PAanalyticsService.class);
        intent.setAction("app_started");
        ctx.startService(intent);
      }

      @Override
      public void onActivityResumed(final Activity activity) {
        // Each resume resets the logger's event and request counters and becomes the activity
        // returned by getLastActivity.
        EventLogger lgr = EventLogger.getInstance(ctx);
        lgr.resetEventCount();
        lgr.resetRequestCount();
        activityWeakReference = new WeakReference<>(activity);

        lastTouchXCoordinate = null;
        lastTouchYCoordinate = null;

        WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);

        // The overlay is removed before it is added again, because a view can sit in only one
        // window at a time, and adding one that is already attached throws.
        if (simpleViewAttached) {
          windowManager.removeViewImmediate(simpleView);
          simpleViewAttached = false;
        }
        if (!simpleViewAttached) {
          windowManager.addView(simpleView,
                  new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                          WindowManager.LayoutParams.WRAP_CONTENT,
                          WindowManager.LayoutParams.LAST_APPLICATION_WINDOW,
                          WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                  | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                                  | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                          PixelFormat.TRANSPARENT));
          simpleViewAttached = true;
        }

        // An excluded activity returns before logAppLoad, leaving loggedAppLoad false; for
        // example, if a splash activity is excluded, the app-load action is sent on the first
        // resume of the next activity that is not on the list.
        if (!loggedAppLoad) {
          if (appLoadExcludeActivities != null) for (String exclude : appLoadExcludeActivities) {
            if (activity.getClass().getName().equalsIgnoreCase(exclude)) return;
          }
          logAppLoad();
        }
      }

      @Override
      public void onActivityPaused(Activity activity) {
        // Removing the overlay on pause frees it to be attached to the window of whichever
        // activity resumes next.
        if (simpleViewAttached) {
          WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
          windowManager.removeViewImmediate(simpleView);
          simpleViewAttached = false;
        }
      }

      @Override
      public void onActivityStopped(Activity activity) {
        // Sends the "app_stopped" action to the service, pairing with the "app_started" action
        // sent in onActivityStarted.
        Intent intent = new Intent(ctx, PAanalyticsService.class);
        intent.setAction("app_stopped");
        ctx.startService(intent);
      }

      @Override
      public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

      }

      @Override
      public void onActivityDestroyed(Activity activity) {

      }
    });

    // Binding is started on a background thread and isInitialized is set right away, so the
    // settings getters return their defaults until onServiceConnected has run.
    AsyncTask.execute(new Runnable() {
      @Override
      public void run() {
        bindService();
      }
    });

    isInitialized = true;
  }

  /**
   * Synchronized and guarded by serviceBound, so concurrent callers create at most one binding;
   * after a disconnect, serviceBound stays true and this returns at once.
   */
  private synchronized void bindService() {
    if (serviceBound) {
      return;
    }
    // A fresh latch is made only for a real bind attempt; an earlier latch that was already
    // counted down makes later awaits return immediately.
    startSignal = new CountDownLatch(1);
    Intent intent = new Intent(context, PAanalyticsService.class);
    serviceBound = context.bindService(intent,
            new ServiceConnection() {
              @Override
              public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                AnalyticsUtils.log(TAG, "Analytics service connected");
                try {
                  // The latch is released as soon as the binder is wrapped, before the listener is
                  // registered, so waiting callers can use the service while registration is still
                  // in progress.
                  settingsService = SettingsService.Stub.asInterface(iBinder);
                  startSignal.countDown();
                  settingsService.registerListener(new SettingsAvailabilityListener.Stub() {
                    @Override
                    public void onSettingsAvailable(final boolean isAvailable, String key) {
                      AnalyticsUtils.log(TAG, "Analytics settings availability changed:" + isAvailable);
                      // A "_FULL_" report also overwrites the status of every key already
                      // recorded; for example, with {a=true, b=false}, a report of false for
                      // "_FULL_" leaves a, b and "_FULL_" all false.
                      lastSettingsStatus.put(key, isAvailable);
                      if ("_FULL_".equals(key)) for (Map.Entry<String, Boolean> entry : lastSettingsStatus.entrySet()) {
                        lastSettingsStatus.put(entry.getKey(), isAvailable);
                      }
                      // Callbacks are notified first, then segments and trackable experiments are
                      // pulled again, since a settings change can alter both.
                      notifySettingsChanged(isAvailable, key);
                      updateSegments();
                      updateTrackableExperiments();
                    }
                  });
                } catch (RemoteException e) {
                  AnalyticsUtils.log(TAG, e.toString());
                }
              }

              @Override
              public void onServiceDisconnected(ComponentName componentName) {
                AnalyticsUtils.log(TAG, "Analytics service disconnected");
                // After a disconnect, the existing binding reconnects when the service restarts.
                // The getters return defaults until a reconnect.
                settingsService = null;
              }
            },
            Context.BIND_AUTO_CREATE);
  }

  /**
   * True only after init has finished and while forceDisable has not taken effect.
   */
  private boolean isServiceInited() {
    return !forceDisable && isInitialized;
  }

  // Full-screen overlay that only records the last touch position and never consumes the touch
  private View createSimpleView(Context ctx) {
    View view = new LinearLayout(ctx);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT
    );
    view.setLayoutParams(params);
    params.gravity = Gravity.START | Gravity.TOP;
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        // getRawX and getRawY give screen coordinates rather than view-relative ones, and
        // returning false lets the touch continue to the app underneath.
        lastTouchXCoordinate = event.getRawX();
        lastTouchYCoordinate = event.getRawY();
        return false;
      }
    });
    return view;
  }

  public Activity getLastActivity() {
    // Null before any resume, and also once the last resumed activity has been garbage-collected.
    return activityWeakReference == null ? null : activityWeakReference.get();
  }

  public Float getLastTouchXCoordinate() {
    return lastTouchXCoordinate;
  }

  public Float getLastTouchYCoordinate() {
    return lastTouchYCoordinate;
  }

  private SharedPreferences getSharedPreferences() {
    return getSharedPreferences(context);
  }

  /**
   * The first context passed in opens the file and the result is cached, so later contexts are
   * ignored; every key in this class lives in this one file.
   */
  private SharedPreferences getSharedPreferences(Context ctx) {
    if (sharedPreferences == null) {
      sharedPreferences = ctx.getSharedPreferences("com.renlenex.analytics", Context.MODE_PRIVATE);
    }
    return sharedPreferences;
  }

  /**
   * Updates the in-memory flag and the persisted copy together, so the lock survives a process
   * restart.
   */
  private void lockValues(boolean lock) {
    locked = lock;
    getSharedPreferences().edit().putBoolean(PREFERENCE_KEY_LOCKED, lock).apply();
  }

  /**
   * Reads the persisted flag once and caches it; when nothing has been stored, values count as
   * unlocked.
   */
  private boolean isLocked() {
    if (locked == null) {
      locked = getSharedPreferences().getBoolean(PREFERENCE_KEY_LOCKED, false);
    }
    return locked;
  }

  public void unlock() {
    lockValues(false);
  }

  // Returns true when the change has to be skipped
  private boolean checkLock(boolean lock) {
    // A change goes through only after init, and then only if values are unlocked or the caller
    // asks to lock; asking to lock also persists the lock. For example, when locked, set(x, false)
    // is skipped while set(x, true) is applied and keeps the lock; before init every change is
    // skipped.
    if (isServiceInited() && (!isLocked() || lock)) {
      if (lock) {
        lockValues(true);
      }
      return false;
    }
    return true;
  }

  /**
   * The callback is held only weakly in the list, but if a status for the key, or else for
   * "_FULL_", is already known, it is also called once right away on the thread pool with that
   * status.
   */
  public synchronized void registerSettingsListener(final ResultCallback callback, final String key) {
    if (callback != null) {
      List<WeakReference<ResultCallback>> list;
      if (listeners.containsKey(key)) {
        list = listeners.get(key);
      } else {
        list = new CopyOnWriteArrayList<>();
      }
      // The runnable below captures the weak reference, not the callback, so an immediate call
      // does not keep the callback alive.
      final WeakReference<ResultCallback> reference = new WeakReference<>(callback);
      list.add(reference);
      listeners.put(key, list);

      //check for early listeners which are not checking in regular way, using lastSettingsStatus map
      final Boolean status =
              lastSettingsStatus.containsKey(key)
                      ? lastSettingsStatus.get(key)
                      : lastSettingsStatus.containsKey("_FULL_")
                      ? lastSettingsStatus.get("_FULL_") : null;
      // No immediate call is made when neither the key nor "_FULL_" has a status yet; the callback
      // then waits for the next notifySettingsChanged.
      if (status != null) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
          @Override
          public void run() {
            ResultCallback callback = reference.get();
            if (callback != null) {
              callback.onResult(status, key);
            }
          }
        });
      }
    }
  }

  /**
   * When a status is already known, the callback is run once on the thread pool and never stored;
   * otherwise it is queued weakly and removed after its first notification.
   */
  public synchronized void registerSettingsSingleTimeListener(final ResultCallback callback, final String key) {
    if (callback != null) {
      // Inside the runnable, the key's own status wins over "_FULL_", and the key the callback
      // receives is the one actually used, so it may be "_FULL_" rather than the requested key.
      if (lastSettingsStatus.containsKey(key) || lastSettingsStatus.containsKey("_FULL_")) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
          @Override
          public void run() {
            String eventKey = key;
            if (!lastSettingsStatus.containsKey(key)) {
              eventKey = "_FULL_";
            }
            callback.onResult(lastSettingsStatus.get(eventKey), eventKey);
          }
        });
      } else {
        // The list is put back under the key even when it already exists; this is harmless and
        // creates the list on first use.
        List<WeakReference<ResultCallback>> list;
        if (singleTimeListeners.containsKey(key)) {
          list = singleTimeListeners.get(key);
        } else {
          list = new CopyOnWriteArrayList<>();
        }
        list.add(new WeakReference<>(callback));
        singleTimeListeners.put(key, list);
      }
    }
  }

  /**
   * A "_FULL_" change reaches every registered callback with its own key, while any other key
   * reaches only the callbacks for that key.
   */
  private void notifySettingsChanged(final boolean available, final String key) {
    if ("_FULL_".equals(key)) {
      for (Map.Entry<String, List<WeakReference<ResultCallback>>> entry : singleTimeListeners.entrySet()) {
        notifySettingsChanged(entry.getValue(), entry.getKey(), available, true);
      }
      for (Map.Entry<String, List<WeakReference<ResultCallback>>> entry : listeners.entrySet()) {
        notifySettingsChanged(entry.getValue(), entry.getKey(), available, false);
      }
    } else {
      if (singleTimeListeners.containsKey(key)) {
        notifySettingsChanged(singleTimeListeners.get(key), key, available, true);
      }
      if (listeners.containsKey(key)) {
        notifySettingsChanged(listeners.get(key), key, available, false);
      }
    }
  }

  /**
   * Each live callback runs on the thread pool; single-time entries and entries whose callback has
   * been collected are removed afterwards. CopyOnWriteArrayList iterates over a snapshot, so
   * removing during the loop is allowed.
   */
  private void notifySettingsChanged(List<WeakReference<ResultCallback>> list, final String key, final boolean available, boolean singleTime) {
    for (WeakReference<ResultCallback> reference : list) {
      final ResultCallback callback = reference.get();
      if (callback != null) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
          @Override
          public void run() {
            callback.onResult(available, key);
          }
        });
      }
      if (singleTime || callback == null) {
        list.remove(reference);
      }
    }
  }

  /**
   * The only getter that waits for the binding, so it can block the calling thread for up to
   * LOCK_TIMEOUT seconds when the service is not connected.
   */
  public String getCurrentSessionId() {
    checkSettingsService();
    try {
      if (settingsService != null) {
        return settingsService.getCurrentSessionId();
      }
    } catch (RemoteException e) {
      AnalyticsUtils.log(TAG, e.toString());
    }
    // Used when the service is missing or the remote call fails: the stored "session_id" value, or
    // an empty string if none was stored.
    return getSharedPreferences().getString("session_id", "");
  }

  public boolean tagIsLoaded(String tag) {
    if (settingsService != null) {
      try {
        return settingsService.isTagLoaded(tag);
      } catch (RemoteException e) {
        AnalyticsUtils.log(TAG, e.toString());
      }
    }

    return false;
  }

  public boolean containsSetting(String key) {
    if (settingsService != null) {
      try {
        return settingsService.containsSetting(key);
      } catch (RemoteException e) {
        AnalyticsUtils.log(TAG, e.toString());
      }
    }

    return false;
  }

  /**
   * Returns the parsed value only when the service has JSON for the key; with no service, a null
   * JSON string or a RemoteException, defaultValue comes back unchanged.
   */
  public <T> T getSetting(String key, Class<T> clazz, T defaultValue) {
    if (settingsService != null) {
      try {
        String json = settingsService.getJson(key);
        if (json != null) {
          JsonElement jsonElement = jsonParser.parse(json);
          defaultValue = GsonProvider.getGson().fromJson(jsonElement, clazz);
        }
      } catch (RemoteException e) {
        AnalyticsUtils.log(TAG, e.toString());
      }
    }

    return defaultValue;
  }

  /**
   * Private variant used by the typed getters below; null means no service, no value or a remote
   * error, and the callers map that null to their default.
   */
  private <T> T getSetting(String key, Type type) {
    if (settingsService != null) {
      try {
        String json = settingsService.getJson(key);
        if (json != null) {
          JsonElement jsonElement = jsonParser.parse(json);
          return GsonProvider.getGson().fromJson(jsonElement, type);
        }
      } catch (RemoteException e) {
        AnalyticsUtils.log(TAG, e.toString());
      }
    }

    return null;
  }

  /**
   * Same as the Class overload, but it takes a full Type so that generic targets such as lists can
   * be parsed.
   */
  public <T> T getSetting(String key, Type type, T defaultValue) {
    if (settingsService != null) {
      try {
        String json = settingsService.getJson(key);
        if (json != null) {
          JsonElement jsonElement = jsonParser.parse(json);
          defaultValue = GsonProvider.getGson().fromJson(jsonElement, type);
        }
      } catch (RemoteException e) {
        AnalyticsUtils.log(TAG, e.toString());
      }
    }

    return defaultValue;
  }

  private String getSetting(String key) {
    if (settingsService != null) {
      try {
        return settingsService.getString(key);
      } catch (RemoteException e) {
        AnalyticsUtils.log(TAG, e.toString());
      }
    }

    return null;
  }

  /**
   * Reads the plain string form through getString rather than JSON, so the value is returned
   * without parsing.
   */
  public String getSetting(String key, String defaultValue) {
    String value = getSetting(key);
    return value == null ? defaultValue : value;
  }

  public int getSettingInt(String key, int defaultValue) {
    // Integer.class is passed as a Type, so this resolves to the private two-argument getSetting
    // and then unboxes, with null mapped to defaultValue.
    Integer value = getSetting(key, Integer.class);
    return value == null ? defaultValue : value;
  }

  public long getSettingLong(String key, long defaultValue) {
    Long value = getSetting(key, Long.class);
    return value == null ? defaultValue : value;
  }

  public boolean getSettingBoolean(String key, boolean defaultValue) {
    Boolean value = getSetting(key, Boolean.class);
    return value == null ? defaultValue : value;
  }

  /**
   * Reports empty whenever there is no service or the remote call fails.
   */
  public boolean isSettingsEmpty() {
    if (settingsService != null) {
      try {
        return settingsService.isSettingsEmpty();
      } catch (RemoteException e) {
        AnalyticsUtils.log(TAG, e.toString());
      }
    }

    return true;
  }

  /**
   * Starts a bind if there is no service, then waits on the latch; on a timeout or interrupt it
   * simply returns, and callers must still check settingsService for null.
   */
  private void checkSettingsService() {
    if (settingsService == null) {
      bindService();
      try {
        startSignal.await(LOCK_TIMEOUT, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        AnalyticsUtils.log(TAG, e.toString());
      }
    }
  }

  /**
   * Each lock-checked setter persists its value first and then pushes it to the component that
   * uses it; a skipped change touches neither.
   */
  public void setAnalyticsEnabled(boolean enabled, boolean lock) {
    if (!checkLock(lock)) {
      getSharedPreferences().edit().putBoolean(PREFERENCE_KEY_ANALYTICS_ENABLED, enabled).apply();
      AnalyticsDispatcher.getInstance(context).setAnalyticsEnabled(enabled);
    }
  }

  public boolean isAnalyticsEnabled() {
    return getSharedPreferences().getBoolean(PREFERENCE_KEY_ANALYTICS_ENABLED, true);
  }

  public void setAnalyticsDebugMode(boolean debugMode, boolean lock) {
    if (!checkLock(lock)) {
      getSharedPreferences().edit().putBoolean(PREFERENCE_KEY_ANALYTICS_DEBUG_MODE_ENABLED, debugMode).apply();
      AnalyticsDispatcher.getInstance(context).setDebugMode(debugMode);
      // Also switches the shared debug flag in AnalyticsUtils, which controls logging across the
      // library.
      AnalyticsUtils.debugEnabled = debugMode;
    }
  }

  public boolean isAnalyticsDebugMode() {
    return getSharedPreferences().getBoolean(PREFERENCE_KEY_ANALYTICS_DEBUG_MODE_ENABLED, false);
  }

  public void setAnalyticsSettingsUrl(String url, boolean lock) {
    if (!checkLock(lock)) {
      getSharedPreferences().edit().putString(PREFERENCE_KEY_ANALYTICS_SETTINGS_URL, url).apply();
    }
  }

  public String getAnalyticsSettingsUrl() {
    // The stored URL is returned if present, otherwise a fixed default.
    return getSharedPreferences().getString(PREFERENCE_KEY_ANALYTICS_SETTINGS_URL, "https://settings.vendor.example/api/settings");
  }

  public void setNetworkMonitoringEnabled(boolean enabled, boolean lock) {
    if (!checkLock(lock)) {
      getSharedPreferences().edit().putBoolean(PREFERENCE_KEY_NETWORK_MONITORING_ENABLED, enabled).apply();
      AnalyticsDispatcher.getInstance(context).setNetworkMonitoringEnabled(enabled);
    }
  }

  public boolean isNetworkMonitoringEnabled() {
    return getSharedPreferences().getBoolean(PREFERENCE_KEY_NETWORK_MONITORING_ENABLED, false);
  }

  public void setNetworkMonitoringDebugMode(boolean debugMode, boolean lock) {
    if (!checkLock(lock)) {
      getSharedPreferences().edit().putBoolean(PREFERENCE_KEY_NETWORK_MONITORING_DEBUG_MODE, debugMode).apply();
      // The flag is set through a static method, so it applies to every instance of the
      // interceptor.
      NetworkDebugInterceptor.setDebugMode(debugMode);
    }
  }

  public boolean isNetworkMonitoringDebugMode() {
    return getSharedPreferences().getBoolean(PREFERENCE_KEY_NETWORK_MONITORING_DEBUG_MODE, false);
  }

  /**
   * The parameter name aside, this stores and applies the direct-send flag on EventLogger.
   */
  public void setDirectSendMode(boolean debugMode, boolean lock) {
    if (!checkLock(lock)) {
      getSharedPreferences().edit().putBoolean(PREFERENCE_KEY_DIRECT_SEND_MODE, debugMode).apply();
      EventLogger.getInstance(context).setDirectSendMode(debugMode);
    }
  }

  public boolean isDirectSendMode() {
    return getSharedPreferences().getBoolean(PREFERENCE_KEY_DIRECT_SEND_MODE, false);
  }

  /**
   * Keeps the previous segments when there is no service or the remote call fails.
   */
  private void updateSegments() {
    if (settingsService != null) {
      try {
        segments = settingsService.getSegments();
      } catch (RemoteException e) {
        AnalyticsUtils.log(TAG, e.toString());
      }
    }
  }

  /**
   * The service is asked only while no segments are held; once a list is set, it is reused until
   * the next availability notice refreshes it.
   */
  public List<String> getSegments(Context ctx) {
    if (segments == null) {
      updateSegments();
      // fall back to the cached segments; with none cached they stay unset and are asked again
      if (segments == null || segments.isEmpty()) {
        String segmentsJson = getSharedPreferences(ctx).getString(
                "segments_service_key",
                ""
        );
        segments = gson.fromJson(segmentsJson, new TypeToken<List<String>>() {
        }.getType());
      }
    }

    return segments;
  }

  public String getSegmentsForHeaders(Context ctx) {
    List<String> experiments = getSegments(ctx);
    if (experiments == null || experiments.isEmpty()) {
      return "";
    }

    StringBuilder experimentsList = new StringBuilder();
    for (String experiment : experiments) {
      // Values are joined with commas and the trailing comma is trimmed, so ["a", "b"] becomes
      // "a,b"; an empty or missing list gives "".
      experimentsList.append(experiment).append(",");
    }
    if (experimentsList.length() > 0) {
      experimentsList.setLength(experimentsList.length() - 1);
    }

    return experimentsList.toString();
  }

  /**
   * On success, the service's list is cached as JSON and the method returns; without a service or
   * after a RemoteException, the cached JSON is loaded instead, and with nothing cached the field
   * ends up null.
   */
  private void updateTrackableExperiments() {
    if (settingsService != null) {
      try {
        trackableExperiments = settingsService.getExperiments();
        getSharedPreferences().edit().putString(PREFERENCE_KEY_TRACKABLE_EXPERIMENTS_LIST, gson.toJson(trackableExperiments)).apply();
        return;
      } catch (RemoteException e) {
        AnalyticsUtils.log(TAG, e.toString());
      }
    }

    trackableExperiments = gson.fromJson(
            getSharedPreferences().getString(PREFERENCE_KEY_TRACKABLE_EXPERIMENTS_LIST, null),
            new TypeToken<List<Experiment>>() {
            }.getType());
  }

  /**
   * The list is refreshed whenever it is null or empty, so an empty result is asked for again on
   * each call.
   */
  public List<Experiment> getTrackableExperiments() {
    if (trackableExperiments == null || trackableExperiments.isEmpty()) {
      updateTrackableExperiments();
    }
    return trackableExperiments;
  }

  /**
   * Marks the app load as logged before sending the "app_load" action, so resumes that follow skip
   * it.
   */
  public synchronized void logAppLoad() {
    loggedAppLoad = true;
    Intent intent = new Intent(context, PAanalyticsService.class);
    intent.setAction("app_load");
    context.startService(intent);
  }

  public void setInvolvedExperiments(List<Experiment> experiments, boolean lock) {
    if (!checkLock(lock)) {
      for (Experiment experiment : experiments) {
        // The data of each experiment is cleared before it is stored; this changes the caller's
        // own objects, not copies.
        experiment.setData(null);
      }
      initExperimentsMap(experiments);
    }
  }

  /**
   * Copies the list, indexes it by id, persists both forms, and only then assigns the volatile
   * map, so readers see either the old map or the complete new one. With duplicate ids, the later
   * experiment wins in the map, while the list keeps both.
   */
  private void initExperimentsMap(List<Experiment> experiments) {
    this.experiments = new ArrayList<Experiment>(experiments);
    Map<String, Experiment> experimentMap = new HashMap<>();
    for (Experiment experiment : this.experiments) {
      experimentMap.put(experiment.getId(), experiment);
    }
    getSharedPreferences().
            edit().
            putString(PREFERENCE_KEY_EXPERIMENTS_MAP, gson.toJson(experimentMap)).
            putString(PREFERENCE_KEY_EXPERIMENTS_LIST, gson.toJson(this.experiments)).
            apply();

    experimentsMap = experimentMap;
  }

  /**
   * The list is reloaded from preferences only while the in-memory one is null or empty; with no
   * stored entry, the current value is returned as it is.
   */
  public List<Experiment> getExperiments(Context ctx) {
    if (experiments == null || experiments.isEmpty()) {
      SharedPreferences preferences = getSharedPreferences(ctx);
      if (preferences.contains(PREFERENCE_KEY_EXPERIMENTS_LIST)) {
        String experimentListJson = preferences.getString(PREFERENCE_KEY_EXPERIMENTS_LIST, "");
        try {
          experiments = gson.fromJson(
                  experimentListJson,
                  new TypeToken<List<Experiment>>() {
                  }.getType()
          );
        } catch (JsonSyntaxException jsonSyntaxException) {
          // Unparseable stored JSON is deleted, so later calls stop trying to parse it.
          preferences.edit().remove(PREFERENCE_KEY_EXPERIMENTS_LIST).apply();
        }
      }
    }

    return experiments;
  }

  /**
   * Each experiment becomes "id:variant" and the entries are joined with commas; for example,
   * experiments e1 on variant A and e2 on variant B give "e1:A,e2:B".
   */
  public String getExperimentsForHeaders(Context ctx) {
    List<Experiment> experiments = getExperiments(ctx);

    StringBuilder experimentsList = new StringBuilder();

    for (Experiment experiment : experiments) {
      experimentsList
              .append(experiment.getId())
              .append(":")
              .append(experiment.getVariant())
              .append(",");
    }

    if (experimentsList.length() > 0) {
      experimentsList.setLength(experimentsList.length() - 1);
    }

    return experimentsList.toString();
  }

  /**
   * Restores the map from preferences only when it is null or empty, following the same
   * delete-on-bad-JSON rule as getExperiments.
   */
  private void checkExperimentsMap(Context ctx) {
    if (experimentsMap == null || experimentsMap.isEmpty()) {
      SharedPreferences preferences = getSharedPreferences(ctx);
      if (preferences.contains(PREFERENCE_KEY_EXPERIMENTS_MAP)) {
        String experimentMapJson = preferences.getString(PREFERENCE_KEY_EXPERIMENTS_MAP, "");
        try {
          experimentsMap = gson.fromJson(
                  experimentMapJson,
                  new TypeToken<Map<String, Experiment>>() {
                  }.getType()
          );
        } catch (JsonSyntaxException jsonSyntaxException) {
          preferences.edit().remove(PREFERENCE_KEY_EXPERIMENTS_MAP).apply();
        }
      }
    }
  }

  /**
   * Returns null before init, or when the user is in no experiment with this id.
   */
  public String getExperimentVariant(String experimentId) {
    if (!isServiceInited()) {
      return null;
    }
    checkExperimentsMap(context);

    if (experimentsMap.containsKey(experimentId)) {
      return experimentsMap.get(experimentId).getVariant();
    }
    return null;
  }

  /**
   * A missing variant counts as the original one, so callers that are not in the experiment take
   * the original path.
   */
  public boolean isExperimentOriginalVariant(String variantId) {
    return variantId == null || EXPERIMENT_VARIANT_ORIGINAl.equals(variantId);
  }

  private void trackExperimentParticipation(Context ctx, Experiment experiment) {
    SharedPreferences preferences = getSharedPreferences(ctx);
    // Participation is stored as a boolean under the experiment id itself, in the shared
    // preferences file, so the event is sent only once per experiment.
    boolean participated = preferences.getBoolean(experiment.getId(), false);
    if (!participated) {
      AnalyticsEvent event = new AnalyticsEvent("_experiment_participate");
      event.addParam("experiment_id", experiment.getId());
      event.addParam("variant", experiment.getVariant());

      // The event is logged before the flag is written and is then flushed at once, instead of
      // waiting for the next regular flush.
      INSTANCE.logEvent(event);
      preferences.edit().putBoolean(experiment.getId(), true).apply();
      INSTANCE.flushEvents();
    }
  }

  /**
   * Picks one action: the original before init, when there is no variant, on the original variant,
   * or when no action exists for the variant. For example, variant "B" with a map holding only "C"
   * logs a message and runs the original; "B" mapped to null runs nothing.
   */
  public void runExperiment(String experimentId, Runnable originalAction, Map<String, Runnable> actionsMap) {
    if (!isServiceInited()) {
      AnalyticsUtils.log(TAG, "PAanalytics isn't inited, running original action");
      if (originalAction != null) {
        originalAction.run();
      }
      return;
    }

    // If user is not involved in experiment, this method will return null
    String variantId = getExperimentVariant(experimentId);
    if (variantId != null) {
      // Participation is recorded whenever a variant exists, including the original one, and
      // before any action runs.
      trackExperimentParticipation(context, experimentsMap.get(experimentId));
    }
    if (isExperimentOriginalVariant(variantId)) {
      if (originalAction != null) {
        originalAction.run();
      }
      return;
    }

    // A variant that the map does not cover falls back to the original action rather than doing
    // nothing.
    if (!actionsMap.containsKey(variantId)) {
      AnalyticsUtils.log(TAG, "VariantsActionMap doesn't contain action for variant: " + variantId);
      if (originalAction != null) {
        originalAction.run();
      }
      return;
    }


    if (actionsMap.get(variantId) != null) {
      actionsMap.get(variantId).run();
    }
  }

  public int getInvolvedExperimentsCount(Context ctx) {
    checkExperimentsMap(ctx);
    return experimentsMap.size();
  }

  /**
   * Events are dropped silently before init or after forceDisable; otherwise they are timestamped,
   * normalized, queued and reported to the listener.
   */
  public void logEvent(final AnalyticsEvent event) {
    if (!isServiceInited()) return;

    // The current time is filled in only when the event has no timestamp of its own.
    if (!event.hasTimestamp()) {
      event.setTimestamp(System.currentTimeMillis());
    }

    for (Map.Entry<String, Object> entry : event.getParams().entrySet()) {
      Object value = entry.getValue();
      if (value instanceof JSONObject || value instanceof JSONArray) {
        // org.json values are re-parsed from their string form into Gson elements and replaced
        // through the entry set of getParams, so the queued event holds Gson types only.
        entry.setValue(jsonParser.parse(value.toString()));
      }

    }

    EventLogger.getInstance(context).enqueueEvent(event);
    if (listener != null) listener.onEventLogged(event);
  }

  /**
   * The event returned by withDuration is the one that gets logged, not the one passed in.
   */
  public void logTimedEvent(AnalyticsEvent event, Long millis) {
    AnalyticsEvent clonedEvent = event.withDuration(millis);
    logEvent(clonedEvent);
  }

  public void logTimedEvent(AnalyticsEvent event, TimeInterval timeInterval) {
    AnalyticsEvent clonedEvent = event.withDuration(timeInterval.getDuration());
    logEvent(clonedEvent);
  }

  /**
   * As in logEvent, an org.json value is turned into a Gson element before the attribute is
   * queued.
   */
  public void logAttribute(Attribute attribute) {
    if (!isServiceInited()) return;

    Object value = attribute.getValue();
    if (value instanceof JSONObject || value instanceof JSONArray) {
      attribute.setValue(jsonParser.parse(value.toString()));
    }

    EventLogger.getInstance(context).enqueueAttribute(attribute);

    if (listener != null) listener.onAttributeLogged(attribute);
  }

  /**
   * Queued without normalization, and then passed to the listener.
   */
  public void logRequest(NetRequest request) {
    if (!isServiceInited()) return;
    EventLogger.getInstance(context).enqueueNetRequest(request);
    if (listener != null) listener.onRequestLogged(request);
  }

  /**
   * Applied at once through the static setter and persisted, with no lock check or init gate.
   */
  public void setAnalyticsEndpoint(Context context, String url) {
    AnalyticsDispatcher.setAnalyticsEndpoint(url);
    getSharedPreferences(context).edit().putString("analytics_url", url).apply();
  }

  public String getAnalyticsEndpoint() {
    return getSharedPreferences().getString("analytics_url", "https://analytics.vendor.example");
  }

  public void setNetworkMonitoringEndpoint(Context context, String url) {
    AnalyticsDispatcher.setNetworkMonitoringEndpoint(url);
    getSharedPreferences(context).edit().putString("analytics_net_url", url).apply();
  }

  public String getNetworkMonitoringEndpoint(Context context) {
    return getSharedPreferences(context).getString("analytics_net_url", "https://analytics.vendor.example/requests");
  }

  public void forceDisable(final Context appContext) {
    // This flag is only ever set, never cleared, once the task below has disabled analytics.
    // Afterwards init returns early, and every call gated by isServiceInited does nothing.
    AsyncTask.execute(new Runnable() {
      @Override
      public void run() {
        if (forceDisable) {
          AnalyticsUtils.log(TAG, "PAanalytics is already force disabled!!");
        } else {
          // Both disable calls go through checkLock with lock false, so before init or while
          // values are locked they are skipped; the service and flushing are stopped either way.
          setAnalyticsEnabled(false, false);
          setNetworkMonitoringEnabled(false, false);
          Intent intent = new Intent(appContext, PAanalyticsService.class);
          appContext.stopService(intent);
          FlushManager.getInstance(appContext).stopAllFlushing();
          forceDisable = true;
        }
      }
    });

  }

  /**
   * Calls flushEvents with true, and is skipped before init and after forceDisable, like the
   * logging calls.
   */
  public void flushEvents() {
    if (!isServiceInited()) return;
    EventLogger.getInstance(context).flushEvents(true);
  }

  public void flushNetRequest() {
    if (!isServiceInited()) return;
    EventLogger.getInstance(context).flushNetRequests(true);
  }

  /**
   * Not gated by init or the lock; the id is cached and persisted in one step.
   */
  public void setUserId(Context ctx, Long id) {
    userId = id;
    getSharedPreferences(ctx).edit().putLong(PREFERENCE_KEY_USER_ID, id).apply();
  }

  public long getUserId(Context ctx) {
    if (userId == null) {
      // Gives -1 when no id was ever stored; the result is cached after the first read.
      userId = Long.valueOf(getSharedPreferences(ctx).getLong(PREFERENCE_KEY_USER_ID, -1L));
    }
    return userId;
  }

  /**
   * Falls back to the string "-1" when no key was stored, and caches the result after the first
   * read.
   */
  public String getApiKey(Context ctx) {
    if (apiKey == null) {
      apiKey = getSharedPreferences(ctx).getString(PREFERENCE_KEY_API_KEY, "-1");
    }
    return apiKey;
  }

  public void setApiKey(Context ctx, String key) {
    apiKey = key;
    getSharedPreferences(ctx).edit().putString(PREFERENCE_KEY_API_KEY, key).apply();
  }

  /**
   * A null name is ignored; otherwise it is cached, pushed to the dispatcher and persisted.
   */
  public void setMarket(Context ctx, String marketName) {
    if (marketName != null) {
      market = marketName;
      AnalyticsDispatcher.getInstance(ctx).setMarket(marketName);
      getSharedPreferences(ctx).edit().putString("market", marketName).apply();
    }
  }

  /**
   * Reads the stored market once, falling back to a fixed default, and caches it.
   */
  public String getMarket(Context ctx) {
    if (market == null) {
      market = getSharedPreferences(ctx).getString("market", "google");
    }
    return market;
  }
}
