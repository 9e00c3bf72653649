/*
 * Holds the header that Gson serializes at the start of each analytics payload, with each
 * @SerializedName giving the JSON key; for example, sdkVersion goes out as "v" and the app version
 * code as "version". Fields are filled only through the setters, mainly by
 * AnalyticsDispatcher.buildRequestBody, and any field never set stays null.
 */
package com.renlenex.analytics.services;

import com.google.gson.annotations.SerializedName;
import com.renlenex.analytics.Experiment;

import java.util.List;

public class AnalyticsEventRequest {


    @SerializedName("app")
    private String app;

    @SerializedName("country_code")
    private String countryCode;

    /**
     * Boxed so it stays null until setDebug is called; setDebug takes a primitive, so after that
     * call it is never null.
     */
    @SerializedName("debug")
    private Boolean debug;

    @SerializedName("device_id")
    private String deviceId;

    @SerializedName("experiments")
    private List<Experiment> experiments;

    @SerializedName("language_code")
    private String languageCode;

    @SerializedName("market")
    private String market;

    @SerializedName("platform")
    private String platform;

    @SerializedName("segments")
    private List<String> segments;

    @SerializedName("session_id")
    private String sessionId;

    @SerializedName("timezone")
    private String timezone;

    /**
     * Holds the session start value passed in by buildRequestBody, which skips it when that value
     * is -1.
     */
    @SerializedName("user_id")
    private Long userId;

    @SerializedName("v")
    private String sdkVersion;

    /**
     * The app's version code as a decimal string, set only when that code is above zero.
     */
    @SerializedName("version")
    private String version;

    /**
     * Copied from the stored advertising id preference; separate from deviceId, which comes from
     * AnalyticsUtils.getDeviceId.
     */
    @SerializedName("advertising_id")
    private String advertisingId;

    public void setApp(String app) {
        this.app = app;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setExperiments(List<Experiment> experiments) {
        this.experiments = experiments;
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    public void setMarket(String market) {
        this.market = market;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setSegments(List<String> segments) {
        this.segments = segments;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setAdvertisingId(String advertisingId) {
        this.advertisingId = advertisingId;
    }
}
