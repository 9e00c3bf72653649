/*
 * Drives long-press drag and sideways swipe for a RecyclerView through ItemTouchHelper and reports
 * to a ValueListener. Each drag step goes to onPositionChanged, the move from the first source to
 * the last target goes to onRangeChanged when the gesture ends, and a swipe goes to
 * onValueChanged. Position 0 never moves. Nothing moves when the adapter has two items or fewer,
 * or when canHandle is false.
 */
package garteto.drawui;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

public class ReorderTouchCallback extends ItemTouchHelper.Callback {

    private int fromPosition = RecyclerView.NO_POSITION;
    private int toPosition = RecyclerView.NO_POSITION;
    private int lockPosition;
    private boolean isLocked;

    private ValueListener callback;

    public ReorderTouchCallback(ValueListener callback) {
        this.callback = callback;
    }

    /**
     * Movement is granted only when position equals lockPosition, which an earlier call recorded.
     * An unlocked call records its position and locks, and the next call unlocks. Example: the
     * first call for position 3 returns no flags and records 3; a following call for 3 returns
     * drag and swipe flags.
     */
    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        int firstPosition = 0;
        int actualItemCount = recyclerView.getAdapter().getItemCount();
        int position = viewHolder.getAdapterPosition();
        boolean canDrag = position > firstPosition && actualItemCount > 2 && callback.canHandle() &&
                lockPosition == position;
        boolean canSwipe = position > firstPosition && actualItemCount > 2 && callback.canHandle() &&
                lockPosition == position;

        if (!isLocked && actualItemCount > 2 && callback.canHandle()) {
            isLocked = true;
            lockPosition = position;
        } else {
            isLocked = false;
        }
        int dragFlags = canDrag ? ItemTouchHelper.UP | ItemTouchHelper.DOWN : 0;
        int swipeFlags = canSwipe ? ItemTouchHelper.START | ItemTouchHelper.END : 0;
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }

    /**
     * Returns false, so ItemTouchHelper does not treat the move as done. fromPosition keeps the
     * gesture's first source, while toPosition follows the latest target.
     */
    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                          RecyclerView.ViewHolder target) {
        isLocked = false;
        int position = viewHolder.getAdapterPosition();
        int targetPosition = target.getAdapterPosition();
        if (fromPosition == RecyclerView.NO_POSITION) {
            fromPosition = position;
        }
        toPosition = targetPosition;
        callback.onPositionChanged(position, targetPosition);
        return false;
    }

    /**
     * Returning 0 turns off auto-scroll when an item is dragged past the list's edge.
     */
    @Override
    public int interpolateOutOfBoundsScroll(RecyclerView recyclerView, int viewSize, int viewSizeOutOfBounds,
                                            int totalSize, long msSinceStartScroll) {
        return 0;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder holder, int direction) {
        isLocked = false;
        callback.onValueChanged(holder.getAdapterPosition());
    }

    /**
     * Runs when a gesture ends. It reports the range only if a drag step happened, then resets all
     * state for the next gesture.
     */
    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        if (fromPosition != RecyclerView.NO_POSITION && toPosition != RecyclerView.NO_POSITION) {
            callback.onRangeChanged(fromPosition, toPosition);
        }
        fromPosition = RecyclerView.NO_POSITION;
        toPosition = RecyclerView.NO_POSITION;
        isLocked = false;
    }

}
