/*
 * Sends stored analytics events and network-request records to their endpoints in batches of at
 * most 100, one post at a time per channel, and reports the outcome to a SendModeListener. A flush
 * starts from flushEvents or flushNetRequests, which set a flushing flag in shared preferences.
 * The batch loop then reads rows from EventDatabase, posts them through AnalyticsHttpClient and,
 * on success, marks or deletes what was sent, looping until the backlog is small and then clearing
 * the flag. Events are grouped into per-session payloads whose header comes from buildRequestBody,
 * which sendDebugEvent also uses. The single instance holds the counters and in-flight flags that
 * link one batch to the next.
 */
package com.renlenex.analytics.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.gson.Gson;
import com.renlenex.analytics.Experiment;
import com.renlenex.analytics.PAanalytics;
import com.renlenex.analytics.data.Attribute;
import com.renlenex.analytics.data.Event;
import com.renlenex.analytics.data.NetRequest;
import garteto.database.EventDatabase;
import garteto.network.AnalyticsHttpClient;
import garteto.network.AnalyticsRequest;
import garteto.network.RequestCallback;
import garteto.utils.AnalyticsUtils;
import garteto.utils.GsonProvider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;

public class AnalyticsDispatcher {

    private static final String TAG = AnalyticsDispatcher.class.getSimpleName();
    private static final String DEBUG_TAG = TAG + "_DEBUG";
    /**
     * Created lazily by getInstance. The endpoints below are static so their setters work before
     * it exists, but the constructor overwrites both with values from PAanalytics.
     */
    private static AnalyticsDispatcher instance;
    private static String analyticsEndpoint = "https://analytics.example";
    private static String networkMonitoringEndpoint = "https://analytics.example/requests";
    /**
     * Blocks a second concurrent post on the same channel; each flag is set just before posting
     * and cleared first in both callbacks.
     */
    private boolean netRequestsInFlight;
    private boolean eventsInFlight;
    private Context context;
    private EventDatabase eventStore;
    private Gson gson;
    private String packageName;
    private SharedPreferences preferences;
    /**
     * Backlog counters, loaded from the database when null or zero and reduced by 100 after each
     * successful batch, so they track how many rows this run still expects to send.
     */
    private Long pendingEvents;
    private Long pendingNetRequests;
    /**
     * Order (events) or index (requests) of the last row in the batch in flight; the success path
     * passes it to the database and then resets it to null.
     */
    private Integer lastEventId;
    private Integer lastNetRequestId;
    /** The attributes in the batch being sent, deleted after the post returns. */
    private final List<Attribute> sentAttributes = new ArrayList<>();
    private boolean analyticsEnabled;
    private boolean networkMonitoringEnabled;
    private String locale;
    private String advertisingId;
    private String market;
    private String sdkVersion;
    private boolean debugMode;
    private int appVersionCode;

