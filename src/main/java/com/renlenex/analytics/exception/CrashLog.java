/*
 * A Builder collects the context, the throwable and the handled flag. build() passes it to the
 * private constructor, which fills in every field at that moment. The fields are final and set
 * once, from the builder or from a Parcel in a fixed order.
 */
package com.renlenex.analytics.exception;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * What is reported of a crash: its stack trace, whether it was caught, and the app version,
 * device, Android version and date it happened on.
 */
public class CrashLog implements Parcelable {
    private final String stackTrace;
    private final boolean handled;
    private final String appVersion;
    private final String deviceName;
    private final String osVersion;
    private final String date;

    private CrashLog(Builder builder) {
        // Log.getStackTraceString gives an empty string when no throwable was set.
        stackTrace = Log.getStackTraceString(builder.throwable);
        handled = builder.handled;
        // Stays "unknown" if the package manager cannot find this app's own package.
        String version = "unknown";
        try {
            version = builder.context.getPackageManager().getPackageInfo(builder.context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // stays unknown
        }
        appVersion = version;
        // The maker and the model, joined by a single space.
        deviceName = Build.MANUFACTURER + " " + Build.MODEL;
        osVersion = Build.VERSION.RELEASE;
        // Uses the US locale so the digits stay ASCII under any user locale. The time is the
        // device's local time with a numeric zone offset such as +0100.
        date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US).format(new Date());
    }

    /**
     * Reads the fields in the same order that writeToParcel writes them; changing one order
     * without the other mixes the fields up.
     */
    protected CrashLog(Parcel in) {
        stackTrace = in.readString();
        handled = in.readByte() != 0;
        appVersion = in.readString();
        deviceName = in.readString();
        osVersion = in.readString();
        date = in.readString();
    }

    public static final Creator<CrashLog> CREATOR = new Creator<CrashLog>() {
        @Override
        public CrashLog createFromParcel(Parcel in) {
            return new CrashLog(in);
        }

        @Override
        public CrashLog[] newArray(int size) {
            return new CrashLog[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(stackTrace);
        dest.writeByte((byte) (handled ? 1 : 0));
        dest.writeString(appVersion);
        dest.writeString(deviceName);
        dest.writeString(osVersion);
        dest.writeString(date);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getStackTrace() { return stackTrace; }
    public boolean isHandled() { return handled; }
    public String getAppVersion() { return appVersion; }
    public String getDeviceName() { return deviceName; }
    public String getOsVersion() { return osVersion; }
    public String getDate() { return date; }

    /**
     * handled defaults to false and throwable to null when their setters are not called.
     */
    public static class Builder {
        private final Context context;
        private Throwable throwable;
        private boolean handled;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setThrowable(Throwable throwable) {
            this.throwable = throwable;
            return this;
        }

        public Builder setHandled(boolean handled) {
            this.handled = handled;
            return this;
        }

        /**
         * Each call reads the clock, the package info and the device values again, so two builds
         * from one builder can differ in date.
         */
        public CrashLog build() {
            return new CrashLog(this);
        }
    }
}
