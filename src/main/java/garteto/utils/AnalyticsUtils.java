/*
 * Gathers device, network, locale and location details for analytics, caching user-set or costly
 * values in static fields backed by the "com.renlenex.analytics" preferences file. Country,
 * location and device id getters try memory, then preferences, then a system or remote source, and
 * the matching setters write both memory and preferences so later calls and later runs agree. The
 * device id comes back as a Play services Task because the advertising-id lookup runs off the
 * calling thread. The remaining methods read system services, /proc, ps output and Build fields
 * directly.
 */
package garteto.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Callable;

import garteto.network.LocationInfo;

public class AnalyticsUtils {
    private static String tag = AnalyticsUtils.class.getSimpleName();
    /**
     * Captured when the class is initialised; getProcessUptime falls back to the time elapsed
     * since then if ps output cannot be read or parsed.
     */
    private static final long startTimeMillis = System.currentTimeMillis();

    /**
     * In-memory caches, each null until loaded from preferences, derived, or set through the
     * setters below, which also write the preferences file.
     */
    private static String countryCode;
    private static LocationInfo locationData;
    private static Double longitude;
    private static Double latitude;
    private static String deviceId;

    /**
     * Holds the single pending advertising-id lookup, so callers arriving while it runs share it
     * instead of starting another.
     */
    private static Task<String> deviceIdTask;
    public static boolean debugEnabled = true;

    /**
     * Matches one character outside 7-bit ASCII; country codes replace such characters with "_",
     * while the OS version, manufacturer and model drop them.
     */
    private static String nonAsciiPattern = "[^\\x00-\\x7F]";

    /**
     * Minute precision in UTC with a numeric zone, so timestamp 0 formats as
     * "1970-01-01T00:00+0000".
     */
    public static String formatTimestamp(long timestamp) {
        TimeZone tz = TimeZone.getTimeZone("UTC");
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ", Locale.US);
        df.setTimeZone(tz);
        return df.format(new Date(timestamp));
    }

    /**
     * Nothing is logged unless debugEnabled is set; strings go out under the caller's tag, and
     * anything else is turned into JSON by the shared Gson and logged under this class's own tag
     * instead.
     */
    public static void log(String tag, Object message) {
        if (debugEnabled) {
            if (message instanceof String) {
                Log.d(tag, (String) message);
            } else {
                Log.d(AnalyticsUtils.tag, GsonProvider.getGson().toJson(message));
            }
        }
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    /**
     * Returns "NO_INTERNET" when no network is active or connecting, "WIFI" for Wi-Fi, the mobile
     * subtype name such as "LTE" for cellular, and the platform's type name for any other
     * transport.
     */
    public static String getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        String type = "NO_INTERNET";
        if (isNetworkConnected(context)) {
            if (activeNetwork != null) {
                // connected to the internet
                switch (activeNetwork.getType()) {
                    case ConnectivityManager.TYPE_WIFI:
                        type = "WIFI";
                        break;
                    case ConnectivityManager.TYPE_MOBILE:
                        type = activeNetwork.getSubtypeName();
                        break;
                    default:
                        type = activeNetwork.getTypeName();
                        break;
                }
            }
        }
        return type;
    }

    public static String getNetworkOperatorName(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getNetworkOperatorName();
    }

