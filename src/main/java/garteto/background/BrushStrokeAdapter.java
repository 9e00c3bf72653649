/*
 * A RecyclerView adapter listing the brushes of one named group from a BrushManager, with an
 * optional trailing arrow item that reports clicks to a BrushArrowListener. When drawPreview or
 * the stroke-shape preference is on, each item shows a tinted shape image. Otherwise it shows a
 * stroke thumbnail that the DrawingEngine renders asynchronously and stores in the thumbnailCache
 * held in BrushResources. Tapping a thumbnail passes the brush id and its view to the
 * ThumbnailLoader. Of the BrushManager callbacks, only onBrushUpdated acts: it evicts that brush's
 * cached thumbnail. Nothing is listed until setBrushList is called.
 */
package garteto.background;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.hdsldjjf.hfskfs.R;
import com.renlenex.draw.engine.Command;
import com.renlenex.draw.engine.DrawingEngine;
import com.renlenex.draw.util.Callback2;
import com.renlenex.draw.util.Size;
import com.renlenex.draw.util.math.bezier.BezierCurve;
import garteto.brush.Brush2;
import garteto.brush.SoftBrush;
import garteto.drawui.AppUtils;
import garteto.drawui.BezierShapes;
import garteto.drawui.BrushResources;
import garteto.drawui.PreferenceUtils;
import garteto.property.FloatRangeProperty;
import garteto.library.BrushManager;

public class BrushStrokeAdapter extends RecyclerView.Adapter implements BrushManager.BrushListener {

    private Context context;
    private LayoutInflater inflater;
    private String brushName;
    private boolean hasArrow;
    private ThumbnailLoader selectedHolder;
    private BrushArrowListener arrowListener;
    private BrushManager brushList;
    /**
     * One bezier path sized to previewSize is built once and reused for every thumbnail the engine
     * renders.
     */
    private final BezierCurve pathHelper;
    private Size previewSize;
    private boolean drawPreview;
    private boolean strokeShape;

    private DrawingEngine engine;

    /**
     * A single Canvas is reused for every circle bitmap drawn for marker and blur brushes.
     */
    private Canvas canvas;

    public BrushStrokeAdapter(Context context, String brushName, boolean drawPreview) {
        this.brushName = brushName;
        this.context = context;
        this.drawPreview = drawPreview;
        inflater = LayoutInflater.from(context);
        previewSize = new Size(context.getResources().getDimensionPixelSize(R.dimen.brush_preview_small_width),
                context.getResources().getDimensionPixelSize(R.dimen.brush_preview_small_height));
        pathHelper = BezierShapes.createFirstBezierPath(previewSize);
        canvas = new Canvas();

        // The preference is read once, so a change takes effect only in adapters created
        // afterwards.
        strokeShape = PreferenceUtils.getBoolean(context, context.getString(R.string.preference_switch_brush_shape_stroke),
                false);
    }

    public void setBrushList(BrushManager brushList) {
        this.brushList = brushList;
    }

    public void setEngine(DrawingEngine engine) {
        this.engine = engine;
    }

    public void setSelectedHolder(ThumbnailLoader selectedHolder) {
        this.selectedHolder = selectedHolder;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 2 is the arrow item, which is only the last position and only when hasArrow is set.
        // With 4 brushes and an arrow, the count is 5 and position 4 is type 2.
        return (hasArrow && position == getItemCount() - 1) ? 2 : 1;
    }

