/*
 * Shows a dialog with a text box, an optional title and two buttons, and reports the outcome
 * through a RenameListener. onViewCreated finds the views, fills them from the fragment arguments,
 * then wires the buttons. The rename button passes the box text to onRename and the negative
 * button calls onCancel. Both buttons dismiss the dialog even when no listener is set. The
 * listener is held only in a field set by setListener, not in the arguments, so it must be set
 * before the user clicks for the result to be delivered.
 */
package garteto.dialog;

import android.os.Bundle;
import android.support.v7.app.AppCompatDialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import garteto.resources.AppResources;

public class RenameDialogFragment extends AppCompatDialogFragment {

    private RenameListener listener;
    private EditText nameBox;
    private View renameButton;
    private TextView titleText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(AppResources.layout.set_name_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        renameButton = view.findViewById(AppResources.id.rename);
        nameBox = (EditText) view.findViewById(AppResources.id.name_box);
        titleText = (TextView) view.findViewById(AppResources.id.title_text);
        // Must run after the three lookups above, because it writes to nameBox and titleText and
        // its text watcher toggles renameButton.
        applyArguments();
        renameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The text is sent untrimmed, so leading or trailing spaces reach the listener
                    // as typed.
                    listener.onRename(nameBox.getText().toString());
                }
                dismiss();
            }
        });
        View view_close = view.findViewById(AppResources.id.negative);
        view_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCancel();
                }
                dismiss();
            }
        });
    }

    public void setListener(RenameListener listener) {
        this.listener = listener;
    }

    /**
     * Missing boolean keys read as false and missing string keys as null, so by default the title
     * stays hidden and empty names are not allowed. Without any arguments, the views keep their
     * layout state.
     */
    private void applyArguments() {
        Bundle arguments = getArguments();
        if (arguments != null) {
            boolean showDialogTitle = arguments.getBoolean("showDialogTitle");
            String dialogTitle = arguments.getString("dialogTitle");
            String changedName = arguments.getString("changedName");
            final boolean dialogTitleCanBeEmpty = arguments.getBoolean("dialogTitleCanBeEmpty");
            // The box is prefilled with the cursor at the end only when changedName is present.
            // The watcher is added after setText, so the prefill does not fire it, and the button
            // keeps its layout state until the first edit.
            if (changedName != null) {
                nameBox.setText(changedName);
                nameBox.setSelection(changedName.length());
                nameBox.addTextChangedListener(new TextWatcher() {

                    public void afterTextChanged(Editable s) {
                    }

                    public void beforeTextChanged(CharSequence s, int start,
                                                  int count, int after) {
                    }

                    public void onTextChanged(CharSequence s, int start,
                                              int before, int count) {
                        // Text of only whitespace, such as "  ", trims to length 0 and disables
                        // the button. Any other character enables it again. When empty names are
                        // allowed, the button is never toggled here.
                        if (!dialogTitleCanBeEmpty) {
                            String trimmed = nameBox.getText().toString().trim();
                            if (trimmed.length() > 0) {
                                renameButton.setEnabled(true);
                                renameButton.setActivated(true);
                            } else {
                                renameButton.setEnabled(false);
                                renameButton.setActivated(false);
                            }
                        }
                    }
                });
            } else {
                // With no changedName, the watcher is never installed, so the rename button is not
                // disabled for empty text.
                nameBox.setText("");
            }
            // The title needs both the flag and a non-null string; otherwise titleText keeps
            // whatever visibility the layout gives it.
            if (showDialogTitle && dialogTitle != null) {
                titleText.setText(dialogTitle);
                titleText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * onRename receives the box text when the rename button is pressed; onCancel is called from
     * the negative button.
     */
    public interface RenameListener {
        void onRename(String newName);

        void onCancel();
    }
}
