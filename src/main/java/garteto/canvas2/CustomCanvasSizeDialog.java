/*
 * Shows a dialog that asks for a canvas width and height, checks them against a 128-pixel minimum
 * and limits taken from the screen size, and passes a valid pair to a CustomSizeListener. The
 * starting values come from saved instance state, a size given through setDefaultSize, or a stored
 * preference that falls back to the display's pixel size, and onStart writes them into the two
 * fields. Edits in either field run isValidSize through one shared TextWatcher. OK stores the
 * typed pair as the next default and then validates it before calling the listener. Focus on a
 * field swaps widthKey and heightKey, which changes the wording and limit of the area error.
 */
package garteto.canvas2;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.hdsldjjf.hfskfs.R;
import com.renlenex.draw.util.FileUtils2;
import com.renlenex.draw.util.Size;

import garteto.drawui.PreferenceUtils;

public class CustomCanvasSizeDialog extends DialogFragment
{
    private EditText widthField;
    private EditText heightField;
    private TextView errorText;
    private CustomSizeListener listener;
    /**
     * Measured once in onCreate. Its maxSide and area are the upper bounds that isValidSize
     * enforces.
     */
    private Size screenSize;
    /**
     * The values shown when the dialog starts. It stays null until setDefaultSize or
     * loadDefaultSize assigns it.
     */
    private Size defaultSize;
    /**
     * Passed in order into the area error message. The focus listeners swap the two keys so the
     * field that last got focus comes first.
     */
    private String widthKey;
    private String heightKey;
    /**
     * Text edits only trigger validation while this is true. The constructor sets it true, and
     * onViewCreated leaves it true.
     */
    private boolean validateOnChange;
    private TextWatcher sizeWatcher = new TextWatcher() {
        public void beforeTextChanged(final CharSequence text, final int start, final int count, final int after) {
        }
        
        public void onTextChanged(final CharSequence text, final int start, final int before, final int count) {
            // isValidSize shows its own error when the pair is invalid. So typing a first digit
            // such as "1" shows the 128 error at once, and this branch clears the field highlight
            // only when the pair becomes valid.
            if (CustomCanvasSizeDialog.this.validateOnChange && CustomCanvasSizeDialog.this.isValidSize(CustomCanvasSizeDialog.this.widthField.getText().toString(), CustomCanvasSizeDialog.this.heightField.getText().toString())) {
                CustomCanvasSizeDialog.this.widthField.setActivated(false);
                CustomCanvasSizeDialog.this.heightField.setActivated(false);
                CustomCanvasSizeDialog.this.errorText.setAlpha(0.0f);
            }
        }
        
        public void afterTextChanged(final Editable editable) {
        }
    };
    
