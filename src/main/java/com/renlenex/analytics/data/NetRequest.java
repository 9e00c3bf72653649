/*
 * Describes one observed network call for analytics. It holds the ray id, device and network
 * context, platform, app and version, response type, time, size, status, DNS time, URL, HTTP
 * version, and optional request and response snapshots. One constructor fills only ray id, time
 * and URL. The other also fills type, size, status and HTTP version. Both make a random ray id
 * when none is given. In a Parcel, each nullable number is written after a flag byte, and debug
 * uses a three-state byte.
 */
package com.renlenex.analytics.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.UUID;

public class NetRequest implements Parcelable {

    @SerializedName("request") private NetRequestDebug request;
    @SerializedName("response") private NetRequestDebug response;

    @SerializedName("ray_id")
    private String rayId;

    @SerializedName("device_id")
    private String deviceId;

    @SerializedName("country_code")
    private String countryCode;

    @SerializedName("radio_type")
    private String radioType;

    @SerializedName("operator")
    private String operator;

    /**
     * Defaults to "android". The Parcel constructor overwrites it with the stored value, even if
     * that value is null.
     */
    @SerializedName("platform")
    private String platform = "android";

    @SerializedName("version")
    private String version;

    @SerializedName("response_type")
    private String responseType;

    @SerializedName("response_time")
    private Long responseTime;

    @SerializedName("response_size")
    private Long responseSize;

    @SerializedName("response_status")
    private Integer responseStatus;

    @SerializedName("dns_time")
    private Long dnsTime;

    @SerializedName("url")
    private String url;

    @SerializedName("http_version")
    private Float httpVersion;

    @SerializedName("app")
    private String app;

    /**
     * Defaults to false but may be set to null, and the Parcel encodes null separately from false.
     */
    @SerializedName("debug")
    private Boolean debug = false;

    /**
     * Not serialized by Gson, but it is the first value written to the Parcel.
     */
    private transient int index;

    public NetRequest() { }

    /**
     * Reads in exactly the order writeToParcel writes: index, eight strings ending with
     * responseType, four flagged numbers, url, flagged httpVersion, app, the debug byte, then both
     * snapshots. A change on one side must be made on the other, or every later field is read from
     * the wrong position.
     */
    protected NetRequest(Parcel in) {
        this.index = in.readInt();
        this.rayId = in.readString();
        this.deviceId = in.readString();
        this.countryCode = in.readString();
        this.radioType = in.readString();
        this.operator = in.readString();
        this.version = in.readString();
        this.platform = in.readString();
        this.responseType = in.readString();
        // A flag byte of 0 means null and nothing follows it. Any other value means the number
        // follows, so a responseTime of 120 is written as 1 and then 120.
        this.responseTime = in.readByte() == 0x00 ? null : in.readLong();
        this.responseSize = in.readByte() == 0x00 ? null : in.readLong();
        this.responseStatus = in.readByte() == 0x00 ? null : in.readInt();
        this.dnsTime = in.readByte() == 0x00 ? null : in.readLong();
        this.url = in.readString();
        this.httpVersion = in.readByte() == 0x00 ? null : in.readFloat();
        this.app = in.readString();
        // 0x02 marks a null value
        byte debugByte = in.readByte();
        // 0x00 reads as false, 0x02 as null, and any other byte as true.
        this.debug = debugByte == 0x02 ? null : Boolean.valueOf(debugByte != 0x00);
        // readValue reads the type tag that writeValue wrote, so a null snapshot reads back as
        // null.
        this.request = (NetRequestDebug) in.readValue(NetRequestDebug.class.getClassLoader());
        this.response = (NetRequestDebug)in.readValue(NetRequestDebug.class.getClassLoader());
    }

    /**
     * Fills only ray id, elapsed time and URL, as the interceptor does on a socket timeout. Size,
     * status, type and HTTP version stay null.
     */
    public NetRequest(UUID uuid, long responseTime, String url) {
        if (uuid != null) {
            this.rayId = uuid.toString();
        } else {
            // Without a UUID a fresh random one is used, so every record has a ray id even when no
            // header carried it.
            this.rayId = UUID.randomUUID().toString();
        }

        this.responseTime = responseTime;
        this.url = url;
    }

