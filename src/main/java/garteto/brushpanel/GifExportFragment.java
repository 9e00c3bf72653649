/*
 * Previews a set of saved frame images as a looping animation and encodes them into a GIF file for
 * saving or sharing. onViewCreated decodes each frame path from the arguments into a bitmap, then
 * applies the saved or default speed through updateSpeed, which restarts the Handler-driven
 * preview loop and marks the written GIF as stale. Export first checks the storage write
 * permission. startExport then encodes off the main thread only when framesDirty is set; once
 * done, and only while the fragment is still resumed, it hands the file and its size to the
 * inherited saveShareFragment. frameDelayMs is shared by the preview loop and the encoder, so both
 * play at the same speed.
 */
package garteto.brushpanel;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.databinding.DataBindingUtil;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Toast;

import com.hdsldjjf.hfskfs.R;
import com.telnevia.artboard.activity.DrawingActivity;
import com.telnevia.artboard.analytics.AnalyticEventGenerator;
import com.telnevia.artboard.analytics.EventLogger;
import com.renlenex.draw.engine.DrawEngine;
import com.renlenex.draw.engine.gifencoder.GifEncoder;
import com.renlenex.draw.util.BitmapUtils;
import com.renlenex.draw.util.Size;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import garteto.databinding.ExportGifBinding;
import garteto.canvas2.MinDisplayDialog;
import garteto.drawable.CanvasBackgroundDrawable;
import garteto.drawui.AppUtils;
import garteto.drawui.PreferenceUtils;

public class GifExportFragment extends SaveShareHostFragment
{
    /**
     * Main-thread handler that runs frameRunnable; startFrameAnimation re-creates it if it is
     * null, and onDestroy removes the pending runnable so the loop stops.
     */
    private Handler handler = new Handler();
    private Runnable frameRunnable;
    /**
     * Delay between preview frames and the basis of the GIF frame delay; updateSpeed overwrites
     * this default as soon as the view is created.
     */
    private int frameDelayMs = 500;

    private List<Bitmap> frames;
    private ExportGifBinding binding;
    /**
     * Index of the frame the preview shows next; it cycles from zero to frames.size() - 1.
     */
    private int currentFrameIndex;
    /**
     * Seek bar position, kept across recreation under "gifProgress".
     */
    private int speedProgress = 4;

    private File gifFile;
    /**
     * True only between onResume and onPause; the export callbacks touch the dialog and fragments
     * only while it is set.
     */
    private boolean resumed;
    private MinDisplayDialog progressDialog;

