/*
 * Collects analytics events, user attributes and network request records from any caller and hands
 * each one, wrapped in a Bundle message, to a single background HandlerThread. That thread stamps
 * each record with the current session, user, network and app version data and writes it to
 * EventDatabase, or, in direct send mode, sends events straight to AnalyticsDispatcher. Two
 * counters track stored rows, and when one reaches 100 a flush is requested. The flush goes
 * through FlushManager in the app's main process and through PAanalyticsService in any other
 * process. A broadcast receiver and a phone-state listener keep the network fields current.
 */
package com.renlenex.analytics.services;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.v4.content.ContextCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.google.gson.Gson;
import com.renlenex.analytics.PAanalytics;
import com.renlenex.analytics.data.Attribute;
import com.renlenex.analytics.data.Event;
import com.renlenex.analytics.data.NetRequest;
import com.renlenex.analytics.event.AnalyticsEvent;
import garteto.database.EventDatabase;
import garteto.utils.AnalyticsUtils;
import garteto.utils.GsonProvider;

import java.util.concurrent.atomic.AtomicLong;

public class EventLogger {

    private static final String logTag = EventLogger.class.getSimpleName();

    private static EventLogger instance;

    private EventDatabase database;

    private Handler handler;

    private Context context;

    private Gson gson;

    /**
     * Read by the logging thread when each event message is handled, so a change also affects
     * events already queued. It starts from the PAanalytics setting.
     */
    private boolean directSendMode;

    /**
     * Seeded from the database counts in the constructor, so rows left unsent from earlier runs
     * count toward the flush threshold. With 99 unsent events stored at start, the next saved
     * event makes 100 and triggers a flush.
     */
    private AtomicLong eventCount;
    private AtomicLong requestCount;

    /**
     * Written by the network callbacks below and copied into each NetRequest when its message is
     * handled, not when it is enqueued.
     */
    private String carrier;
    private String networkType;
    private int appVersionCode;

    public void setDirectSendMode(boolean directSendMode) {
        this.directSendMode = directSendMode;
    }

    /**
     * Created on the first call, keeping only the application context of that caller's context;
     * later calls ignore their argument.
     */
    public static EventLogger getInstance(Context context) {
        if (instance == null)
            instance = new EventLogger(context);
        return instance;
    }

    private EventLogger(final Context context) {
        this.gson = GsonProvider.getGson();
        this.eventCount = new AtomicLong();
        this.requestCount = new AtomicLong();
        this.context = context.getApplicationContext();
        this.directSendMode = PAanalytics.INSTANCE.isDirectSendMode();

        // Here and in the receiver below, carrier holds getNetworkType and networkType holds
        // getNetworkOperatorName. Keep the same pairing when changing either.
        carrier = AnalyticsUtils.getNetworkType(context);
        networkType = AnalyticsUtils.getNetworkOperatorName(context);

        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // If the lookup fails, appVersionCode keeps its default 0 and requests are stamped
            // with version "0".
            appVersionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            AnalyticsUtils.log(logTag, e.toString());
        }

