/*
 * Holds editing statistics for an image, such as effect, drawing and editor times and counts,
 * location, source image ids and per-action counts, as a Gson-mapped object that can also travel
 * between Android components as a Parcelable. writeToParcel and the Parcel constructor must handle
 * the fields in the same order with the same markers, because a Parcel carries no field names.
 * Each nullable number is preceded by a presence byte, the Boolean uses a three-state byte, and
 * the two maps travel as JSON strings produced by the shared Gson instance.
 */
package com.renlenex.common.exif;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import garteto.util.GsonFactory;

public class EditingData implements Parcelable {
    private static final String TAG = EditingData.class.getSimpleName();

    @SerializedName("uid")
    private String userId;

    @SerializedName("origin")
    private String origin;

    @SerializedName("total_effects_time")
    private Long totalEffectsTime;

    @SerializedName("total_effects_actions")
    private Integer totalEffectsActions;

    @SerializedName("effects_applied")
    private Integer effectsApplied;

    @SerializedName("effects_tried")
    private Integer effectsTried;

    @SerializedName("total_draw_time")
    private Long totalDrawTime;

    @SerializedName("total_draw_actions")
    private Integer totalDrawActions;

    @SerializedName("layers_used")
    private Integer layersUsed;

    @SerializedName("brushes_used")
    private Integer brushesUsed;

    @SerializedName("total_editor_time")
    private Long totalEditorTime;

    @SerializedName("photos_added")
    private Integer photosAdded;

    @SerializedName("longitude")
    private Double longitude;

    @SerializedName("latitude")
    private Double latitude;

    @SerializedName("containsFTESticker")
    private Boolean containsFteSticker;

    /**
     * On JSON input Gson also accepts the key "sources" for this list, while output uses
     * "fte_image_ids". It starts empty for objects built with the no-argument constructor, but the
     * Parcel path can set it to null.
     */
    @SerializedName(value = "fte_image_ids", alternate = {"sources"})
    private List<Long> fteImageIds = new ArrayList<>();

    @SerializedName("total_editor_actions")
    private Map<String, Integer> totalEditorActions;

    @SerializedName("tools_used")
    private Map<String, Integer> toolsUsed;

    public EditingData() {
    }

    protected EditingData(Parcel in) {
        userId = in.readString();
        origin = in.readString();
        // Each boxed field is preceded by a byte: 0 means null and nothing follows, 1 means the
        // value follows.
        totalEffectsTime = in.readByte() == 0 ? null : in.readLong();
        totalEffectsActions = in.readByte() == 0 ? null : in.readInt();
        effectsApplied = in.readByte() == 0 ? null : in.readInt();
        effectsTried = in.readByte() == 0 ? null : in.readInt();
        totalDrawTime = in.readByte() == 0 ? null : in.readLong();
        totalDrawActions = in.readByte() == 0 ? null : in.readInt();
        layersUsed = in.readByte() == 0 ? null : in.readInt();
        brushesUsed = in.readByte() == 0 ? null : in.readInt();
        totalEditorTime = in.readByte() == 0 ? null : in.readLong();
        photosAdded = in.readByte() == 0 ? null : in.readInt();
        longitude = in.readByte() == 0 ? null : in.readDouble();
        latitude = in.readByte() == 0 ? null : in.readDouble();
        byte tmpContainsFteSticker = in.readByte();
        // Three-state byte: 2 restores null, 0 gives false and any other value gives true.
        containsFteSticker = tmpContainsFteSticker == 2 ? null : tmpContainsFteSticker != 0;
        if (in.readByte() == 1) {
            fteImageIds = new ArrayList<>();
            // The list body is present only when the marker byte is 1.
            in.readList(fteImageIds, Long.class.getClassLoader());
        } else {
            fteImageIds = null;
        }
        // The anonymous TypeToken keeps the Map<String, Integer> type that erasure would otherwise
        // lose, so Gson builds Integer values instead of its default number type.
        totalEditorActions = GsonFactory.getGson().fromJson(in.readString(), new TypeToken<Map<String, Integer>>() {}.getType());
        toolsUsed = GsonFactory.getGson().fromJson(in.readString(), new TypeToken<Map<String, Integer>>() {}.getType());

    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        dest.writeString(origin);
        // Example: with only latitude set, the parcel holds the two strings, eleven 0 bytes for
        // the null numbers before latitude, a 1 byte and the double, then the sticker byte 2, the
        // list marker with its list, and the two JSON strings.
        if (totalEffectsTime == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(totalEffectsTime);
        }
        if (totalEffectsActions == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(totalEffectsActions);
        }
        if (effectsApplied == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(effectsApplied);
        }
        if (effectsTried == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(effectsTried);
        }
        if (totalDrawTime == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(totalDrawTime);
        }
        if (totalDrawActions == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(totalDrawActions);
        }
        if (layersUsed == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(layersUsed);
        }
        if (brushesUsed == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(brushesUsed);
        }
        if (totalEditorTime == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(totalEditorTime);
        }
        if (photosAdded == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(photosAdded);
        }
        if (longitude == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeDouble(longitude);
        }
        if (latitude == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeDouble(latitude);
        }
        if (containsFteSticker == null) {
            dest.writeByte((byte) 2);
        } else {
            dest.writeByte((byte) (containsFteSticker ? 1 : 0));
        }
        if (fteImageIds == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeList(fteImageIds);
        }
        // The maps are written as JSON text and parsed back by the constructor with the same Gson
        // instance, so both sides depend on its configuration matching.
        dest.writeString(GsonFactory.getGson().toJson(totalEditorActions));
        dest.writeString(GsonFactory.getGson().toJson(toolsUsed));
    }

    /**
     * Android looks up this static CREATOR field to rebuild instances from a Parcel.
     */
    public static final Creator<EditingData> CREATOR = new Creator<EditingData>() {
        @Override
        public EditingData createFromParcel(Parcel in) {
            return new EditingData(in);
        }

        @Override
        public EditingData[] newArray(int size) {
            return new EditingData[size];
        }
    };
}
