/*
 * Shows a progress bar with a title and a cancel button in a dialog that back presses and outside
 * touches do not close. The arguments set the maximum progress, the title text and whether cancel
 * starts disabled. Callers then move the bar through incrementProgress, setProgress and
 * setMaxProgress, and the cancel button reports to a CancelListener. The views are assigned in
 * onViewCreated, so these setters need the view to exist.
 */
package garteto.canvas2;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.hdsldjjf.hfskfs.R;

public class GenerationProgressDialog extends DialogFragment
{
    CancelListener listener;
    ProgressBar progressBar;
    TextView titleText;
    Button cancelButton;
    /**
     * Set from the arguments, or 10 without them. setMaxProgress changes only the bar, so
     * getMaxProgress keeps returning this value.
     */
    int maxProgress;
    
    public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
        return layoutInflater.inflate(R.layout.generation_dialog, viewGroup, false);
    }
    
    public void onViewCreated(final View view, final Bundle bundle) {
        boolean enabled = false;
        super.onViewCreated(view, bundle);
        this.maxProgress = 10;
        this.setCancelable(false);
        final Bundle arguments = this.getArguments();
        String title;
        boolean blockCancel;
        if (arguments != null) {
            // Bundle.getInt returns 0 for a missing key. So arguments without
            // "generationProgressMax" give a maximum of 0, not 10.
            this.maxProgress = arguments.getInt("generationProgressMax");
            title = arguments.getString("generationType");
            blockCancel = arguments.getBoolean("blockCancelWhenShow");
        }
        else {
            blockCancel = false;
            title = "";
        }
        this.progressBar = (ProgressBar)view.findViewById(R.id.generation_progress);
        this.titleText = (TextView)view.findViewById(R.id.generation_dialog_title);
        this.cancelButton = (Button)view.findViewById(R.id.generation_cancel);
        final Button cancelButton = this.cancelButton;
        if (!blockCancel) {
            enabled = true;
        }
        cancelButton.setEnabled(enabled);
        this.titleText.setText(title);
        this.progressBar.setMax(this.maxProgress);
        // Feature 1 is Window.FEATURE_NO_TITLE.
        this.getDialog().requestWindowFeature(1);
        this.cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                // There is no null check, so setListener must be called before the user can press
                // cancel.
                GenerationProgressDialog.this.listener.onCancel();
            }
        });
    }
    
    /**
     * Hiding resets the bar to zero, so the next showing starts empty.
     */
    public void onHiddenChanged(final boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            this.progressBar.setProgress(0);
        }
    }
    
    public void setMaxProgress(final int max) {
        this.progressBar.setMax(max);
    }
    
    public void incrementProgress() {
        // Adds one step. ProgressBar clamps the value at its maximum.
        this.progressBar.setProgress(this.progressBar.getProgress() + 1);
    }
    
    public void setCancelEnabled(final boolean enabled) {
        this.cancelButton.setEnabled(enabled);
    }
    
    public int getProgress() {
        return this.progressBar.getProgress();
    }
    
    public void setProgress(final int progress) {
        this.progressBar.setProgress(progress);
    }
    
    public void setListener(final CancelListener listener) {
        this.listener = listener;
    }
    
    public int getMaxProgress() {
        return this.maxProgress;
    }
    
    public void setDialogTitle(final String text) {
        this.titleText.setText(text);
    }
    
    public ProgressBar getProgressBar() {
        return this.progressBar;
    }
    
    public interface CancelListener
    {
        void onCancel();
    }
}
