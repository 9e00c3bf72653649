/*
 * Keeps one process-wide list of background textures read from the bundled
 * background_textures.json asset, with string and drawable resource ids looked up by name. Entries
 * not flagged from_assets then take their ids, in order, from the texture infos in the server
 * settings. Static helpers turn a texture file name into a settings key, find its download URL,
 * and save the image into the draw engine cache as JPEG while updating a progress dialog. When
 * settings or texture infos are missing and the device is online, a settings load starts and the
 * lookup is retried from its callback. The context is cast to Activity to reach the application,
 * so only an Activity context works.
 */
package garteto.drawui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.bumptech.glide.Glide;
import com.telnevia.artboard.application.DrawingApplication;
import com.renlenex.draw.engine.DrawEngine;
import com.renlenex.draw.util.BitmapUtils;
import com.renlenex.draw.util.FileUtils;
import com.renlenex.privateapi.model.Settings;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import garteto.canvas2.GenerationProgressDialog;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackgroundTextureManager {
    private ArrayList<BackgroundTexture> textures;
    private Context context;
    private static BackgroundTextureManager instance;

    /**
     * The manager is built only on the first call; later calls return that instance and ignore
     * their own context.
     */
    public static BackgroundTextureManager getInstance(Context context) {
        if (instance == null) {
            instance = new BackgroundTextureManager(context);
        }
        return instance;
    }

    private BackgroundTextureManager(Context context) {
        this.context = context;
        textures = new ArrayList<BackgroundTexture>();
        loadTextures();
    }

    public ArrayList<BackgroundTexture> getTextures() {
        return textures;
    }

    private void loadTextures() {
        try {
            // Parsing errors and a missing name or icon key throw JSONException, which is caught
            // below. Entries read before the error stay in the list, and applyTextureNames is
            // skipped. optString gives an empty id when the key is missing, a missing from_assets
            // means false, and getIdentifier yields 0 when no resource has that name.
            JSONObject json = new JSONObject(FileUtils.readAsset(context, "background_textures.json"));
            JSONArray textures = json.getJSONArray("textures");
            for (int i = 0; i < textures.length(); i++) {
                JSONObject texture = textures.getJSONObject(i);
                BackgroundTexture t = new BackgroundTexture(texture.optString("id"),
                        context.getResources().getIdentifier(texture.getString("name"), "string", context.getPackageName()),
                        context.getResources().getIdentifier(texture.getString("icon"), "drawable", context.getPackageName()),
                        texture.optBoolean("from_assets", false));
                this.textures.add(t);
            }
            // Runs only after the whole list is read, since its index mapping depends on
            // countAssetTextures over the full list.
            applyTextureNames();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the URL of texture info number index, or null whenever settings or their infos are
     * not in memory yet. A settings load is then requested: always if only the infos are missing,
     * but only when online if settings are null. The load's callback repeats this lookup. index
     * must fall within the infos list.
     */
    public String getTextureName(final int index) {
        String textureName = null;
        final Settings settings = ((DrawingApplication) ((Activity) context).getApplication()).getSettings();
        if (settings != null) {
            List<Settings.TextureInfo> sku = settings.getTextureInfos();
            if (sku != null) {
                textureName = sku.get(index).getUrl();
            } else {
                requestTextureName(index);
            }
        } else {
            if (AppUtils.isNetworkAvailable(context)) {
                requestTextureName(index);
            }
        }
        return textureName;
    }

    private void requestTextureName(final int index) {
        ((DrawingApplication) ((Activity) context).getApplication()).loadSettings(new Runnable() {
            @Override
            public void run() {
                getTextureName(index);
            }
        });
    }

    /**
     * Converts the file name to its key with toTextureKey and returns the URL of the last texture
     * info whose id equals that key, or null. The reload callback passes the key rather than the
     * file name. That still resolves, because toTextureKey returns an unlisted name such as canvas
     * unchanged.
     */
    private static String resolveTextureName(final Context context, final String textureName) {
        final String key = toTextureKey(textureName);
        String name = null;
        final Settings settings = ((DrawingApplication) ((Activity) context).getApplication()).getSettings();
        if (settings != null && settings.getTextureInfos() != null) {
            for (Settings.TextureInfo textureName2 : settings.getTextureInfos()) {
                name = (TextUtils.equals(textureName2.getId(), key)) ? textureName2.getUrl() : name;
            }
        } else if (AppUtils.isNetworkAvailable(context)) {
            ((DrawingApplication) ((Activity) context).getApplication()).loadSettings(new Runnable() {
                @Override
                public void run() {
                    resolveTextureName(context, key);
                }
            });
        }
        return name;
    }

    /**
     * Does nothing when the file is already in the cache directory. Without texture infos it
     * starts a settings load when online and returns. The callback recurses only if infos arrived,
     * so a load that still lacks them ends the chain. With infos, the URL is resolved and Glide
     * downloads the image asynchronously.
     */
    public static void loadTextureBitmap(final Context context, final String textureName, final String dialogTitle, final GenerationProgressDialog dialog) {
        final File local = new File(DrawEngine.getCacheDirectory() + File.separator + textureName);
        if (!local.exists()) {
            final DrawingApplication app = (DrawingApplication) ((Activity) context).getApplication();
            final Settings settings = app.getSettings();
            if (settings == null || settings.getTextureInfos() == null) {
                if (AppUtils.isNetworkAvailable(context)) {
                    app.loadSettings(new Runnable() {
                        @Override
                        public void run() {
                            final Settings loaded = app.getSettings();
                            if (loaded != null && loaded.getTextureInfos() != null) {
                                loadTextureBitmap(context, textureName, dialogTitle, dialog);
                            }
                        }
                    });
                }
                return;
            }
            final String imageUrl = resolveTextureName(context, textureName);
            if (imageUrl == null) {
                return;
            }
            Glide.with(context).load(imageUrl).asBitmap().into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> transition) {
                    // The bitmap is written under the same file name the exists check reads, so
                    // later calls for this texture skip the download.
                    BitmapUtils.saveCompressedBitmap(new File(DrawEngine.getCacheDirectory() + File.separator + textureName), bitmap, Bitmap.CompressFormat.JPEG);

                    if (dialog != null && dialog.getProgressBar() != null) {
                        dialog.incrementProgress();
                        // Example: a dialogTitle of Loading at progress 3 of 6 becomes Loading
                        // 3/6, with three spaces before the count.
                        dialog.setDialogTitle(dialogTitle + "   " + dialog.getProgress() + "/" + dialog.getMaxProgress());
                    }

                }
            });
        }
    }

    /**
     * Pairs entries by position after the asset ones. With 2 asset textures in a list of 5,
     * entries 2, 3 and 4 take the ids of infos 0, 1 and 2. So asset textures must come first in
     * the JSON, and the infos list must hold at least as many items as there are non-asset
     * textures.
     */
    private void applyTextureNames() {
        final Settings settings = ((DrawingApplication) ((Activity) context).getApplication()).getSettings();
        if (settings != null) {
            List<Settings.TextureInfo> sku = settings.getTextureInfos();
            if (sku != null) {
                for (int i = countAssetTextures(); i < textures.size(); i++) {
                    String id = sku.get(i-countAssetTextures()).getId();
                    textures.get(i).setId(id);
                }
            }
        }
    }

    public int countAssetTextures() {
        int count = 0;
        for (int i = 0; i < textures.size(); i++) {
            if (textures.get(i).isFromAssets()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Six bundled file names map to settings keys. Any other input is returned unchanged, so
     * applying this to a key again gives the same key.
     */
    private static String toTextureKey(String fileName) {
        switch (fileName) {
            case "background_texture_1.jpg":
                return "canvas";
            case "background_texture_2.jpg":
                return "rice_paper";
            case "background_texture_3.jpg":
                return "felt_paper";
            case "background_texture_4.jpg":
                return "cardboard";
            case "background_texture_5.jpg":
                return "charcoal";
            case "background_texture_6.jpg":
                return "cinnamon";
            default:
                return fileName;
        }
    }

    /**
     * Lists the keys in the same order as file numbers 1 to 6 in toTextureKey. Arrays.asList gives
     * a fixed-size list, so add or remove throws UnsupportedOperationException.
     */
    public static List<String> getTextureKeys() {
        return Arrays.asList("canvas",
                "rice_paper",
                "felt_paper",
                "cardboard",
                "charcoal",
                "cinnamon");
    }

    /**
     * An inner, non-static class, so each instance is tied to its manager. Only id changes after
     * construction, through applyTextureNames; a resource id is 0 when its name was not found.
     */
    public class BackgroundTexture {
        private String id;
        private int nameRes;
        private int iconRes;
        private boolean fromAssets;

        BackgroundTexture(String id, int nameRes, int iconRes, boolean fromAssets) {
            this.id = id;
            this.nameRes = nameRes;
            this.iconRes = iconRes;
            this.fromAssets = fromAssets;
        }

        public String getId() {
            return id;
        }

        public int getNameRes() {
            return nameRes;
        }

        public int getIconRes() {
            return iconRes;
        }

        public boolean isFromAssets() {
            return fromAssets;
        }

        public void setId(String id) {
            this.id = id;
        }
    }
}
