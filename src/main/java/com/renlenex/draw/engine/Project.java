/*
 * Maps one drawing to a folder and names every file and subfolder inside it, so callers get their
 * paths from here. The id, equality and hash all come from the folder alone, and a parcel carries
 * only its absolute path, so a rebuilt Project points at the same folder. The name and key-value
 * properties live in info.json, and each change reads the whole file, updates one entry and writes
 * the file back.
 */
package com.renlenex.draw.engine;

import android.os.Parcel;
import android.os.Parcelable;

import com.renlenex.draw.util.FileUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * One drawing, kept in its own folder under DrawEngine's projects folder; its id is the folder's
 * name. Its name and key-value properties are kept in the folder's info file. Everything else the
 * engine writes sits in the folder too, under the names DrawingHistory's clean-up keeps.
 */
public class Project implements Parcelable {
    /**
     * The project folder, fixed for the object's life and the sole basis of id, equality, hash and
     * parcelling.
     */
    private final File directory;

    public Project(File directory) {
        this.directory = directory;
        // Creates the folder and any missing parents straight away, so later file writes have a
        // place to go; the result of mkdirs is not checked.
        directory.mkdirs();
    }

    protected Project(Parcel in) {
        // Rebuilds from the absolute path that writeToParcel wrote, which also recreates the
        // folder if it has gone.
        this(new File(in.readString()));
    }

    public static final Creator<Project> CREATOR = new Creator<Project>() {
        @Override
        public Project createFromParcel(Parcel in) {
            return new Project(in);
        }

        @Override
        public Project[] newArray(int size) {
            return new Project[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(directory.getAbsolutePath());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getId() {
        // The folder's last path element; for example, a folder ending in projects/abc gives abc.
        return directory.getName();
    }

    // The four names of the one project folder that different parts of the engine use.
    public File getDirectory() { return directory; }
    public File getRootDir() { return directory; }
    public File getRootFolder() { return directory; }
    public File getSnapshotDir() { return directory; }

    public File getStateFile() { return new File(directory, "state.json"); }
    public File getInfoFile() { return new File(directory, "info.json"); }
    public File getPreviewFile() { return new File(directory, "preview.png"); }

    /** The thumbnail PNG that the history writes and the gallery shows. */
    public File getThumbnailFile() { return new File(directory, "thumbnail.png"); }
    public File getFile() { return getThumbnailFile(); }

    public File getActionsDir() { return dir("actions"); }
    public File getActionsFile() { return new File(getActionsDir(), "actions.log"); }
    public File getLayersDir() { return dir("layers"); }
    public File getResourcesDir() { return dir("resources"); }
    public File getBackupDir() { return dir("backup"); }
    public File getImportsFolder() { return dir("resources/imports"); }
    public File getObjectsDir() { return dir("resources/objects"); }

    public File getBrushData() { return new File(getResourcesDir(), "brushes.json"); }
    public File getFontData() { return new File(getResourcesDir(), "fonts.json"); }
    public File getPatternData() { return new File(getResourcesDir(), "patterns.json"); }
    public File getShapeData() { return new File(getResourcesDir(), "shapes.json"); }

    /**
     * Every getter that goes through here creates its subfolder on each call, so the returned
     * folder exists; a nested name such as resources/imports creates resources as well.
     */
    private File dir(String name) {
        File dir = new File(directory, name);
        dir.mkdirs();
        return dir;
    }

    public String getName() {
        // Gives null when the info file or its name entry is absent.
        return readInfo().optString("name", null);
    }

    public void setName(String name) {
        writeInfo("name", name);
    }

    public String getValue(String key) {
        // Properties sit in a nested object: with {"properties":{"bg":"white"}}, the key bg gives
        // white and any other key gives null.
        JSONObject properties = readInfo().optJSONObject("properties");
        return properties == null ? null : properties.optString(key, null);
    }

    public String getProperty(String key) {
        return getValue(key);
    }

    public void putValue(String key, String value) {
        JSONObject info = readInfo();
        try {
            JSONObject properties = info.optJSONObject("properties");
            // Reuses the stored properties object or starts a new one, so other keys are kept;
            // with Android's JSONObject, a null value removes the key instead of storing it.
            info.put("properties", (properties == null ? new JSONObject() : properties).put(key, value));
        } catch (JSONException e) {
            // put fails with JSONException for a null key; this surfaces as an unchecked
            // IllegalArgumentException, and nothing is written.
            throw new IllegalArgumentException(e);
        }
        FileUtils.writeJson(getInfoFile(), info);
    }

    /**
     * Same read-modify-write as putValue, but on a top-level entry, so the properties object and
     * every other entry are carried over unchanged.
     */
    private void writeInfo(String key, String value) {
        JSONObject info = readInfo();
        try {
            info.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        FileUtils.writeJson(getInfoFile(), info);
    }

    private JSONObject readInfo() {
        JSONObject info = FileUtils.readJson(getInfoFile());
        // When FileUtils gives null, an empty object stands in, so the first write starts the file
        // afresh.
        return info == null ? new JSONObject() : info;
    }

    @Override
    public boolean equals(Object other) {
        // Two projects are equal when their File paths are equal; File compares path strings, so a
        // relative path and an absolute path to the same folder differ.
        return other instanceof Project && ((Project) other).directory.equals(directory);
    }

    @Override
    public int hashCode() {
        return directory.hashCode();
    }
}
