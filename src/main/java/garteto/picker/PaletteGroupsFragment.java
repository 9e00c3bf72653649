/*
 * Shows the saved colour palettes as a swipeable, draggable card list whose first row adds a new
 * palette, and whose other rows each show one palette's colour grid and title. The host must call
 * setPaletteManager before the view is created, because the adapter reads its palettes on
 * construction; the close and change listeners receive selection and edit events. Row adapter
 * position is always palette index plus one, and every edit is applied to both the store and the
 * adapter's list. The rename target index survives recreation through the saved state, and the
 * store is saved when the view is destroyed.
 */
package garteto.picker;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.renlenex.color_picker_lib.colorpicker.CircleColorView;
import com.renlenex.color_picker_lib.util.AnimatorUtils;
import com.renlenex.color_picker_lib.util.PaletteStore;
import com.renlenex.color_picker_lib.util.PaletteTouchCallback;
import com.renlenex.color_picker_lib.util.SwipeRevealLayout;
import com.renlenex.color_picker_lib.util.SwipeStateManager;
import garteto.resources.R;
import garteto.dialog.RenameDialogFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class PaletteGroupsFragment extends Fragment {

    /**
     * Receives dismissal and palette-selection events; it is dereferenced without a null check, so
     * it must be set before the user can tap.
     */
    private ColorPickerFragment.PaletteSelectionListener closeListener;

    /**
     * Optional; every use checks for null before calling it.
     */
    private ColorPickerFragment.PaletteCallback changeListener;

    /**
     * Set from outside through setPaletteManager; read during view setup and again in
     * onDestroyView.
     */
    private PaletteStore paletteManager;

    /**
     * Id of the highlighted palette, read from the "paletteID" argument; it stays null when no
     * arguments were supplied. Deleting the selected palette moves it to the previous palette.
     */
    private String selectedPaletteId;

    private LinearLayoutManager layoutManager;

    /**
     * Palette index of the palette last opened for renaming, kept across recreation so a restored
     * rename dialog edits the same palette.
     */
    private int selectedPosition;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_palette_groups, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState != null) {
            // Restores the rename index before setupRecyclerView passes it to prepareRenameDialog.
            selectedPosition = savedInstanceState.getInt("paletteSelectedPosition");
        }
        loadSelectedPalette();
        setupRecyclerView(view);
        view.findViewById(R.id.close_palette_group_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeListener.onPaletteDismissed();
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Persists all edits made in this list (adds, deletes, copies, renames, moves) when the
        // view goes away.
        paletteManager.save();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the same key that onViewCreated reads.
        outState.putInt("paletteSelectedPosition", selectedPosition);
    }

    public void setPaletteManager(PaletteStore paletteManager) {
        this.paletteManager = paletteManager;
    }

    public void setCloseListener(ColorPickerFragment.PaletteSelectionListener listener) {
        this.closeListener = listener;
    }

    public void setChangeListener(ColorPickerFragment.PaletteCallback changeListener) {
        this.changeListener = changeListener;
    }

    /**
     * Must run before the adapter binds, since highlighting compares against selectedPaletteId.
     */
    private void loadSelectedPalette() {
        final Bundle arguments = getArguments();
        if (arguments != null) {
            this.selectedPaletteId = arguments.getString("paletteID");
        }
    }

    private void setupRecyclerView(View view) {
        PaletteGroupAdapter adapter = new PaletteGroupAdapter(getContext());
        final RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.palette_list_recycler_view);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setAdapter(adapter);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setLayoutManager(layoutManager);
        // Re-attaches the listener to a rename dialog the fragment manager may have restored,
        // using the saved index so its result goes to the right palette.
        adapter.prepareRenameDialog(selectedPosition);
        if (!AnimatorUtils.isLargeScreen(getResources())) {
            //scroll only if the palettes take more than the visible list height
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    // Scrolls only if the content minus one palette height still exceeds the
                    // visible height; for example a 1000px list with a 1300px range and 200px
                    // palettes gives 1100 > 1000, so it scrolls.
                    if (recyclerView.getHeight() < ((int) (recyclerView.computeVerticalScrollRange() - getResources().getDimension(R.dimen.palette_height)))) {
                        // Jumps past the add row so the first palette sits at the top.
                        layoutManager.scrollToPosition(1);
                        //scroll bounce
                        ValueAnimator valueAnimator = ValueAnimator.ofInt(0, 50);
                        valueAnimator.setDuration(300);
                        valueAnimator.setRepeatCount(1);
                        valueAnimator.setRepeatMode(ValueAnimator.REVERSE);
                        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                Integer value = (Integer) animation.getAnimatedValue();
                                layoutManager.scrollToPositionWithOffset(1, value);
                            }
                        });
                        valueAnimator.start();
                    }
                }
            });
        }
        // Drag and swipe gestures go to PaletteTouchCallback, which is given this adapter.
        ItemTouchHelper.Callback callback = new PaletteTouchCallback(adapter);

        ItemTouchHelper touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(recyclerView);
    }

    /**
     * Binds the add row at position 0 and one palette row per palette after it, and applies add,
     * delete, copy, rename and move edits to both the store and its own palette list.
     */
    public class PaletteGroupAdapter extends RecyclerView.Adapter {

        /**
         * Taken from paletteManager.getPalettes() once at construction; each later edit updates
         * this list alongside the store.
         */
        List<PaletteStore.Palette> groups;
        private Context context;
        /**
         * Remembers swipe open/closed state per palette so recycled rows don't show another
         * palette's state.
         */
        private final SwipeStateManager viewBinderHelper = new SwipeStateManager();

        /**
         * Palette index of the highlighted palette, refreshed on each bind and after moves, and
         * adjusted when the highlighted palette is removed.
         */
        private int selectedGroupIndex;
        private RenameDialogFragment renameDialog;
        private RenameDialogFragment.RenameListener renameListener;

        PaletteGroupAdapter(Context context) {
            this.context = context;
            groups = paletteManager.getPalettes();
            viewBinderHelper.setUpdatesEnabled(true);
        }

        /**
         * Reuses a dialog already tagged "renameDialog" in the child fragment manager, or creates
         * one, and gives it a listener bound to this index. The index is captured, so the dialog
         * must be re-prepared whenever a different palette is renamed.
         */
        void prepareRenameDialog(final int index) {
            renameDialog = (RenameDialogFragment) getChildFragmentManager().findFragmentByTag("renameDialog");
            if (renameDialog == null) {
                renameDialog = new RenameDialogFragment();
            }

            renameListener = new RenameDialogFragment.RenameListener() {
                @Override
                public void onRename(String name) {
                    // Renames in the store, notifies changeListener via onPaletteDuplicated with
                    // the selected id, then updates the local copy and redraws all rows.
                    paletteManager.renamePalette(index, name);

                    if (changeListener != null) {
                        changeListener.onPaletteDuplicated(selectedPaletteId);
                    }

                    groups.get(index).setTitle(name);
                    PaletteGroupAdapter.this.notifyDataSetChanged();
                }

                @Override
                public void onCancel() {
                }
            };

            renameDialog.setListener(renameListener);
        }

        public PaletteGroupViewHolder buildViewHolder(ViewGroup parent, int viewType) {
            final PaletteGroupViewHolder viewHolder;
            // View type 0 is the add row; every other type builds a palette row, matching
            // getItemViewType.
            switch (viewType) {
                case 0:
                    viewHolder = new PaletteGroupViewHolder(LayoutInflater.from(context).inflate(R.layout.fragment_palette_groups_first_item, parent, false));
                    viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            //add new palette
                            addNewPalette(viewHolder);
                        }
                    });
                    break;
                default:
                    viewHolder = new PaletteGroupViewHolder(LayoutInflater.from(context).inflate(R.layout.fragment_palette_group_item, parent, false));
                    //add circles of color
                    addColorCircles(viewHolder);
                    //configure deleteButton
                    viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            //set deletePalette button listener
                            removePalette(viewHolder);
                        }
                    });
                    viewHolder.copyButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            //set copyPalette button listener
                            duplicatePalette(viewHolder);
                        }
                    });
                    //configure title
                    viewHolder.titleView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            //show rename dialog
                            renamePalette(viewHolder);
                        }
                    });
                    //configure paletteLayout
                    viewHolder.paletteLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            //set palette button listener
                            closeListener.onPaletteSelected(groups.get(viewHolder.getAdapterPosition() - 1).getId(), true);
                        }
                    });

                    // Raises the card while the row is being slid and lowers it again once closed.
                    viewHolder.swipeLayout.setSwipeListener(new SwipeRevealLayout.TouchListener() {
                        @Override
                        public void onClosed(SwipeRevealLayout result) {
                            setDefaultCardElevation(viewHolder);
                        }

                        @Override
                        public void onSlide(SwipeRevealLayout secondaryView, float slideOffset) {
                            resetCardElevation(viewHolder);
                        }

                        @Override
                        public void onOpened(SwipeRevealLayout view) {
                        }
                    });
                    break;
            }
            return viewHolder;
        }

        /**
         * Does nothing for the add row. For palette rows it highlights the selected palette,
         * restores swipe state, sets the title and colours the circles.
         */
        public void bindGroup(final PaletteGroupViewHolder holder, int position) {
            //first item is always for adding new palette
            if (holder.getAdapterPosition() != 0) {
                //highlight selected palette
                selectedGroupIndex = paletteManager.indexOfPalette(selectedPaletteId);
                if (selectedGroupIndex == holder.getAdapterPosition() - 1) {
                    //selected palette gets accent title color and bigger elevation
                    holder.titleView.setTextColor(getResources().getColor(R.color.rename_dialog_button));
                    holder.cardView.setCardElevation(getResources().getDimension(R.dimen.palette_group_last_card_elevation));
                } else {
                    holder.titleView.setTextColor(getResources().getColor(R.color.text_color_light_grey));
                    holder.cardView.setCardElevation(getResources().getDimension(R.dimen.palette_group_card_elevation));
                }
                //save state of swipe layout
                viewBinderHelper.bindLayout(holder.swipeLayout, groups.get(holder.getAdapterPosition() - 1).toString());
                //set title
                holder.titleView.setText(groups.get(holder.getAdapterPosition() - 1).getTitle());
                //replace empty colors with the default circle color
                int colorSize = groups.get(holder.getAdapterPosition() - 1).getColors().size();
                for (int i = 0; i < colorSize; ++i) {
                    if (groups.get(holder.getAdapterPosition() - 1).getColors().get(i) == Color.TRANSPARENT) {
                        groups.get(holder.getAdapterPosition() - 1).getColors().set(i, getResources().getColor(R.color.circle_default_color));
                    }
                    ((CircleColorView) holder.gridLayout.getChildAt(i)).setColorSolid(groups.get(holder.getAdapterPosition() - 1).getColors().get(i));
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
            return buildViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindGroup((PaletteGroupViewHolder) holder, position);
        }

        @Override
        public int getItemCount() {
            // add size of groups + size of one element for adding new palette
            return groups.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            // Only position 0 is the add row; every other position uses type 1.
            return position == 0 ? 0 : 1;
        }

        /**
         * Lays out maxColors circles using getMinColors as the column count; for example 12 max
         * and 4 min gives 4 columns, a row count of 3 + 1 = 4, and 12 circles. A min of zero would
         * throw on the division.
         */
        private void addColorCircles(PaletteGroupViewHolder viewHolder) {
            int rowCount, columnsCount;
            int maxColors = paletteManager.getMaxColors();
            columnsCount = paletteManager.getMinColors();
            rowCount = maxColors / columnsCount;
            int margin = (int) (context.getResources().getDimension(R.dimen.palette_group_grid_margin));
            viewHolder.gridLayout.setColumnCount(columnsCount);
            viewHolder.gridLayout.setRowCount(rowCount + 1);
            for (int i = 0; i < maxColors; i++) {
                CircleColorView colorView = new CircleColorView(context);
                GridLayout.LayoutParams params = new GridLayout.LayoutParams();
                params.height = (int) context.getResources().getDimension(R.dimen.palette_group_circle_width);
                params.width = (int) context.getResources().getDimension(R.dimen.palette_group_circle_height);
                params.setMargins(margin, margin, margin, margin);
                params.setGravity(Gravity.CENTER);
                colorView.setLayoutParams(params);
                viewHolder.gridLayout.addView(colorView);
            }
        }

        /**
         * Only acts for the add row. It builds a palette of maxColors transparent entries with a
         * random UUID id and the default title, and inserts it at palette index 0 (adapter
         * position 1) in both the list and the store.
         */
        private void addNewPalette(PaletteGroupViewHolder viewHolder) {
            if (viewHolder.getAdapterPosition() == 0) {
                List<Integer> palette = new ArrayList<>();
                for (int i = 0; i < paletteManager.getMaxColors(); ++i) {
                    palette.add(Color.TRANSPARENT);
                }
                String uniqueID = UUID.randomUUID().toString();
                PaletteStore.Palette newPalette = paletteManager.new Palette(uniqueID, context.getResources().getString(R.string.palettes_title), palette);
                groups.add(0, newPalette);
                paletteManager.insertPalette(0, newPalette);
                this.notifyItemInserted(viewHolder.getAdapterPosition() + 1);
                // Rebinds every row from the add row onward, since all palette indices shifted by
                // one.
                notifyItemRangeChanged(viewHolder.getAdapterPosition(), this.getItemCount());
                if (changeListener != null) {
                    // Notifies changeListener via onPaletteSelected with the current selected id.
                    changeListener.onPaletteSelected(selectedPaletteId);
                }
            }
        }

        /**
         * Refuses to delete the last remaining palette. When the deleted palette is the
         * highlighted one, the selection moves to the previous palette's id and the host is told,
         * passing false.
         */
        private void removePalette(PaletteGroupViewHolder viewHolder) {
            if (groups.size() != 1) {
                if (selectedGroupIndex == viewHolder.getAdapterPosition() - 1) {
                    selectedPaletteId = paletteManager.getPreviousPaletteId(selectedGroupIndex);
                    closeListener.onPaletteSelected(selectedPaletteId, false);
                    // Deleting palette index 0 keeps the selection index at 0; otherwise it
                    // becomes one less, for example adapter position 3 (index 2) gives index 1.
                    selectedGroupIndex = (viewHolder.getAdapterPosition() - 1) == 0 ? 0 : viewHolder.getAdapterPosition() - 2;
                }
                // Both removals use the holder's position before notifyItemRemoved, so the store
                // and list drop the same index.
                paletteManager.removePalette(viewHolder.getAdapterPosition() - 1);
                groups.remove(viewHolder.getAdapterPosition() - 1);
                this.notifyItemRemoved(viewHolder.getAdapterPosition());
                // Rebinds every row so highlight and position-based lookups match the shifted
                // indices.
                this.notifyItemRangeChanged(0, this.getItemCount());
                if (changeListener != null) {
                    // Notifies changeListener via onPaletteRenamed with the selected id, which may
                    // now be the previous palette's.
                    changeListener.onPaletteRenamed(selectedPaletteId);
                }
            }
        }

        private void duplicatePalette(PaletteGroupViewHolder viewHolder) {
            // Closes the swipe of the source row and restores its elevation before the copy is
            // inserted.
            viewBinderHelper.closeLayout(groups.get(viewHolder.getAdapterPosition() - 1).toString());
            setDefaultCardElevation(viewHolder);
            String uniqueID = UUID.randomUUID().toString();
            // The copy gets a new random id but the same title and the list getColors returns.
            PaletteStore.Palette copy = paletteManager.new Palette(uniqueID,
                    groups.get(viewHolder.getAdapterPosition() - 1).getTitle(),
                    groups.get(viewHolder.getAdapterPosition() - 1).getColors());
            // Inserts at the source's palette index, so the copy takes the source's slot and the
            // source moves down one row.
            paletteManager.insertPalette(viewHolder.getAdapterPosition() - 1, copy);
            groups.add(viewHolder.getAdapterPosition() - 1, copy);
            this.notifyItemInserted(viewHolder.getAdapterPosition());
            notifyItemRangeChanged(viewHolder.getAdapterPosition(), this.getItemCount());
            if (changeListener != null) {
                // Notifies changeListener via onPaletteDeleted with the selected id.
                changeListener.onPaletteDeleted(selectedPaletteId);
            }
        }

        private void renamePalette(PaletteGroupViewHolder viewHolder) {
            // Stored in the fragment field so the target survives recreation through
            // onSaveInstanceState.
            selectedPosition = viewHolder.getAdapterPosition() - 1;
            prepareRenameDialog(selectedPosition);
            // Skips showing when the dialog is already added, which prevents stacking a second
            // one.
            if (!renameDialog.isAdded()) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("showDialogTitle", true);
                bundle.putString("dialogTitle", getResources().getString(R.string.palettes_rename));
                // Pre-fills the dialog with the title currently on screen.
                bundle.putString("changedName", viewHolder.titleView.getText().toString());
                renameDialog.setArguments(bundle);
                renameDialog.show(getChildFragmentManager(), "renameDialog");
            }
        }

        public void moveGroup(int fromPosition, int toPosition) {
            // The add row can't be moved; positions are converted to palette indices by
            // subtracting one.
            if (fromPosition != 0) {
                paletteManager.swapPalettes(fromPosition - 1, toPosition - 1);
                Collections.swap(groups, fromPosition - 1, toPosition - 1);
                // The selected palette may have moved, so its index is looked up again by id.
                selectedGroupIndex = paletteManager.indexOfPalette(selectedPaletteId);
                this.notifyItemMoved(fromPosition, toPosition);
            }
        }

        //use when start dragging view
        public void openSwipeLayout(PaletteGroupViewHolder viewHolder) {
            viewHolder.swipeLayout.open(true);
        }

        //raise card elevation while the swipe layout slides
        public void resetCardElevation(PaletteGroupViewHolder viewHolder) {
            if (viewHolder.cardView != null) {
                viewHolder.cardView.setCardElevation(getResources().getDimension(R.dimen.palette_group_last_card_elevation));
            }
        }

        //restore default card elevation unless the palette is the selected one
        public void setDefaultCardElevation(PaletteGroupViewHolder viewHolder) {
            // The selected palette keeps its raised elevation; isAdded guards the getResources
            // call, which needs the fragment attached.
            if (viewHolder.cardView != null && selectedGroupIndex != viewHolder.getAdapterPosition() - 1 && PaletteGroupsFragment.this.isAdded()) {
                viewHolder.cardView.setCardElevation(getResources().getDimension(R.dimen.palette_group_card_elevation));
            }
        }
    }

    /**
     * Holds the views of one row. For the add-row layout, ids that layout lacks leave their fields
     * null, which is why the elevation helpers check cardView.
     */
    public class PaletteGroupViewHolder extends RecyclerView.ViewHolder {
        ImageView deleteButton;
        ImageView copyButton;
        TextView titleView;
        SwipeRevealLayout swipeLayout;
        CardView cardView;
        GridLayout gridLayout;
        View paletteLayout;

        PaletteGroupViewHolder(View itemView) {
            super(itemView);

            deleteButton = (ImageView) itemView.findViewById(R.id.button_delete_palette);
            copyButton = (ImageView) itemView.findViewById(R.id.button_copy_palette);
            titleView = (TextView) itemView.findViewById(R.id.palette_title);
            swipeLayout = (SwipeRevealLayout) itemView.findViewById(R.id.swipe);
            cardView = (CardView) itemView.findViewById(R.id.palette_group_container);
            gridLayout = (GridLayout) itemView.findViewById(R.id.palette_gridlayout);
            paletteLayout = itemView.findViewById(R.id.palettes_layout);
        }
    }
}
