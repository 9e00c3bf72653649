/*
 * Shows one palette from a PaletteStore as a fixed, non-scrolling grid of circle swatches, where a
 * stored 0 marks an empty slot drawn in a default color. onViewCreated reads the arguments, picks
 * the palette id (falling back to the last-selected id in preferences), loads its color list, and
 * hands that same list to the adapter. Tapping an empty slot fills it with ColorData's current
 * color and saves it; taps and long-presses on filled slots go to the PaletteListener.
 * clearColorAt, refreshPalette and savePalette rely on onViewCreated having created the adapter
 * and store.
 */
package garteto.picker;

import android.graphics.Rect;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renlenex.color_picker_lib.colorpicker.CircleColorView;
import com.renlenex.color_picker_lib.colorpicker.ColorData;
import com.renlenex.color_picker_lib.util.PaletteStore;

import java.util.ArrayList;
import java.util.List;

import garteto.resources.R;

public class PaletteFragment extends Fragment {

    private PaletteAdapter paletteAdapter;
    /**
     * The list from the store is shared with the adapter, so changes made through either are
     * visible to both.
     */
    private List<Integer> colors = new ArrayList<>();

    private String paletteId;
    private String storageKey;

    private ColorData colorPicker;

    private PaletteStore paletteStore;

    private PaletteListener paletteListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.palette_group, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        readArguments();
        setupRecycler(view);
    }

    private void setupRecycler(View view) {

        // A store passed in through setPaletteStore is used as is; otherwise one is built from the
        // storage key in the arguments.
        if(paletteStore == null) {
            paletteStore = new PaletteStore(getActivity(), storageKey);
        }

        // Without an id, or when the store's isIdAvailable returns true for the current id, the id
        // comes from the "lastSelectedPaletteID" preference, defaulting to the store's first
        // palette id.
        if(paletteId==null || paletteStore.isIdAvailable(paletteId)){

            paletteId = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getString("lastSelectedPaletteID", paletteStore.getFirstPaletteId());
        }

        colors=paletteStore.getPaletteColors(paletteId);

        RecyclerView recyclerView=(RecyclerView)view.findViewById(R.id.palette_recycler_view);

        paletteAdapter = new PaletteAdapter(colors);

        // The span count comes from the store's getMinColors, and vertical scrolling is turned off
        // so the grid never scrolls by itself.
        GridLayoutManager gridLayoutManager=new GridLayoutManager(getActivity(), paletteStore.
            getMinColors()){
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };

        recyclerView.setLayoutManager(gridLayoutManager);

        ItemSpacingDecoration itemSpacingDecoration = new ItemSpacingDecoration(
            (int)(getActivity().getResources().getDimension(R.dimen.palette_group_list_margin))
        );

        recyclerView.addItemDecoration(itemSpacingDecoration);
        recyclerView.setAdapter(paletteAdapter);
        recyclerView.setNestedScrollingEnabled(false);

    }

    public void setPaletteStore(PaletteStore paletteStore) {
        this.paletteStore = paletteStore;
    }

    private void readArguments() {
        Bundle args = getArguments();
        if(args != null) {
            // The current field is the default, so an id set through setPaletteId before the view
            // exists survives when the arguments lack "paletteID".
            paletteId = args.getString("paletteID", paletteId);
            storageKey = args.getString(PaletteStore.paletteFilePath);

        }
    }

    /**
     * Writes the in-memory list back under the current id and persists it.
     */
    public void savePalette() {
        paletteStore.updatePaletteColors(paletteId, colors);
        paletteStore.save();
    }

    public void setPaletteListener(PaletteListener paletteListener) {
        this.paletteListener = paletteListener;
    }

    public void setColorPicker(ColorData colorPicker) {
        this.colorPicker=colorPicker;
    }

    /**
     * Before the view exists this only records the id. Afterwards it reloads that palette's colors
     * and points the adapter at the new list.
     */
    public void setPaletteId(String paletteId) {
        this.paletteId = paletteId;

        if(paletteAdapter != null && getActivity() != null) {
            colors = paletteStore.getPaletteColors(paletteId);
            paletteAdapter.setColors(colors);
            paletteAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Zero marks the slot empty; this does not save, so callers such as onRemoveDrag call
     * savePalette afterwards.
     */
    public void clearColorAt(int i){
        colors.set(i,0);
        paletteAdapter.notifyDataSetChanged();
    }

    public int getSelectedColor() {
        return colorPicker.getColor();
    }

    public void refreshPalette() {
        paletteAdapter.notifyDataSetChanged();
    }

    public interface PaletteListener {

        void onColorClick(View colorView, int color);

        void onColorLongClick(View colorView,int color,int clipped);
    }


    public class PaletteAdapter extends RecyclerView.Adapter<ColorViewHolder> {
        List<Integer> colors;

        public PaletteAdapter(List<Integer> colors) {
            this.colors = colors;
        }

        public void setColors(List<Integer> colors) {
            this.colors = colors;
        }

        @Override
        public ColorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ColorViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.palette_item, parent, false));
        }

        @Override
        public void onBindViewHolder(final ColorViewHolder holder, int position) {

            // The position is captured at bind time and reused by both click listeners below.
            final int adapterPosition = holder.getAdapterPosition();

            if(adapterPosition < colors.size()) {

                // Empty (0) slots are drawn in the default circle color instead of transparent
                // black.
                int color=colors.get(adapterPosition)==0 ?
                    getResources().getColor(R.color.circle_default_color) :
                    colors.get(adapterPosition);

                holder.colorView.setColorSolid(color);
            }

            holder.colorView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // An empty slot is filled with ColorData's current color, redrawn and saved
                    // right away. A filled slot is passed to the listener unchanged.
                    if (colors.isEmpty() || (colors.get(adapterPosition) == 0)){
                        colors.set(adapterPosition, getSelectedColor());
                        holder.colorView.setColorSolid(getSelectedColor());

                        paletteStore.updatePaletteColors(paletteId, PaletteFragment.this.colors);
                        paletteStore.save();
                    }
                    else if(!colors.isEmpty() && paletteListener != null) {
                        paletteListener.onColorClick(holder.colorView, colors.get(adapterPosition));
                    }
                }
            });
            holder.colorView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // Only filled slots start a drag. The long-press is always consumed, so an
                    // empty slot does not also fire a click.
                    if(!colors.isEmpty()) {
                        if (PaletteFragment.this.colors.get(adapterPosition) != 0) {
                            if (paletteListener != null) {
                                paletteListener.onColorLongClick(holder.colorView, colors.get(adapterPosition),adapterPosition);
                                notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                }
            });
        }

        @Override
        public int getItemCount() {
            return colors.size();
        }
    }

    public class ColorViewHolder extends RecyclerView.ViewHolder {
        CircleColorView colorView;

        public ColorViewHolder(View itemView) {
            super(itemView);
            colorView = (CircleColorView)itemView.findViewById(R.id.palette_item);
        }
    }

    /**
     * Gives every item the same bottom gap and no spacing on other sides, which sets the vertical
     * distance between grid rows.
     */
    public class ItemSpacingDecoration extends RecyclerView.ItemDecoration {
        int bottomSpacing;

        public ItemSpacingDecoration(int bottomSpacing) {
            this.bottomSpacing = bottomSpacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            outRect.set(0, 0, 0, bottomSpacing);
        }
    }
}
