/*
 * Adapts a list of blend mode names for a spinner, with separate layouts for the closed preview
 * and the dropdown rows. The dropdown marks the row at selectedPosition as activated, and
 * setSelectedPosition rebinds the views so the mark moves.
 */
package garteto.background;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.hdsldjjf.hfskfs.R;

import java.util.ArrayList;
import java.util.List;

public class BlendModeAdapter extends BaseAdapter {

    private Context context;

    private int selectedPosition;

    private List<String> items;

    public BlendModeAdapter(Context context, List<String> items) {
        this.context = context;
        // The list is copied, so later changes to the caller's list do not change what the spinner
        // shows.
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
        // Ids come from the string's hashCode, so two equal names get the same id.
        return items.get(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused and only its label text is rebound.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_blend_mode_spinner_preview, parent, false);
        }

        TextView textView = (TextView) convertView.findViewById(R.id.label);
        textView.setText(getItemText(position));

        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_blend_mode_spinner_dropdown, parent, false);
        }

        TextView textView = (TextView) convertView.findViewById(R.id.label);
        textView.setText(getItemText(position));
        // selectedPosition starts at 0, so the first row is activated until setSelectedPosition is
        // called.
        textView.setActivated(position == selectedPosition);

        return convertView;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        // notifyDataSetChanged makes the spinner rebind its views so the activated state follows
        // the new position.
        notifyDataSetChanged();
    }
}
