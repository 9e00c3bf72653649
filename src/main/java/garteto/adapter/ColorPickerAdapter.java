/*
 * Supplies a list of strings to an Android list widget as single text rows, with one row
 * highlighted through the view's activated state. The constructor copies the given list, and both
 * getItem and getItemText read from that copy by position. getView inflates a new row on every
 * call, ignoring convertView, and marks it activated when its position equals the value last
 * passed to setSelectedPosition.
 */
package garteto.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import garteto.resources.AppResources;

public class ColorPickerAdapter extends BaseAdapter {
    private Context context;

    private List<String> items;
    /**
     * Starts at 0, so the first row is drawn activated until setSelectedPosition is called;
     * changing it affects only rows built by later getView calls.
     */
    private int selectedPosition;

    public ColorPickerAdapter(Context context, List<String> items) {
        this.context = context;
        // Copying into a new ArrayList means later changes to the caller's list do not alter the
        // rows or the count.
        this.items = new ArrayList<>(items);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getItemText(position);
    }

    public String getItemText(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View popup_item_view = LayoutInflater.from(context).inflate(AppResources.layout.popup_color_picker_item, parent, false);
        popup_item_view.setActivated(position == selectedPosition);
        ((TextView) popup_item_view).setText(items.get(position));
        return popup_item_view;
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }
}
