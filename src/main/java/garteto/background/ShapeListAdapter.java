/*
 * Shows the shapes of one ShapeLibrary group, named by the key passed to the constructor, as image
 * items, with an optional arrow item after them. Shape taps go to a ThumbnailBinder with the
 * position and image view; an arrow tap goes to an ArrowClickListener. The arrow is counted only
 * when a data source is set. Selection marks the shape at the library's active item index for the
 * group.
 */
package garteto.background;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.hdsldjjf.hfskfs.R;
import com.renlenex.draw.engine.shape.ShapeModel;
import garteto.drawui.BrushResources;
import garteto.library.ShapeLibrary;

public class ShapeListAdapter extends RecyclerView.Adapter<ShapeListAdapter.ShapeViewHolder> {

    Context context;
    ShapeLibrary dataSource;
    /**
     * Fixed for the adapter's lifetime; every library lookup is scoped to this group.
     */
    private String groupKey;
    private ThumbnailBinder shapeClickListener;
    private boolean showArrow;
    private ArrowClickListener arrowClickListener;

    public ShapeListAdapter(Context context, String name) {
        this.context = context;
        groupKey = name;
    }

    public void setDataSource(ShapeLibrary source) {
        dataSource = source;
    }

    public void setShapeClickListener(ThumbnailBinder thumbnailBinder) {
        shapeClickListener = thumbnailBinder;
    }

    /**
     * With 4 shapes and showArrow set, getItemCount is 5 and only position 4 is type 2.
     */
    @Override
    public int getItemViewType(int position) {
        // view type 2 is the trailing arrow to the next page, 1 a shape
        return showArrow && position == getItemCount() - 1 ? 2 : 1;
    }

    @Override
    public ShapeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ShapeViewHolder holder;
        if (viewType == 2) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_collapsed_brush_list_arrow, parent, false);
            holder = new ShapeViewHolder(view);
            // The holder looks up both child ids in either layout, so an id missing from the
            // inflated layout leaves its field null; the null check covers the arrow view.
            if (holder.arrowView != null) {
                holder.arrowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (arrowClickListener != null) {
                            arrowClickListener.onArrowClick();
                        }
                    }
                });
            }
        } else {
            View view = LayoutInflater.from(context).inflate(R.layout.item_collapsed_shape_list, parent, false);
            holder = new ShapeViewHolder(view);
            final ShapeViewHolder finalHolder = holder;
            holder.previewImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = finalHolder.getAdapterPosition();
                    if (position != -1 && shapeClickListener != null && dataSource != null) {
                        shapeClickListener.bindThumbnail(position, finalHolder.previewImage);
                    }
                }
            });
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(ShapeViewHolder holder, int position) {
        // Arrow rows have nothing to bind, and without a data source no shape can be fetched.
        if (holder.getItemViewType() != 1 || dataSource == null) return;
        // The shape is fetched by the holder's adapter position, which can differ from position
        // while updates are pending; -1 means the holder is being removed.
        int pos = holder.getAdapterPosition();
        if (pos == -1) return;
        ShapeModel item = dataSource.getGroupShape(groupKey, pos);
        holder.previewImage.setImageResource(BrushResources.getShapeResId(item.getType()));
        ViewCompat.setTransitionName(holder.previewImage, "shape_preview_"+item.getType());
        // Selection is compared against the bind position, not pos.
        boolean selected = dataSource.getActiveItemIndex(groupKey) == position;
        holder.itemView.setSelected(selected);
    }

    @Override
    public int getItemCount() {
        int itemCount = 0;
        if (dataSource != null) {
            // The arrow is added only when a data source is set, so an adapter without one reports
            // zero items.
            itemCount = dataSource.getGroupItemCount(groupKey);
            if (showArrow) {
                itemCount++;
            }
        }
        return itemCount;
    }

    /**
     * Does not notify; the item count and view types change only on the next layout or notify.
     */
    public void setShowArrow(boolean needArrow) {
        showArrow = needArrow;
    }

    public void setArrowClickListener(ArrowClickListener listener) {
        arrowClickListener = listener;
    }

    class ShapeViewHolder extends RecyclerView.ViewHolder {

        ImageView previewImage;
        View arrowView;

        public ShapeViewHolder(View itemRootView) {
            super(itemRootView);
            previewImage = (ImageView) itemRootView.findViewById(R.id.shape_preview);
            arrowView = itemRootView.findViewById(R.id.arrow_to_next_page);
        }
    }

    public interface ArrowClickListener {
        void onArrowClick();
    }
}
