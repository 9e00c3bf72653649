/*
 * An OkHttp interceptor that reads the app's version name once and adds four device headers to
 * each request it passes on.
 */
package com.renlenex.analytics;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.IOException;

import garteto.utils.AnalyticsUtils;
import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Tells the server which platform, Android version, device and app version a request comes from.
 */
public class DeviceInfoInterceptor implements Interceptor {
    private final String appVersion;

    public DeviceInfoInterceptor(Context context) {
        // Stays "0" if the package manager cannot find this app's own package.
        String version = "0";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // keeps "0"
        }
        appVersion = version;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // header() replaces any earlier value of the same name instead of adding a second one.
        return chain.proceed(chain.request().newBuilder()
                .header("platform", "android")
                .header("os-version", AnalyticsUtils.getOsVersion())
                .header("device-model", AnalyticsUtils.getModel())
                .header("app-version", appVersion)
                .build());
    }
}
