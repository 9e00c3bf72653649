package com.renlenex.draw.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewCompat;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.renlenex.color_picker_lib.util.AnimatorUtils;
import com.renlenex.draw.util.math.MathUtils;

public final class FileUtils2 {
    private FileUtils2() {
    }

    public static boolean isLargeScreen(Context context) {
        return AnimatorUtils.isLargeScreen(context.getResources());
    }

    public static boolean isTablet(Context context) {
        return isLargeScreen(context);
    }

    public static Size getScreenSize(DisplayMetrics metrics) {
        return new Size(metrics.widthPixels, metrics.heightPixels);
    }

    /** A canvas may be as large as the screen: no longer side, and no larger area. */
    public static Size getMaxCanvasSize(DisplayMetrics metrics) {
        return getScreenSize(metrics);
    }

    /** The size itself where GL takes any texture size, else each side up to a power of two. */
    public static Size fitTextureSize(Size size) {
        if (GlCapabilities.supportsNonPowerOfTwo()) {
            return new Size(size.width, size.height);
        }
        return new Size(MathUtils.nextPowerOfTwo(size.width), MathUtils.nextPowerOfTwo(size.height));
    }

    /** The file path behind a file or media uri, or null when it has none. */
    public static String getFilePath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String[] projection = {MediaStore.Images.Media.DATA};
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            }
        } catch (RuntimeException e) {
            // not a media uri
        }
        return null;
    }

    public static void hideKeyboard(EditText editText) {
        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    /** Runs the action now if the view is laid out, else once it is. */
    public static void whenLaidOut(final View view, final Runnable action) {
        if (ViewCompat.isLaidOut(view)) {
            action.run();
            return;
        }
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                action.run();
            }
        });
    }
}
