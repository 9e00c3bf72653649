/*
 * One shared instance builds the User-Agent once from the package name, version name, Android
 * release and model. It sets that header and the current Accept-Language on each request.
 */
package com.renlenex.common.request.interceptors;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.IOException;
import java.util.Locale;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Names the app, its version and the device in User-Agent, and the user's language in
 * Accept-Language, on every request.
 */
public class HeaderInterceptor implements Interceptor {
    private static HeaderInterceptor instance;

    private final String userAgent;

    private HeaderInterceptor(Context context) {
        String version = "0";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // keeps "0"
        }
        // The result reads like "<package>/1.2 (Android 13; <model>)". The version becomes "0" if
        // the package lookup fails.
        userAgent = context.getPackageName() + "/" + version + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }

    /**
     * Only the first call builds the instance, so later contexts are ignored.
     */
    public static synchronized HeaderInterceptor getInstance(Context context) {
        if (instance == null) {
            instance = new HeaderInterceptor(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // The language tag (such as "en-US") is read on each request, so a change of locale takes
        // effect without rebuilding the instance.
        return chain.proceed(chain.request().newBuilder()
                .header("User-Agent", userAgent)
                .header("Accept-Language", Locale.getDefault().toLanguageTag())
                .build());
    }
}