    public BrushViewHolder createItemViewHolder(final ViewGroup parent, int viewType) {
        BrushViewHolder holder;

        if (viewType == 2) {
            holder = new BrushViewHolder(inflater.inflate(R.layout.item_collapsed_brush_list_arrow, parent, false));
            // The arrow view is looked up by id and may be null if the layout lacks it, so the
            // listener is attached only when it exists.
            if (holder.arrow != null) {
                holder.arrow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (arrowListener != null) {
                            arrowListener.onArrowClicked();
                        }
                    }
                });
            }
        } else {
            holder = new BrushViewHolder(inflater.inflate(R.layout.item_collapsed_brush_list, parent, false));
            final BrushViewHolder viewHolder = holder;
            holder.thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = viewHolder.getAdapterPosition();
                    // A holder with no adapter position reports -1, so clicks on rows being
                    // removed are ignored.
                    if (pos != RecyclerView.NO_ID && selectedHolder != null && brushList != null) {
                        selectedHolder.loadImage(brushList.getBrushId(brushName, pos), viewHolder.thumbnail);
                    }
                }
            });

            // On phones the thumbnail shrinks by 30 percent using integer math; a width of 100
            // becomes 100 - 30 = 70, and 45 becomes 45 - 13 = 32.
            if ((drawPreview || strokeShape) && !AppUtils.isTablet(context.getResources())) {
                ViewGroup.LayoutParams layoutParams = holder.thumbnail.getLayoutParams();
                layoutParams.width = layoutParams.width - ((layoutParams.width * 30) / 100);
                layoutParams.height = layoutParams.height - ((layoutParams.height * 30) / 100);
                holder.thumbnail.setLayoutParams(layoutParams);
            }
        }
        return holder;
    }

    public void bindItem(BrushViewHolder holder, int position) {
        // Arrow items have nothing to bind.
        if (holder.getItemViewType() == 1 && brushList != null) {
            Brush2 brush = brushList.getBrushAt(brushName, position);
            // A per-brush transition name lets this thumbnail act as a shared element keyed by
            // brush name.
            ViewCompat.setTransitionName(holder.thumbnail, "brush_stroke_thumbnail_" + brush.name);
            if (drawPreview || strokeShape) {
                // Marker and blur brushes are drawn as a circle bitmap; every other brush uses its
                // texture resource.
                if (brush.author.equals("marker") || brush.author.equals("blur")) {
                    holder.thumbnail.setImageBitmap(SoftBrush.createCircleBitmap(brush, canvas, true));
                } else {
                    holder.thumbnail.setImageResource(BrushResources.getTextureResId(brush.getImageName()));
                }
                // Both kinds of shape preview get the same tint.
                holder.thumbnail.setColorFilter(ContextCompat.getColor(context, R.color.brush_shape_preview));

            } else {
                loadPreview(brush, holder.thumbnail);
            }
            // TextUtils.equals tolerates a null active id, and in that case no row is marked
            // selected.
            boolean activated = TextUtils.equals(brushList.getGroupActiveBrushId(brushName), brush.name);
            holder.itemView.setSelected(activated);
        }
    }

    @Override
    public int getItemCount() {
        int size = 0;
        if (brushList != null) {
            // The count is the group size plus one for the arrow, and zero before setBrushList.
            size = brushList.getGroupSize(brushName) + (hasArrow ? 1 : 0);
        }
        return size;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        bindItem((BrushViewHolder) viewHolder, i);
    }

    private void loadPreview(Brush2 brush, final ImageView view) {
        // The tag records which brush this view is currently meant to show. A recycled view may be
        // rebound to another brush before the async thumbnail arrives, and the callback checks
        // this tag.
        view.setTag(R.id.brush_stroke_thumbnail, brush.name);
        if (BrushResources.thumbnailCache.containsKey(brush.name)) {
            view.setImageBitmap(BrushResources.thumbnailCache.get(brush.name));
        } else if (engine != null) {
            // Clears any image left over from a previous binding while the thumbnail is rendered.
            view.setImageBitmap(null);

            final Brush2 finalBrush = brush;
            // The size and opacity changes below apply to the Brush2 built here, while finalBrush
            // keeps the original, which supplies the cache key and the tag check.
            brush = new Brush2(brush);
            // Every thumbnail uses size 15. Opacity is set only when the brush has that parameter,
            // by passing 1 within the range 0 to 1.
            brush.findFloatParam("size").setValue(15F);
            FloatRangeProperty opacityProperty = brush.findFloatParam("opacity");
            if (opacityProperty != null) {
                opacityProperty.setValueFromRange(1F, 0F, 1F);
            }
            // The stroke is drawn along pathHelper at previewSize in a fixed opaque ARGB color,
            // and the result comes back through the callback.
            engine.applyCommand(Command.createBrushThumbnail(brush, pathHelper, 0xFF4D4D4F, true, previewSize, new Callback2<Bitmap>() {
                @Override
                public void accept(Bitmap thumbnail) {
                    // A null result is not cached, so a later bind asks the engine again.
                    if (thumbnail != null) {
                        BrushResources.thumbnailCache.put(finalBrush.name, thumbnail);
                        // The bitmap is cached either way but is only shown if the view still
                        // carries this brush's tag.
                        if (finalBrush.name.equals(view.getTag(R.id.brush_stroke_thumbnail))) {
                            view.setImageBitmap(thumbnail);
                        }
                    }
                }
            }));
        }
    }

    @Override
    public void onGroupChanged(String groupName, String s1) {
        // nothing to do
    }

    @Override
    public void onBrushChanged(String groupName, String s1, String s2) {
        // nothing
    }

    @Override
    public void onBrushReplaced(String groupName, String s1, String s2) {
        // nothing
    }

    @Override
    public void onBrushUpdated(Brush2 brush, boolean restored) {
        // Only the cache entry is dropped and the adapter is not notified. A visible row keeps its
        // old bitmap until it is rebound, and is then rendered again.
        BrushResources.thumbnailCache.remove(brush.name);
    }

    /**
     * This changes both the item count and the type of the last position, so it is set before the
     * list first lays out.
     */
    public void setArrowVisible(boolean visible) {
        hasArrow = visible;
    }

    public void setArrowListener(BrushArrowListener listener) {
        arrowListener = listener;
    }

    public interface BrushArrowListener {
        void onArrowClicked();
    }

    /**
     * Both lookups use findViewById on the inflated layout. On the arrow layout the thumbnail may
     * be null, and on the brush layout the arrow may be null.
     */
    static class BrushViewHolder extends RecyclerView.ViewHolder {

        ImageView thumbnail;
        View arrow;

        public BrushViewHolder(View view) {
            super(view);
            thumbnail = (ImageView) view.findViewById(R.id.brush_stroke_thumbnail);
            arrow = view.findViewById(R.id.arrow_to_next_page);
        }
    }
}
