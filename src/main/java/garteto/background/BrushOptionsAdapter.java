/*
 * Shows each float parameter of a ParameterGroup as a RecyclerView row with a label, a seek bar
 * and increment and decrement buttons. Rows are typed by parameter name, and the type picks the
 * seek bar's track drawable. Listeners are created once per holder. At event time they look up the
 * property at the holder's current adapter position, so a recycled holder always edits the
 * parameter it now shows. A drag writes values through ProgressCurves while the user moves and
 * commits on release, while the buttons step the rounded value by one and commit at once.
 * setDataSource has to run before view types are requested, because getItemViewType reads the
 * group without a null check.
 */
package garteto.background;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.hdsldjjf.hfskfs.R;
import com.renlenex.draw.engine.floodfill.ParameterGroup;
import garteto.drawable.BlendThumbDrawable;
import garteto.drawable.CheckerboardTrackDrawable;
import garteto.drawable.PointedTrackDrawable;
import garteto.drawui.BrushResources;
import garteto.drawui.ProgressCurves;
import garteto.property.FloatRangeProperty;

public class BrushOptionsAdapter extends RecyclerView.Adapter
{
    /**
     * Source of the rows; every parameter in it is cast to FloatRangeProperty. It is null until
     * setDataSource is called, and the list reports no items while it is null.
     */
    private ParameterGroup dataSource;
    private Context context;
    private LayoutInflater inflater;
    
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int n) {
        // The cast holds because createSeekBarHolder builds a SeekBarViewHolder for every type
        // that getItemViewType returns.
        this.bindSeekBarHolder((SeekBarViewHolder)holder, n);
    }
    
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int n) {
        return this.createSeekBarHolder(viewGroup, n);
    }
    
    public BrushOptionsAdapter(final Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }
    
    /**
     * No change notification is sent here, so the list shows the new group only after a refresh is
     * requested.
     */
    public void setDataSource(final ParameterGroup dataSource) {
        this.dataSource = dataSource;
    }
    
    public SeekBarViewHolder createSeekBarHolder(final ViewGroup viewGroup, final int n) {
        // The type comes from getItemViewType, which only yields 0, 1 or 2, so the adapter never
        // reaches the default branch that returns null.
        switch (n) {
            default: {
                return null;
            }
            case 0:
            case 1:
            case 2: {
                final SeekBarViewHolder seekBarViewHolder = new SeekBarViewHolder(this.inflater.inflate(R.layout.item_brush_options_seekbar, viewGroup, false));
                // Type 0 (tolerance) gets a pointed track and type 1 (opacity) a checkerboard
                // track; type 2 keeps the drawable from the layout.
                if (n == 0) {
                    seekBarViewHolder.seekBar.setProgressDrawable(new PointedTrackDrawable(this.context));
                }
                else if (n == 1) {
                    seekBarViewHolder.seekBar.setProgressDrawable(new CheckerboardTrackDrawable(this.context));
                }
                seekBarViewHolder.incrementButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        // The position is read at click time rather than captured, because the
                        // holder may since have been rebound to another parameter. A value of -1
                        // means the holder has no position, and the click is ignored.
                        final int adapterPosition = seekBarViewHolder.getAdapterPosition();
                        if (adapterPosition != -1) {
                            final FloatRangeProperty floatRangeProperty = (FloatRangeProperty)BrushOptionsAdapter.this.dataSource.getParameters().get(adapterPosition);
                            // Steps from the rounded value, so if getRoundedValue yields 5 the
                            // value becomes 6 whatever fraction it had. It commits at once because
                            // there is no drag to end.
                            floatRangeProperty.setValue(floatRangeProperty.getRoundedValue() + 1.0f);
                            floatRangeProperty.commit();
                        }
                    }
                });
                seekBarViewHolder.decrementButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        final int adapterPosition = seekBarViewHolder.getAdapterPosition();
                        if (adapterPosition != -1) {
                            final FloatRangeProperty floatRangeProperty = (FloatRangeProperty)BrushOptionsAdapter.this.dataSource.getParameters().get(adapterPosition);
                            // Mirror of the increment handler: it steps down by one from the
                            // rounded value and commits immediately.
                            floatRangeProperty.setValue(floatRangeProperty.getRoundedValue() - 1.0f);
                            floatRangeProperty.commit();
                        }
                    }
                });
                // One thumb per holder, captured by the change listener below so it can be updated
                // without a lookup.
                final BlendThumbDrawable blendThumbDrawable = new BlendThumbDrawable(this.context);
                seekBarViewHolder.seekBar.setThumb(blendThumbDrawable);
                seekBarViewHolder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(final SeekBar seekBar, final int n, final boolean b) {
                        // The blend follows the raw progress fraction, e.g. progress 25 of max 100
                        // gives 0.25. It runs for programmatic changes too, so binding also
                        // refreshes the thumb.
                        blendThumbDrawable.setBlendFraction((float)seekBar.getProgress() / seekBar.getMax());
                        final int adapterPosition = seekBarViewHolder.getAdapterPosition();
                        if (adapterPosition != -1) {
                            final FloatRangeProperty floatRangeProperty = (FloatRangeProperty)BrushOptionsAdapter.this.dataSource.getParameters().get(adapterPosition);
                            // Only user-driven changes are written back to the property
                            if (b) {
                                // Maps the seek bar position back into the property without
                                // committing. The commit waits for onStopTrackingTouch, so one
                                // drag makes many updates but only one commit.
                                ProgressCurves.setLinearValue(seekBar, floatRangeProperty);
                            }
                        }
                    }
                    
                    @Override
                    public void onStartTrackingTouch(final SeekBar seekBar) {
                    }
                    
                    @Override
                    public void onStopTrackingTouch(final SeekBar seekBar) {
                        // Commits once when the finger lifts, again resolving the parameter by
                        // current position.
                        final int adapterPosition = seekBarViewHolder.getAdapterPosition();
                        if (adapterPosition != -1) {
                            ((FloatRangeProperty)BrushOptionsAdapter.this.dataSource.getParameters().get(adapterPosition)).commit();
                        }
                    }
                });
                return seekBarViewHolder;
            }
        }
    }
    
    public void bindSeekBarHolder(final SeekBarViewHolder seekBarViewHolder, final int n) {
        // Positions past the group's size are skipped, which leaves the holder's previous contents
        // in place.
        if (n < this.dataSource.getParameters().size()) {
            final FloatRangeProperty floatRangeProperty = (FloatRangeProperty)this.dataSource.getParameters().get(n);
            // Setting the progress here fires onProgressChanged with fromUser false, which updates
            // the thumb but writes nothing back to the property.
            ProgressCurves.setLinearProgress(seekBarViewHolder.seekBar, floatRangeProperty);
            seekBarViewHolder.label.setText(BrushResources.getBrushSettingLabel(this.context, floatRangeProperty));
            // The transition name is unique per parameter name, so a shared-element transition can
            // find this seek bar.
            ViewCompat.setTransitionName(seekBarViewHolder.seekBar, "seekBar_" + floatRangeProperty.name);
        }
    }
    
    @Override
    public int getItemCount() {
        int size;
        if (this.dataSource != null) {
            size = this.dataSource.getParameters().size();
        }
        else {
            size = 0;
        }
        return size;
    }
    
    @Override
    public long getItemId(final int n) {
        long n2;
        if (this.dataSource != null) {
            // The id is the parameter name's hash widened to long, so ids follow the parameter
            // rather than its position.
            n2 = ((FloatRangeProperty)this.dataSource.getParameters().get(n)).name.hashCode();
        }
        else {
            n2 = n;
        }
        return n2;
    }
    
    // 0: tolerance, 1: opacity, 2: any other parameter
    @Override
    public int getItemViewType(final int n) {
        // Names are matched as exact strings, so any name other than these two falls to type 2.
        switch (((FloatRangeProperty)this.dataSource.getParameters().get(n)).name) {
            default: {
                return 2;
            }
            case "opacity": {
                return 1;
            }
            case "tolerance": {
                return 0;
            }
        }
    }
    
    public static class SeekBarViewHolder extends RecyclerView.ViewHolder
    {
        ImageButton decrementButton;
        ImageButton incrementButton;
        TextView label;
        public SeekBar seekBar;
        
        public SeekBarViewHolder(final View view) {
            super(view);
            // Child views are looked up once here and reused on every later bind of this holder.
            this.seekBar = (SeekBar)view.findViewById(R.id.seekBar);
            this.incrementButton = (ImageButton)view.findViewById(R.id.btn_increment);
            this.decrementButton = (ImageButton)view.findViewById(R.id.btn_decrement);
            this.label = (TextView)view.findViewById(R.id.label);
        }
    }
}
