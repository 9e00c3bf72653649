package com.renlenex.draw.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public final class FileUtils {
    private FileUtils() {
    }

    /** The asset's text, or null when it cannot be opened. */
    public static String readAsset(Context context, String fileName) {
        return com.renlenex.color_picker_lib.util.FileUtils.readAsset(context, fileName);
    }

    public static boolean assetExists(Context context, String dir, String name) {
        try {
            String[] names = context.getAssets().list(dir);
            return names != null && Arrays.asList(names).contains(name);
        } catch (IOException e) {
            return false;
        }
    }

    /** The JSON object in the file, or null when the file is absent or not JSON. */
    public static JSONObject readJson(File file) {
        if (!file.exists()) {
            return null;
        }
        try {
            return new JSONObject(com.renlenex.color_picker_lib.util.FileUtils.readFile(file));
        } catch (JSONException e) {
            return null;
        }
    }

    public static void writeJson(File file, JSONObject json) {
        com.renlenex.color_picker_lib.util.FileUtils.writeFile(file, json.toString());
    }

    /** Copies a file or folder tree; false when some part could not be copied. */
    public static boolean copyRecursively(File from, File to) {
        try {
            copyTree(from, to);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private static void copyTree(File from, File to) throws IOException {
        if (from.isDirectory()) {
            if (!to.isDirectory() && !to.mkdirs()) {
                throw new IOException("cannot create " + to);
            }
            File[] children = from.listFiles();
            if (children != null) {
                for (File child : children) {
                    copyTree(child, new File(to, child.getName()));
                }
            }
        } else {
            copy(new FileInputStream(from), to);
        }
    }

    public static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    /** Copies what the uri points at into the file; false when it cannot be read or written. */
    public static boolean copyUriToFile(Context context, Uri uri, File file) {
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                return false;
            }
            copy(in, file);
            return true;
        } catch (IOException | SecurityException e) {
            return false;
        }
    }

    static void copy(InputStream in, File to) throws IOException {
        File parent = to.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (InputStream input = in; OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
    }

    /** The last segments of the path, e.g. "Pictures/Drawing/image.png" for 3. */
    public static String getShortPath(File file, int segments) {
        String[] parts = file.getAbsolutePath().split(File.separator);
        int from = Math.max(0, parts.length - segments);
        StringBuilder path = new StringBuilder();
        for (int i = from; i < parts.length; i++) {
            if (parts[i].isEmpty()) {
                continue;
            }
            if (path.length() > 0) {
                path.append(File.separator);
            }
            path.append(parts[i]);
        }
        return path.toString();
    }

    public static boolean isDebugMode(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * The name of a background texture given as an asset path ("backgrounds/Canvas" gives
     * "Canvas"), or null when it holds no folder.
     */
    public static String backgroundTextureName(String assetPath) {
        if (assetPath == null || assetPath.indexOf('/') < 0) {
            return null;
        }
        return assetPath.substring(assetPath.lastIndexOf('/') + 1);
    }
}