    /**
     * Lookup order: the cached value, then the code saved in preferences, then the telephony
     * network country (skipped on CDMA phones), then the country in the stored location data; null
     * if none of them yields a code.
     */
    public static String getCountryCode(Context context) {
        if (countryCode != null && !countryCode.isEmpty()) {
            return countryCode;
        } else if (!context.getSharedPreferences("com.renlenex.analytics", Context.MODE_PRIVATE).getString("utils_country_code", "").isEmpty()) {
            countryCode = context.getSharedPreferences("com.renlenex.analytics", Context.MODE_PRIVATE).getString("utils_country_code", "");
            // A code loaded from preferences only has non-ASCII characters replaced; it is not
            // upper-cased here.
            countryCode = countryCode.replaceAll(nonAsciiPattern, "_");
            return countryCode;
        } else {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                String code = telephonyManager.getNetworkCountryIso();
                // the network country is not used on CDMA phones
                if (code != null && !code.isEmpty() && telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                    // Only this branch and the preferences branch cache the result; the
                    // location-data fallback below is worked out again on every call.
                    countryCode = code.toUpperCase().replaceAll(nonAsciiPattern, "_");
                    return countryCode;
                }
            }
            // getLocationData loads and caches locationData, so once it returns non-null the field
            // can be read directly; a null or empty country code there gives null.
            return (locationData == null && getLocationData(context) == null) || locationData.getCountryCode() == null || locationData.getCountryCode().isEmpty() ? null : locationData.getCountryCode().replaceAll(nonAsciiPattern, "_");
        }
    }

    public static void setCountryCode(String countryCode, Context context) {
        // Memory holds the upper-cased code while preferences keep the string as passed in.
        AnalyticsUtils.countryCode = countryCode.toUpperCase();
        context.getSharedPreferences("com.renlenex.analytics", Context.MODE_PRIVATE).edit().putString("utils_country_code", countryCode).apply();
    }

    public static void setLocationData(LocationInfo data, Context context) {
        AnalyticsUtils.locationData = data;
        // Saved as JSON so getLocationData can rebuild the object in a later process.
        context.getSharedPreferences("com.renlenex.analytics", Context.MODE_PRIVATE).edit().putString("location_data", GsonProvider.getGson().toJson(data)).apply();
    }

    public static LocationInfo getLocationData(Context context) {
        // Preferences are read only while the cache is empty, so the first successful load stays
        // until setLocationData replaces it.
        if (locationData == null && context.getSharedPreferences("com.renlenex.analytics", Context.MODE_PRIVATE).contains("location_data")) {
            locationData = (LocationInfo) GsonProvider.getGson().fromJson(context.getSharedPreferences("com.renlenex.analytics", Context.MODE_PRIVATE).getString("location_data", ""), LocationInfo.class);
        }
        return locationData;
    }

    public static Double[] getLocation(Context context) {
        // Loads only when both coordinates are unset; coordinates saved by setLocation take
        // precedence over those in the location data.
        if (longitude == null && latitude == null) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("com.renlenex.analytics", Context.MODE_PRIVATE);

            if (sharedPreferences.contains("longitude") && sharedPreferences.contains("latitude")) {
                // Coordinates are stored as strings because SharedPreferences has no double type;
                // a stored value that is not a number makes Double.valueOf throw
                // NumberFormatException.
                longitude = Double.valueOf(sharedPreferences.getString("longitude", null));
                latitude = Double.valueOf(sharedPreferences.getString("latitude", null));
            } else {
                LocationInfo data = getLocationData(context);
                if (data != null && data.getCoordinates() != null) {
                    // Location data coordinates are read as [latitude, longitude], the same order
                    // as the array returned below.
                    latitude = data.getCoordinates()[0];
                    longitude = data.getCoordinates()[1];
                }
            }
        }

        // Returns {latitude, longitude}, or null while either one is unknown.
        return (longitude != null && latitude != null) ? new Double[]{latitude, longitude} : null;
    }

    public static void setLocation(Context context, double lon, double lat) {
        longitude = lon;
        latitude = lat;
        context.getSharedPreferences("com.renlenex.analytics", Context.MODE_PRIVATE).edit().putString("latitude", String.valueOf(lat)).putString("longitude", String.valueOf(lon)).apply();
    }

    public static Locale getLocale(Context context) {
        // From Android N the configuration carries a locale list whose first entry is the primary
        // locale; older releases expose a single locale field.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? context.getResources().getConfiguration().getLocales().get(0)
                : context.getResources().getConfiguration().locale;
    }

    public static String getLanguageCode(Context context) {
        Locale locale = AnalyticsUtils.getLocale(context);
        // Some Java runtimes report Indonesian with the legacy code "in"; comparing with new
        // Locale("in") matches whichever form this runtime uses, and "id" is returned either way.
        if (locale.getLanguage().equals(new Locale("in").getLanguage())) {
            return "id";
        }
        return locale.getLanguage();
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE.replaceAll(nonAsciiPattern, "");
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER.replaceAll(nonAsciiPattern, "");
    }

    public static String getModel() {
        return Build.MODEL.replaceAll(nonAsciiPattern, "");
    }

    /**
     * Returns a Task so callers never block: a known id comes back as an already-completed task,
     * otherwise the shared lookup task. Synchronisation makes the check and start of deviceIdTask
     * happen once even when several threads call together.
     */
    public static synchronized Task<String> getDeviceId(final Context context) {
        if (deviceId == null || deviceId.isEmpty()) {
            // With nothing saved this leaves deviceId as the empty string, which the next check
            // treats as missing.
            deviceId = context.getSharedPreferences("com.renlenex.analytics", Context.MODE_PRIVATE).getString("device_id", "");
            if (TextUtils.isEmpty(deviceId)) {
                if (deviceIdTask == null) {
                    // Runs on AsyncTask's shared thread pool because the advertising-id call
                    // blocks and may not run on the main thread.
                    deviceIdTask = Tasks.call(AsyncTask.THREAD_POOL_EXECUTOR, new Callable<String>() {
                        public String fetchAdvertisingId() {
                            try {
                                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                                deviceId = adInfo.getId();
                            } catch (Exception e) {
                                log(tag, e.toString());
                                // Any exception from the lookup falls back to a random UUID, so
                                // the task still completes with an id.
                                deviceId = UUID.randomUUID().toString();
                            }
                            // Persisting the result lets later runs read it from preferences and
                            // skip the lookup.
                            context.getSharedPreferences("com.renlenex.analytics", Context.MODE_PRIVATE).edit().putString("device_id", deviceId).apply();

                            return deviceId;
                        }

                        @Override
                        public String call() {
                            return fetchAdvertisingId();
                        }
                    });

                }
                // Callers arriving while the lookup runs get this same task; once it has set
                // deviceId, later calls take the completed-task path below.
                return deviceIdTask;
            }
        }

        TaskCompletionSource<String> taskCompletionSource = new TaskCompletionSource<>();
        taskCompletionSource.setResult(deviceId);
        return taskCompletionSource.getTask();
    }

    public static void setDeviceId(Context context, String deviceId) {
        // Ignores null, empty and unchanged ids, so repeating the same value causes no preference
        // write.
        if (deviceId != null && !TextUtils.isEmpty(deviceId) && !deviceId.equals(AnalyticsUtils.deviceId)) {
            AnalyticsUtils.deviceId = deviceId;
            context.getSharedPreferences("com.renlenex.analytics", Context.MODE_PRIVATE).edit().putString("device_id", AnalyticsUtils.deviceId).apply();
        }
    }

    /**
     * Reads the first line of /proc/meminfo, which holds the total in kB, and converts it to
     * bytes. For "MemTotal:  3809036 kB" the text between the last colon and the last space trims
     * to "3809036", giving 3,900,452,864 bytes.
     */
    public static long getTotalMemory() {
        String str1 = "/proc/meminfo";
        String str2 = null;
        RandomAccessFile reader = null;

        try {
            reader = new RandomAccessFile(str1, "r");
            str2 = reader.readLine();
            if (str2 != null) {
                int footer = str2.lastIndexOf(":") + 1;
                if (footer < str2.length()) {
                    str2 = str2.substring(str2.lastIndexOf(":") + 1, str2.lastIndexOf(" ")).trim();
                }
            }
        } catch (IOException e) {
            log(tag, e.toString());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    log(tag, e.toString());
                }
            }
        }
        // If the file cannot be read str2 stays null, and Long.parseLong then throws
        // NumberFormatException rather than returning a value.
        return Long.parseLong(str2) * 1024l;
    }

    public static long getAvailableMemory(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo.availMem;
    }

    public static long getTotalStorage() {
        StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
        // API 18 added the long-valued getters; the older branch widens to long before multiplying
        // so large volumes do not overflow int.
        if (Build.VERSION.SDK_INT >= 18) {
            return statFs.getBlockCountLong() * statFs.getBlockSizeLong();
        } else {
            return (long) statFs.getBlockCount() * statFs.getBlockSize();
        }
    }


    /**
     * Measures the external storage volume; the older branch multiplies the blocks available to
     * apps by the block size.
     */
    public static long getAvailableExternalStorage() {
        StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());

        if (Build.VERSION.SDK_INT >= 18) {
            return statFs.getFreeBytes();
        } else {
            return (long) statFs.getAvailableBlocks() * statFs.getBlockSize();

        }
    }

    public static long getAvailableInternalStorage() {
        StatFs statFs = new StatFs(Environment.getDataDirectory().getAbsolutePath());

        if (Build.VERSION.SDK_INT >= 18) {
            return statFs.getFreeBytes();
        } else {
            return (long) statFs.getAvailableBlocks() * statFs.getBlockSize();

        }
    }

    public static boolean isLargeScreen(Context context) {
        int screenLayout = context.getResources().getConfiguration().screenLayout;
        int largeScreenMask = Configuration.SCREENLAYOUT_SIZE_MASK;
        // Masks out the size bits and requires them above SCREENLAYOUT_SIZE_LARGE, so only xlarge
        // screens return true and a plain large screen returns false.
        return (screenLayout & largeScreenMask) > Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Finds this process's name by matching its pid in the running-process list; null when the
     * service or list is unavailable or no entry matches.
     */
    public static String getCurrentProcessName(Context context) {
        int pid = android.os.Process.myPid();
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return null;
        }
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = manager.getRunningAppProcesses();
        if (runningAppProcesses == null) {
            return null;
        }
        for (ActivityManager.RunningAppProcessInfo processInfo : runningAppProcesses) {
            if (processInfo.pid == pid) {
                return processInfo.processName;
            }
        }
        return null;
    }

    public static long getProcessUptime() {

        // Default result, kept whenever ps fails or its output cannot be parsed.
        long processUptimeMillis = System.currentTimeMillis() - startTimeMillis;

        try {
            String commandLine = "ps -o etime= -p " + android.os.Process.myPid();
            Process process = Runtime.getRuntime().exec(commandLine);
            StringBuilder log = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                // Waits for ps to exit before reading its output, and the process is destroyed in
                // finally even if reading fails.
                process.waitFor();
                String line;
                while ((line = reader.readLine()) != null) {
                    log.append(line);
                }
            } finally {
                process.destroy();
            }

            // etime reads as [[dd-]hh:]mm:ss, so "01:05" gives 65,000 ms.
            // Whitespace is removed because ps pads the field.
            long parsedTime = parseElapsedTime(log.toString().replaceAll("\\s+", ""));
            processUptimeMillis = parsedTime;

        } catch (InterruptedException | IOException | ParseException e) {
            Log.d(tag, e.getMessage());
        }

        return processUptimeMillis;
    }

    /**
     * Splits off an optional "dd-" day prefix, then folds the colon fields as base 60 from left to
     * right. Example: "2-03:04:05" gives 2 days and ((3*60)+4)*60+5 = 11045 seconds, so
     * (172800+11045)*1000 = 183,845,000 ms. An empty or non-numeric field raises ParseException,
     * which getProcessUptime catches.
     */
    private static long parseElapsedTime(String etime) throws ParseException {
        try {
            long days = 0;
            String rest = etime;
            int dash = rest.indexOf('-');
            if (dash >= 0) {
                days = Long.parseLong(rest.substring(0, dash));
                rest = rest.substring(dash + 1);
            }
            long seconds = 0;
            for (String field : rest.split(":")) {
                seconds = seconds * 60 + Long.parseLong(field);
            }
            return (days * 86400L + seconds) * 1000L;
        } catch (NumberFormatException e) {
            throw new ParseException(etime, 0);
        }
    }

    /**
     * Scans an '&'-separated query for the first utm_source pair, so
     * "utm_source=ads&utm_medium=cpc" gives "ads"; pairs without '=' fail the length check and are
     * skipped, and null means no match.
     */
    public static String getUtmSource(String utmExtParam) {
        for (String param : utmExtParam.split("&")) {
            String[] pair = param.split("=");
            if (pair[0].equals("utm_source") && pair.length > 1) {
                return pair[1];
            }
        }
        return null;
    }
}
