/*
 * Connects ItemTouchHelper to the palette group list. A long press starts a drag, each move is
 * passed to the adapter, and the card's elevation and swipe layout are updated when a drag starts
 * and ends. The first row stays fixed in place.
 */
package com.renlenex.color_picker_lib.util;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import garteto.picker.PaletteGroupsFragment.PaletteGroupAdapter;
import garteto.picker.PaletteGroupsFragment.PaletteGroupViewHolder;

public class PaletteTouchCallback extends ItemTouchHelper.Callback {

    private final PaletteGroupAdapter adapter;

    public PaletteTouchCallback(PaletteGroupAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Returning no flags means the helper neither drags nor swipes this row.
        if(viewHolder.getAdapterPosition() == 0)
            return 0; //the first item is not draggable
        final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        // A LEFT swipe flag is declared, but because isItemViewSwipeEnabled returns false, touch
        // swipes never start, and onSwiped does nothing.
        return makeMovementFlags(dragFlags, ItemTouchHelper.LEFT);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Rows of different view types never change places, so a drag only reorders rows of the
        // same type.
        if (viewHolder.getItemViewType() != target.getItemViewType()) {
            // old and new types doesn't match
            // do not allow the move
            return false;
        }
        // Returning true tells the helper the move was applied, so it keeps tracking the dragged
        // row at its new position.
        adapter.moveGroup(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }



    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        //No swipe action, just return
    }
    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // The casts assume every draggable row is a PaletteGroupViewHolder.
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
            adapter.resetCardElevation((PaletteGroupViewHolder) viewHolder);
            adapter.openSwipeLayout((PaletteGroupViewHolder) viewHolder);
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Runs when the drag interaction ends, giving the card back the elevation changed by
        // resetCardElevation.
        adapter.setDefaultCardElevation((PaletteGroupViewHolder) viewHolder);
    }
}
