package com.renlenex.privateapi.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The app's settings from its server: the tags and keywords a shared image gets, and the
 * downloadable background textures.
 */
public class Settings extends BaseResponse {
    public static final Settings DEFAULT = new Settings();

    @SerializedName("share_tags")
    private List<String> shareTags;
    @SerializedName("share_keywords")
    private List<String> shareKeywords;
    @SerializedName("textures")
    private List<TextureInfo> textureInfos;

    /** The tags (true) or the keywords (false) for sharing, comma-separated. */
    public String getShareTags(boolean tags) {
        List<String> values = tags ? shareTags : shareKeywords;
        return values == null ? "" : TextUtils.join(",", values);
    }

    public List<TextureInfo> getTextureInfos() {
        return textureInfos;
    }

    public static class TextureInfo {
        @SerializedName("id")
        private String id;
        @SerializedName("url")
        private String url;

        public String getId() {
            return id;
        }

        public String getUrl() {
            return url;
        }
    }
}
