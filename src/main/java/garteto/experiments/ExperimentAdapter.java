/*
 * Feeds a list of experiments to an Android list view, one row per experiment. The list is swapped
 * whole through setExperiments, and getView fills each row from the experiment's display name, its
 * id and its currently selected variant. A row view handed back by the list view is reused rather
 * than inflated again, and each item id is simply its position.
 */
package garteto.experiments;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renlenex.analytics.R;

import java.util.ArrayList;
import java.util.List;

import garteto.experiment.model.Experiment2;

public class ExperimentAdapter extends BaseAdapter {

    private List<Experiment2> experiments = new ArrayList<>();
    private LayoutInflater inflater;

    public ExperimentAdapter(Context context) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public List<Experiment2> getExperiments() {
        return experiments;
    }

    public void setExperiments(List<Experiment2> experiments) {
        // Only the reference is replaced; no notifyDataSetChanged call is made here, so the list
        // view redraws only when told to.
        this.experiments = experiments;
    }

    @Override
    public int getCount() {
        return experiments.size();
    }

    @Override
    public Object getItem(int i) {
        return experiments.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = inflater.inflate(R.layout.experiment_item, viewGroup, false);
        }
        // A new holder is built on every call, and the three views are looked up again whether the
        // row was just inflated or reused.
        ViewHolder holder = new ViewHolder();
        holder.setNameView((TextView) view.findViewById(R.id.experiment_name));
        // The experiment_variant view goes into idView and experiment_id into variantView, so the
        // id text lands in experiment_id and the selected variant in experiment_variant.
        holder.setIdView((TextView) view.findViewById(R.id.experiment_variant));
        holder.setVariantView((TextView) view.findViewById(R.id.experiment_id));
        Experiment2 item = experiments.get(i);
        holder.getNameView().setText(item.getDisplayName());
        holder.getVariantView().setText(item.getId());
        // Requires the selected index to be a valid position in the variants list.
        holder.getIdView().setText(item.getVariants().get(item.getSelectedIndex()));
        return view;
    }

    /**
     * Plain container for the three row text views within a single getView call.
     */
    private class ViewHolder {
        private TextView nameView;
        private TextView variantView;
        private TextView idView;

        public TextView getNameView() {
            return nameView;
        }

        public void setNameView(TextView nameView) {
            this.nameView = nameView;
        }

        public TextView getVariantView() {
            return variantView;
        }

        public void setVariantView(TextView variantView) {
            this.variantView = variantView;
        }

        public TextView getIdView() {
            return idView;
        }

        public void setIdView(TextView idView) {
            this.idView = idView;
        }
    }
}
