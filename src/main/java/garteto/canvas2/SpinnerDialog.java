/*
 * Shows an indeterminate progress spinner drawn by SpinnerDrawable, and records whether the dialog
 * is attached to a window and whether it may be dismissed. MinDisplayDialog reads canDismiss
 * before its delayed dismiss.
 */
package garteto.canvas2;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialog;
import android.widget.ProgressBar;

import com.hdsldjjf.hfskfs.R;

import garteto.drawable.SpinnerDrawable;

public class SpinnerDialog extends AppCompatDialog
{
    /**
     * False until setCanDismiss(true) is called.
     */
    boolean canDismiss;
    boolean attached;
    
    public SpinnerDialog(final Context context, final int theme) {
        super(context, theme);
    }
    
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        this.attached = true;
    }
    
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        this.attached = false;
    }
    
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        // The layout is set here, so the progress bar exists only after onCreate has run.
        this.setContentView(R.layout.progress_dialog);
        ((ProgressBar)this.findViewById(R.id.progress_bar)).setIndeterminateDrawable(new SpinnerDrawable(this.getContext().getResources()));
    }
    
    public void setCanDismiss(final boolean canDismiss) {
        this.canDismiss = canDismiss;
    }
    
    public boolean isAttached() {
        return this.attached;
    }
}
