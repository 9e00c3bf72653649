/*
 * Gson-serialised request body holding a header, a list of events and a list of attributes under
 * the JSON keys header, events and attributes.
 */
package com.renlenex.analytics.services;

import com.google.gson.annotations.SerializedName;
import com.renlenex.analytics.data.Attribute;
import com.renlenex.analytics.data.Event;

import java.util.ArrayList;
import java.util.List;

public class AnalyticsPayload {

    @SerializedName("header")
    private AnalyticsEventRequest header;

    @SerializedName("events")
    private List<Event> events;

    @SerializedName("attributes")
    private List<Attribute> attributes;

    public void setAttributes(List<Attribute> attributes) {
        this.attributes = attributes;
    }

    public void setEvents(List<Event> events) {
        this.events = events;
    }

    public void setHeader(AnalyticsEventRequest headers) {
        this.header = headers;
    }

    public void addEvent(Event event) {
        // The events list is created on the first add, so getEvents returns null until an event is
        // added or setEvents is called.
        if (this.events == null) {
            this.events = new ArrayList<Event>();
        }

        this.events.add(event);
    }

    public List<Event> getEvents() {
        return events;
    }
}
