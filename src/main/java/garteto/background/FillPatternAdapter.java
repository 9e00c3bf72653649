/*
 * Shows the fill patterns of a PatternManager as image tiles, marks the tile at the manager's
 * active index as selected, and forwards taps, with the position and image view, to an
 * OnImageClickListener. Stable ids taken from each pattern's hashCode let RecyclerView match views
 * to patterns across data changes. The list stays empty until setPatternSource is called.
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

public class FillPatternAdapter extends RecyclerView.Adapter {

    private Context context;

    private PatternManager patternSource;

    private OnImageClickListener clickListener;

    public FillPatternAdapter(Context context) {
        this.context = context;
        // RecyclerView rejects changes to stable ids once an observer is registered, so this is
        // set in the constructor, before the adapter can be attached.
        setHasStableIds(true);
    }

    public void setPatternSource(PatternManager patternSource) {
        this.patternSource = patternSource;
    }

    public void setClickListener(OnImageClickListener listener) {
        clickListener = listener;
    }

    @Override
    public long getItemId(int position) {
        if (patternSource != null) {
            ParameterGroup params = (ParameterGroup) patternSource.getPatterns().get(position);
            // The id comes from the pattern object's hashCode. Before a source is set, the
            // position is used instead.
            return params.hashCode();
        }
        return position;
    }

    public FillPatternViewHolder createItemViewHolder(ViewGroup parent, int position) {
        LayoutInflater inflater = LayoutInflater.from(context);
        final FillPatternViewHolder holder = new FillPatternViewHolder(inflater.inflate(R.layout.item_collapsed_fill_pattern_list, parent, false));
        holder.preview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                // Taps on rows with no adapter position (-1), or made before a listener and source
                // are set, are ignored.
                if (position != RecyclerView.NO_ID && clickListener != null && patternSource != null) {
                    clickListener.onImageClick(position, holder.preview);
                }
            }
        });
        return holder;
    }

    public void bindItem(FillPatternViewHolder holder, int position) {
        // The passed position is replaced by the holder's current adapter position, and the bind
        // is skipped when that is -1.
        position = holder.getAdapterPosition();
        if (patternSource != null && position != RecyclerView.NO_ID) {
            ParameterGroup params = (ParameterGroup) patternSource.getPatterns().get(position);
            // The pattern's name chooses both the image resource and a transition name unique to
            // that pattern.
            holder.preview.setImageResource(BrushResources.getFillPatternResId(params.getName()));
            ViewCompat.setTransitionName(holder.preview, "fill_pattern_preview_" + params.getName());
            // The tile is selected when its position equals the manager's active index.
            boolean activated = patternSource.getActiveIndex() == position;
            holder.itemView.setSelected(activated);
        }
    }

    @Override
    public int getItemCount() {
        // Zero items until a pattern source is set.
        return (patternSource != null) ? patternSource.getPatterns().size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        bindItem((FillPatternViewHolder) viewHolder, i);
    }

    public static class FillPatternViewHolder extends RecyclerView.ViewHolder {

        /**
         * The image view of the tile, which receives clicks and is passed to the click listener.
         */
        public ImageView preview;

        public FillPatternViewHolder(View view) {
            super(view);
            preview = (ImageView) view.findViewById(R.id.fill_pattern_preview);
        }
    }
}
