/*
 * Static helpers for the drawing UI. They cover device checks (tablet layout, network, free
 * storage, debuggable flag, installed packages), orientation locking, fragment swaps, permission
 * prompts with a rationale or a settings fallback, and handing an image to another app by intent.
 * shareToStudio and openInStudioEditor first call isPackageInstalled and fall back to
 * openStoreListing when it returns false. shareToStudio also uses isNetworkAvailable and the
 * application's settings to decide when its intent is sent. Request codes 3, 4 and 5 mark share,
 * store-listing and editor results for the calling activity. No fields exist, so every method
 * works only on its arguments.
 */
package garteto.drawui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.hdsldjjf.hfskfs.R;
import com.telnevia.artboard.analytics.AnalyticsEvents;
import com.telnevia.artboard.application.DrawingApplication;
import com.renlenex.privateapi.model.Settings;

public class AppUtils {
    /**
     * True for large or x-large screen layouts. The size bits are masked out of screenLayout
     * first, because the same int also carries long-screen, layout-direction and round bits that
     * would make a direct comparison fail.
     */
    public static boolean isTablet(Resources resources) {
        return (resources.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) ==
                Configuration.SCREENLAYOUT_SIZE_LARGE ||
                (resources.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) ==
                        Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * getActiveNetworkInfo returns null when there is no default network, and that case counts as
     * offline just like a network that is present but not connected.
     */
    public static boolean isNetworkAvailable(final Context context) {
        final ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Computes free external storage in whole megabytes and treats 150 or less as low. Example:
     * 38400 available blocks of 4096 bytes give 157,286,400 bytes, which is exactly 150 MB and so
     * returns true. The integer division drops any partial megabyte.
     */
    public static boolean hasLowStorage(Context context) {
        StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
        // Both factors are widened to long before multiplying, so volumes above 2 GB do not
        // overflow int.
        long bytesAvailable = (long) statFs.getBlockSize() * (long) statFs.getAvailableBlocks();
        long megAvailable = bytesAvailable / 1048576;
        return megAvailable <= 150;
    }

    /**
     * The dialog is non-cancelable, so Back and outside taps do nothing and the user must pick
     * View storage or Cancel. Each button dismisses the dialog before running its Runnable, and
     * either Runnable may be null to just close it.
     */
    public static void showStorageErrorDialog(Context context, final Runnable cancel, final Runnable viewStorage) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(R.string.error_insufficient_storage)
                .setMessage(R.string.error_insufficient_memory_free_space)
                .setCancelable(false);
        builder.setPositiveButton(R.string.btn_view_storage_capital, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (viewStorage != null) {
                    viewStorage.run();
                }
            }
        }).setNegativeButton(R.string.btn_cancel_capital, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (cancel != null) {
                    cancel.run();
                }
            }
        });
        builder.create().show();
    }

    /**
     * Detaching and then attaching the same fragment destroys and rebuilds its view while keeping
     * the instance. The two commits run later on the main thread in the order they were made;
     * swapping them would leave the fragment detached.
     */
    public static void reattachFragment(FragmentManager manager, Fragment fragment) {
        manager.beginTransaction().detach(fragment).commit();
        manager.beginTransaction().attach(fragment).commit();
    }

    /**
     * Tablets follow the user's rotation setting (FULL_USER above API 18, USER otherwise), and
     * phones are pinned to portrait. The tablet check is returned so callers can reuse it without
     * asking again.
     */
    public static boolean lockOrientationForDevice(Activity activity) {
        boolean isTablet = isTablet(activity.getResources());
        if (isTablet) {
            if (android.os.Build.VERSION.SDK_INT > 18) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
            } else {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            }
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        return isTablet;
    }

    /**
     * Reads FLAG_DEBUGGABLE from this app's own ApplicationInfo flags.
     */
    public static boolean isDebuggable(final Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * The market: scheme is tried first so an app store can open the listing. When no activity
     * accepts it, startActivityForResult throws ActivityNotFoundException and the same listing is
     * opened over https instead. Both attempts pass the caller's requestCode.
     */
    public static void openStoreListing(Activity activity, String packageName, final int requestCode) {
        try {
            activity.startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)), requestCode);
        } catch (ActivityNotFoundException unused) {
            activity.startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)), requestCode);
        }
    }

    /**
     * The lookup is made only to see whether it throws NameNotFoundException. The returned info is
     * discarded, and GET_ACTIVITIES only changes what that info would contain.
     */
    public static boolean isPackageInstalled(final String packageName, final Context context) {
        final PackageManager manager = context.getPackageManager();
        try {
            manager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    /**
     * Picks the prompt from shouldShowRequestPermissionRationale. When it is true, an OK-only
     * dialog shows rationaleText, and OK requests the permission again through the activity or the
     * fragment, as fromActivity says. When it is false, a Settings/Cancel dialog shows
     * unavailableText, and Settings opens this app's details screen. requestCode tags the
     * permission result and permissionRequestCode the return from settings, so the caller can tell
     * them apart. fragment may be null only when fromActivity is true.
     */
    public static void requestPermissionWithRationale(final Activity activity, final Fragment fragment, final String permission, final int requestCode, final int permissionRequestCode,
                                final String rationaleText, final String unavailableText, final boolean fromActivity) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            showAlertDialog(activity, activity.getString(R.string.gen_ok), null, null,
                    rationaleText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (fromActivity) {
                                ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
                            } else {
                                fragment.requestPermissions(new String[]{permission}, requestCode);
                            }
                        }
                    }, null);
        } else {
            showAlertDialog(activity, activity.getString(R.string.gen_settings), activity.getString(R.string.gen_cancel), null, 
                    unavailableText,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent();
                            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            // ACTION_APPLICATION_DETAILS_SETTINGS picks which app's screen to show
                            // from this package: URI built from the app's own package name.
                            intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
                            activity.startActivityForResult(intent, permissionRequestCode);
                        }
                    }, null);
        }
    }

    /**
     * AlertDialog hides a button whose label is null or empty and leaves out the title area for a
     * null title, so callers drop those parts by passing null. A null listener on a shown button
     * just dismisses the dialog.
     */
    private static void showAlertDialog(Context context, String positiveButtonLabel, String negativeButtonLabel,
                                        String title, String message, DialogInterface.OnClickListener positiveButtonListener, DialogInterface.OnClickListener negativeButtonListener) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveButtonLabel, positiveButtonListener)
                .setNegativeButton(negativeButtonLabel, negativeButtonListener)
                .setCancelable(false)
                .show();

    }

    public static void showFragment(FragmentManager fragmentManager, Fragment fragment, int containerId, boolean addToBackStack, Bundle args) {
        // An existing arguments bundle is filled in place and needs no second setArguments; only a
        // fragment without arguments gets the new bundle. Keys in args overwrite same-named keys
        // already present. putAll reads args directly, so it must not be null.
        Bundle a = fragment.getArguments();
        if (a == null) {
            a = new Bundle();
        }
        a.putAll(args);
        if (fragment.getArguments() == null) {
            fragment.setArguments(a);
        }

        // replace removes whatever fragments sit in containerId. Every fragment shown here gets
        // the same tag, saveAndShareFragment, so a tag lookup finds the latest one.
        // addToBackStack(null) records the swap unnamed, so Back restores the earlier fragments.
        if (addToBackStack) {
            fragmentManager
                    .beginTransaction()
                    .replace(containerId, fragment, "saveAndShareFragment")
                    .addToBackStack(null)
                    .commit();
        } else {
            fragmentManager
                    .beginTransaction()
                    .replace(containerId, fragment, "saveAndShareFragment")
                    .commit();
        }
    }

    /**
     * Pins the activity to the orientation it is in now, while the sensor may still flip it
     * between the two directions of that orientation. Landscape becomes sensor-landscape; anything
     * else, including undefined, becomes sensor-portrait.
     */
    public static void toggleOrientation(Activity activity) {
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    /**
     * If the studio package is missing, its store listing opens with request code 4 and nothing is
     * shared. Otherwise the intent carries the file key, size, content type and transport extras.
     * It starts with request code 3 only after resolveActivity finds a handler, so an intent
     * nothing can handle is dropped without notice.
     */
    public static void shareToStudio(final Activity activity, final String contentType, final int width, final int height, final String fileKey, final String extension) {
        final boolean isInstalled = AppUtils.isPackageInstalled("com.renlenex.studio", activity);
        if (!isInstalled) {
            AppUtils.openStoreListing(activity, "com.renlenex.studio", 4);
        } else {
            // Declared final so that the settings-load callback below can still add extras to this
            // same intent.
            final Intent intent = new Intent();
            intent.setData(Uri.parse("renlenex://share"));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("from", "artboard");
            intent.putExtra("file-key", fileKey);
            // The sticker extra is sent only for a non-empty extension and is true just for png:
            // png gives true, jpg gives false, and null or empty leaves it out. equals is
            // case-sensitive, so PNG gives false.
            if (!TextUtils.isEmpty(extension)) {
                intent.putExtra("extra.is.sticker", extension.equals("png"));
            }
            intent.putExtra("image-width", width);
            intent.putExtra("image-height", height);
            intent.putExtra("source-app-package", "com.renlenex.draw");
            intent.putExtra("content-type", contentType);
            intent.putExtra("transport-method", "shareFolder");

            // Tags and keywords are added when settings are cached or once a load provides them.
            // After a load, the callback adds them when settings are available. When offline, it is
            // sent without them at once.
            final Settings settings = ((DrawingApplication) activity.getApplication()).getSettings();
            if (settings != null) {
                intent.putExtra("tags", settings.getShareTags(true));
                intent.putExtra("keywords", settings.getShareTags(false));
                if (intent.resolveActivity(activity.getPackageManager()) != null) {
                    activity.startActivityForResult(intent, 3);
                }
            } else {
                // No intent is started in this branch itself; the launch happens inside the
                // callback, so sharing waits for loadSettings to call back.
                if (AppUtils.isNetworkAvailable(activity)) {
                    ((DrawingApplication) activity.getApplication()).loadSettings(new Runnable() {
                        @Override
                        public void run() {
                            final Settings loaded = ((DrawingApplication) activity.getApplication()).getSettings();
                            if (loaded != null) {
                                intent.putExtra("tags", loaded.getShareTags(true));
                                intent.putExtra("keywords", loaded.getShareTags(false));
                            }
                            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                                activity.startActivityForResult(intent, 3);
                            }
                        }
                    });
                } else {
                    if (intent.resolveActivity(activity.getPackageManager()) != null) {
                        activity.startActivityForResult(intent, 3);
                    }
                }
            }
        }
    }

    /**
     * Opens path in the editor through a custom-scheme URI with request code 5, or opens the store
     * listing with request code 4 when the package is missing. Unlike the share path, no
     * resolveActivity check comes before the start here.
     */
    public static void openInStudioEditor(final Activity activity, final int width, final int height, final String path, final String tag) {
        final boolean isInstalled = AppUtils.isPackageInstalled("com.renlenex.studio", activity);
        if (!isInstalled) {
            AppUtils.openStoreListing(activity, "com.renlenex.studio", 4);
        } else {
            Intent intent = new Intent();
            intent.setData(Uri.parse("renlenex://editor?path=" + path));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivityForResult(intent, 5);
        }
    }

    /**
     * Only exactly 1080×1920 or 1920×1080 counts as 1080p. Every other size returns 720p,
     * including larger ones such as 2160×3840 and near ones such as 1080×1900.
     */
    public static String getResolutionLabel(int width, int height) {
        if (width == 1080 && height == 1920 || height == 1080 && width == 1920) {
            return "1080p";
        } else return "720p";
    }

    /**
     * Builds a new set of event names for one tool, each name prefixed with the tool key. Only
     * brush, eraser, smudge, text, fill and shape match; any other key returns null. A null key
     * throws NullPointerException, as any switch on a null String does.
     */
    public static AnalyticsEvents getAnalyticsEvents(String tool) {
        AnalyticsEvents analyticsEvents = null;

        // String cases compare with equals, so keys are case-sensitive: Brush returns null.
        switch (tool) {
            case "brush": {
                // The fifteen names go to the constructor by position, in the same order in every
                // case. The order is category change, then full library close, open and type
                // select, then full settings changed, close and open, then the same seven for
                // quick, and last the category and name keys.
                analyticsEvents = new AnalyticsEvents(
                        "brush_category_change",
                        "brush_full_library_close",
                        "brush_full_library_open",
                        "brush_full_library_type_select",
                        "brush_full_settings_changed",
                        "brush_full_settings_close",
                        "brush_full_settings_open",
                        "brush_quick_library_close",
                        "brush_quick_library_open",
                        "brush_quick_library_type_select",
                        "brush_quick_settings_changed",
                        "brush_quick_settings_close",
                        "brush_quick_settings_open",
                        "brush_category",
                        "brush_name");
            }
            break;

            case "eraser": {
                analyticsEvents = new AnalyticsEvents(
                        "eraser_category_change",
                        "eraser_full_library_close",
                        "eraser_full_library_open",
                        "eraser_full_library_type_select",
                        "eraser_full_settings_changed",
                        "eraser_full_settings_close",
                        "eraser_full_settings_open",
                        "eraser_quick_library_close",
                        "eraser_quick_library_open",
                        "eraser_quick_library_type_select",
                        "eraser_quick_settings_changed",
                        "eraser_quick_settings_close",
                        "eraser_quick_settings_open",
                        "eraser_category",
                        "eraser_name");
            }
            break;

            case "smudge": {
                analyticsEvents = new AnalyticsEvents(
                        "smudge_category_change",
                        "smudge_full_library_close",
                        "smudge_full_library_open",
                        "smudge_full_library_type_select",
                        "smudge_full_settings_changed",
                        "smudge_full_settings_close",
                        "smudge_full_settings_open",
                        "smudge_quick_library_close",
                        "smudge_quick_library_open",
                        "smudge_quick_library_type_select",
                        "smudge_quick_settings_changed",
                        "smudge_quick_settings_close",
                        "smudge_quick_settings_open",
                        "smudge_category",
                        "smudge_name");
            }
            break;

            case "text": {
                analyticsEvents = new AnalyticsEvents(
                        "text_category_change",
                        "text_full_library_close",
                        "text_full_library_open",
                        "text_full_library_type_select",
                        "text_full_settings_changed",
                        "text_full_settings_close",
                        "text_full_settings_open",
                        "text_quick_library_close",
                        "text_quick_library_open",
                        "text_quick_library_type_select",
                        "text_quick_settings_changed",
                        "text_quick_settings_close",
                        "text_quick_settings_open",
                        "text_category",
                        "text_name");
            }
            break;

            case "fill": {
                analyticsEvents = new AnalyticsEvents(
                        "fill_category_change",
                        "fill_full_library_close",
                        "fill_full_library_open",
                        "fill_full_library_type_select",
                        "fill_full_settings_changed",
                        "fill_full_settings_close",
                        "fill_full_settings_open",
                        "fill_quick_library_close",
                        "fill_quick_library_open",
                        "fill_quick_library_type_select",
                        "fill_quick_settings_changed",
                        "fill_quick_settings_close",
                        "fill_quick_settings_open",
                        "fill_category",
                        "fill_name");
            }
            break;

            // This is the last case. An unmatched key falls past it and leaves analyticsEvents
            // null.
            case "shape": {
                analyticsEvents = new AnalyticsEvents(
                        "shape_category_change",
                        "shape_full_library_close",
                        "shape_full_library_open",
                        "shape_full_library_type_select",
                        "shape_full_settings_changed",
                        "shape_full_settings_close",
                        "shape_full_settings_open",
                        "shape_quick_library_close",
                        "shape_quick_library_open",
                        "shape_quick_library_type_select",
                        "shape_quick_settings_changed",
                        "shape_quick_settings_close",
                        "shape_quick_settings_open",
                        "shape_category",
                        "shape_name");
            }
            break;
        }
        return analyticsEvents;
    }
}
