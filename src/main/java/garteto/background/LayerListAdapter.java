/*
 * Feeds a RecyclerView of drawing layers, with the background layer as adapter row 0 and each
 * entry of the layers list at row index + 1. State comes from the DrawingEngine: attachEngine
 * registers this adapter as a layer listener and asks for the layer list and selected index
 * through callbacks, and the listener methods later replace or patch that state. Row taps go back
 * either as engine commands (visibility, lock) or to the fragment's LayerItemListener. Layer
 * thumbnails are bitmaps cached by layer id and filled by the engine's thumbnail command, and no
 * rows show until a background layer has been received.
 */
package garteto.background;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.hdsldjjf.hfskfs.R;
import com.renlenex.draw.engine.Command;
import com.renlenex.draw.engine.DrawingEngine;
import com.renlenex.draw.engine.state.layer.BackgroundLayerInfo;
import com.renlenex.draw.engine.state.layer.LayerInfo;
import com.renlenex.draw.util.Callback2;
import garteto.brushpanel.LayerListFragment;
import garteto.drawui.BackgroundTextureManager;
import garteto.drawable.CircleThumbDrawable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class LayerListAdapter extends RecyclerView.Adapter<LayerListAdapter.LayerViewHolder> implements DrawingEngine.LayerListener {

    private Context context;

    /**
     * Layer entries in engine order, without the background, so adapter row i + 1 shows
     * layers.get(i).
     */
    private List<LayerInfo> layers;

    /**
     * Target thumbnail size in pixels, read from dimension resources; createThumbnail reads them
     * again if either is zero.
     */
    private int thumbnailWidth;
    private int thumbnailHeight;
    /**
     * Null until the engine reports it, and getItemCount returns 0 while it is null.
     */
    private BackgroundLayerInfo backgroundInfo;

    private boolean interactive;
    /**
     * Six density-independent pixels converted to screen pixels, for example 12 at density 2.
     */
    private final float layerPadding;

    private LayerListFragment.LayerItemListener listener;

    /**
     * Index into layers, not an adapter position, so the selected row sits at selectedIndex + 1.
     */
    private int selectedIndex;

    /**
     * Thumbnail bitmaps keyed by layer id, reused across rebinds and refreshes; onLayersChanged
     * drops the entries of layers that are gone.
     */
    Map<UUID, Bitmap> thumbnails;

    /**
     * Null until attachEngine, and every command path checks it first.
     */
    DrawingEngine engine;

    /**
     * Binds the background row at position 0 or a layer row at any other position. The click
     * listeners read getAdapterPosition when tapped, so a row that has moved since binding still
     * targets the right layer, and -1 (no current position) is ignored.
     */
    public void bindLayerViewHolder(final LayerViewHolder holder, int position) {
        if (position == 0) {
            holder.visibilityButton.setActivated(backgroundInfo.visible);
            holder.visibilityButton.setClickable(interactive);
            holder.lockButton.setVisibility(backgroundInfo.locked ? View.VISIBLE : View.GONE);
            // The visibility button is hidden on the background row, so the listener set on it
            // below has no visible target in this layout.
            holder.visibilityButton.setVisibility(View.GONE);
            holder.lockButton.setClickable(interactive);
            holder.itemView.setClickable(interactive);
            holder.visibilityButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (holder.getAdapterPosition() == 0) {
                        if (engine != null)
                            engine.applyCommand(Command.toggleBackgroundLayerVisibility(!backgroundInfo.visible));
                    }
                }
            });


            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (holder.getAdapterPosition() != -1) {
                        listener.onBackgroundClick();
                    }
                }
            });

            bindBackground(backgroundInfo, holder.itemView);
        } else {
            // Adapter positions are shifted by one because the background layer comes first
            final LayerInfo layer = getLayer(position - 1);
            // The comparison uses the layers index, so row 3 is drawn as selected when
            // selectedIndex is 2.
            if (selectedIndex == position - 1) {
                holder.itemView.setBackground(ContextCompat.getDrawable(context, R.drawable.item_layer_list_background_selected));
            } else {
                holder.itemView.setBackground(ContextCompat.getDrawable(context, R.drawable.item_layer_list_background_normal));
            }
            holder.visibilityButton.setActivated(layer.visible);
            holder.visibilityButton.setClickable(interactive);
            holder.lockButton.setVisibility((layer.locked) ? View.VISIBLE : View.GONE);
            holder.lockButton.setClickable(interactive);
            holder.itemView.setSelected(selectedIndex == position - 1);
            holder.itemView.setClickable(interactive);
            holder.visibilityButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = holder.getAdapterPosition();
                    if (pos != -1) {
                        // Engine commands take the layers index, hence pos - 1.
                        if (engine != null)
                            engine.applyCommand(Command.toggleLayerVisibility(pos - 1));
                    }
                }
            });

            holder.lockButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = holder.getAdapterPosition();
                    if (pos != -1) {
                        if (engine != null)
                            engine.applyCommand(Command.toggleLayerLock(pos - 1));
                    }
                }
            });

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int pos = holder.getAdapterPosition();
                    if (pos != -1) {
                        // A tap on the layer that is already selected reports onLayerClick, and a
                        // tap on any other layer reports onLayerLongClick.
                        if (pos - 1 == selectedIndex) {
                            listener.onLayerClick(layers.get(pos - 1), view);
                        } else {
                            listener.onLayerLongClick(layers.get(pos - 1), view);
                        }
                    }
                }
            });
            // Runs last so the row's ImageView gets its id tag after the rest of the row is set
            // up.
            loadThumbnail(layer, holder.thumbnail);
        }
    }

    /**
     * Forwards to the base attach callback and then clears any animation left on the recycled row
     * view.
     */
    public void clearItemAnimation(LayerViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        holder.itemView.clearAnimation();
    }

    /**
     * View type 0 is a layer row and 1 the background row, which gets a CircleThumbDrawable that
     * bindBackground later casts back. Any other type yields null.
     */
    public LayerViewHolder createLayerViewHolder(ViewGroup parent, int viewType) {
        LayerViewHolder layerViewHolder = null;
        switch (viewType) {
            case 0:
                layerViewHolder = new LayerViewHolder(LayoutInflater.from(context).inflate(R.layout.item_layer_list_layer, parent, false));
                break;
            case 1: {
                layerViewHolder = new LayerViewHolder(LayoutInflater.from(context).inflate(R.layout.item_layer_list_background_layer, parent, false));
                ViewCompat.setBackground(layerViewHolder.itemView, new CircleThumbDrawable(context));
                break;
            }
            default:
                break;
        }
        return layerViewHolder;
    }

    public LayerListAdapter(Context context) {
        super();
        this.context = context;
        thumbnails = new HashMap<>();
        layers = new ArrayList<>();
        thumbnailWidth = (int) context.getResources().getDimension(R.dimen.drawing_layers_thumbnail_width);
        thumbnailHeight = (int) context.getResources().getDimension(R.dimen.drawing_layers_thumbnail_height);
        layerPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, context.getResources().getDisplayMetrics());
        // Stable ids come from getItemId, which uses the most significant bits of each UUID.
        setHasStableIds(true);
    }

    public List<LayerInfo> getLayers() {
        return layers;
    }

    public void setInteractive(boolean interactive) {
        this.interactive = interactive;
        notifyDataSetChanged();
    }

    /**
     * Registers for layer events, then asks the engine for the layers with their background and
     * for the selected index. Each callback replaces local state and redraws every row.
     */
    public void attachEngine(DrawingEngine engine) {
        this.engine = engine;
        engine.addLayerListener(this);
        engine.applyCommand(Command.getLayers(new Callback2<Pair<List<LayerInfo>, BackgroundLayerInfo>>() {
            @Override
            public void accept(Pair<List<LayerInfo>, BackgroundLayerInfo> data) {
                layers.clear();
                layers.addAll(data.first);
                backgroundInfo = data.second;
                notifyDataSetChanged();
            }
        }));
        engine.applyCommand(Command.getSelectedLayerPosition(new Callback2<Integer>() {
            @Override
            public void accept(Integer position) {
                selectedIndex = position;
                notifyDataSetChanged();
            }
        }));
    }

    public void setListener(LayerListFragment.LayerItemListener listener) {
        this.listener = listener;
    }

    @Override
    public void onLayersChanged(List<LayerInfo> newLayers, BackgroundLayerInfo background,
                                LayerInfo selected) {
        // Thumbnails of layers whose id is missing from the new list are evicted, then the list
        // and background are replaced whole. For example, old ids [a, b, c] and new ids [a, c]
        // evict only b.
        List<LayerInfo> removedLayers = new ArrayList<>();

        List<UUID> newLayerIds = new ArrayList<>(newLayers.size());
        for (LayerInfo info : newLayers)
            newLayerIds.add(info.id);

        for (LayerInfo info : layers)
            if (!newLayerIds.contains(info.id))
                removedLayers.add(info);

        for (LayerInfo removedLayer : removedLayers) {
            thumbnails.remove(removedLayer.id);
        }
        layers.clear();
        layers.addAll(newLayers);
        backgroundInfo = background;
        notifyDataSetChanged();
    }

    @Override
    public void onLayerAdded(LayerInfo layerInfo) {
        // Only moves the selection to the reported position; the list contents come through
        // getLayers or onLayersChanged.
        if (layerInfo != null) {
            this.selectedIndex = layerInfo.position;
            notifyDataSetChanged();
        }
    }

    @Override
    public void onLayerRemoved(LayerInfo layerInfo) {
        // Copies the reported lock flag onto the matching local entry, if there is one, then
        // redraws that layer's cached thumbnail.
        if (layerInfo != null) {
            LayerInfo currentLayer = findLayer(layerInfo.id);
            if (currentLayer != null)
                currentLayer.locked = layerInfo.locked;
            refreshLayer(layerInfo);
        }
    }

    private LayerInfo findLayer(UUID id) {
        for (LayerInfo layer : layers)
            if (layer.id.equals(id))
                return layer;
        return null;
    }

    public LayerInfo getLayer(int position) {
        return layers.get(position);
    }

    public BackgroundLayerInfo getBackgroundInfo() {
        return backgroundInfo;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) { // the background layer is always the first item
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public long getItemId(int position) {
        // Row 0 uses the background's id and other rows their layer's id, with the same one-row
        // shift used in binding.
        if (position == 0) {
            return backgroundInfo.id.getMostSignificantBits();
        } else {
            return layers.get(position - 1).id.getMostSignificantBits();
        }
    }

    @Override
    public void onViewAttachedToWindow(LayerViewHolder holder) {
        clearItemAnimation(holder);
    }

    @Override
    public LayerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createLayerViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(LayerViewHolder viewHolder, int position) {
        bindLayerViewHolder(viewHolder, position);
    }

    @Override
    public int getItemCount() {
        // Adds one for the background row, and reports 0 until backgroundInfo is known.
        return (backgroundInfo != null) ? layers.size() + 1 : 0;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Changes only the local list and redraws; no engine command is sent here.
     */
    public void removeLayer(int position) {
        layers.remove(position);
        notifyDataSetChanged();
    }

    /**
     * Out-of-range indices return false with no change. The selected layer is tracked by identity
     * across the move: with [A, B, C] and C selected at 2, moving 0 to 2 gives [B, C, A], so
     * selectedIndex becomes 1.
     */
    public boolean moveLayer(int fromPosition, int toPosition) {
        if (fromPosition < 0 || toPosition < 0 || fromPosition >= layers.size() || toPosition >= layers.size())
            return false;

        LayerInfo selection = layers.get(selectedIndex);
        LayerInfo info = layers.remove(fromPosition);
        if (info != null) {
            layers.add(toPosition, info);
            int newSelection = layers.indexOf(selection);
            if (newSelection != selectedIndex)
                selectedIndex = newSelection;
        }

        notifyDataSetChanged();
        return true;
    }

    /**
     * Hidden backgrounds show the transparent icon, colour-filled ones set the fill colour, and
     * textured ones show the icon of the texture whose id equals tileAssetName; if no texture
     * matches, the drawable is left as it was.
     */
    private void bindBackground(BackgroundLayerInfo info, View view) {
        CircleThumbDrawable background = (CircleThumbDrawable) view.getBackground();
        if (!info.visible) {
            BitmapDrawable icon = (BitmapDrawable) ContextCompat.getDrawable(context, R.drawable.ic_transparent);
            background.setBitmap(icon.getBitmap());
        } else if (info.filledWithColor) {
            background.setFillColor(info.fillColor);
        } else {
            for (BackgroundTextureManager.BackgroundTexture texture : BackgroundTextureManager.getInstance(context).getTextures()) {
                if (TextUtils.equals(texture.getId(), info.tileAssetName)) {
                    BitmapDrawable bitmapDrawable = (BitmapDrawable) ContextCompat.getDrawable(context, texture.getIconRes());
                    background.setBitmap(bitmapDrawable.getBitmap());
                    break;
                }
            }
        }
    }

    /**
     * A cached bitmap is shown at once. Otherwise a blank bitmap goes to the engine's thumbnail
     * command and is cached and shown only inside its callback. The id tag covers recycled views:
     * if the ImageView has since been bound to another layer, the bitmap is cached but not shown
     * there.
     */
    private void loadThumbnail(final LayerInfo layer, final ImageView imageView) {
        imageView.setTag(layer.id);
        if (thumbnails.containsKey(layer.id))
            imageView.setImageBitmap(thumbnails.get(layer.id));
        else {
            final Bitmap bitmap = createThumbnail(layer);
            if (engine != null)
                engine.applyCommand(Command.getLayerThumbnail(layer.position, bitmap, new Callback2<Void>() {
                    @Override
                    public void accept(Void data) {
                        thumbnails.put(layer.id, bitmap);
                        if (layer.id.equals(imageView.getTag()))
                            imageView.setImageBitmap(bitmap);
                    }
                }));

        }
    }

    /**
     * Redraws into this layer's cached bitmap, then refreshes its row at position + 1. Without a
     * cached bitmap or an engine, nothing happens.
     */
    private void refreshLayer(final LayerInfo layer) {
        if (thumbnails.containsKey(layer.id) && engine != null) {
            engine.applyCommand(Command.getLayerThumbnail(layer.position, thumbnails.get(layer.id), new Callback2<Void>() {
                @Override
                public void accept(Void data) {
                    if (!(layer instanceof BackgroundLayerInfo))
                        notifyItemChanged(layer.position + 1);
                }
            }));
        }
    }

    /**
     * Scales the layer to fit the thumbnail box and keeps its aspect ratio. With a 100x80 box, a
     * 2000x1000 layer gives rate 0.05 and a 100x50 bitmap. A 10000x1 layer rounds its height to 0,
     * so the full 100x80 box is used instead.
     */
    private Bitmap createThumbnail(LayerInfo layer) {
        if (thumbnailWidth == 0 || thumbnailHeight == 0) {
            thumbnailWidth = (int) context.getResources().getDimension(R.dimen.drawing_layers_thumbnail_width);
            thumbnailHeight = (int) context.getResources().getDimension(R.dimen.drawing_layers_thumbnail_height);
        }

        float rate = Math.min(thumbnailWidth / (float) layer.width, thumbnailHeight / (float) layer.height);
        int width = (int) (layer.width * rate);
        int height = (int) (layer.height * rate);

        if (width == 0 || height == 0) {
            width = thumbnailWidth;
            height = thumbnailHeight;
        }

        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Looks up the thumbnail, visibility button and lock indicator once per inflated row, so
     * binding does not search the view tree again.
     */
    static class LayerViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        ImageButton visibilityButton;
        ImageView lockButton;

        public LayerViewHolder(View itemView) {
            super(itemView);
            thumbnail = (ImageView) itemView.findViewById(R.id.layer_thumbnail);
            visibilityButton = (ImageButton) itemView.findViewById(R.id.btn_toggle_visibility);
            lockButton = (ImageView) itemView.findViewById(R.id.btn_toggle_lock_state);
        }

    }
}
