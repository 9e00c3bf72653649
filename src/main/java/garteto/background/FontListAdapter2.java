/*
 * Lists the fonts of a FontLibrary, and each row previews the family's display name in its own
 * typeface. The preview size is scaled from the family's "size" style. The row at the library's
 * active index is shown selected, with its settings button visible. The row body and the settings
 * button both pass the current position and the preview TextView to the OnTextClickListener. The
 * bounds for the preview size come from dimension resources read once in the constructor.
 */
package garteto.background;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.hdsldjjf.hfskfs.R;
import garteto.text.FontFamily;
import garteto.library.FontLibrary;
import garteto.property.FloatRangeProperty;

public class FontListAdapter2 extends RecyclerView.Adapter
{
    /**
     * Null until setDataSource is called; while it is null the list is empty and clicks are
     * dropped.
     */
    private FontLibrary dataSource;
    private OnTextClickListener listener;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Pixel bounds that the preview text size is interpolated between.
     */
    private float minTextSize;
    private float maxTextSize;
    
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int n) {
        this.bindFontViewHolder((FontViewHolder)holder, n);
    }
    
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int n) {
        return this.createFontViewHolder(viewGroup, n);
    }
    
    public FontListAdapter2(final Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        final Resources resources = context.getResources();
        this.minTextSize = resources.getDimension(R.dimen.text_tool_minimum_preview_text_size);
        this.maxTextSize = resources.getDimension(R.dimen.text_tool_maximum_preview_text_size);
    }
    
    public void setDataSource(final FontLibrary dataSource) {
        // Sends no change notification; the list picks up the new library only when a refresh is
        // requested.
        this.dataSource = dataSource;
    }
    
    public void setListener(final OnTextClickListener listener) {
        this.listener = listener;
    }
    
    @Override
    public void onDetachedFromRecyclerView(final RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
    }
    
    public FontViewHolder createFontViewHolder(final ViewGroup viewGroup, final int n) {
        // The view type is ignored, and every row uses the same layout.
        final FontViewHolder fontViewHolder = new FontViewHolder(this.inflater.inflate(R.layout.item_expanded_text_list, viewGroup, false));
        fontViewHolder.content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The position is read when clicked, and -1 means the holder is no longer bound to
                // a row. Clicks are also dropped when no listener or data source is set.
                final int adapterPosition = fontViewHolder.getAdapterPosition();
                if (adapterPosition != -1 && FontListAdapter2.this.listener != null && FontListAdapter2.this.dataSource != null) {
                    FontListAdapter2.this.listener.onTextClick(adapterPosition, fontViewHolder.previewText);
                }
            }
        });
        fontViewHolder.settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                final int adapterPosition = fontViewHolder.getAdapterPosition();
                if (adapterPosition != -1 && FontListAdapter2.this.listener != null && FontListAdapter2.this.dataSource != null) {
                    // The settings button reports through the same onTextClick callback as the row
                    // body, so the listener gets the same position and preview view from either
                    // one.
                    FontListAdapter2.this.listener.onTextClick(adapterPosition, fontViewHolder.previewText);
                }
            }
        });
        return fontViewHolder;
    }
    
    public void bindFontViewHolder(final FontViewHolder fontViewHolder, final int n) {
        if (this.dataSource != null) {
            final FontFamily fontFamily = (FontFamily)this.dataSource.getFonts().get(n);
            // The "size" style is used without a null check, so every family shown here must
            // define it.
            final FloatRangeProperty floatRangeProperty = fontFamily.findStyle("size");
            fontViewHolder.previewText.setText(fontFamily.getDisplayName());
            fontViewHolder.previewText.setTypeface(fontFamily.getTypeface(this.context));
            // Unit 0 is pixels, which matches the pixel values returned by getDimension. The
            // property's interpolate between the two bounds gives the preview size.
            fontViewHolder.previewText.setTextSize(0, floatRangeProperty.interpolate(this.minTextSize, this.maxTextSize));
            // The transition name is unique per font name, so a shared-element transition can
            // target this preview.
            ViewCompat.setTransitionName(fontViewHolder.previewText, "font_preview_" + fontFamily.getName());
            // Only the active font gets the selected state and a visible settings button (0 is
            // VISIBLE, 8 is GONE).
            final boolean b = this.dataSource.getActiveIndex() == n;
            int n2;
            // n2 is 1 only for the last row; with five fonts, that is position 4.
            if (n == this.getItemCount() - 1) {
                n2 = 1;
            }
            else {
                n2 = 0;
            }
            int visibility;
            if (b) {
                visibility = 0;
            }
            else {
                visibility = 8;
            }
            fontViewHolder.settingsButton.setVisibility(visibility);
            fontViewHolder.content.setSelected(b);
            // The last row has no divider
            int visibility2;
            if (n2 == 0) {
                visibility2 = 0;
            }
            else {
                visibility2 = 8;
            }
            fontViewHolder.divider.setVisibility(visibility2);
        }
    }
    
    @Override
    public int getItemCount() {
        int size;
        if (this.dataSource != null) {
            size = this.dataSource.getFonts().size();
        }
        else {
            size = 0;
        }
        return size;
    }
    
    /**
     * Nested inside the adapter, so the adapter can read these private fields directly.
     */
    static class FontViewHolder extends RecyclerView.ViewHolder
    {
        private View content;
        private View divider;
        private TextView previewText;
        private ImageButton settingsButton;
        
        public FontViewHolder(final View view) {
            super(view);
            this.previewText = (TextView)view.findViewById(R.id.font_preview);
            this.settingsButton = (ImageButton)view.findViewById(R.id.btn_open_settings);
            this.content = view.findViewById(R.id.content);
            this.divider = view.findViewById(R.id.divider);
        }
    }
}