    /**
     * Set on every speed change and cleared by encodeGif, so exporting again at the same speed
     * reuses the GIF already written to gifFile.
     */
    private boolean framesDirty;
    private int frameWidth;
    private int frameHeight;
    /**
     * Delay in seconds, shown in the label and passed to the share screen as "speed".
     */
    private float speedSeconds;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_export_gif, container, false);
        binding.setPresenter(this);

        return binding.getRoot();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        ViewCompat.setBackground(view, new CanvasBackgroundDrawable(getActivity(), R.drawable.zigzag_bottom, R.drawable.zigzag_top));

        progressDialog = new MinDisplayDialog(getActivity(), R.style.AppCompatAlertDialog_NoBackground);
        final Bundle args = getArguments();
        // Paths to frame images written earlier; each is decoded into a Bitmap in list order,
        // which is also the GIF frame order.
        final List<String> savedFrames = args.getStringArrayList("savedFramesPathList");

        frames = new ArrayList<>();
        if (savedFrames != null)
        {
            for (String frameFile : savedFrames)
            {
                File frame = new File(frameFile);
                frames.add(BitmapUtils.readBitmap(frame));
            }
        }

        // With no frames there is nothing to preview or encode, so the user is told and sent back.
        if (frames.isEmpty() && callback != null)
        {
            Toast.makeText(getActivity(), getString(R.string.no_frames_for_generating), Toast.LENGTH_SHORT).show();
            callback.onBackPressed();
        }
        else {

            // The artboard size from the arguments wins, and the first frame's size is only the
            // fallback; encodeGif reads every frame at these dimensions.
            frameWidth = args.getInt("artboard.width", frames.get(0).getWidth());
            frameHeight = args.getInt("artboard.height", frames.get(0).getHeight());
            gifFile = DrawEngine.getGifOutputFile(getActivity());

            // Restores the slider position saved in onSaveInstanceState; on a fresh start the
            // default of 4 is used.
            if (savedInstanceState != null) {
                speedProgress = savedInstanceState.getInt("gifProgress");
            }
            binding.speedSeekBar.setProgress(speedProgress);
            // Calling updateSpeed directly sets the label, delay and dirty flag and starts the
            // preview, whether or not setProgress fired the bar's listener.
            updateSpeed(binding.speedSeekBar, speedProgress, true);
        }
    }

    /**
     * Maps progress to a delay: step = progress + 1, seconds = (11 - step) / 10, milliseconds =
     * (11 - step) * 100. The default progress 4 gives step 5, so 0.6 s and 600 ms; progress 9
     * gives 0.1 s and 100 ms; progress 0 gives 1.0 s and 1000 ms. The fromUser flag does not
     * change the result.
     */
    public void updateSpeed(SeekBar seekBar, int progress, boolean fromUser) {
        speedProgress = progress;
        // A higher progress gives a shorter delay between frames
        int speedsStep = progress + 1;
        speedSeconds = (11 - speedsStep) / 10f;
        binding.speedValue.setText(getString(R.string.speed_export_gif_sec, speedSeconds));

        // Any speed change makes the written GIF out of date, because its frame delay came from
        // the old frameDelayMs.
        framesDirty = true;

        frameDelayMs = (11 - speedsStep) * 100;
        handler.removeCallbacks(frameRunnable);
        startFrameAnimation(frameDelayMs);
    }

    public void onBackClicked(){
        if (callback != null) {
            callback.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-evaluates all binding expressions so the layout picks up resources for the new
        // configuration.
        binding.invalidateAll();
    }

    /**
     * Starts the export at once when writing to external storage is allowed. Otherwise the first
     * request goes through the rationale helper and later ones ask directly; the answer arrives in
     * onRequestPermissionsResult with request code 1. The page-open event is logged in both cases,
     * and logging it needs the host activity to be a DrawingActivity.
     */
    public void exportWithPermission()
    {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (!PreferenceUtils.getBoolean(getActivity(), "writePermRequestedFirstTime", false))
            {
                AppUtils.requestPermissionWithRationale(getActivity(), this, Manifest.permission.WRITE_EXTERNAL_STORAGE, 1, 1, getString(R.string.need_permission_write_gif_frame),
                        getString(R.string.need_permission_write_gif_frame_settings), false);
            }
            else
            {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }

            // Stored after either path, so only the very first request uses the rationale helper.
            PreferenceUtils.putBoolean(getActivity(), "writePermRequestedFirstTime", true);
        }
        else
        {
            startExport();
        }
        EventLogger.logEvent(getActivity(), new AnalyticEventGenerator.SaveSharePageOpenEvent(((DrawingActivity)getActivity()).getDrawSessionId(), "gif_export"));
    }

    // Loops the preview through the frames with the given delay
    private void startFrameAnimation(final int frameDuration)
    {
        // Only one runnable may be pending: the old one is removed before a new one, capturing
        // frameDuration, replaces it.
        if (handler == null)
        {
            handler = new Handler();
        }
        else if (frameRunnable != null)
        {
            handler.removeCallbacks(frameRunnable);
        }

        frameRunnable = new Runnable()
        {
            public void run()
            {
                binding.gifPreview.setImageBitmap(frames.get(currentFrameIndex));
                // Wraps after the last frame: setting -1 and then incrementing gives 0, so with
                // three frames the preview shows 0, 1, 2, 0, 1 and so on.
                if (currentFrameIndex == frames.size() - 1)
                {
                    currentFrameIndex = -1;
                }
                currentFrameIndex++;
                handler.postDelayed(frameRunnable, frameDuration);
            }

        };
        // The first frame appears after 50 ms rather than after a full frame delay.
        handler.postDelayed(frameRunnable, 50);
    }

    @Override
    public void setCallback(SaveShareFragment.SaveShareListener saveShareHostListener) {
        this.callback = saveShareHostListener;
    }

    private void showExportDialog(String string)
    {
        progressDialog.show();
    }

    private void startExport()
    {
        // The share button stays unclickable until the task finishes, so a second export cannot
        // start meanwhile.
        binding.shareButton.setClickable(false);
        showExportDialog(getString(R.string.exporting_gif));
        new AsyncTask<Void, Void, Void>()
        {
            protected Void doInBackground(Void... voids)
            {
                // Encoding runs on the background thread; when the speed has not changed since the
                // last encode, the existing file is reused.
                if (framesDirty)
                {
                    encodeGif();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // The button and dialog are reset before the lifecycle check, so they are restored
                // even when the fragment is no longer resumed.
                binding.shareButton.setClickable(true);
                progressDialog.dismissNow();
                // After the activity has finished or the fragment has paused, the media scan and
                // the child fragment transaction are skipped.
                if (getActivity() == null || getActivity().isFinishing() || !resumed) return;
                MediaScannerConnection.scanFile(getActivity(), new String[] { gifFile.getAbsolutePath() }, null, null);

                // Describes the GIF for the save/share screen: its path, format "gif", speed in
                // seconds and the artboard size, both as two ints and as a Size.
                Bundle args = new Bundle();
                args.putFloat("speed", speedSeconds);
                args.putString("file-key", gifFile.getAbsolutePath());
                args.putString("com.telnevia.shareDataFormat", "gif");
                args.putInt("artboard.width", frameWidth);
                args.putInt("artboard.height", frameHeight);
                args.putParcelable("canvasSize", new Size(frameWidth, frameHeight));
                // saveShareFragment comes from SaveShareHostFragment, which prepares it in its own
                // onViewCreated.
                AppUtils.showFragment(getChildFragmentManager(), saveShareFragment, R.id.save_and_share_fragment_container, true, args);
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                if (!getActivity().isFinishing() && resumed) {
                    progressDialog.dismiss();
                }
            }
        }.execute();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Dismissal of the dialog is switched off once state is saved and switched back on in
        // onViewStateRestored.
        if (progressDialog != null)
        {
            progressDialog.setCanDismiss(false);
        }
        outState.putInt("gifProgress", speedProgress);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (progressDialog != null)
        {
            progressDialog.setCanDismiss(true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 1 with a granted first result starts the export; a denial leaves the
        // screen as it is.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            if (requestCode == 1)
            {
                startExport();
            }
        }
    }

    /**
     * Writes every frame to gifFile at frameWidth by frameHeight, with the current delay divided
     * by ten, so 600 ms becomes 60. Each bitmap's ARGB pixels are copied into a fresh int array of
     * width times height, read with a stride of frameWidth, before being added.
     */
    private void encodeGif()
    {
        GifEncoder gifEncoder = new GifEncoder();
        gifEncoder.init(gifFile.getAbsolutePath(), frameWidth, frameHeight, 256, 10, frameDelayMs / 10);
        for (Bitmap frame : frames)
        {
            int[] pixels = new int[frameWidth * frameHeight];
            frame.getPixels(pixels, 0, frameWidth, 0, 0, frameWidth, frameHeight);
            gifEncoder.addFrame(pixels);
        }
        framesDirty = false;
        gifEncoder.close();

    }

    @Override
    public void onResume()
    {
        super.onResume();
        resumed = true;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        resumed = false;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Stops the preview loop so no frame is posted after the fragment is gone.
        handler.removeCallbacks(frameRunnable);
    }
}
