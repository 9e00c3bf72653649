/*
 * Captures the headers and body of one request or response for debug output, serialized by Gson as
 * Headers and Body. In a Parcel, the header map travels as JSON text and the body as a plain
 * string.
 */
package com.renlenex.analytics.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Map;

import garteto.utils.GsonProvider;

public class NetRequestDebug implements Parcelable{
    /**
     * Shared by all instances and taken once when the class initializes.
     */
    private static Gson GSON = GsonProvider.getGson();

    @SerializedName("Headers")
    private Map<String, String> headers;

    @SerializedName("Body")
    private String body;

    /**
     * Null and empty both leave the field null, so afterwards an empty map or string cannot be
     * told apart from a null one.
     */
    public NetRequestDebug(Map<String, String> headers, String body) {
        if(headers != null && !headers.isEmpty()) {
            this.headers = headers;
        }
        if(body != null && !body.isEmpty()) {
            this.body = body;
        }
    }

    protected NetRequestDebug(Parcel in) {
        Type type = new TypeToken<Map<String, String>>(){}.getType();
        // A null map was written as the JSON text null, which parses back to null.
        this.headers = GSON.fromJson(in.readString(), type);
        this.body = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(GSON.toJson(headers));
        dest.writeString(body);
    }

    public static final Parcelable.Creator<NetRequestDebug> CREATOR =
            new Parcelable.Creator<NetRequestDebug>() {
                @Override
                public NetRequestDebug createFromParcel(Parcel source) {
                    return new NetRequestDebug(source);
                }

                @Override
                public NetRequestDebug[] newArray(int size) {
                    return new NetRequestDebug[size];
                }
    };
}
