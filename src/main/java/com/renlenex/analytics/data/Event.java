/*
 * Holds one analytics event taken from an AnalyticsEvent, together with the session it belongs to.
 * Gson serializes only the event type, duration, data and timestamp. Session id, session start and
 * order are transient, so they stay out of JSON but are still written to the Parcel. A zero
 * duration is kept as null, and getDuration reads it back as 0.
 */
package com.renlenex.analytics.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.renlenex.analytics.event.AnalyticsEvent;

import java.lang.reflect.Type;
import java.util.Map;

import garteto.utils.GsonProvider;

public final class Event implements Parcelable {

    @SerializedName("event_type") protected String eventType;

    @SerializedName("duration") protected Long duration;

    @SerializedName("data") protected Map<String, Object> data;

    @SerializedName("timestamp") protected long timestamp;

    private transient String sessionId;
    private transient Long sessionStart;
    private transient int order;

    public Event() {}

    public Event(String sessionId, Long sessionStart, AnalyticsEvent event) {
        this.sessionId = sessionId;
        this.sessionStart = sessionStart;
        this.eventType = event.getEventType();
        this.data = event.getData();
        this.timestamp = event.getTimestamp();

        // Zero means no duration, so the field is left null rather than set to 0.
        if(event.getDuration() != 0) {
            this.duration = event.getDuration();
        }
    }

    public String getSessionId() {
        return sessionId;
    }

    public int getOrder() {
        return order;
    }

    public String getEventType() {
        return eventType;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setSessionStart(Long sessionStart) {
        this.sessionStart = sessionStart;
    }

    public Long getSessionStart() {
        return sessionStart;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }

    public Map<String, Object> getData() {
        return data;
    }

    /**
     * The argument is unboxed into a primitive field, so passing null throws NullPointerException.
     */
    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public void setDuration(Long duration){
        // Zero is ignored and any earlier value is kept: after setDuration(5L), a call to
        // setDuration(0L) still leaves 5. A null argument throws NullPointerException when it is
        // unboxed.
        if(duration != 0)
            this.duration = duration;
    }

    public long getDuration(){
        // An event without a duration (never set, or zero) gives 0.
        return this.duration == null ? 0 : this.duration;
    }

    public static final Creator<Event> CREATOR = new Creator<Event>() {
        @Override
        public Event createFromParcel(Parcel in) {
            return new Event(in);
        }

        @Override
        public Event[] newArray(int size) {
            return new Event[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must mirror the Parcel constructor. writeValue is used for the
        // nullable Longs so that null survives, and data travels as one JSON string.
        dest.writeString(eventType);
        dest.writeValue(duration);
        dest.writeLong(timestamp);
        dest.writeString(sessionId);
        dest.writeValue(sessionStart);
        dest.writeInt(order);
        dest.writeString(GsonProvider.getGson().toJson(data));
    }

    protected Event(Parcel in) {
        eventType = in.readString();
        duration = (Long) in.readValue(Long.class.getClassLoader());
        timestamp = in.readLong();
        sessionId = in.readString();
        sessionStart = (Long) in.readValue(Long.class.getClassLoader());
        order = in.readInt();
        // data is parsed back as a map from String to Object, so nested values take Gson's generic
        // types rather than their original classes.
        Type type = new TypeToken<Map<String, Object>>(){}.getType();
        data = GsonProvider.getGson().fromJson(in.readString(), type);
    }
}
