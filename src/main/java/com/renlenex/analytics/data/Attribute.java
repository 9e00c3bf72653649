/*
 * Carries one named attribute with a type and a value of any kind. Gson serializes it under name,
 * type and value, and it can pass through a Parcel. The value crosses the Parcel as JSON text, so
 * it comes back as whatever Gson builds for Object, which need not be the original class.
 */
package com.renlenex.analytics.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import garteto.utils.GsonProvider;

public class Attribute implements Parcelable{

    @SerializedName("value")
    private Object value;
    @SerializedName("type")
    private String type;
    @SerializedName("name")
    private String name;
    /**
     * Transient fields are skipped by Gson and are not written to the Parcel, so after a Parcel
     * round trip they read back as null and 0.
     */
    private transient String key;
    private transient int index;

    public Attribute() {}

    public String getKey() {
        return key;
    }

    public int getIndex(){
        return index;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        // An unset type reads as "$overwrite". A null type survives a Parcel round trip as null,
        // so it keeps this default.
        if(type == null) {
            return "$overwrite";
        }
        return type;
    }

    public Object getValue() {
        return value;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Attribute setName(String name) {
        this.name = name;
        return this;
    }

    public Attribute setType(String type) {
        this.type = type;
        return this;
    }

    public Attribute setValue(Object value) {
        this.value = value;
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor: name, type, then the value as JSON.
        dest.writeString(name);
        dest.writeString(type);
        dest.writeString(GsonProvider.getGson().toJson(value));
    }

    protected Attribute(Parcel in) {
        name = in.readString();
        type = in.readString();
        value = GsonProvider.getGson().fromJson(in.readString(), Object.class);
    }

    public static final Creator<Attribute> CREATOR = new Creator<Attribute>() {
        @Override
        public Attribute createFromParcel(Parcel in) {
            return new Attribute(in);
        }

        @Override
        public Attribute[] newArray(int size) {
            return new Attribute[size];
        }
    };
}
