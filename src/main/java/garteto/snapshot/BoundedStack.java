/*
 * Keeps a linear undo/redo list of at most capacity items. position marks the current item, every
 * item after it can be redone, and size() counts only the items up to position. push drops the
 * redo tail and, once past capacity, the oldest item. undo and redo move position and return the
 * new current item.
 */
package garteto.snapshot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EmptyStackException;
import java.util.List;

public class BoundedStack<T> {

    private final int capacity;
    private final List<T> items;
    /**
     * Index of the current item, with -1 meaning there is no current item. Items at higher indexes
     * form the redo tail.
     */
    private int position;

    public BoundedStack(int capacity) {
        this.capacity = capacity;
        items = new ArrayList<>(capacity);
        position = -1;
    }

    /**
     * @return the removed items
     */
    public List<T> push(T item) {
        List<T> removedElements = new ArrayList<>();

        // No increment is needed: each remove shifts the next item down to index i, so the loop
        // drains everything after position.
        for (int i = position + 1; i < items.size(); ) {
            removedElements.add(items.remove(i));
        }
        items.add(item);
        position++;

        // Example with capacity 11: at position 10 a push makes position 11 and size 12, so index
        // 0 is dropped and position returns to 10.
        if (size() > capacity) {
            T removedItem = items.remove(0);
            position--;
            removedElements = Collections.singletonList(removedItem);
        }
        return removedElements;
    }

    /**
     * Items stay in the list. The next push removes them all, because it truncates from index 0.
     */
    public void reset() {
        position = -1;
    }

    public void remove(T object) {
        int index = items.indexOf(object);
        if (index >= 0) {
            items.remove(index);
            // Removing an item at or before position shifts the current item down one index.
            if (index <= position) {
                position--;
            }
        }
    }

    public T undo() {
        // Position 0 is the floor, so the first item can never be undone.
        if (position < 1) {
            throw new EmptyStackException();
        }
        return items.get(--position);
    }

    public T redo() {
        if (position == (items.size() - 1)) {
            throw new RuntimeException("No more saved items to restore");
        }
        return items.get(++position);
    }

    public boolean canUndo() {
        return position > 0;
    }

    public boolean canRedo() {
        return position >= 0 && position < items.size() - 1;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int pos) {
        position = pos;
    }

    public T peek() {
        if (position < 0) {
            throw new EmptyStackException();
        }
        return items.get(position);
    }

    public int size() {
        return position + 1;
    }

    public boolean isEmpty() {
        return size() == 0;
    }

    public int countRedoable() {
        return items.size() - position - 1;
    }

    public List<T> getItems() {
        return Collections.unmodifiableList(items);
    }
}
