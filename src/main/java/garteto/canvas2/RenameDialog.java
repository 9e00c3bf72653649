/*
 * Asks for a name in a dialog fragment whose data binding uses the fragment as view model, so the
 * layout's buttons call onButtonClick. The arguments set the initial name, an optional title, and
 * whether an empty name is allowed. The rename button passes the text to a RenameListener and the
 * negative button reports a cancel; both then close the dialog.
 */
package garteto.canvas2;

import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.hdsldjjf.hfskfs.R;

import garteto.databinding.SetNameBinding;

public class RenameDialog extends AppCompatDialogFragment
{
    private RenameListener listener;
    private SetNameBinding binding;
    
    public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
        this.binding = (SetNameBinding)DataBindingUtil.inflate(layoutInflater, R.layout.set_name, viewGroup, false);
        this.binding.setViewModel(this);
        // The OK button starts in its activated look.
        this.binding.okButton.setActivated(true);
        return this.binding.getRoot();
    }
    
    public void onViewCreated(final View view, final Bundle bundle) {
        super.onViewCreated(view, bundle);
        // The arguments are applied only after onCreateView has made the binding, because they
        // write into its views.
        this.loadArguments();
    }
    
    public void setListener(final RenameListener listener) {
        this.listener = listener;
    }
    
    private void loadArguments() {
        final Bundle arguments = this.getArguments();
        if (arguments != null) {
            final boolean showTitle = arguments.getBoolean("showDialogTitle");
            final String title = arguments.getString("dialogTitle");
            final String changedName = arguments.getString("changedName");
            // Bundle.getBoolean returns false for a missing key, so empty names are blocked unless
            // the flag is set.
            final boolean titleCanBeEmpty = arguments.getBoolean("dialogTitleCanBeEmpty");
            // The watcher is attached only when an initial name is given. Without one, the
            // button's state never follows the text.
            if (changedName != null) {
                this.binding.nameBox.setText(changedName);
                // Puts the cursor after the initial name.
                this.binding.nameBox.setSelection(changedName.length());
                this.binding.nameBox.addTextChangedListener(new TextWatcher() {
                    public void beforeTextChanged(final CharSequence text, final int start, final int count, final int after) {
                    }
                    
                    public void onTextChanged(final CharSequence text, final int start, final int before, final int count) {
                        if (!titleCanBeEmpty) {
                            // Trimming makes a whitespace-only name count as empty. The rename
                            // button is then disabled.
                            if (RenameDialog.this.binding.nameBox.getText().toString().trim().length() > 0) {
                                RenameDialog.this.binding.okButton.setEnabled(true);
                                RenameDialog.this.binding.okButton.setActivated(true);
                            }
                            else {
                                RenameDialog.this.binding.okButton.setEnabled(false);
                                RenameDialog.this.binding.okButton.setActivated(false);
                            }
                        }
                    }
                    
                    public void afterTextChanged(final Editable editable) {
                    }
                });
            }
            else {
                this.binding.nameBox.setText("");
            }
            // The title appears only when the flag is set and a title is given. Otherwise the
            // title view keeps its layout visibility.
            if (showTitle && title != null) {
                this.binding.titleText.setText(title);
                this.binding.titleText.setVisibility(0);
            }
        }
    }
    
    public void onButtonClick(final View view) {
        switch (view.getId()) {
            case R.id.negative: {
                if (this.listener != null) {
                    this.listener.onCancelled();
                }
                this.dismiss();
                break;
            }
            case R.id.rename: {
                if (this.listener != null) {
                    // Passes the text untrimmed, so " a " is reported as typed.
                    this.listener.onRenamed(this.binding.nameBox.getText().toString());
                }
                this.dismiss();
                break;
            }
            default: {
                break;
            }
        }
    }
    
    public interface RenameListener
    {
        void onRenamed(final String name);
        
        void onCancelled();
    }
}
