package com.renlenex.color_picker_lib.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Keeps track of the drag state of every bound {@link SwipeRevealLayout} and, when enabled,
 * closes the other opened layouts once one of them gets opened.
 */
public class SwipeStateManager {

    /**
     * Drag states are kept per key and outlive rebinding, so a layout bound again to a key it had
     * before gets that state back. 0 marks a closed layout; 2 and 3 count as opened.
     */
    private Map<String, Integer> dragStates = Collections.synchronizedMap(new HashMap<String, Integer>());
    private Map<String, SwipeRevealLayout> layouts = Collections.synchronizedMap(new HashMap<String, SwipeRevealLayout>());
    private Set<String> lockedKeys = Collections.synchronizedSet(new HashSet<String>());

    private volatile boolean updatesEnabled = false;

    private final Object lock = new Object();

    public void bindLayout(final SwipeRevealLayout layout, final String key) {
        if (layout.shouldRequestLayout()) {
            layout.requestLayout();
        }

        //drop the layout from any key it was bound to before and bind it to the given key
        layouts.values().remove(layout);
        // This keeps each layout under at most one key, so closeOthers and closeLayout never reach
        // it through a stale key.
        layouts.put(key, layout);

        layout.abort();

        SwipeRevealLayout.DragStateListener dragStateListener = new SwipeRevealLayout.DragStateListener() {
            @Override
            public void onDragStateChanged(int state) {
                // The state is stored before closeOthers runs, so the count there already includes
                // this layout's new state.
                dragStates.put(key, state);
                if (updatesEnabled) {
                    closeOthers(key, layout);
                }
            }
        };

        layout.setDragStateChangeListener(dragStateListener);
        // A key seen for the first time starts closed. A known key is restored without animation:
        // states 0, 1 and 4 close it, any other state opens it.
        if (!dragStates.containsKey(key)) {
            dragStates.put(key, 0);
            layout.close(false);
        } else {
            int dragState = dragStates.get(key);
            boolean animate = dragState == 0 || dragState == 1 || dragState == 4;
            if (animate)
                layout.close(false);
            else
                layout.open(false);
        }
        // The lock is reapplied on every bind, since the layout may have carried a lock from its
        // previous key.
        layout.setLockDrag(lockedKeys.contains(key));
    }

    public void setUpdatesEnabled(boolean updatesEnabled) {
        this.updatesEnabled = updatesEnabled;
    }

    /**
     * mark that layout as closed, and close it if it is bound
     *
     * @param key The key of the layout to close
     */
    public void closeLayout(final String key) {
        // Holding the lock makes the state write and the close one step with respect to
        // closeOthers.
        synchronized (lock) {
            dragStates.put(key, 0);
            if (layouts.containsKey(key)) {
                layouts.get(key).close(true);
            }
        }
    }

    private void closeOthers(String key, SwipeRevealLayout notToCloseLayout) {
        synchronized (lock) {
            if (countOpenedLayouts() <= 1) {
                //if there is only one opened layout
                //either it is notToCloseLayout that we can't close or one of the closed ones
                //in either case, no change needed
                return;
            }

            // Every other key is marked closed even when no layout is bound to it now, so a later
            // bind restores it closed.
            for (Map.Entry<String, Integer> entry : dragStates.entrySet()) {
                if (!entry.getKey().equals(key))
                    entry.setValue(0);
            }
            for (SwipeRevealLayout layout : layouts.values()) {
                if (layout != notToCloseLayout)
                    layout.close(true);
            }
        }
    }

    private int countOpenedLayouts() {
        int count = 0;
        for (Integer value : dragStates.values()) {
            if (value == 2 || value == 3) {
                count++;
            }
        }
        return count;
    }
}
