/*
 * Lists font families from a FontLibrary. Each row is a text preview drawn in that family's
 * typeface, and the row at the library's active index is selected. Taps report the position and
 * the preview TextView to an OnTextClickListener.
 */
package garteto.background;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.hdsldjjf.hfskfs.R;
import garteto.text.FontFamily;
import garteto.library.FontLibrary;

public class FontListAdapter extends RecyclerView.Adapter<FontListAdapter.FontViewHolder> {

    private Context context;
    private FontLibrary fontSource;
    private OnTextClickListener fontClickListener;
    private LayoutInflater inflater;

    public FontListAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        // Stable ids let RecyclerView keep holders matched to fonts across full data changes;
        // getItemId supplies them.
        setHasStableIds(true);
    }

    public void setDataSource(FontLibrary source) {
        fontSource = source;
    }

    public void setFontClickListener(OnTextClickListener fontClickListener) {
        this.fontClickListener = fontClickListener;
    }

    @Override
    public long getItemId(int position) {
        // The id is the font object's hashCode widened to long; without a source, the position is
        // used instead.
        return fontSource != null ? fontSource.getFonts().get(position).hashCode() : position;
    }

    @Override
    public FontViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final FontViewHolder holder = new FontViewHolder(inflater.inflate(R.layout.item_collapsed_text_list, parent, false));
        // Only the preview text, not the whole row, receives taps.
        holder.previewText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (position != -1 && fontClickListener != null && fontSource != null) {
                    fontClickListener.onTextClick(position, holder.previewText);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(FontViewHolder holder, int position) {
        if (fontSource == null) return;
        FontFamily item = fontSource.getFonts().get(position);
        ViewCompat.setTransitionName(holder.previewText, "font_preview_"+item.getName());
        // The typeface is fetched from the family with the adapter's context on every bind.
        holder.previewText.setTypeface(item.getTypeface(context));
        boolean selected = fontSource.getActiveIndex() == position;
        holder.itemView.setSelected(selected);
    }

    @Override
    public int getItemCount() {
        return fontSource != null ? fontSource.getFonts().size() : 0;
    }

    static class FontViewHolder extends RecyclerView.ViewHolder {

        TextView previewText;

        public FontViewHolder(View itemRootView) {
            super(itemRootView);
            previewText = (TextView) itemRootView.findViewById(R.id.font_preview);
        }
    }
}
