/*
 * Runs as an Android service that holds a remote settings JSON object, turns its values into SDK
 * configuration, tracks foreground and background sessions, and logs install, update, device and
 * referrer data as analytics events and attributes. onCreate first tries to apply a cached
 * response through fetchSettings. Once the device id resolves, it either requests the "appstart"
 * tagged settings and then the full settings, or requests the full settings directly; when the
 * device is offline the request waits on a one-shot connectivity receiver. Every successful
 * response passes through applySettings, which replaces or merges the settings, pushes values out
 * through applyRemoteConfig, and records a per-tag status that notifySettingsChanged sends to
 * bound listeners. Start intents carry lifecycle and flush commands, which run on a serial
 * executor so the start and stop counters change in arrival order.
 */
package com.renlenex.analytics.services;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.ActivityManagerCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.renlenex.analytics.Experiment;
import com.renlenex.analytics.PAanalytics;
import com.renlenex.analytics.ResultCallback;
import com.renlenex.analytics.data.Attribute;
import com.renlenex.analytics.event.AnalyticsEvent;
import com.renlenex.analytics.exception.AnalyticsExceptionHandler;
import com.renlenex.analytics.exception.ExceptionLogCleaner;

import garteto.network.AnalyticsHttpClient;
import garteto.network.AnalyticsRequest;
import garteto.network.LocationResponse;
import garteto.network.RequestCallback;
import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.ReferrerDetails;
import com.android.installreferrer.api.InstallReferrerStateListener;
import garteto.service.SettingsAvailabilityListener;
import garteto.service.SettingsService;
import garteto.utils.AnalyticsUtils;
import garteto.utils.GsonProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;

public final class PAanalyticsService extends Service {
    public static final String TAG = PAanalyticsService.class.getSimpleName();
    private SharedPreferences prefs;
    private String versionName;
    private int versionCode;
    private long firstInstallTime;
    private long lastUpdateTime;
    /**
     * Each "app_started" intent increments startedCount and each "app_stopped" intent increments
     * stoppedCount; the two are equal only when every start has been matched by a stop.
     */
    private long startedCount;
    private long stoppedCount;
    /**
     * Session timeout in milliseconds, 600000 by default (ten minutes), and replaced by
     * log.session_timeout whenever applyRemoteConfig runs. trackAppStart compares the time spent
     * in the background against this value.
     */
    private long sessionTimeout = 600000;
    private PAanalytics analytics = PAanalytics.INSTANCE;
    /**
     * Keeps "_app_load" to a single event for the life of this service instance, however many
     * "app_load" intents arrive.
     */
    private boolean appLoadLogged = false;
    private String countryCode;
    private String languageCode;
    private String packageName;
    private String deviceId;
    private String sessionId;
    /**
     * Starts true, so the first "app_started" logs app_open directly. trackAppStart then sets it
     * to false, and after that app_open is logged only when a new session begins after the
     * timeout.
     */
    private boolean logAppOpen = true;
    /**
     * Read from preferences in onCreate and used only by loadAutomationSettings; an empty value
     * turns the file lookup off.
     */
    private String configFilePath;
    private boolean lowMemory;
    private List<String> segments = new ArrayList<>();
    /**
     * Written only inside the synchronized applySettings and read without a lock by binder
     * threads. The field is volatile, so each reader sees the latest object that was assigned. It
     * stays null until the first response is applied.
     */
    private volatile JsonObject settings;
    private String settingsUrl = PAanalytics.INSTANCE.getAnalyticsSettingsUrl();
    private Gson gson;
    private JsonParser jsonParser = new JsonParser();
    /**
     * Stays null until a settings response containing "experiments" is applied, and getExperiments
     * returns it as it is, so a caller can receive null.
     */
    private List<Experiment> activeExperiments;
    /**
     * Maps each setting key to the experiment that controls it. hasSetting uses this map to log
     * participation the first time a controlled key is read.
     */
    private Map<String, Experiment> experimentsByKey = new HashMap<>();
    /**
     * Holds the last outcome for each tag, with "_FULL_" standing for the full settings. It is
     * replayed to every listener that registers later and consulted by isTagLoaded.
     */
    private Map<String, Boolean> settingsStatus = new ConcurrentHashMap<>();
    /**
     * A copy-on-write list lets notifySettingsChanged iterate over the listeners while binder
     * threads add new ones, without a ConcurrentModificationException.
     */
    private List<SettingsAvailabilityListener> listeners = new CopyOnWriteArrayList<>();