    /**
     * Starts with the width-first key order and with live validation on.
     */
    public CustomCanvasSizeDialog() {
        this.widthKey = "width";
        this.heightKey = "height";
        this.validateOnChange = true;
    }
    
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        // FileUtils2.getScreenSize turns the display metrics into a Size. This size bounds every
        // later check.
        this.screenSize = FileUtils2.getScreenSize(this.getResources().getDisplayMetrics());
        // Style constant 1 is DialogFragment.STYLE_NO_TITLE, used together with the dialog's own
        // theme.
        this.setStyle(1, R.style.CustomCanvasSizePromptDialogFragment);
    }
    
    public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
        return layoutInflater.inflate(R.layout.fragment_custom_canvas_size_prompt, viewGroup, false);
    }
    
    public void onViewCreated(final View view, final Bundle bundle) {
        super.onViewCreated(view, bundle);
        this.widthField = (EditText)view.findViewById(R.id.custom_width);
        this.heightField = (EditText)view.findViewById(R.id.custom_height);
        this.errorText = (TextView)view.findViewById(R.id.error_message);
        // A default given through setDefaultSize before the view exists wins. Otherwise the bundle
        // written by onSaveInstanceState, or the preference, supplies it.
        if (this.defaultSize == null) {
            this.loadDefaultSize(bundle);
        }
        this.validateOnChange = false;
        this.validateOnChange = true;
        final View.OnClickListener onClickListener = new View.OnClickListener() {
            public void onClick(final View view) {
                final int id = view.getId();
                CustomCanvasSizeDialog.this.widthField.setActivated(false);
                CustomCanvasSizeDialog.this.heightField.setActivated(false);
                // Every button first clears the error highlight on both fields.
                switch (id) {
                    case R.id.flip_values: {
                        // Swaps the two entries, so 1920 x 1080 becomes 1080 x 1920. Each setText
                        // fires the watcher, which validates the pair again.
                        final Editable text = CustomCanvasSizeDialog.this.widthField.getText();
                        CustomCanvasSizeDialog.this.widthField.setText(CustomCanvasSizeDialog.this.heightField.getText());
                        CustomCanvasSizeDialog.this.heightField.setText(text);
                        break;
                    }
                    case R.id.btn_ok: {
                        CustomCanvasSizeDialog.this.errorText.setAlpha(0.0f);
                        final String widthText = CustomCanvasSizeDialog.this.widthField.getText().toString();
                        final String heightText = CustomCanvasSizeDialog.this.heightField.getText().toString();
                        try {
                            // The pair is written as the next default before validation. So a
                            // numeric but rejected entry such as 100 x 100 is still stored, while
                            // non-numeric text leaves the old preference in place.
                            PreferenceUtils.putString(CustomCanvasSizeDialog.this.getContext(), "defaultCustomSize", new Size(Integer.valueOf(widthText), Integer.valueOf(heightText)).toCommaString());
                        }
                        catch (NumberFormatException ex) {
                            // empty or non-numeric input is reported by isValidSize below
                        }
                        // The listener is called only for a valid pair. This dialog does not
                        // dismiss itself; the listener must do that.
                        if (CustomCanvasSizeDialog.this.isValidSize(widthText, heightText) && CustomCanvasSizeDialog.this.listener != null) {
                            CustomCanvasSizeDialog.this.listener.onSizeEntered(Integer.valueOf(widthText), Integer.valueOf(heightText));
                            break;
                        }
                        break;
                    }
                    case R.id.btn_cancel: {
                        CustomCanvasSizeDialog.this.errorText.setAlpha(0.0f);
                        // Cancel only clears the message and tells the listener. Closing the
                        // dialog is left to the listener.
                        if (CustomCanvasSizeDialog.this.listener != null) {
                            CustomCanvasSizeDialog.this.listener.onCancel();
                            break;
                        }
                        break;
                    }
                }
            }
        };
        view.findViewById(R.id.btn_cancel).setOnClickListener(onClickListener);
        view.findViewById(R.id.btn_ok).setOnClickListener(onClickListener);
        view.findViewById(R.id.flip_values).setOnClickListener(onClickListener);
        this.widthField.addTextChangedListener(this.sizeWatcher);
        this.heightField.addTextChangedListener(this.sizeWatcher);
        // When the width field gains focus, the area error computes the height limit. When the
        // height field gains focus, the keys swap and the limit is computed for the width.
        this.widthField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(final View view, final boolean hasFocus) {
                if (hasFocus) {
                    CustomCanvasSizeDialog.this.widthKey = "width";
                    CustomCanvasSizeDialog.this.heightKey = "height";
                }
            }
        });
        this.heightField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(final View view, final boolean hasFocus) {
                if (hasFocus) {
                    CustomCanvasSizeDialog.this.widthKey = "height";
                    CustomCanvasSizeDialog.this.heightKey = "width";
                }
            }
        });
    }
    
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Only the default size is saved, not the text typed into the fields.
        bundle.putParcelable("defaultSize", this.defaultSize);
    }
    
    public void onStart() {
        super.onStart();
        if (this.defaultSize == null) {
            this.loadDefaultSize((Bundle)null);
        }
        // Runs on every start, so the fields are reset to defaultSize and any unconfirmed edits
        // are overwritten.
        this.widthField.setText(String.valueOf(this.defaultSize.width));
        this.heightField.setText(String.valueOf(this.defaultSize.height));
    }
    
    /**
     * Tries three sources in order: the saved bundle, the "defaultCustomSize" preference, and
     * finally the display's widthPixels x heightPixels written as a comma string.
     */
    private void loadDefaultSize(final Bundle bundle) {
        if (bundle != null) {
            this.defaultSize = (Size)bundle.getParcelable("defaultSize");
        }
        if (this.defaultSize == null) {
            final DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
            this.defaultSize = new Size();
            this.defaultSize.parseCommaString(PreferenceUtils.getString(this.getContext(), "defaultCustomSize", new Size(displayMetrics.widthPixels, displayMetrics.heightPixels).toCommaString()));
        }
    }
    
    public void setDefaultSize(final Size defaultSize) {
        this.defaultSize = defaultSize;
    }
    
    /**
     * Runs the checks in order and stops at the first failure, which calls showError. Example with
     * a 2000 x 1000 screen size (maxSide 2000, area 2,000,000): 100 x 500 fails the minimum, 2100
     * x 500 fails the side limit, and 1500 x 1500 fails the area check.
     */
    public boolean isValidSize(final String widthText, final String heightText) {
        if (TextUtils.isEmpty(widthText) || TextUtils.isEmpty(heightText)) {
            this.showErrorResource(R.string.choose_custom_size_values);
            return false;
        }
        int width = 0;
        int height = 0;
        try {
            width = Integer.valueOf(widthText);
            height = Integer.valueOf(heightText);
        }
        catch (NumberFormatException ex) {
            this.showErrorResource(R.string.size_only_number);
            return false;
        }
        // 128 is both the limit and the number put into the message.
        if (width < 128 || height < 128) {
            this.showError(this.getString(R.string.choose_custom_size_128, new Object[] { 128 }));
            return false;
        }
        // The limit on a single side is the longer screen side, and it applies to both width and
        // height.
        if (width > this.screenSize.maxSide() || height > this.screenSize.maxSide()) {
            this.showError(this.getString(R.string.choose_custom_size_4480, new Object[] { this.screenSize.maxSide() }));
            return false;
        }
        if (width * height > this.screenSize.area()) {
            // The limit in the message uses integer division of the screen area by the focused
            // side. For example, 2,000,000 / 1500 gives 1333.
            this.showError(this.getString(R.string.size_not_correct, new Object[] { this.widthKey, this.heightKey, ("width".equals(this.widthKey) ? (this.screenSize.area() / width) : (this.screenSize.area() / height)) }));
            return false;
        }
        this.errorText.setAlpha(0.0f);
        return true;
    }
    
    /**
     * Looks up a string resource and shows it through the same path as a formatted message.
     */
    private void showErrorResource(final int resId) {
        this.showError(this.getString(resId));
    }
    
    /**
     * Marks both fields as activated and shows the message. The error text is hidden and shown
     * through alpha only, so it keeps its space in the layout.
     */
    private void showError(final String message) {
        this.widthField.setActivated(true);
        this.heightField.setActivated(true);
        this.errorText.setAlpha(1.0f);
        this.errorText.setText(message);
    }
    
    public void setListener(final CustomSizeListener listener) {
        this.listener = listener;
    }
    
    /**
     * onSizeEntered receives values that already passed isValidSize. onCancel comes from the
     * cancel button.
     */
    public interface CustomSizeListener
    {
        void onSizeEntered(final int width, final int height);
        
        void onCancel();
    }
}
