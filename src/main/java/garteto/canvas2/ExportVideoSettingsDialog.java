/*
 * Shows a dialog for choosing an export video's resolution and duration. The fragment acts as the
 * data-binding view model, so the layout's spinner, seek bar and button events reach its public
 * methods. The arguments give the canvas size and the starting video size and duration; after
 * recreation, saved state overrides the last two. setupViews fills both spinners from string
 * arrays and preselects entries that match the current values, and the selection callbacks then
 * change videoSize and videoDuration in place. applySelection sends the values to the listener and
 * stores them as preferences, while revertSelection resets the spinners to their starting
 * positions.
 */
package garteto.canvas2;

import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SeekBar;

import com.hdsldjjf.hfskfs.R;
import com.renlenex.draw.util.Size;

import java.util.Arrays;
import java.util.List;

import garteto.background.StringListAdapter;
import garteto.databinding.ExportVideoSettingsBinding;
import garteto.drawui.AppUtils;
import garteto.drawui.PreferenceUtils;

public class ExportVideoSettingsDialog extends AppCompatDialogFragment
{
    /**
     * Read only for its orientation, which decides whether the 1080p and 720p choices become
     * landscape or portrait.
     */
    private Size canvasSize;
    private Size videoSize;
    private int videoDuration;
    /**
     * Spinner positions picked in setupViews. revertSelection restores them.
     */
    private int durationPosition;
    private int resolutionPosition;
    /**
     * Index of the last duration_values entry. Selecting it shows the seek bar for a custom
     * length.
     */
    private int maxDurationPosition;
    private StringListAdapter durationAdapter;
    private StringListAdapter resolutionAdapter;
    private ExportVideoSettingsBinding binding;
    /**
     * Indexed by the duration spinner's position. It must have the same order and length as the
     * durations array.
     */
    private List<String> durationValues;
    private VideoSettingsListener listener;
    
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        // Reads the arguments before any view exists, so setupViews can rely on canvasSize and
        // videoSize.
        this.readArguments();
    }
    
    public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
        this.binding = (ExportVideoSettingsBinding)DataBindingUtil.inflate(layoutInflater, R.layout.export_video_settings, viewGroup, false);
        this.binding.setViewModel(this);
        return this.binding.getRoot();
    }
    
    public void onViewCreated(final View view, final Bundle bundle) {
        super.onViewCreated(view, bundle);
        // Restored values replace those from the arguments, so choices made before recreation
        // survive.
        if (bundle != null) {
            this.videoDuration = bundle.getInt("videoDuration");
            this.videoSize = (Size)bundle.getParcelable("videoSize");
        }
        this.setupViews();
    }
    
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putInt("videoDuration", this.videoDuration);
        bundle.putParcelable("videoSize", this.videoSize);
    }
    
    private void readArguments() {
        final Bundle arguments = this.getArguments();
        if (arguments != null) {
            this.canvasSize = (Size)arguments.getParcelable("canvasSize");
            this.videoSize = (Size)arguments.getParcelable("videoSize");
            this.videoDuration = arguments.getInt("videoDuration");
        }
    }
    
    private void setupViews() {
        this.durationAdapter = new StringListAdapter(this.getActivity(), Arrays.asList(this.getResources().getStringArray(R.array.durations)), R.layout.spinner_preview_item_light, R.layout.spinner_drop_down_item_light, R.layout.spinner_drop_down_item_light);
        this.resolutionAdapter = new StringListAdapter(this.getActivity(), Arrays.asList(this.getResources().getStringArray(R.array.resolutions)), R.layout.spinner_preview_item_light, R.layout.spinner_drop_down_item_light, R.layout.spinner_drop_down_item_light);
        // Moves the drop-down up by half the list's height. Integer division happens first: with 5
        // items, 5 / 2 = 2, so the offset is spinner_offset minus two item heights.
        this.binding.resolutionSpinner.setDropDownVerticalOffset((int)(this.getResources().getDimension(R.dimen.spinner_offset) - this.resolutionAdapter.getCount() / 2 * this.getResources().getDimension(R.dimen.spinner_item_height)));
        this.binding.lengthSpinner.setDropDownVerticalOffset((int)(this.getResources().getDimension(R.dimen.spinner_offset) - this.durationAdapter.getCount() / 2 * this.getResources().getDimension(R.dimen.spinner_item_height)));
        // resolutionSpinner shows the resolution list and lengthSpinner the duration list, as the
        // binding hands them to onResolutionSelected and onDurationSelected. Each offset above
        // uses the count of the list that spinner shows.
        this.binding.resolutionSpinner.setAdapter(this.resolutionAdapter);
        this.binding.lengthSpinner.setAdapter(this.durationAdapter);
        // Preselects the entry whose text equals String.valueOf(videoDuration) and remembers that
        // position for revertSelection.
        this.binding.lengthSpinner.setSelection(this.durationPosition = this.durationAdapter.getItems().indexOf(String.valueOf(this.videoDuration)));
        // The seek bar stores duration minus one, and updateDurationLabel adds it back. For
        // example, duration 5 is stored as progress 4.
        this.binding.speedSeekBar.setProgress(this.videoDuration - 1);
        this.binding.customDurationValue.setText(this.getString(R.string.duration_export_video_sec, new Object[] { this.videoDuration }));
        // Matches the video size against the resolution list by the text from
        // AppUtils.getResolutionLabel.
        this.binding.resolutionSpinner.setSelection(this.resolutionPosition = this.resolutionAdapter.getItems().indexOf(AppUtils.getResolutionLabel(this.videoSize.width, this.videoSize.height)));
        this.durationValues = Arrays.asList(this.getResources().getStringArray(R.array.duration_values));
        this.maxDurationPosition = this.durationValues.size() - 1;
    }
    
    public void onDurationSelected(final AdapterView<?> adapterView, final View view, final int selectedPosition, final long id) {
        // the last entry lets the user pick a custom duration with the seek bar
        if (selectedPosition == this.maxDurationPosition) {
            this.binding.speedPanel.setVisibility(0);
            // Takes the raw seek-bar progress. updateDurationLabel then converts it into seconds
            // and assigns videoDuration.
            this.videoDuration = this.binding.speedSeekBar.getProgress();
            this.updateDurationLabel(this.videoDuration);
        }
        else {
            this.binding.speedPanel.setVisibility(8);
            // A fixed choice parses the matching numeric string, and the seek-bar panel is hidden
            // (visibility 8, GONE).
            this.videoDuration = Integer.valueOf(this.durationValues.get(selectedPosition));
        }
        this.durationAdapter.setSelectedPosition(selectedPosition);
        this.durationAdapter.notifyDataSetChanged();
    }
    
    public void onResolutionSelected(final AdapterView<?> adapterView, final View view, final int selectedPosition, final long id) {
        // Matches on the selected label's text. Any label other than "1080p" or "720p" leaves
        // videoSize unchanged.
        final String selectedItem = (String)adapterView.getSelectedItem();
        if ("1080p".equals(selectedItem)) {
            // A wider canvas gives a landscape frame such as 1920 x 1080. Any other canvas gives
            // the portrait swap, 1080 x 1920.
            if (this.canvasSize.isWider()) {
                this.videoSize.width = 1920;
                this.videoSize.height = 1080;
            }
            else {
                this.videoSize.width = 1080;
                this.videoSize.height = 1920;
            }
        }
        else if ("720p".equals(selectedItem)) {
            if (this.canvasSize.isWider()) {
                this.videoSize.width = 1280;
                this.videoSize.height = 720;
            }
            else {
                this.videoSize.width = 720;
                this.videoSize.height = 1280;
            }
        }
        this.resolutionAdapter.setSelectedPosition(selectedPosition);
        this.resolutionAdapter.notifyDataSetChanged();
    }
    
    public void setListener(final VideoSettingsListener listener) {
        this.listener = listener;
    }
    
    /**
     * Preferences are written only when a listener is set. The dialog is dismissed either way.
     */
    public void applySelection() {
        if (this.listener != null) {
            this.listener.onVideoSettingsChanged(this.videoSize.width, this.videoSize.height, this.videoDuration);
            PreferenceUtils.putString(this.getContext(), "videoSize", this.videoSize.toCommaString());
            PreferenceUtils.putInt(this.getContext(), "videoDuration", this.videoDuration);
        }
        this.dismiss();
    }
    
    /**
     * Sets the spinners back to the positions recorded in setupViews and closes the dialog without
     * telling the listener.
     */
    public void revertSelection() {
        this.binding.resolutionSpinner.setSelection(this.resolutionPosition);
        this.binding.lengthSpinner.setSelection(this.durationPosition);
        this.dismiss();
    }
    
    public void onSeekChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
        this.updateDurationLabel(progress);
    }
    
    /**
     * Turns seek-bar progress into seconds by adding one, except at the bar's maximum. With a
     * maximum of 30, progress 0 gives 1, progress 29 gives 30, and progress 30 also gives 30.
     */
    private void updateDurationLabel(int videoDuration) {
        if (videoDuration != this.binding.speedSeekBar.getMax()) {
            ++videoDuration;
        }
        this.videoDuration = videoDuration;
        this.binding.customDurationValue.setText(this.getString(R.string.duration_export_video_sec, new Object[] { this.videoDuration }));
    }
    
    public interface VideoSettingsListener
    {
        void onVideoSettingsChanged(final int width, final int height, final int duration);
    }
}
