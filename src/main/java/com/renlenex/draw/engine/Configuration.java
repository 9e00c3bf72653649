/*
 * Holds the settings for a drawing: the image size, an int flags word, an optional Project and an
 * optional name. Instances are built through Builder and can be passed between Android components
 * as a Parcelable. writeToParcel and the Parcel constructor must keep the same field order (size,
 * then flags, then project), or the values are read back into the wrong fields.
 */
package com.renlenex.draw.engine;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import com.renlenex.draw.util.Size;

public class Configuration implements Parcelable {
    public Size size;
    public final int flags;

    private String name;

    /**
     * Can be null
     */
    private Project project;

    /**
     * Package-private, so outside code obtains instances through Builder.
     */
    Configuration(Size size, int flags, @Nullable Project project, @Nullable String name) {
        this.size = size;
        this.flags = flags;
        this.project = project;
        this.name = name;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them.
     */
    protected Configuration(Parcel in) {
        size = in.readParcelable(Size.class.getClassLoader());
        flags = in.readInt();
        project = in.readParcelable(Project.class.getClassLoader());
    }

    /**
     * Android looks up this static CREATOR field to rebuild instances from a Parcel.
     */
    public static final Creator<Configuration> CREATOR = new Creator<Configuration>() {
        @Override
        public Configuration createFromParcel(Parcel in) {
            return new Configuration(in);
        }

        @Override
        public Configuration[] newArray(int size) {
            return new Configuration[size];
        }
    };

    public boolean hasProject() {
        return project != null;
    }

    public void setProject(@Nullable Project project) {
        this.project = project;
    }

    @Nullable
    public Project getProject() {
        return project;
    }

    public void setSize(Size size) {
        this.size = size;
    }

    public String getName() {
        return name;
    }

    public static class Builder {
        private Size size;
        private int flags;
        private Project project;
        public String name;

        /**
         * @param size Size of the image to be drawn
         */
        public Builder(Size size) {
            this.size = size;
            // Flags default to 2 when setFlags is never called.
            flags = 2;
        }

        public Builder setFlags(int flags) {
            this.flags = flags;
            return this;
        }

        public Builder setProject(Project project) {
            this.project = project;
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        /**
         * Each call creates a new Configuration from the builder's current values, so one builder
         * can produce several instances.
         */
        public Configuration build() {
            return new Configuration(size, flags, project, name);
        }
    }

    @Override
    public int describeContents() {
        // Returning 0 declares that the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(size, flags);
        // this.flags is needed because the parameter named flags shadows the field. That parameter
        // is the parcel write flag, which is passed on to writeParcelable.
        dest.writeInt(this.flags);
        dest.writeParcelable(project, flags);
    }
}
