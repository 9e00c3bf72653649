/*
 * An event is built by name, filled with addParam, and given a timestamp and duration.
 * withDuration gives a timed copy without changing the original. The copy constructor makes a new
 * parameter map, but the values in it are the same objects as in the source event. getName,
 * getEventName and getEventType all return the name, and getParams and getData return the same
 * map.
 */
package com.renlenex.analytics.event;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * A named analytics event with its parameters, and the time it happened and lasted (0 when not
 * set).
 */
public class AnalyticsEvent implements Parcelable {
    private final String name;
    /**
     * Parameter values must be types that Parcel.writeMap can write, or parceling the event fails.
     */
    private final HashMap<String, Object> params;
    private long timestamp;
    /**
     * Both start at 0, which means "not set", as hasTimestamp shows.
     */
    private long duration;

    public AnalyticsEvent(String name) {
        this.name = name;
        this.params = new HashMap<>();
    }

    public AnalyticsEvent(AnalyticsEvent other) {
        this.name = other.name;
        // A new map, so adding parameters to the copy leaves the source's map alone, though the
        // values themselves are shared.
        this.params = new HashMap<>(other.params);
        this.timestamp = other.timestamp;
        this.duration = other.duration;
    }

    protected AnalyticsEvent(Parcel in) {
        name = in.readString();
        params = new HashMap<>();
        // The class loader is used to rebuild any Parcelable values stored among the parameters.
        in.readMap(params, AnalyticsEvent.class.getClassLoader());
        timestamp = in.readLong();
        duration = in.readLong();
    }

    public static final Creator<AnalyticsEvent> CREATOR = new Creator<AnalyticsEvent>() {
        @Override
        public AnalyticsEvent createFromParcel(Parcel in) {
            return new AnalyticsEvent(in);
        }

        @Override
        public AnalyticsEvent[] newArray(int size) {
            return new AnalyticsEvent[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the Parcel constructor: name, map, timestamp, duration.
        dest.writeString(name);
        dest.writeMap(params);
        dest.writeLong(timestamp);
        dest.writeLong(duration);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void addParam(String key, Object value) {
        params.put(key, value);
    }

    /** The live parameter map. */
    public Map<String, Object> getParams() {
        return params;
    }

    /**
     * The same live map as getParams, not a copy.
     */
    public Map<String, Object> getData() {
        return params;
    }

    public String getName() {
        return name;
    }

    public String getEventName() {
        return name;
    }

    public String getEventType() {
        return name;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * An event stamped with exactly 0 reads as having no timestamp.
     */
    public boolean hasTimestamp() {
        return timestamp != 0;
    }

    public long getDuration() {
        return duration;
    }

    /** A copy of this event that lasted the given milliseconds. */
    public AnalyticsEvent withDuration(Long millis) {
        AnalyticsEvent copy = new AnalyticsEvent(this);
        // A null duration becomes 0. For example, withDuration(1500L) gives a copy lasting 1500
        // and leaves this event's duration as it was.
        copy.duration = millis == null ? 0 : millis;
        return copy;
    }
}
