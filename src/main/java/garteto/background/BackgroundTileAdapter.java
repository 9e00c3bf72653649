/*
 * Shows a horizontal picker of layer backgrounds: a color swatch or eyedropper button, a
 * transparent option, and one row per texture from BackgroundTextureManager. Adapter positions are
 * offset by two from the texture list, so index i in tiles appears at position i + 2, and
 * selectedPosition is kept in adapter positions. Clicking a texture selects it at once if it is a
 * bundled asset or a valid image file already in the tiles directory. Otherwise the texture is
 * first downloaded through Glide and saved as JPEG. Every selection reaches the caller through
 * TileClickListener and then redraws all rows so only the selected selector is marked.
 */
package garteto.background;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.hdsldjjf.hfskfs.R;
import com.renlenex.draw.engine.DrawEngine;
import com.renlenex.draw.engine.state.layer.BackgroundLayerInfo;
import com.renlenex.draw.util.BitmapUtils;

import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.animation.GlideAnimation;
import garteto.drawui.AppUtils;
import garteto.drawui.BackgroundTextureManager;
import garteto.drawui.BackgroundTextureManager.BackgroundTexture;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BackgroundTileAdapter extends RecyclerView.Adapter<BackgroundTileAdapter.TileViewHolder> {

    /**
     * View type for position 1; the constructor of its holder also uses it as the selected
     * position when the layer is hidden.
     */
    private static final int TILE_TRANSPARENT = 1;

    /**
     * View type for every position from 2 on, one per texture.
     */
    private static final int TILE_ASSET_BACKGROUND = 2;

    /**
     * Circular thumbnails keyed by icon resource id, filled after the first Glide load so later
     * binds skip Glide.
     */
    private Map<Integer, Drawable> drawableCache = new HashMap<>();

    private Context context;

    private BackgroundLayerInfo layerInfo;

    private TileClickListener listener;

    private ArrayList<BackgroundTexture> tiles;

    /**
     * Adapter position of the highlighted row; it stays 0 (the color item) when no texture matches
     * the layer.
     */
    private int selectedPosition;

    /**
     * Set from AppUtils.isTablet and decides whether position 0 inflates the eyedropper layout or
     * the color swatch layout.
     */
    private boolean eyedropperEnabled;

    public BackgroundTileAdapter(Context context, BackgroundLayerInfo layerInfo) {
        this.context = context;
        this.layerInfo = layerInfo;
        eyedropperEnabled = AppUtils.isTablet(context.getResources());

        // init list of background tiles
        tiles = BackgroundTextureManager.getInstance(context).getTextures();

        // Finds the texture whose id equals the layer's tileAssetName and converts its list index
        // to an adapter position, e.g. a match at index 3 gives selectedPosition 5.
        for (BackgroundTexture texture : tiles) {
            if (TextUtils.equals(texture.getId(), layerInfo.tileAssetName)) {
                selectedPosition = tiles.indexOf(texture) + 2;
                break;
            }
        }
    }

    public void setListener(TileClickListener listener) {
        this.listener = listener;
    }

    @Override
    public TileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case 0: {
                // The eyedropper holder only forwards its click and shows no color preview.
                if (eyedropperEnabled) {
                    TileViewHolder holder =
                            new TileViewHolder(LayoutInflater.from(context).inflate(R.layout.background_eyedropper, parent, false));

                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                listener.onEyedropperClicked();
                            }
                        }
                    });

                    return holder;
                } else {
                    final TileViewHolder viewHolder =
                            new TileViewHolder(LayoutInflater.from(context).inflate(R.layout.background_color_item, parent, false));

                    // A filled layer shows its current fill color as an oval behind the preview
                    // view, which is also handed to onColorClicked.
                    if (layerInfo.filledWithColor) {
                        ShapeDrawable shapeDrawable = new ShapeDrawable(new OvalShape());
                        shapeDrawable.getPaint().setColor(layerInfo.fillColor);
                        ViewCompat.setBackground(viewHolder.colorPreview, shapeDrawable);
                    }

                    viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                listener.onColorClicked(viewHolder.colorPreview);
                            }
                        }
                    });

                    return viewHolder;
                }
            }

            case 1: {
                final TileViewHolder holder =
                        new TileViewHolder(LayoutInflater.from(context).inflate(R.layout.background_list_item, parent, false));

                // This runs only when the transparent holder is created, so a hidden layer selects
                // position 1 on first layout rather than on each bind.
                if (!layerInfo.visible) {
                    selectedPosition = TILE_TRANSPARENT;
                }

                holder.thumbnail.setBackground(ContextCompat.getDrawable(context, R.drawable.ic_transparent));
                holder.nameLabel.setText(context.getResources().getString(R.string.background_transparent));
                // The transparent option never needs downloading, so its download icon is hidden
                // once here.
                holder.downloadIcon.setVisibility(View.GONE);

                holder.thumbnail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only the thumbnail is clickable here, not the whole row;
                        // notifyDataSetChanged afterwards rebinds every selector against the new
                        // position.
                        selectedPosition = holder.getAdapterPosition();
                        if (listener != null) {
                            listener.onTransparentSelected();
                        }
                        BackgroundTileAdapter.this.notifyDataSetChanged();
                    }
                });

                return holder;
            }

            case 2: {
                final TileViewHolder viewHolder =
                        new TileViewHolder(LayoutInflater.from(context).inflate(R.layout.background_list_item, parent, false));

                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = viewHolder.getAdapterPosition();
                        // For a holder without a position, getAdapterPosition returns NO_POSITION
                        // (-1), so tilePosition is -3, but the check below stops it from being
                        // used.
                        int tilePosition = position - 2;
                        if (position != RecyclerView.NO_POSITION) {
                            File file = new File(DrawEngine.getBackgroundTilesDir() + "/" + tiles.get(tilePosition).getId());
                            if (tiles.get(tilePosition).isFromAssets()) {
                                onTileChosen(position, tiles.get(tilePosition).getId());
                            } else if (file.exists()) {
                                // A file that exists but does not decode as an image is downloaded
                                // again instead of being selected.
                                if (!BitmapUtils.isValidImage(file.getAbsolutePath())) {
                                    downloadTile(viewHolder, position);
                                } else {
                                    onTileChosen(position, tiles.get(tilePosition).getId());
                                }
                            } else {
                                downloadTile(viewHolder, position);
                            }
                        }
                    }
                });

                return viewHolder;
            }
        }

        // getItemViewType only returns 0, 1 or 2, so every case above returns first.
        return null;
    }

    @Override
    public void onBindViewHolder(TileViewHolder holder, int position) {
        // The holder's current adapter position is used, not the position argument, for both the
        // selection check and the texture index.
        final int newPosition = holder.getAdapterPosition();
        final int tilePosition = newPosition - 2;

        // Holders whose layout has no selector view got null from findViewById and are skipped.
        if (holder.selector != null) {
            holder.selector.setSelected(newPosition == selectedPosition);
        }

        switch (getItemViewType(newPosition)) {
            case TILE_ASSET_BACKGROUND: {
                final BackgroundTexture texture = tiles.get(tilePosition);

                // On a cache hit, Glide.clear cancels any load still pending for this recycled
                // view so it cannot later overwrite the cached drawable.
                if (drawableCache.containsKey(texture.getIconRes())) {
                    Glide.clear(holder.thumbnail);
                    holder.thumbnail.setImageDrawable(drawableCache.get(texture.getIconRes()));
                } else {
                    // RGB_565 halves the memory of each decoded thumbnail, and centerCrop fills
                    // the square before it is made circular.
                    Glide.with(context).load(texture.getIconRes()).asBitmap().format(DecodeFormat.PREFER_RGB_565).centerCrop()
                            .into(new BitmapImageViewTarget(holder.thumbnail) {
                                @Override
                                protected void setResource(Bitmap bitmap) {
                                    RoundedBitmapDrawable circularBitmapDrawable =
                                            RoundedBitmapDrawableFactory.create(context.getResources(), bitmap);
                                    circularBitmapDrawable.setCircular(true);
                                    holder.thumbnail.setImageDrawable(circularBitmapDrawable);
                                    BackgroundTileAdapter.this.drawableCache.put(texture.getIconRes(), circularBitmapDrawable);
                                }
                            });
                }

                holder.nameLabel.setText(context.getResources().getString(texture.getNameRes()));
                // The icon is reset to the download drawable because downloadTile swaps in the
                // loader drawable on a holder that may be recycled here.
                holder.downloadIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.download));
                holder.downloadIcon.setVisibility(View.VISIBLE);
                // The download icon stays visible only for non-asset textures whose file is not
                // yet in the tiles directory.
                if (texture.isFromAssets()) {
                    holder.downloadIcon.setVisibility(View.GONE);
                } else {
                    File file = new File(DrawEngine.getBackgroundTilesDir() + "/" + texture.getId());
                    if (file.exists()) {
                        holder.downloadIcon.setVisibility(View.GONE);
                    } else {
                        holder.downloadIcon.setVisibility(View.VISIBLE);
                    }
                }
                break;
            }
        }
    }

    /**
     * Stores the adapter position, reports the texture's id from index position - 2 to the
     * listener, and rebinds all rows to move the selection highlight.
     */
    private void onTileChosen(int position, String localUri) {
        selectedPosition = position;
        if (listener != null) {
            listener.onTileSelected(localUri, tiles.get(position - 2).getId());
        }
        notifyDataSetChanged();
    }

    /**
     * Shows the loader icon and progress bar and disables the row so a second click cannot start
     * another download. The Glide callbacks then restore the row.
     */
    private void downloadTile(final TileViewHolder holder, final int position) {
        final int tilePosition = position - 2;

        holder.downloadIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.loader));
        holder.progressBar.setVisibility(View.VISIBLE);
        holder.itemView.setEnabled(false);
        // The name passed to getTextureName is the tile index minus the count of asset textures;
        // ARGB_8888 keeps full quality for the saved tile.
        Glide.with(context).load(BackgroundTextureManager.getInstance(context)
                .getTextureName(tilePosition - BackgroundTextureManager.getInstance(context).countAssetTextures()))
                .asBitmap().format(DecodeFormat.PREFER_ARGB_8888).into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                holder.downloadIcon.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.GONE);
                holder.itemView.setEnabled(true);
                // The bitmap is written under the texture's id in the tiles directory and selected
                // only if it is not recycled; the row is re-enabled either way.
                if (!resource.isRecycled()) {
                    BitmapUtils.saveCompressedBitmap(
                            new File(DrawEngine.getBackgroundTilesDir() + File.separator + tiles.get(tilePosition).getId()),
                            resource, Bitmap.CompressFormat.JPEG);
                    onTileChosen(position, tiles.get(tilePosition).getId());
                }
            }

            @Override
            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                // On failure the row is enabled again and the download icon is restored so the
                // user can retry, with a toast using the no-internet message.
                super.onLoadFailed(e, errorDrawable);
                holder.itemView.setEnabled(true);
                Toast.makeText(context, context.getString(R.string.background_pop_up_no_internet), Toast.LENGTH_LONG).show();
                holder.downloadIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.download));
                holder.progressBar.setVisibility(View.GONE);
                holder.downloadIcon.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public int getItemCount() {
        // Two fixed items come before the textures, so 10 textures give 12 rows.
        return tiles.size() + 2;
    }

    // position 0 is the color/eyedropper item, position 1 the transparent item, the rest are tiles
    @Override
    public int getItemViewType(int position) {
        switch (position) {
            case 0:
                return 0;
            case 1:
                return TILE_TRANSPARENT;
            default:
                return TILE_ASSET_BACKGROUND;
        }
    }

    /**
     * One holder class serves all three layouts; any view missing from the inflated layout is left
     * null.
     */
    public class TileViewHolder extends RecyclerView.ViewHolder {

        private ImageView thumbnail;

        private TextView nameLabel;

        private View selector;

        private ImageView downloadIcon;

        private ProgressBar progressBar;

        private View colorPreview;

        public TileViewHolder(View itemView) {
            super(itemView);

            thumbnail = (ImageView) itemView.findViewById(R.id.background_tile_thumb);
            nameLabel = (TextView) itemView.findViewById(R.id.background_tile_name);
            selector = itemView.findViewById(R.id.background_tile_selector);
            downloadIcon = (ImageView) itemView.findViewById(R.id.download_icon);
            progressBar = (ProgressBar) itemView.findViewById(R.id.download_progressBar);
            colorPreview = itemView.findViewById(R.id.color_preview);
        }
    }

    /**
     * Callbacks for the four kinds of choice; onTileSelected receives the texture id as both
     * arguments from onTileChosen.
     */
    public static interface TileClickListener {
        void onTileSelected(String localUri, String tile);

        void onTransparentSelected();

        void onColorClicked(View view);

        void onEyedropperClicked();
    }
}
