/*
 * Adapts a list of strings for a spinner-style widget. The collapsed view always shows the
 * selected label, while drop-down rows use one layout for the selected position and another for
 * every other row.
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

public class StringListAdapter extends BaseAdapter {
    private Context context;
    private int layoutId;
    private List<String> items;
    private int selectedPosition;
    private int secondaryDropDownLayout = -1;
    private int primaryDropDownLayout = -1;

    public Object getItem(int position) {
        return getLabel(position);
    }

    public StringListAdapter(Context context, List<String> items, int layoutId, int primary, int secondary) {
        this.context = context;
        // Copies the caller's list, so later changes to it are not seen here.
        this.items = new ArrayList<>(items);
        this.layoutId = layoutId;
        this.secondaryDropDownLayout = secondary;
        this.primaryDropDownLayout = primary;
    }

    public int getCount() {
        return items.size();
    }

    public String getLabel(int position) {
        return items.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Shows the label at selectedPosition whatever position is asked for, so the collapsed view
     * follows setSelectedPosition.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(this.layoutId, parent, false);
        }
        TextView tvLabel = (TextView) convertView.findViewById(R.id.label);
        tvLabel.setText(items.get(selectedPosition));
        return convertView;
    }

    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // The tag records the view type used when the view was inflated. A recycled view is reused
        // only when that type matches, otherwise the matching layout is inflated.
        if (convertView == null || ((Integer) convertView.getTag()).intValue() != getItemViewType(position)) {
            if (getItemViewType(position) == 1) {
                convertView = LayoutInflater.from(context).inflate(primaryDropDownLayout, parent, false);
                convertView.setTag(1);
            } else {
                convertView = LayoutInflater.from(context).inflate(secondaryDropDownLayout, parent, false);
                convertView.setTag(2);
            }
        }

        TextView tvLabel = (TextView) convertView.findViewById(R.id.label);
        tvLabel.setText(getLabel(position));
        return convertView;
    }

    /**
     * Type 1 marks the selected row and type 2 every other row.
     */
    public int getItemViewType(int position) {
        if (position == selectedPosition) {
            return 1;
        } else {
            return 2;
        }
    }


    public List<String> getItems() {
        return items;
    }

    /**
     * Does not notify observers, so the change shows the next time the views are fetched.
     */
    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
    }
}