    private BroadcastReceiver localeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Refreshes the cached language so later settings requests send the current locale in
            // their Language-Code header.
            languageCode = AnalyticsUtils.getLanguageCode(getApplicationContext());
        }
    };

    private boolean connectivityReceiverRegistered = false;
    /**
     * Registered by fetchSettingsWhenOnline only while the device is offline. The first broadcast
     * that finds a network requests the full settings and unregisters the receiver, so each
     * offline wait leads to exactly one request.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AnalyticsUtils.isNetworkConnected(context)) {
               requestSettings("_FULL_");
               unregisterConnectivityReceiver();
            }
        }
    };

    /**
     * Requests the full settings once the app start settings have been resolved.
     */
    private ResultCallback settingsSingleTimeListener = new ResultCallback() {
        @Override
        public void onResult(boolean success, String tag) {
            // Called whether or not the appstart settings succeeded, so the full settings are
            // still requested after a failed tagged request.
            fetchSettingsWhenOnline();
        }
    };

    /**
     * The flag check is needed because unregisterReceiver throws IllegalArgumentException for a
     * receiver that is not registered, and both onDestroy and the connectivity callback call this
     * method.
     */
    private void unregisterConnectivityReceiver() {
        if (connectivityReceiverRegistered) {
            unregisterReceiver(connectivityReceiver);
            connectivityReceiverRegistered = false;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        gson = GsonProvider.getGson();

        // This preferences file holds all of the service's persisted flags and timestamps: cache
        // state, version code, session and background times, country code and per-experiment
        // participation.
        prefs = getApplicationContext().getSharedPreferences("com.renlenex.analytics", Context.MODE_PRIVATE);

        configFilePath = prefs.getString("config_file_path", "");

        // Runs off the main thread. The request uses the cache and is applied with diff false, so
        // it takes effect only while no settings have been set yet.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                fetchSettings("_FULL_");
            }
        });

        languageCode = AnalyticsUtils.getLanguageCode(getApplicationContext());
        countryCode = AnalyticsUtils.getCountryCode(getApplicationContext());

        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

        if (activityManager != null) {
            // Sent as the "low-memory" header on settings requests. It stays false if the activity
            // manager is unavailable.
            lowMemory = ActivityManagerCompat.isLowRamDevice(activityManager);
        }

        // If the package lookup fails, the version fields stay at 0 and the install and update
        // times stay at 0; checkAppVersion and logAppAttributes read these values later.
        try {
            packageName = getPackageName();
            PackageInfo info = getPackageManager().getPackageInfo(packageName, 0);
            versionName = info.versionName;
            versionCode = info.versionCode;
            firstInstallTime = info.firstInstallTime;
            lastUpdateTime = info.lastUpdateTime;
        } catch (PackageManager.NameNotFoundException e) {
            AnalyticsUtils.log(TAG, e.getMessage());
        }

        // The device id arrives asynchronously, and the settings requests send it in the deviceid
        // header, so they are started from this callback. The callback runs on the thread-pool
        // executor rather than the main thread.
        AnalyticsUtils.getDeviceId(getApplicationContext())
                .addOnSuccessListener(AsyncTask.THREAD_POOL_EXECUTOR, new OnSuccessListener<String>() {
                    @Override
                    public void onSuccess(String id) {
                        deviceId = id;
                        // The flag is set only after a successful full network response (see
                        // requestSettings). Without it, the appstart tag is fetched first, and the
                        // single-time listener chains the full request once that tag resolves.
                        // With it, the service goes straight to the full request.
                        if (!prefs.getBoolean("settings cache available", false)) {
                            requestSettings("appstart");
                            PAanalytics.INSTANCE.registerSettingsSingleTimeListener(settingsSingleTimeListener, "appstart");
                        } else {
                            fetchSettingsWhenOnline();
                        }
                        checkAppVersion();
                    }
                });


        // Registered here and unregistered in onDestroy, so locale changes are followed for as
        // long as the service lives.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_LOCALE_CHANGED);
        registerReceiver(localeReceiver, filter);

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                fetchLocationCountry();
                FlushManager.getInstance(getApplicationContext()).resetFlushState();
                // Both the fine and the coarse location permissions must be granted before the
                // last known location is read.
                if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(getApplicationContext());
                    client.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            // getLastLocation can succeed with a null location when the device has
                            // no cached fix, so that case is skipped.
                            if (location != null) {
                                AnalyticsUtils.setLocation(getApplicationContext(), location.getLongitude(), location.getLatitude());
                                if (AnalyticsUtils.isNetworkConnected(getApplicationContext())) {
                                    // The geocoder lookup is attempted only when the device is
                                    // online. It asks for at most one address for the coordinates.
                                    Geocoder geocoder = new Geocoder(getApplicationContext());
                                    try {
                                        List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                                        if (addresses != null && addresses.size() > 0) {
                                            if (addresses.get(0) != null && addresses.get(0).getCountryCode() != null) {
                                                // The country code is uppercased before comparison.
                                                // An empty or unchanged code leaves the state alone.
                                                // A new code is stored and then passed to
                                                // updateCountryCode(false), which logs the attribute
                                                // only when it differs from the "country_code"
                                                // preference.
                                                String code = addresses.get(0).getCountryCode().toUpperCase();
                                                if (!code.isEmpty() && !code.equals(countryCode)) {
                                                    countryCode = code;
                                                    AnalyticsUtils.setCountryCode(countryCode, getApplicationContext());
                                                    updateCountryCode(false);
                                                }
                                            }
                                        }
                                    } catch (IOException e) {
                                        AnalyticsUtils.log(TAG, e.toString());
                                    }
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Requests the full settings at once when the device is online. Otherwise it registers the
     * connectivity receiver, and the flag prevents a second registration when this method runs
     * again while the device is still offline.
     */
    private void fetchSettingsWhenOnline() {
        if (AnalyticsUtils.isNetworkConnected(getApplicationContext())) {
            requestSettings("_FULL_");
        } else {
            if (!connectivityReceiverRegistered) {
                connectivityReceiverRegistered = true;
                registerReceiver(connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
            }
        }
    }


    /**
     * Cache path for the settings. The tag changes only the URL; a successful result is always
     * applied as "_FULL_" with diff false, so it is ignored once settings exist. onError does
     * nothing, so a missing cache leaves everything to requestSettings.
     */
    private void fetchSettings(final String tag) {
        // A debug automation file, when one is present, takes the place of any network or cached
        // settings.
        if (loadAutomationSettings()) return;
        StringBuilder requestUrlBuilder = new StringBuilder().append(settingsUrl);
        if (!"_FULL_".equals(tag)) {
            requestUrlBuilder.append("?tag=").append(tag);
        }
        AnalyticsRequest request = new AnalyticsRequest(requestUrlBuilder.toString());
        request.useForceCache();
        AnalyticsHttpClient.getInstance(getApplicationContext()).getRequest(request, new RequestCallback() {
            @Override
            public void onSuccess(String response, AnalyticsRequest request) {
                JsonObject json = null;
                try {
                    json = (JsonObject) jsonParser.parse(response);
                } catch (Exception e) {
                    AnalyticsUtils.log(TAG, e.toString());
                    AnalyticsExceptionHandler.reportException(getApplicationContext(), e, true);
                }
                // A response is applied only when it parses as a JSON object whose "status" is
                // "success". A parse failure is logged and reported, and then skipped.
                if (json != null && json.has("status") && "success".equals(json.get("status").getAsString())) {
                    applySettings(json, false, "_FULL_");
                }
            }

            @Override
            public void onError(Exception e, AnalyticsRequest request) {
            }
        });
    }

    /**
     * Active only in analytics debug mode with external-storage read permission and a non-empty
     * path to a file that exists. The file must hold {"pa_automation":{"setting":{...}}}; the
     * inner object is applied as the full settings with diff true and the method returns true, so
     * callers skip the network. Every other case, including an IOException, returns false.
     */
    private boolean loadAutomationSettings() {
        if (analytics.isAnalyticsDebugMode() && ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            if (configFilePath != null && !configFilePath.isEmpty()) {
                File file = new File(configFilePath);
                if (!file.exists()) return false;
                try (JsonReader reader = new JsonReader(new FileReader(file))) {
                    JsonObject json = (JsonObject) jsonParser.parse(reader);
                    if (json.has("pa_automation")) {
                        json = json.getAsJsonObject("pa_automation");
                        if (json.has("setting")) {
                            applySettings(json.getAsJsonObject("setting"), true, "_FULL_");
                            return true;
                        }
                    }
                } catch (IOException e) {
                    AnalyticsUtils.log(TAG, e.toString());
                }
            }
        }
        return false;
    }

    private void requestSettings(final String tag) {
        if (loadAutomationSettings()) return;
        // A tagged request adds a "tag" query parameter, and a "_FULL_" request uses the bare
        // settings URL.
        StringBuilder requestUrlBuilder = new StringBuilder().append(settingsUrl);
        if (!"_FULL_".equals(tag)) {
            requestUrlBuilder.append("?tag=").append(tag);
        }
        AnalyticsRequest request = new AnalyticsRequest(requestUrlBuilder.toString());
        // The headers carry the app, device, network, locale, experiment, segment and market
        // context for this request.
        Map<String, String> headers = new HashMap<>();
        headers.put("User-Agent", "Photoapp/3.0");
        headers.put("Accept", "application/photoapp-3.0+json");
        headers.put("versionCode", String.valueOf(versionCode));
        headers.put("Host", "settings.photoapp.example");
        headers.put("platform", "android");
        headers.put("Language-Code", languageCode);
        headers.put("network", AnalyticsUtils.getNetworkType(getApplicationContext()));
        headers.put("app", packageName);
        headers.put("os-version", AnalyticsUtils.getOsVersion());
        headers.put("manufacturer", AnalyticsUtils.getManufacturer());
        headers.put("device-model", AnalyticsUtils.getModel());
        headers.put("low-memory", lowMemory ? "1" : "0");
        // A tagged request sends its tag twice, once as the query parameter and once as this
        // header.
        if (!"_FULL_".equals(tag)) {
            headers.put("tag", tag);
        }
        String experiments = analytics.getExperimentsForHeaders(getApplicationContext());
        // The experiments and segments headers are left out when the analytics instance returns
        // empty strings for them.
        if (!experiments.isEmpty()) {
            headers.put("experiments", experiments);
        }
        String segments = analytics.getSegmentsForHeaders(getApplicationContext());
        if (!segments.isEmpty()) {
            headers.put("segments", segments);
        }
        headers.put("deviceid", deviceId);
        headers.put("market", analytics.getMarket(getApplicationContext()));
        String apiKey = analytics.getApiKey(getApplicationContext());
        // "-1" means there is no API key, and in that case the x-api-key header is not sent.
        if (!"-1".equals(apiKey)) {
            headers.put("x-api-key", apiKey);
        }
        headers.put("is-tablet", AnalyticsUtils.isLargeScreen(getApplicationContext()) ? "1" : "0");
        if (countryCode != null) {
            headers.put("Country-Code", countryCode);
        }
        request.setHeaders(headers);
        AnalyticsHttpClient.getInstance(getApplicationContext()).getRequest(request, new RequestCallback() {
            @Override
            public void onSuccess(String response, AnalyticsRequest request) {
                JsonObject json = null;
                try {
                    json = (JsonObject) jsonParser.parse(response);
                } catch (Exception e) {
                    AnalyticsUtils.log(TAG, e.toString());
                    AnalyticsExceptionHandler.reportException(getApplicationContext(), e, true);
                }
                if (json != null && json.has("status") && "success".equals(json.get("status").getAsString())) {
                    // Only a successful full response sets the cache flag, which makes onCreate
                    // skip the appstart tag on the next launch.
                    if ("_FULL_".equals(tag)) {
                        prefs.edit().putBoolean("settings cache available", true).apply();
                    }
                    // diff true means the response is always applied: a full response replaces the
                    // settings and a tagged one is merged into them.
                    applySettings(json, true, tag);
                } else {
                    // An unparsable response, or one whose status is not "success", is reported as
                    // a failure for this tag.
                    notifySettingsChanged(false, tag);
                }
            }

            @Override
            public void onError(Exception e, AnalyticsRequest request) {
                // A network error is reported only when no settings exist at all, or when a full
                // request fails before any full status was recorded. For example, once the cached
                // response has recorded "_FULL_" as true, a later failed full request notifies no
                // one.
                if (settings == null || ("_FULL_".equals(tag) && !settingsStatus.containsKey("_FULL_"))) {
                    notifySettingsChanged(false, tag);
                }
            }
        });
    }

    /**
     * diff false applies the object only while settings is null; diff true always applies it. For
     * example, a cached response that arrives after the network one is dropped. The lock
     * serializes replace and merge so two responses cannot interleave.
     */
    private synchronized void applySettings(JsonObject json, boolean diff, String tag) {
        if (json != null && ((settings == null && !diff) || diff)) {
            AnalyticsUtils.log(TAG, "updating settings from network: " + diff);
            // Tagged responses are merged into the existing settings, full ones replace them
            if ("_FULL_".equals(tag) || settings == null) {
                settings = json;
            } else {
                // The merge is shallow. Top-level keys from the tagged response overwrite existing
                // ones whole, and nested objects are not combined. The result is built in a new
                // object and assigned once, so readers see either the old settings or the complete
                // merged ones.
                JsonObject merged = new JsonObject();
                for (Map.Entry<String, JsonElement> entry : settings.entrySet()) {
                    merged.add(entry.getKey(), entry.getValue());
                }
                for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                    merged.add(entry.getKey(), entry.getValue());
                }
                settings = merged;
            }
            // Configuration is pushed out before listeners hear about the change, so a listener
            // reading derived values sees the new ones.
            applyRemoteConfig();
            notifySettingsChanged(true, tag);
        }
    }

    private void notifySettingsChanged(boolean status, String tag) {
        AnalyticsUtils.log(TAG, "settings changed status:" + status + " tag:" + tag);
        // The status is recorded before listeners are called, so a listener registering at the
        // same time still receives it through the replay. A listener that throws RemoteException
        // is logged and stays in the list.
        settingsStatus.put(tag, status);
        for (SettingsAvailabilityListener listener : listeners) {
            if (listener != null) {
                try {
                    listener.onSettingsAvailable(status, tag);
                } catch (RemoteException e) {
                    AnalyticsUtils.log(TAG, e.toString());
                }
            }
        }
    }

    private void logExperimentParticipation(Experiment experiment) {
        // Participation is logged once per experiment id. A preference keyed by the id itself
        // marks it as done, and events are flushed right away.
        if (!prefs.getBoolean(experiment.getId(), false)) {
            AnalyticsEvent event = new AnalyticsEvent("_experiment_participate");
            event.addParam("experiment_id", experiment.getId());
            event.addParam("variant", experiment.getVariant());
            analytics.logEvent(event);
            prefs.edit().putBoolean(experiment.getId(), true).apply();
            PAanalytics.INSTANCE.flushEvents();
        }
    }

    /**
     * Each key is optional and is read from the whole current settings object, so after a merge
     * the values from earlier responses are applied again alongside the new ones.
     */
    private void applyRemoteConfig() {
        if (settings != null) {
            if (settings.has("request_stat_log_url")) {
                AnalyticsDispatcher.setNetworkMonitoringEndpoint(settings.get("request_stat_log_url").getAsString());
            }
            if (settings.has("request_stat_log")) {
                analytics.setNetworkMonitoringEnabled(settings.get("request_stat_log").getAsBoolean(), false);
            }
            if (settings.has("api")) {
                JsonObject api = settings.getAsJsonObject("api");
                if (api.has("analytics_url")) {
                    AnalyticsDispatcher.setAnalyticsEndpoint(api.get("analytics_url").getAsString());
                }
            }
            if (settings.has("log")) {
                JsonObject log = settings.get("log").getAsJsonObject();
                if (log.has("session_timeout")) {
                    // Stored in milliseconds, because trackAppStart compares it with differences
                    // of System.currentTimeMillis().
                    sessionTimeout = log.get("session_timeout").getAsLong();
                }
                if (log.has("event_flush_interval")) {
                    long dispatchInterval = log.get("event_flush_interval").getAsLong();
                    FlushManager.getInstance(getApplicationContext()).setSendInterval(dispatchInterval);
                }
                if (log.has("log_info")) {
                    analytics.setAnalyticsEnabled(log.get("log_info").getAsBoolean(), false);
                }
            }
            if (settings.has("segments")) {
                // The segment list is replaced, not merged, and is saved as JSON under
                // "segments_service_key".
                segments = gson.fromJson(settings.get("segments"), new TypeToken<List<String>>() {
                }.getType());
                prefs.edit().putString("segments_service_key", gson.toJson(segments)).apply();
            }
            if (settings.has("experiments")) {
                List<Experiment> experiments = gson.fromJson(settings.get("experiments"), new TypeToken<List<Experiment>>() {
                }.getType());
                // Indexing comes first because indexExperiments clears each experiment's setting
                // keys, so the list handed to setInvolvedExperiments carries null keys.
                indexExperiments(experiments);
                analytics.setInvolvedExperiments(experiments, false);
            }
        }
    }

    /**
     * Asks the location endpoint (taken from the "location_url" preference, or its default) for
     * location data. It does nothing offline and has no retry.
     */
    private void fetchLocationCountry() {
        if (AnalyticsUtils.isNetworkConnected(getApplicationContext())) {
            AnalyticsRequest request = new AnalyticsRequest(prefs.getString("location_url", "https://api.photoapp.example/location"));
            AnalyticsHttpClient.getInstance(getApplicationContext()).getRequest(request, new RequestCallback() {
                @Override
                public void onSuccess(String response, AnalyticsRequest request) {
                    JsonObject json = null;
                    try {
                        json = (JsonObject) jsonParser.parse(response);
                    } catch (Exception e) {
                        AnalyticsUtils.log(TAG, e.toString());
                    }
                    if (json != null && json.has("status") && "success".equals(json.get("status").getAsString())) {
                        // The whole response is deserialized as a LocationResponse. After
                        // setLocationData stores it, countryCode is read back through
                        // AnalyticsUtils rather than from the response.
                        LocationResponse locationResponse = gson.fromJson(json, LocationResponse.class);
                        if (locationResponse != null && locationResponse.getLocation() != null
                                && locationResponse.getLocation().getCountryCode() != null) {
                            AnalyticsUtils.setLocationData(locationResponse.getLocation(), getApplicationContext());
                            countryCode = AnalyticsUtils.getCountryCode(getApplicationContext());
                        }
                    }
                }

                @Override
                public void onError(Exception e, AnalyticsRequest request) {
                    AnalyticsUtils.log(TAG, e.toString());
                }
            });
        }
    }

    /**
     * Builds fresh collections on every call. Inactive experiments are left out of the active list
     * but still indexed by key. When two experiments share a key, the later one in the list wins.
     */
    private void indexExperiments(List<Experiment> experiments) {
        activeExperiments = new ArrayList<>();
        experimentsByKey = new HashMap<>();
        for (Experiment experiment : experiments) {
            if (experiment.isActive()) {
                activeExperiments.add(experiment);
            }
            List<String> settingKeys = experiment.getSettingKeys();
            if (settingKeys != null) {
                for (String key : settingKeys) {
                    experimentsByKey.put(key, experiment);
                }
            }
            experiment.setSettingKeys(null);
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the serial executor, so intents are handled one at a time and in arrival order.
        // That ordering is what keeps the unsynchronized counters and the session logic
        // consistent.
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                if (intent != null && intent.getAction() != null) {
                    switch (intent.getAction()) {
                        case "app_load":
                            logAppLoad();
                            break;
                        case "app_started":
                            // On the first start, logAppOpen is still true, so app_open is logged
                            // here; trackAppStart then clears the flag.
                            ++startedCount;
                            if (logAppOpen) {
                                analytics.logEvent(new AnalyticsEvent("app_open"));
                            }
                            trackAppStart();
                            break;
                        case "app_stopped":
                            ++stoppedCount;
                            // Example: two starts and one stop give 2 against 1, so nothing
                            // happens; the second stop makes the counts equal and trackAppStop
                            // runs.
                            if (startedCount == stoppedCount) {
                                trackAppStop();
                            }
                            break;
                        case "flush_events":
                            // Without a "force_flush" extra, both flush commands pass false.
                            FlushManager.getInstance(getApplicationContext()).flushEvents(intent.getBooleanExtra("force_flush", false));
                            break;
                        case "flush_net_requests":
                            FlushManager.getInstance(getApplicationContext()).flushNetRequests(intent.getBooleanExtra("force_flush", false));
                            break;
                    }
                }
            }
        });
        // START_NOT_STICKY: if the system kills the service, it is not recreated until a new start
        // intent arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The locale receiver is always registered in onCreate, so it is unregistered here without
        // a check. The connectivity receiver goes through its flag.
        unregisterReceiver(localeReceiver);
        unregisterConnectivityReceiver();
    }

    /**
     * Returns whether the key exists, and also logs experiment participation when an experiment
     * controls that key. Every typed getter on the binder goes through this method.
     */
    public boolean hasSetting(String key) {
        if (settings != null && settings.has(key)) {
            if (experimentsByKey != null && experimentsByKey.containsKey(key)) {
                logExperimentParticipation(experimentsByKey.get(key));
            }
            return true;
        }

        return false;
    }

    private final SettingsService.Stub binder = new SettingsService.Stub() {

        @Override
        public boolean isTagLoaded(String tag) {
            // && binds tighter than ||, so a tag counts as loaded when it has any recorded status,
            // even false, or when the full settings were recorded as true. The containsKey check
            // comes first, so get("_FULL_") never unboxes null.
            return settingsStatus.containsKey(tag)
                    || settingsStatus.containsKey("_FULL_")
                    && settingsStatus.get("_FULL_");
        }

        @Override
        public String getCurrentSessionId() {
            // May block while it waits for the device id (see getSessionId).
            return getSessionId(false);
        }

        @Override
        public List<Experiment> getExperiments() {
            return activeExperiments;
        }

        @Override
        public String getString(String key) {
            // Missing keys give null here, 0 from getInt and getLong, and false from getBoolean.
            // getJson returns the raw JSON text.
            return hasSetting(key) ? settings.get(key).getAsString() : null;
        }

        @Override
        public String getJson(String key) {
            return hasSetting(key) ? settings.get(key).toString() : null;
        }

        @Override
        public int getInt(String key) {
            // A missing key returns 0; a stored element that Gson cannot convert to a number makes
            // the call throw.
            return hasSetting(key) ? settings.get(key).getAsInt() : 0;
        }

        @Override
        public long getLong(String key) {
            return hasSetting(key) ? settings.get(key).getAsLong() : 0;
        }

        @Override
        public boolean getBoolean(String key) {
            // Short-circuits on a missing key, returning false without reading the settings.
            return hasSetting(key) && settings.get(key).getAsBoolean();
        }

        @Override
        public boolean isSettingsEmpty() {
            // Stays true until the first response is applied, whether it comes from the cache, the
            // network or the automation file.
            return settings == null;
        }

        // The new listener is added first and then receives every recorded tag status, so it
        // learns about results that came before it. A RemoteException during that replay reaches
        // the caller, but the listener is already in the list.
        @Override
        public void registerListener(SettingsAvailabilityListener listener) throws RemoteException {
            if (listener != null) {
                listeners.add(listener);
                for (Map.Entry<String, Boolean> entry : settingsStatus.entrySet()) {
                    listener.onSettingsAvailable(entry.getValue(), entry.getKey());
                }
            }
        }

        @Override
        public List<String> getSegments() {
            // An empty list until a settings response containing "segments" has been applied.
            return segments;
        }

        @Override
        public boolean containsSetting(String key) {
            // Unlike hasSetting, this never logs experiment participation.
            return settings != null && settings.has(key);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Stores a start timestamp if none exists. With no background timestamp (first start, or
     * already cleared), it only clears logAppOpen. Otherwise, a gap of at least sessionTimeout
     * starts a new session: with the 600000 default, a return 700000 ms after backgrounding
     * creates a new session id and logs app_open. The background timestamp is then cleared.
     */
    private void trackAppStart() {
        if (prefs.getLong("app_start_timestamp", 0) == 0) {
            prefs.edit().putLong("app_start_timestamp", System.currentTimeMillis()).apply();
            AnalyticsUtils.log(TAG, "Putting app start time");
        }

        long appBackgroundTime = prefs.getLong("app_background_timestamp", 0);
        if (appBackgroundTime == 0) {
            logAppOpen = false;
            return;
        }
        if (System.currentTimeMillis() - appBackgroundTime >= sessionTimeout && !logAppOpen) {
            getSessionId(true);
            analytics.logEvent(new AnalyticsEvent("app_open"));
        }
        prefs.edit().putLong("app_background_timestamp", 0).apply();
        logAppOpen = false;
    }

    /**
     * Stores the background timestamp only if none is set, so the first stop time is kept. Time in
     * the app is added in whole seconds through the "$inc" attribute; for example, a start at
     * 1000000 and a stop at 1125500 add 125. Anything under one second gives 0 and is skipped.
     */
    private void trackAppStop() {
        if (prefs.getLong("app_background_timestamp", 0) == 0) {
            prefs.edit().putLong("app_background_timestamp", System.currentTimeMillis()).apply();
            AnalyticsUtils.log(TAG, "Putting app background time");
        }

        long appStartTime = prefs.getLong("app_start_timestamp", 0);
        if (appStartTime != 0) {
            prefs.edit().putLong("app_start_timestamp", 0).apply();
            AnalyticsUtils.log(TAG, "Clearing app start time");

            AnalyticsUtils.log(TAG, "Tracking time in app");
            long period = (System.currentTimeMillis() - appStartTime) / 1000;
            if (period != 0) {
                analytics.logAttribute(new Attribute().setName("time_in_app").setType("$inc").setValue(period));
            }
        }
    }

    /**
     * Compares the stored version code with the current one. Equal install and update times mean a
     * fresh install; a later update time means an update, which also clears exception logs. The
     * code is then stored, so each version is handled once. When the version is unchanged, only
     * the country code is refreshed.
     */
    private void checkAppVersion() {
        boolean isVersionChanged = false;
        if (prefs.getInt("app_version_code", -1) != versionCode) {

            // When the install time is later than the update time, neither branch runs, but the
            // version code is still stored below.
            if (firstInstallTime == lastUpdateTime) {
                logAppInstall();
                isVersionChanged = true;
                logAppAttributes();
            } else if (firstInstallTime < lastUpdateTime) {
                logAppUpdate();
                ExceptionLogCleaner.clean(getApplicationContext());
                isVersionChanged = true;
                logLatestUpdateDate();
                logAppAttributes();
            }

            prefs.edit().putInt("app_version_code", versionCode).apply();

        } else {
            updateCountryCode(false);
        }

        // The advertising id task receives the version-change flag. The Play services state and
        // the install referrer are logged on the thread pool.
        new AdvertisingIdTask(getApplicationContext(), isVersionChanged).execute();
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                logPlayServicesState();
                logInstallReferrer();
            }
        });
    }

    private void logInstallReferrer() {
        // Referrer data is logged once. The flag is set only after a successful read, so a failed
        // attempt is tried again on the next version check.
        if (!prefs.getBoolean("logged_referrer_data", false)) {
            final InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(this).build();
            try {
                if (ContextCompat.checkSelfPermission(getApplicationContext(), "com.google.android.finsky.permission.BIND_GET_INSTALL_REFERRER_SERVICE") == PackageManager.PERMISSION_GRANTED) {
                    referrerClient.startConnection(new InstallReferrerStateListener() {
                        @Override
                        public void onInstallReferrerSetupFinished(int responseCode) {
                            switch (responseCode) {
                                // Response code 0 is the install-referrer library's OK result. The
                                // connection is ended below for every code.
                                case 0:
                                    try {
                                        ReferrerDetails response = referrerClient.getInstallReferrer();
                                        String referrer = response.getInstallReferrer();
                                        long referrerClickTime = response.getReferrerClickTimestampSeconds();
                                        long appInstallTime = response.getInstallBeginTimestampSeconds();
                                        // install_source is logged only when a UTM source can be
                                        // parsed from the referrer. The raw referrer and both
                                        // timestamps, which are in seconds, are logged in every
                                        // case.
                                        String source = AnalyticsUtils.getUtmSource(referrer);
                                        if (source != null) {
                                            analytics.logAttribute(new Attribute().setName("install_source").setValue(source));
                                        }
                                        analytics.logAttribute(new Attribute().setName("install_info").setValue(referrer));
                                        analytics.logAttribute(new Attribute().setName("install_start").setValue(appInstallTime));
                                        analytics.logAttribute(new Attribute().setName("install_referrer_click").setValue(referrerClickTime));
                                        prefs.edit().putBoolean("logged_referrer_data", true).apply();
                                    } catch (RemoteException e) {
                                        AnalyticsExceptionHandler.report(e, true);
                                        AnalyticsUtils.log(TAG, e.toString());
                                    }
                                    break;
                                default:
                                    break;
                            }
                            referrerClient.endConnection();
                        }

                        @Override
                        public void onInstallReferrerServiceDisconnected() {

                        }
                    });
                }
            } catch (SecurityException e) {
                AnalyticsExceptionHandler.report(e, true);
            }
        }
    }

    private void logPlayServicesState() {
        // The -1 default cannot match a real availability code, so the first run always logs the
        // state. After that, it is logged only when it changes.
        int oldState = prefs.getInt("play_services_state", -1);
        int newState = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext());
        if (newState != oldState) {
            prefs.edit().putInt("play_services_state", newState).apply();
            Attribute attribute = new Attribute();
            attribute.setName("play_services_state");
            attribute.setValue(newState);
            analytics.logAttribute(attribute);
        }
    }

    /**
     * Reads the stored country code and does nothing if it is null or empty. With required true,
     * the attribute is logged even when the code is unchanged; otherwise it is logged only when
     * the code differs from the "country_code" preference, which is updated first.
     */
    private void updateCountryCode(boolean required) {
        String code = AnalyticsUtils.getCountryCode(getApplicationContext());
        if (code != null && !code.isEmpty()) {
            countryCode = code;
            if (required || !prefs.getString("country_code", "").equals(countryCode)) {
                prefs.edit().putString("country_code", countryCode).apply();
                analytics.logAttribute(new Attribute().setName("country_code").setValue(countryCode));
            }
        }
    }

    private void logAppInstall() {
        AnalyticsEvent event = new AnalyticsEvent("app_install");
        // The event carries the package's first-install time rather than the time of logging;
        // logAppUpdate does the same with the last-update time.
        event.setTimestamp(firstInstallTime);
        analytics.logEvent(event);
    }

    private void logAppUpdate() {
        AnalyticsEvent event = new AnalyticsEvent("app_update");
        event.setTimestamp(lastUpdateTime);
        analytics.logEvent(event);
    }

    private void logLatestUpdateDate() {
        analytics.logAttribute(new Attribute().setName("latest_update_date").setValue(AnalyticsUtils.formatTimestamp(lastUpdateTime)));
    }

    private void logAppAttributes() {
        analytics.logAttribute(new Attribute().setName("app").setValue(packageName));
        analytics.logAttribute(new Attribute().setName("app_version").setValue(versionName));

        // versionCode stays 0 when the package lookup failed, and then the version attribute is
        // skipped.
        if (versionCode > 0) {
            analytics.logAttribute(new Attribute().setName("version").setValue(versionCode));
        }

        analytics.logAttribute(new Attribute().setName("os_version").setValue(AnalyticsUtils.getOsVersion()));
        analytics.logAttribute(new Attribute().setName("language_code").setValue(AnalyticsUtils.getLanguageCode(getApplicationContext())));

        if (TimeZone.getDefault() != null) {
            analytics.logAttribute(new Attribute().setName("timezone").setValue(TimeZone.getDefault().getID()));
        }

        // required true re-sends the country code whenever the app attributes are logged after an
        // install or update.
        updateCountryCode(true);
        logInstallAttributes();
    }

    private void logInstallAttributes() {
        // The flag defaults to true and is set to false after one send, so these device attributes
        // are logged once for the stored preferences.
        if (prefs.getBoolean("install_attributes_send", true)) {
            Context context = getApplicationContext();
            analytics.logAttribute(new Attribute().setName("device_id").setValue(deviceId));
            analytics.logAttribute(new Attribute().setName("install_date").setValue(AnalyticsUtils.formatTimestamp(firstInstallTime)));
            analytics.logAttribute(new Attribute().setName("platform").setValue("android"));
            analytics.logAttribute(new Attribute().setName("device_model").setValue(AnalyticsUtils.getModel()));
            analytics.logAttribute(new Attribute().setName("manufacturer").setValue(AnalyticsUtils.getManufacturer()));
            WindowManager wm = (WindowManager) context.getSystemService(WINDOW_SERVICE);

            if (wm != null) {
                Display display = wm.getDefaultDisplay();
                Point size = new Point();
                // Display.getSize reports the size usable by apps, which can exclude system
                // decorations.
                display.getSize(size);
                analytics.logAttribute(new Attribute().setName("screen_resolution_x").setValue(size.x));
                analytics.logAttribute(new Attribute().setName("screen_resolution_y").setValue(size.y));
            }

            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            analytics.logAttribute(new Attribute().setName("dpi").setValue(metrics.densityDpi));
            prefs.edit().putBoolean("install_attributes_send", false).apply();
        }
    }

    /**
     * Synchronized so that concurrent callers share one session id. When the device id is not
     * known yet, it blocks on Tasks.await, which throws IllegalStateException on the main thread.
     * The id is the current millis, an underscore and the device id, for example 1000_<id>, and it
     * is saved to the "session_id" preference.
     */
    private synchronized String getSessionId(boolean forceGenerate) {
        if (deviceId == null) {
            Task<String> idTask = AnalyticsUtils.getDeviceId(getApplicationContext());
            try {
                Tasks.await(idTask);
            } catch (InterruptedException | ExecutionException e) {
                AnalyticsUtils.log(TAG, e.toString());
            }
            deviceId = idTask.isSuccessful() ? idTask.getResult() : null;
        }

        if (forceGenerate || sessionId == null) {
            sessionId = System.currentTimeMillis() + "_" + deviceId;
            prefs.edit().putString("session_id", sessionId).apply();
        }

        return sessionId;
    }

    private void logAppLoad() {
        // The event records the process uptime as load_time, together with the device
        // manufacturer, model and network type.
        if (!appLoadLogged) {
            AnalyticsEvent event = new AnalyticsEvent("_app_load");
            event.addParam("load_time", AnalyticsUtils.getProcessUptime());
            event.addParam("device_manufacturer", AnalyticsUtils.getManufacturer());
            event.addParam("device_model", AnalyticsUtils.getModel());
            event.addParam("mobile_connection", AnalyticsUtils.getNetworkType(getApplicationContext()));
            PAanalytics.INSTANCE.logEvent(event);
            appLoadLogged = true;
        }
    }
}
