/*
 * Lists the fill patterns held by a PatternManager as preview images and marks the row at the
 * manager's active index as selected. A tap reports the row's position and its image view to an
 * OnImageClickListener. With no data source the list is empty and taps are ignored.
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
import com.renlenex.draw.engine.floodfill.ParameterGroup;
import garteto.drawui.BrushResources;
import garteto.library.PatternManager;

public class FillPatternListAdapter extends RecyclerView.Adapter<FillPatternListAdapter.FillPatternViewHolder> {

    private Context context;
    private PatternManager fillPatternSource;
    private OnImageClickListener clickListener;
    private LayoutInflater inflater;

    public FillPatternListAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Does not notify the adapter, so the list shows the new source only after its next layout or
     * notify.
     */
    public void setDataSource(PatternManager source) {
        fillPatternSource = source;
    }

    public void setClickListener(OnImageClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
    }

    @Override
    public FillPatternViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final FillPatternViewHolder holder = new FillPatternViewHolder(inflater.inflate(R.layout.item_expanded_fill_pattern_list, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Position -1 means the holder is no longer bound to an item, for example during
                // removal, so the tap is dropped.
                int position = holder.getAdapterPosition();
                if (position != -1 && clickListener != null && fillPatternSource != null) {
                    clickListener.onImageClick(position, holder.previewImage);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(FillPatternViewHolder holder, int position) {
        if (fillPatternSource == null) return;
        // Patterns are looked up by bind position in the manager's current list, so that list must
        // be at least as long as getItemCount reported.
        ParameterGroup item = fillPatternSource.getPatterns().get(position);
        holder.previewImage.setImageResource(BrushResources.getFillPatternResId(item.getName()));
        // Transition names include the pattern name, so each preview can act as a shared element.
        ViewCompat.setTransitionName(holder.previewImage, "fill_pattern_preview_"+item.getName());
        // Selection is by index: only the row whose position equals getActiveIndex is selected.
        boolean selected = fillPatternSource.getActiveIndex() == position;
        holder.itemView.setSelected(selected);
    }

    @Override
    public int getItemCount() {
        return fillPatternSource != null ? fillPatternSource.getPatterns().size() : 0;
    }

    public static class FillPatternViewHolder extends RecyclerView.ViewHolder {

        public ImageView previewImage;

        public FillPatternViewHolder(View itemRootView) {
            super(itemRootView);
            previewImage = (ImageView) itemRootView.findViewById(R.id.fill_pattern_preview);
        }
    }
}