    private AnalyticsDispatcher(Context context) {
        gson = GsonProvider.getGson();
        lastEventId = null;
        lastNetRequestId = null;
        netRequestsInFlight = false;
        eventsInFlight = false;
        this.context = context.getApplicationContext();
        eventStore = EventDatabase.getInstance(context);
        packageName = context.getPackageName();
        preferences = context.getSharedPreferences("com.renlenex.analytics", Context.MODE_PRIVATE);
        // A flag left true would make flushEvents and flushNetRequests return without doing
        // anything, so both are cleared when the dispatcher is created.
        preferences.edit().putBoolean("event_flushing_state", false)
                .putBoolean("network_monitoring_flushing_state", false).apply();
        analyticsEnabled = PAanalytics.INSTANCE.isAnalyticsEnabled();
        networkMonitoringEnabled = PAanalytics.INSTANCE.isNetworkMonitoringEnabled();
        sdkVersion = "3.3.21";
        debugMode = PAanalytics.INSTANCE.isAnalyticsDebugMode();
        try {
            // On NameNotFoundException appVersionCode stays 0, and buildRequestBody then leaves
            // the version field unset.
            appVersionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            AnalyticsUtils.log(TAG, e.toString());
        }
        locale = AnalyticsUtils.getLanguageCode(context);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_LOCALE_CHANGED);
        // Refreshes locale when the system language changes, so headers built afterwards carry the
        // new language code.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                locale = AnalyticsUtils.getLanguageCode(context);
            }
        }, filter);

        market = PAanalytics.INSTANCE.getMarket(context);
        analyticsEndpoint = PAanalytics.INSTANCE.getAnalyticsEndpoint();
        networkMonitoringEndpoint = PAanalytics.INSTANCE.getNetworkMonitoringEndpoint(context);
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public void setAnalyticsEnabled(boolean analyticsEnabled) {
        this.analyticsEnabled = analyticsEnabled;
    }

    public void setNetworkMonitoringEnabled(boolean isEnabled) {
        networkMonitoringEnabled = isEnabled;
    }

    /**
     * Only the first call's context is used; later calls return the existing instance unchanged.
     */
    public static AnalyticsDispatcher getInstance(Context context) {
        if (instance == null) {
            instance = new AnalyticsDispatcher(context);
        }

        return instance;
    }

    public static void setAnalyticsEndpoint(String endpoint) {
        AnalyticsDispatcher.analyticsEndpoint = endpoint;
    }

    public static void setNetworkMonitoringEndpoint(String endpoint) {
        networkMonitoringEndpoint = endpoint;
    }

    /**
     * If no event flush is marked as running, this marks one and sends the first batch; otherwise
     * it returns at once without calling the listener.
     */
    public void flushEvents(final SendModeListener listener) {
        if (!preferences.getBoolean("event_flushing_state", false)) {
            preferences.edit().putBoolean("event_flushing_state", true).apply();
            flushEventBatch(listener);
        }
        return;
    }

    public void setMarket(String marketName) {
        market = marketName;
    }

    /**
     * Sends one batch of up to 100 unsent events and chains to the next through onEventsSent.
     * Example: with 250 unsent, batches of 100, 100 and 50 go out while pendingEvents goes 250,
     * 150, 50, 0.
     */
    private void flushEventBatch(final SendModeListener listener) {
        List<AnalyticsPayload> eventBatchList;
        AnalyticsPayload eventBatch = null;
        List<Event> events;
        // The count is re-read only when a run starts, because both the end of a run and a failure
        // set it to zero.
        if (pendingEvents == null || pendingEvents == 0) {
            pendingEvents = eventStore.countUnsentEvents();
        }
        if (pendingEvents > 100) {
            events = eventStore.getEvents(100L, false, true, null);
        } else {
            events = eventStore.getEvents(pendingEvents, false, true, null);
        }
        // With nothing to send, the run ends: the listener gets true and the flushing flag is
        // released.
        if (events.isEmpty()) {
            EventLogger.getInstance(context).resetEventCount();
            listener.onSendModeChanged(true);
            preferences.edit().putBoolean("event_flushing_state", false).apply();
            return;
        } else {
            eventBatchList = new ArrayList<>();
            Long sessionStart = null;
            String sessionId = null;
            sentAttributes.clear();
            // group events into sessions
            for (Event event : events) {
                // A new payload starts whenever the session id or session start differs from the
                // previous event. For example, sessions A, A, B, A give three payloads, and A's
                // attributes are fetched twice.
                if (!event.getSessionId().equals(sessionId) || !event.getSessionStart().equals(sessionStart)) {
                    eventBatch = new AnalyticsPayload();
                    // attributes are only attached when the session id changes
                    if (!event.getSessionId().equals(sessionId)) {
                        List<Attribute> attributes = eventStore.getAttributes(event.getSessionId());
                        if (attributes.size() > 0) {
                            // onEventsSent deletes these, and no other session's attributes.
                            sentAttributes.addAll(attributes);
                            eventBatch.setAttributes(attributes);
                        }
                    }
                    sessionStart = event.getSessionStart();
                    sessionId = event.getSessionId();
                    AnalyticsEventRequest requestBody = buildRequestBody(sessionId, sessionStart);
                    eventBatch.setHeader(requestBody);
                    eventBatchList.add(eventBatch);
                }
                eventBatch.addEvent(event);
            }

            // The last event's order is kept for markEventsSent after a successful post.
            lastEventId = events.get(events.size() - 1).getOrder();
        }

        if (eventBatchList.isEmpty()) {
            EventLogger.getInstance(context).resetEventCount();
            listener.onSendModeChanged(true);
            preferences.edit().putBoolean("event_flushing_state", false).apply();
        } else {
            sendEventsToServer(eventBatchList, listener);
        }
    }

    /**
     * Builds the per-session header placed on each payload. Optional fields such as country,
     * version, segments, user id, experiments and advertising id are set only when a value exists;
     * otherwise they stay null.
     */
    private AnalyticsEventRequest buildRequestBody(String sessionId, Long sessionStart) {
        AnalyticsEventRequest body = new AnalyticsEventRequest();

        String countryCode = AnalyticsUtils.getCountryCode(context);
        if (countryCode != null && !countryCode.isEmpty()) {
            body.setCountryCode(countryCode);
        }

        body.setApp(packageName);

        // The device id is fetched once and cached. Tasks.await blocks until the task finishes and
        // throws if called on the main thread, so this must run on a worker thread. On failure
        // advertisingId stays null, and the next header tries again.
        if (advertisingId == null) {
            Task<String> advertisingIdTask = AnalyticsUtils.getDeviceId(context);
            try {
                advertisingId = Tasks.await(advertisingIdTask);
            } catch (InterruptedException | ExecutionException e) {
                AnalyticsUtils.log(TAG, e.toString());
            }
        }

        body.setDeviceId(advertisingId);
        body.setSdkVersion(sdkVersion);
        body.setLanguageCode(locale);

        body.setSessionId(sessionId);

        if (TimeZone.getDefault() != null) {
            body.setTimezone(TimeZone.getDefault().getID());
        }

        body.setDebug(debugMode);

        if (appVersionCode > 0) {
            body.setVersion(Integer.toString(appVersionCode));
        }

        body.setPlatform("android");
        body.setMarket(market);

        List<String> segments = PAanalytics.INSTANCE.getSegments(context);
        if (segments != null && !segments.isEmpty()) {
            body.setSegments(segments);
        }
        // A sessionStart of -1 means no value; any other value is sent as user_id.
        if (sessionStart != -1) {
            body.setUserId(sessionStart);
        }

        List<Experiment> experimentList = PAanalytics.INSTANCE.getTrackableExperiments();
        if (experimentList != null && !experimentList.isEmpty()) {
            body.setExperiments(experimentList);
        }

        // Read from the preference that AdvertisingIdTask writes; it is empty until an id has been
        // stored.
        String gaid = preferences.getString("advertising_id", "");
        if (!gaid.isEmpty()) {
            body.setAdvertisingId(gaid);
        }

        return body;
    }

    private void sendEventsToServer(List<AnalyticsPayload> eventBatchList, final SendModeListener listener) {
        if (!eventsInFlight) {
            // When analytics is disabled or PAanalytics is in direct send mode, nothing is posted.
            // The run ends as if the backlog were empty, and the events stay unsent.
            if (analyticsEnabled && !PAanalytics.INSTANCE.isDirectSendMode()) {
                eventsInFlight = true;
                AnalyticsRequest request = new AnalyticsRequest(analyticsEndpoint);
                request.setBody(eventBatchList);

                AnalyticsUtils.log(TAG, "Trying to send batch to server:");
                Iterator<AnalyticsPayload> iterator = eventBatchList.iterator();
                while (iterator.hasNext()) {
                    AnalyticsPayload e = iterator.next();
                    AnalyticsUtils.log(TAG, "event count :" + e.getEvents().size());
                }

                AnalyticsUtils.log(TAG, eventBatchList);
                AnalyticsHttpClient.getInstance(context).postRequest(request, new RequestCallback() {
                    @Override
                    public void onSuccess(String response, AnalyticsRequest request) {
                        eventsInFlight = false;
                        // Only this exact body counts as success. Any other text, even the same
                        // JSON with different spacing, takes the failure path and leaves the batch
                        // unsent.
                        if (!response.equals("{\"status\": \"OK\"}")) {
                            AnalyticsUtils.log(TAG, "response is not ok:" + response);
                            onEventsSendFailed(listener);
                        } else {
                            AnalyticsUtils.log(TAG, "request succeeded");
                            onEventsSent(listener);
                        }
                    }

                    @Override
                    public void onError(Exception error, AnalyticsRequest request) {
                        AnalyticsUtils.log(TAG, "request failed exception:" + error);
                        eventsInFlight = false;
                        onEventsSendFailed(listener);
                    }
                });
            } else {
                listener.onSendModeChanged(true);
                preferences.edit().putBoolean("event_flushing_state", false).apply();
            }
        }
    }

    /**
     * The counter is zeroed so the next run re-reads the backlog, and the listener gets false,
     * which RetryFlushScheduler turns into a doubled delay.
     */
    private void onEventsSendFailed(SendModeListener listener) {
        pendingEvents = 0L;
        eventStore.trimSentEvents(10);
        EventLogger.getInstance(context).resetEventCount();
        listener.onSendModeChanged(false);
        preferences.edit().putBoolean("event_flushing_state", false).apply();
    }

    /**
     * Marks the batch as sent and deletes the attributes it carried, then decides whether to send
     * another batch.
     */
    private void onEventsSent(SendModeListener listener) {
        if (lastEventId != null) {
            eventStore.markEventsSent(lastEventId);
            lastEventId = null;
        }

        for (Attribute attribute : sentAttributes) {
            eventStore.deleteAttribute(attribute.getIndex());
        }

        if (pendingEvents > 100) {
            pendingEvents -= 100;
        } else {
            pendingEvents = 0L;
        }
        long unsentEvents = eventStore.countUnsentEvents();
        // Stops only when this run's count is used up and fewer than 100 unsent events remain, so
        // events logged during the run can keep the loop going. Otherwise the next batch goes out
        // at once, without waiting for the scheduler.
        if (pendingEvents == 0 && unsentEvents < 100L) {
            eventStore.trimSentEvents(10);
            EventLogger.getInstance(context).resetEventCount();
            listener.onSendModeChanged(true);
            preferences.edit().putBoolean("event_flushing_state", false).apply();
        } else {
            flushEventBatch(listener);
        }
    }

    /**
     * Follows the same pattern as flushEvents but uses its own preference flag, so event and
     * request flushes can run side by side.
     */
    public void flushNetRequests(final SendModeListener listener) {
        if (!preferences.getBoolean("network_monitoring_flushing_state", false)) {
            preferences.edit().putBoolean("network_monitoring_flushing_state", true).apply();
            flushNetRequestBatch(listener);
        }
        return;
    }

    /**
     * Reads up to 100 request records and keeps the index of the last one for deletion after the
     * post.
     */
    private void flushNetRequestBatch(final SendModeListener listener) {
        List<NetRequest> netRequestList;
        if (pendingNetRequests == null || pendingNetRequests == 0) {
            pendingNetRequests = eventStore.countRequests();
        }
        if (pendingNetRequests > 100) {
            netRequestList = eventStore.getRequests(100L);
        } else {
            netRequestList = eventStore.getRequests(pendingNetRequests);
        }
        if (netRequestList.isEmpty()) {
            EventLogger.getInstance(context).resetRequestCount();
            preferences.edit().putBoolean("network_monitoring_flushing_state", false).apply();
            listener.onSendModeChanged(true);
        } else {
            lastNetRequestId = netRequestList.get(netRequestList.size() - 1).getIndex();
            sendNetRequestsToServer(netRequestList, listener);
        }
    }

    /**
     * Posting needs both analytics and network monitoring enabled; otherwise the run ends with
     * true and the records stay stored.
     */
    private void sendNetRequestsToServer(List<NetRequest> netRequestList, final SendModeListener listener) {
        if (!netRequestsInFlight) {
            if (analyticsEnabled && networkMonitoringEnabled) {
                netRequestsInFlight = true;
                AnalyticsRequest request = new AnalyticsRequest(networkMonitoringEndpoint);
                request.setBody(netRequestList);

                AnalyticsUtils.log(TAG, "Trying to send requests to server");
                AnalyticsUtils.log(TAG, "count :" + netRequestList.size());
                AnalyticsUtils.log(TAG, netRequestList);
                AnalyticsHttpClient.getInstance(context).postRequest(request, new RequestCallback() {
                    @Override
                    public void onSuccess(String response, AnalyticsRequest request) {
                        netRequestsInFlight = false;
                        AnalyticsUtils.log(TAG, "request succeeded");
                        onNetRequestsSent(listener);
                    }

                    @Override
                    public void onError(Exception error, AnalyticsRequest request) {
                        netRequestsInFlight = false;
                        AnalyticsUtils.log(TAG, "request failed exception: " + error.toString());
                        // An error takes the same path as success, so the batch is deleted either
                        // way and this channel never reports false to its listener.
                        onNetRequestsSent(listener);
                    }
                });
            }
            else {
                listener.onSendModeChanged(true);
                preferences.edit().putBoolean("network_monitoring_flushing_state", false).apply();
            }
        }
    }

    /**
     * Deletes rows in the requests table up to the last index sent, then applies the same counter
     * and stop rule as onEventsSent.
     */
    private void onNetRequestsSent(SendModeListener listener) {
        if (lastNetRequestId != null) {
            eventStore.deleteRowsUpTo("requests", lastNetRequestId);
            lastNetRequestId = null;
        }

        if (pendingNetRequests > 100) {
            pendingNetRequests -= 100;
        } else {
            pendingNetRequests = 0L;
        }
        long unsentRequests = eventStore.countRequests();

        if (pendingNetRequests == 0 && unsentRequests < 100L) {
            EventLogger.getInstance(context).resetRequestCount();
            preferences.edit().putBoolean("network_monitoring_flushing_state", false).apply();
            listener.onSendModeChanged(true);
        } else {
            flushNetRequestBatch(listener);
        }
    }

    public static String getNetworkMonitoringEndpoint() {
        return networkMonitoringEndpoint;
    }

    /**
     * Posts one event at once as a single-payload request, outside the batch loop, with no
     * in-flight flag, no database marking and no retry; only the outcome is logged. The header
     * uses PAanalytics' current session id, not the event's own.
     */
    public void sendDebugEvent(Event event) {
        AnalyticsPayload batch = new AnalyticsPayload();
        AnalyticsEventRequest body = buildRequestBody(PAanalytics.INSTANCE.getCurrentSessionId(), event.getSessionStart());
        List<Event> events = new ArrayList<>();
        events.add(event);
        batch.setEvents(events);
        batch.setHeader(body);
        AnalyticsRequest request = new AnalyticsRequest(analyticsEndpoint);
        List<AnalyticsPayload> list = new ArrayList<>();
        list.add(batch);
        request.setBody(list);
        AnalyticsHttpClient.getInstance(context).postRequest(request, new RequestCallback() {
            @Override
            public void onSuccess(String response, AnalyticsRequest request) {
                AnalyticsUtils.log(DEBUG_TAG, "DEBUG request succeeded : " + response);
            }

            @Override
            public void onError(Exception e, AnalyticsRequest request) {
                AnalyticsUtils.log(DEBUG_TAG, "DEBUG request failed : " + e.getMessage());
            }
        });
        AnalyticsUtils.log(DEBUG_TAG, "DEBUG EVENT : " + gson.toJson(event));
    }
}
