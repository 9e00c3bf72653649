/*
 * Shows the brushes of one BrushManager category as rows with a rendered stroke preview, a tip
 * image, a pixel size label and a settings button that only the active brush shows. Row data is
 * read from brushSource by category and position. Stroke previews are rendered asynchronously by
 * the DrawingEngine and kept in a bitmap cache that all instances share. setBrushSource registers
 * the adapter as a BrushManager listener and detaching from its RecyclerView unregisters it, so
 * replaced brushes refresh their rows and updated brushes lose their cached preview. Without a
 * source the list has no rows, and without an engine previews are never requested unless already
 * cached.
 */
package garteto.background;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.hdsldjjf.hfskfs.R;
import com.renlenex.draw.engine.Command;
import com.renlenex.draw.engine.DrawingEngine;
import com.renlenex.draw.util.Callback2;
import com.renlenex.draw.util.FileUtils2;
import com.renlenex.draw.util.Size;
import com.renlenex.draw.util.math.bezier.BezierCurve;
import garteto.brush.Brush2;
import garteto.brush.SoftBrush;
import garteto.drawui.BezierShapes;
import garteto.drawui.BrushResources;
import garteto.property.FloatRangeProperty;
import garteto.library.BrushManager;

import java.util.WeakHashMap;

public class
BrushListAdapter extends RecyclerView.Adapter<BrushListAdapter.BrushViewHolder>
        implements BrushManager.BrushListener {

    /**
     * Static, so stroke previews rendered for one category page are reused by every adapter, keyed
     * by brush name. As a WeakHashMap it can drop an entry once the key string is no longer
     * strongly referenced, and renderThumbnail then requests the bitmap again.
     */
    private static WeakHashMap<String, Bitmap> bitmapCache = new WeakHashMap<String, Bitmap>();

    private Context context;
    private BrushManager brushSource;
    private String category;
    /**
     * Stroke path for previews, built from canvasSize when the first row is laid out; both stay
     * null until then.
     */
    private BezierCurve brushPath;
    /**
     * Reusable canvas handed to SoftBrush.createCircleBitmap when drawing circle tip images.
     */
    private Canvas previewCanvas;
    private Size canvasSize;
    private LayoutInflater inflater;
    private ThumbnailLoader clickListener;
    private DrawingEngine engine;

    public BrushListAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        previewCanvas = new Canvas();
    }

    /**
     * Switches which group this adapter lists and rebinds every row; the pager uses this to
     * reassign a page to another category.
     */
    public void setCategory(String category) {
        this.category = category;
        notifyDataSetChanged();
    }

    /**
     * Registers this adapter on the manager; the matching removal is in
     * onDetachedFromRecyclerView.
     */
    public void setBrushSource(BrushManager event) {
        brushSource = event;
        event.addListener(this);
    }

    public void setEngine(DrawingEngine event) {
        engine = event;
    }

    public void setClickListener(ThumbnailLoader listener) {
        clickListener = listener;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        if (brushSource != null) {
            brushSource.removeListener(this);
        }
    }

    @Override
    public BrushViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final BrushViewHolder holder = new BrushViewHolder(inflater.inflate(R.layout.item_expanded_brush_list, parent, false));
        // The row and its settings button both look up the brush id at the holder's current
        // adapter position and pass it, with the tip image view, to the loader. Position -1 means
        // the holder is not bound to an item, so the tap is dropped.
        holder.contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (position != -1 && clickListener != null && brushSource != null) {
                    String brushId = brushSource.getBrushId(category, position);
                    clickListener.loadImage(brushId, holder.shapeThumbnail);
                }
            }
        });
        holder.settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (position != -1 && clickListener != null && brushSource != null) {
                    String brushId = brushSource.getBrushId(category, position);
                    clickListener.loadImage(brushId, holder.shapeThumbnail);
                }
            }
        });
        // The tint is set once per holder, so it carries through every rebind.
        holder.shapeThumbnail.setColorFilter(Color.BLACK);
        return holder;
    }

    @Override
    public void onBindViewHolder(BrushViewHolder holder, int position) {
        if (brushSource == null) return;
        Brush2 item = brushSource.getBrushAt(category, position);
        // Only binds before the first layout wait; once canvasSize is set, every later bind
        // renders directly.
        if (canvasSize == null) {
            // the stroke preview size is known only once the view has been laid out
            final BrushViewHolder finalHolder = holder;
            final Brush2 finalItem = item;
            FileUtils2.whenLaidOut(holder.strokeThumbnail, new Runnable() {
                @Override
                public void run() {
                    canvasSize = new Size(finalHolder.strokeThumbnail.getWidth(), finalHolder.strokeThumbnail.getHeight());
                    // The preview path depends on the measured size, so it is built at the same
                    // moment as canvasSize.
                    brushPath = BezierShapes.createSecondBezierPath(canvasSize);
                    renderThumbnail(finalItem, finalHolder.strokeThumbnail);
                }
            });
        } else {
            renderThumbnail(item, holder.strokeThumbnail);
        }
        // Brushes whose author field is "marker" or "blur" get a circle tip bitmap drawn at bind
        // time; all others use a bundled texture found by image name.
        if (item.author.equals("marker") || item.author.equals("blur")) {
            holder.shapeThumbnail.setImageBitmap(SoftBrush.createCircleBitmap(item, previewCanvas, true));
        } else {
            holder.shapeThumbnail.setImageResource(BrushResources.getTextureResId(item.getImageName()));
        }
        FloatRangeProperty size = item.findFloatParam("size");
        // Shows the size parameter rounded and cast to int, e.g. a rounded value of 12.0 is shown
        // as 12 in the brush_pixels string.
        holder.sizeLabel.setText(context.getString(R.string.brush_pixels, (int)size.getRoundedValue()));
        // A transition name unique to each brush lets the tip image act as a shared element.
        ViewCompat.setTransitionName(holder.shapeThumbnail, "brush_shape_thumbnail_" + item.name);
        // The group's active brush is matched by name; that row alone shows the settings button
        // and the selected state.
        boolean active  = TextUtils.equals(brushSource.getGroupActiveBrushId(category), item.name);
        // With a group of 5 brushes, only position 4 hides its divider.
        boolean lastItem = position == brushSource.getGroupSize(category) - 1;
        holder.settingsButton.setVisibility(active ? View.VISIBLE : View.GONE);
        holder.contentView.setSelected(active);
        holder.dividerView.setVisibility(lastItem ? View.GONE : View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        return brushSource != null ? brushSource.getGroupSize(category) : 0;
    }

    /**
     * Tagging the view with the brush name before the async request lets the callback tell whether
     * the view has since been rebound to another brush.
     */
    private void renderThumbnail(final Brush2 item, final ImageView imageView) {
        imageView.setTag(item.name);
        // On a cache hit the bitmap is set at once; on a miss with an engine the view is cleared
        // first, so a recycled row does not show the previous brush's stroke.
        if (bitmapCache.containsKey(item.name)) {
            imageView.setImageBitmap(bitmapCache.get(item.name));
        } else if (engine != null){
            imageView.setImageBitmap(null);
            engine.applyCommand(Command.createBrushThumbnail(
                    item, brushPath, 0xFF4D4D4F, true, canvasSize, new Callback2<Bitmap>() {
                        @Override
                        public void accept(Bitmap bitmap) {
                            // A null result is neither cached nor shown, and the view stays empty
                            // until a later bind requests it again.
                            if (bitmap != null) {
                                bitmapCache.put(item.name, bitmap);
                                // The bitmap is cached whether or not it is shown; it is shown
                                // only if the view still carries this brush's name.
                                if (item.name.equals(imageView.getTag())) {
                                    imageView.setImageBitmap(bitmap);
                                }
                            }
                        }
                    }));
        }
    }

    @Override
    public void onGroupChanged(String oldCategory, String newCategory) {
    }

    @Override
    public void onBrushChanged(String category, String oldBrush, String newBrush) {
    }

    /**
     * Rebinds the rows of both the replaced and the replacing brush, so the selection and the
     * settings button move between them.
     */
    @Override
    public void onBrushReplaced(String category, String oldBrush, String newBrush) {
        if (brushSource != null) {
            notifyItemChanged(brushSource.indexOfBrush(category, oldBrush));
            notifyItemChanged(brushSource.indexOfBrush(category, newBrush));
        }
    }

    @Override
    public void onBrushUpdated(Brush2 brush, boolean isReplaced) {
        // Dropping the cached preview makes the next bind of this brush request a fresh render;
        // the row itself is not notified here.
        bitmapCache.remove(brush.name);
    }

    /**
     * Looks up the row's child views once per inflated row, so binding avoids repeated
     * findViewById calls.
     */
    static class BrushViewHolder extends RecyclerView.ViewHolder {

        private TextView sizeLabel;
        private ImageView strokeThumbnail;
        private ImageView shapeThumbnail;
        private ImageButton settingsButton;
        private View contentView;
        private View dividerView;

        public BrushViewHolder(View itemRootView) {
            super(itemRootView);
            sizeLabel = (TextView) itemRootView.findViewById(R.id.brush_preview_brush_size);
            strokeThumbnail = (ImageView) itemRootView.findViewById(R.id.brush_stroke_thumbnail);
            shapeThumbnail = (ImageView) itemRootView.findViewById(R.id.brush_shape_thumbnail);
            settingsButton = (ImageButton) itemRootView.findViewById(R.id.btn_open_settings);
            contentView = itemRootView.findViewById(R.id.content);
            dividerView = itemRootView.findViewById(R.id.divider);
        }
    }
}