    /**
     * bytes may be null to leave the size unknown. The status is always set because it arrives as
     * a primitive int.
     */
    public NetRequest(UUID uuid, String type, long time, Long bytes, int status, String url,
            Float httpVersion) {
        if (uuid != null) {
            this.rayId = uuid.toString();
        } else {
            this.rayId = UUID.randomUUID().toString();
        }
        this.responseType = type;
        this.responseTime = time;
        this.responseSize = bytes;
        this.responseStatus = status;
        this.url = url;
        this.httpVersion = httpVersion;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getRayId() {
        return rayId;
    }

    public void setRayId(String rayId) {
        this.rayId = rayId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getRadioType() {
        return radioType;
    }

    public void setRadioType(String radioType) {
        this.radioType = radioType;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getResponseType() {
        return responseType;
    }

    public void setResponseType(String responseType) {
        this.responseType = responseType;
    }

    public Long getResponseTime() {
        return responseTime;
    }

    public void setResponseTime(Long responseTime) {
        this.responseTime = responseTime;
    }

    public Long getResponseSize() {
        return responseSize;
    }

    public void setResponseSize(Long responseSize) {
        this.responseSize = responseSize;
    }

    public Integer getResponseStatus() {
        return responseStatus;
    }

    public void setResponseStatus(Integer responseStatus) {
        this.responseStatus = responseStatus;
    }

    public Long getDnsTime() {
        return dnsTime;
    }

    public void setDnsTime(Long dnsTime) {
        this.dnsTime = dnsTime;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Float getHttpVersion() {
        return httpVersion;
    }

    public void setHttpVersion(Float httpVersion) {
        this.httpVersion = httpVersion;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public Boolean getDebug() {
        return debug;
    }

    public void setDebug(Boolean debug) {
        this.debug = debug;
    }

    public NetRequestDebug getRequest() {
        return request;
    }

    public void setRequest(NetRequestDebug request) {
        this.request = request;
    }

    public NetRequestDebug getResponse() {
        return response;
    }

    public void setResponse(NetRequestDebug response) {
        this.response = response;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(index);
        dest.writeString(rayId);
        dest.writeString(deviceId);
        dest.writeString(countryCode);
        dest.writeString(radioType);
        dest.writeString(operator);
        dest.writeString(version);
        dest.writeString(platform);
        dest.writeString(responseType);
        // Each nullable number is written as a presence byte, followed by its value only when it
        // is present. The next three blocks and the httpVersion block follow the same scheme.
        if(responseTime == null) {
            dest.writeByte((byte) 0x00);
        } else {
            dest.writeByte((byte) 0x01);
            dest.writeLong(responseTime);
        }
        if(responseSize == null) {
            dest.writeByte((byte) 0x00);
        } else {
            dest.writeByte((byte) 0x01);
            dest.writeLong(responseSize);
        }
        if(responseStatus == null) {
            dest.writeByte((byte) 0x00);
        } else {
            dest.writeByte((byte) 0x01);
            dest.writeInt(responseStatus);
        }
        if(dnsTime == null) {
            dest.writeByte((byte) 0x00);
        } else {
            dest.writeByte((byte) 0x01);
            dest.writeLong(dnsTime);
        }
        dest.writeString(url);
        if(httpVersion == null) {
            dest.writeByte((byte) 0x00);
        } else {
            dest.writeByte((byte) 0x01);
            dest.writeFloat(httpVersion);
        }
        dest.writeString(app);
        // Three states: 0x02 for null, 0x01 for true and 0x00 for false.
        if(debug == null) {
            dest.writeByte((byte) 0x02);
        } else {
            dest.writeByte((byte) (debug ? 0x01 : 0x00));
        }
        // The snapshots go last, through writeValue, which also handles null.
        dest.writeValue(request);
        dest.writeValue(response);
    }

    public static final Parcelable.Creator<NetRequest> CREATOR =
            new Parcelable.Creator<NetRequest>() {
                @Override
                public NetRequest createFromParcel(Parcel source) {
                    return new NetRequest(source);
                }

                @Override
                public NetRequest[] newArray(int size) {
                    return new NetRequest[size];
                }
            };
}