        // Gives the constructing thread a Looper if it has none, before the receiver and
        // phone-state listener below are set up.
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);

        // Refreshes both network fields on connectivity or Wi-Fi state broadcasts. This receiver
        // is never unregistered, so it is registered on the application context.
        this.context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                networkType = AnalyticsUtils.getNetworkOperatorName(context);
                carrier = AnalyticsUtils.getNetworkType(context);
            }
        }, intentFilter);

        final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Without READ_PHONE_STATE no listener is registered, and both fields change only through
        // the broadcast receiver.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            PhoneStateListener listener = new PhoneStateListener() {
                @Override
                public void onDataConnectionStateChanged(int state, int networkType) {
                    // Only carrier is refreshed here; the int parameter named networkType shadows
                    // the field and is not read.
                    carrier = AnalyticsUtils.getNetworkType(EventLogger.this.context);
                }
            };

            if (telephonyManager != null) {
                telephonyManager.listen(listener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
            }
        }

        database = EventDatabase.getInstance(this.context);
        eventCount.set(database.countUnsentEvents());
        requestCount.set(database.countRequests());

        // One background thread handles every message in arrival order, so all database writes
        // made through this class happen one at a time, in the order they were enqueued.
        HandlerThread thread = new HandlerThread("EventLoggingThread", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        handler = new Handler(thread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {

                // Message codes 0, 1 and 2 and the Bundle keys read here must match those used by
                // enqueueEvent, enqueueAttribute and enqueueNetRequest; unknown codes are ignored.
                switch (msg.what) {
                    case 0:
                        AnalyticsEvent event = msg.getData().getParcelable("analytics_event");

                        if (event != null) {
                            AnalyticsUtils.log(logTag, "writing event to db " + event.getName());

                            PAanalytics analytics = PAanalytics.INSTANCE;
                            // Session and user ids are read when the message is handled on this
                            // thread, not when the event was enqueued.
                            Event newEvent = new Event(analytics.getCurrentSessionId(), analytics.getUserId(context), event);

                            if (directSendMode) {
                                // Direct send skips both the database and the event counter, so
                                // these events never trigger a threshold flush.
                                AnalyticsDispatcher.getInstance(context).sendDebugEvent(newEvent);
                            } else {
                                saveEvent(newEvent);
                            }
                        }
                        break;
                    case 1:
                        Attribute attribute = msg.getData().getParcelable("attribute");

                        if (attribute != null) {
                            // The attribute's key is overwritten with the current session id; if
                            // that id is null, saveAttribute logs the attribute and drops it.
                            attribute.setKey(PAanalytics.INSTANCE.getCurrentSessionId());
                            AnalyticsUtils.log(logTag, "writing attribute to db " + attribute.getName() + " [" + attribute.getValue() + "]");
                            saveAttribute(attribute);
                        }

                        break;
                    case 2:
                        NetRequest netRequest = msg.getData().getParcelable("network_request");

                        if (netRequest != null) {

                            netRequest.setRadioType(carrier);
                            netRequest.setCountryCode(AnalyticsUtils.getCountryCode(EventLogger.this.context));
                            netRequest.setOperator(networkType);
                            netRequest.setVersion(Integer.toString(appVersionCode));

                            AnalyticsUtils.log(logTag, "writing request to db " + netRequest.getUrl() + " [" + netRequest.getResponseStatus() + "]");
                            saveNetRequest(netRequest);
                        }

                        break;
                }
                // Returning false passes the message on to Handler.handleMessage, which this plain
                // Handler leaves empty.
                return false;
            }
        });
    }

    public void enqueueEvent(AnalyticsEvent event) {
        if (handler != null) {
            Message msg = handler.obtainMessage(0);

            Bundle b = new Bundle();
            // A new AnalyticsEvent built from the argument is queued rather than the caller's
            // instance; attributes and requests below are queued as passed.
            b.putParcelable("analytics_event", new AnalyticsEvent(event));
            msg.setData(b);

            handler.sendMessage(msg);
        }
    }

    public void enqueueAttribute(Attribute attribute) {
        if (handler != null) {
            Message msg = handler.obtainMessage(1);

            Bundle b = new Bundle();
            b.putParcelable("attribute", attribute);
            msg.setData(b);

            handler.sendMessage(msg);
        }
    }

    public void enqueueNetRequest(NetRequest request) {
        if (handler != null) {
            Message msg = handler.obtainMessage(2);

            Bundle b = new Bundle();
            b.putParcelable("network_request", request);
            msg.setData(b);

            handler.sendMessage(msg);
        }
    }

    private void saveEvent(Event event) {
        if (database == null) {
            return;
        }

        // Events without a session id are logged and dropped, so they are neither stored nor
        // counted.
        if (event.getSessionId() == null) {
            AnalyticsUtils.log(logTag, "session id is null event: " + gson.toJson(event.getData().toString()));
            return;
        }

        database.insertEvent(event);

        // Each stored event adds one to the counter. Reaching 100 asks for a non-forced flush, and
        // the counter is then reloaded from the database.
        if (eventCount.incrementAndGet() >= 100L) {
            flushEvents(false);
            resetEventCount();
        }
    }

    private void saveAttribute(Attribute attribute) {
        if (database == null) {
            return;
        }

        if (attribute.getKey() == null) {
            AnalyticsUtils.log(logTag, "session id is null attribute: " + attribute.getName() + " " + attribute.getValue());
            return;
        }

        database.insertAttribute(attribute);
    }

    private void saveNetRequest(NetRequest netRequest) {
        if (database == null) {
            return;
        }

        database.insertRequest(netRequest);

        // Uses the same threshold logic as saveEvent, applied to the stored request count.
        if (requestCount.incrementAndGet() >= 100L) {
            flushNetRequests(false);
            resetRequestCount();
        }
    }

    public void resetEventCount() {
        // Sets the counter to the database's current unsent count instead of zero, so rows a flush
        // has not yet removed keep counting toward the next threshold of 100.
        eventCount.set(database.countUnsentEvents());
    }

    public void resetRequestCount() {
        requestCount.set(database.countRequests());
    }

    public void flushEvents(boolean force) {
        // In the default process the process name equals the package name, so the flush runs in
        // place. Any other process asks PAanalyticsService to run it and passes force as an extra.
        if (context.getPackageName().equalsIgnoreCase(AnalyticsUtils.getCurrentProcessName(context))) {
            FlushManager.getInstance(context).flushEvents(force);
        } else {
            Intent intent = new Intent(context, PAanalyticsService.class).setAction("flush_events").putExtra("force_flush", force);
            try {
                context.startService(intent);
            } catch (IllegalStateException ex) {
                // service start refused; the flush is skipped
            }
        }
    }

    public void flushNetRequests(boolean force) {
        if (context.getPackageName().equalsIgnoreCase(AnalyticsUtils.getCurrentProcessName(context))) {
            FlushManager.getInstance(context).flushNetRequests(force);
        } else {
            Intent intent = new Intent(context, PAanalyticsService.class).setAction("flush_net_requests").putExtra("force_flush", force);
            try {
                context.startService(intent);
            } catch (IllegalStateException e) {
                // service start refused; the flush is skipped
            }
        }
    }
}
