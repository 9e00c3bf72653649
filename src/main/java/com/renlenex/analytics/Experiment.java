/*
 * Gson reads and writes the fields under their snake_case JSON names, and the Parcelable methods
 * carry the object between Android components. Only id, variant, active and the setting keys go
 * through a Parcel. The data element does not, so an unparcelled copy has null data.
 */
package com.renlenex.analytics;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * One experiment the user takes part in: its id and the variant given, from the remote settings
 * or chosen on the experiments screen. Active experiments are reported with each event; the
 * setting keys name the remote settings the experiment changes.
 */
public class Experiment implements Parcelable {
    @SerializedName("id")
    private String id;
    @SerializedName("variant")
    private String variant;
    /**
     * True for objects made with the public constructor.
     */
    @SerializedName("active")
    private boolean active = true;
    @SerializedName("setting_keys")
    private List<String> settingKeys;
    @SerializedName("data")
    private JsonElement data;

    /**
     * Setting keys and data start null until their setters are called.
     */
    public Experiment(String id, String variant) {
        this.id = id;
        this.variant = variant;
    }

    /**
     * Must read the same fields in the same order that writeToParcel writes them: id, variant,
     * active as one byte, then the key list.
     */
    protected Experiment(Parcel in) {
        id = in.readString();
        variant = in.readString();
        active = in.readByte() != 0;
        settingKeys = in.createStringArrayList();
    }

    public static final Creator<Experiment> CREATOR = new Creator<Experiment>() {
        @Override
        public Experiment createFromParcel(Parcel in) {
            return new Experiment(in);
        }

        @Override
        public Experiment[] newArray(int size) {
            return new Experiment[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(variant);
        dest.writeByte((byte) (active ? 1 : 0));
        // A null key list is written as null, and createStringArrayList reads it back as null.
        dest.writeStringList(settingKeys == null ? null : new ArrayList<>(settingKeys));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getId() {
        return id;
    }

    public String getVariant() {
        return variant;
    }

    public boolean isActive() {
        return active;
    }

    public List<String> getSettingKeys() {
        return settingKeys;
    }

    /**
     * Keeps the caller's list itself, so later changes to that list show through getSettingKeys.
     */
    public void setSettingKeys(List<String> settingKeys) {
        this.settingKeys = settingKeys;
    }

    public void setData(JsonElement data) {
        this.data = data;
    }
}
