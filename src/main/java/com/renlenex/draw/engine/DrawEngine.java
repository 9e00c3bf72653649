package com.renlenex.draw.engine;

import android.content.Context;
import android.os.Environment;

import com.renlenex.draw.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Where the app keeps its files: the projects, downloaded textures and tiles, palettes and the
 * temporary export files; and the copying of finished exports to the user's pictures.
 */
public final class DrawEngine {
    private static File root;

    private DrawEngine() {
    }

    public static boolean isInitRequired(Context context) {
        return root == null;
    }

    public static void init(Context context) {
        root = context.getApplicationContext().getFilesDir();
        getProjectsDir().mkdirs();
        getDataDirectory().mkdirs();
        getPaletteDir().mkdirs();
        getTempDir().mkdirs();
    }

    public static File getProjectsDir() {
        return new File(root, "projects");
    }

    /** Every project folder, the most recently changed first. */
    public static List<Project> getProjects() {
        List<Project> projects = new ArrayList<>();
        File[] dirs = getProjectsDir().listFiles();
        if (dirs != null) {
            for (File dir : dirs) {
                if (dir.isDirectory()) {
                    projects.add(new Project(dir));
                }
            }
        }
        Collections.sort(projects, new Comparator<Project>() {
            @Override
            public int compare(Project a, Project b) {
                return Long.compare(lastChange(b), lastChange(a));
            }
        });
        return projects;
    }

    private static long lastChange(Project project) {
        return Math.max(project.getDirectory().lastModified(),
                Math.max(project.getStateFile().lastModified(), project.getThumbnailFile().lastModified()));
    }

    /** The project with that id, or null when there is none. */
    public static Project getProject(String id) {
        File dir = new File(getProjectsDir(), id);
        return dir.isDirectory() ? new Project(dir) : null;
    }

    /**
     * Downloaded background textures and tiles: the gallery and the tile list save them here and
     * the canvas renderer reads them from here, so the three names give one folder.
     */
    public static File getDataDirectory() {
        return new File(root, "data");
    }

    public static File getCacheDirectory() {
        return getDataDirectory();
    }

    public static File getBackgroundTilesDir() {
        return getDataDirectory();
    }

    public static File getPaletteDir() {
        return new File(root, "palettes");
    }

    private static File getTempDir() {
        return new File(root, "export");
    }

    public static File getExportImageFile(Context context) {
        return new File(getTempDir(), "image");
    }

    public static File getGifOutputFile(Context context) {
        return new File(getTempDir(), "animation.gif");
    }

    public static void clearTempFiles(Context context) {
        File[] files = getTempDir().listFiles();
        if (files != null) {
            for (File file : files) {
                FileUtils.deleteRecursively(file);
            }
        }
    }

    /** Copies the saved image to the pictures folder as PNG or, for "jpg", JPEG. */
    public static File exportImage(Context context, File file, String compressFormat) {
        return export(context, file, "jpg".equals(compressFormat) ? ".jpg" : ".png");
    }

    public static File exportGif(Context context, File file) {
        return export(context, file, ".gif");
    }

    public static File exportVideo(Context context, File file) {
        return export(context, file, ".mp4");
    }

    /** Copies the file to Pictures/<app name>/ under a dated name and returns the copy. */
    private static File export(Context context, File file, String extension) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());
        String name = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File target = new File(dir, name + extension);
        for (int i = 1; target.exists(); i++) {
            target = new File(dir, name + "_" + i + extension);
        }
        FileUtils.copyRecursively(file, target);
        return target;
    }
}
