/*
 * Shows a MediaPlayer's position on a seek bar scaled 0–1000, with current-time and total-time
 * labels. setAnchorView inflates the controller layout, wires its views, attaches this view to the
 * bottom of the parent and starts the refresh loop. ProgressHandler calls updateProgress and
 * reschedules itself for the next whole second while the player is playing, the controller is
 * showing and no drag is in progress. A user drag sets the dragging flag to pause the loop, seeks
 * the player proportionally, and restarts the loop on release. Until setMediaPlayer provides a
 * player, both the handler and the seek listener return early.
 */
package com.telnevia.artboard.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.hdsldjjf.hfskfs.R;

import java.lang.ref.WeakReference;
import java.util.Formatter;
import java.util.Locale;

public class VideoControllerView extends FrameLayout {



    /**
     * The handler reaches the view only through a WeakReference, so queued messages do not keep
     * the view reachable.
     */
    private Handler           handler   = new ProgressHandler(this);

    private MediaPlayer mediaPlayer;

    private View controllerView = null;

    private SeekBar progressBar;

    private TextView currentTimeView;

    private TextView endTimeView;

    /**
     * When false, the loop does one more update and then stops rescheduling; show() restarts it.
     */
    private boolean showing = true;

    /**
     * While true, updateProgress does nothing and the loop is not rescheduled, so the thumb is not
     * moved under the user's finger.
     */
    private boolean dragging;

    private Context context;

    StringBuilder formatBuilder;

    Formatter     formatter;

    private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStartTrackingTouch(SeekBar bar) {
            dragging = true;
            handler.removeMessages(SHOW_PROGRESS);
        }

        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            if (mediaPlayer == null || !fromUser) {
                // We're not interested in programmatically generated changes to
                // the progress bar's position.
                return;
            }

            long duration = mediaPlayer.getDuration();
            // Example: with a duration of 120000 ms and progress 250, the player seeks to 30000
            // ms. The long math avoids int overflow on long media.
            long newposition = (duration * progress) / 1000L;
            mediaPlayer.seekTo((int) newposition);
            if (currentTimeView != null) {
                currentTimeView.setText(stringForTime((int) newposition));
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
            dragging = false;
            // dragging is cleared first so this update actually runs before the loop restarts.
            updateProgress();
            handler.sendEmptyMessage(SHOW_PROGRESS);
        }
    };

    public VideoControllerView(Context context) {
        super(context);
        this.context = context;
    }

    public VideoControllerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        Log.i("VideoControllerView", "VideoControllerView");
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        // Views are rewired here only if createControllerView has already inflated the controller
        // layout.
        if (controllerView != null) {
            initControllerViews(controllerView);
        }
    }


    public void setMediaPlayer(MediaPlayer mediaPlayer) {
        this.mediaPlayer = mediaPlayer;
    }

    public void setAnchorView(ViewGroup parent) {
        FrameLayout.LayoutParams tlp =
                new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Clearing first keeps repeated calls from stacking several controller layouts.
        removeAllViews();
        addView(createControllerView(), tlp);

        parent.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        // Starts the loop; the handler does nothing until a media player is set.
        handler.sendEmptyMessage(SHOW_PROGRESS);
    }

    protected View createControllerView() {
        LayoutInflater inflate = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        controllerView = inflate.inflate(R.layout.media_controller, null);
        initControllerViews(controllerView);
        return controllerView;
    }

    private void initControllerViews(View v) {
        progressBar = (SeekBar) v.findViewById(R.id.mediacontroller_progress);
        if (progressBar != null) {
            progressBar.setOnSeekBarChangeListener(seekListener);
            // The 1000 maximum matches the division by 1000 in the seek listener and the 1000L
            // multiplier in updateProgress, giving 0.1% steps.
            progressBar.setMax(1000);
        }

        endTimeView = (TextView) v.findViewById(android.support.v4.R.id.time);
        currentTimeView = (TextView) v.findViewById(R.id.time_current);
        formatBuilder = new StringBuilder();
        // The formatter appends into formatBuilder, which stringForTime clears before each use.
        formatter = new Formatter(formatBuilder, Locale.getDefault());
    }

    public boolean isShowing() {
        return showing;
    }

    public void setShowing(boolean showing) {
        this.showing = showing;
    }


    public void show() {
        // Removing first keeps two refresh chains from running side by side.
        handler.removeMessages(SHOW_PROGRESS);
        handler.sendEmptyMessage(SHOW_PROGRESS);
    }

    private String stringForTime(int timeMs) {
        // Example: 3725000 ms is 3725 s, which gives 1:02:05; 65000 ms gives 01:05 because hours
        // are shown only when nonzero.
        int totalSeconds = timeMs / 1000;

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        formatBuilder.setLength(0);
        return hours > 0 ? formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()
                : formatter.format("%02d:%02d", minutes, seconds).toString();
    }

    private int updateProgress() {
        // Returns 0 without touching any view when there is no player or a drag is in progress.
        if (mediaPlayer == null || dragging) {
            return 0;
        }
        int position = mediaPlayer.getCurrentPosition();
        int duration = mediaPlayer.getDuration();
        if (progressBar != null) {
            // An unknown or zero duration leaves the bar where it is. Example: position 30000 and
            // duration 120000 give a progress of 250.
            if (duration > 0) {
                // use long to avoid overflow
                long pos = 1000L * position / duration;
                progressBar.setProgress((int) pos);
            }
            int percent = 0;
            progressBar.setSecondaryProgress(percent * 10);
        }

        if (endTimeView != null) {
            endTimeView.setText(stringForTime(duration));
        }
        if (currentTimeView != null) {
            currentTimeView.setText(stringForTime(position));
        }
        return position;
    }

    @Override
    public void setEnabled(boolean enabled) {
        if (progressBar != null) {
            progressBar.setEnabled(enabled);
        }
        super.setEnabled(enabled);
    }


    /**
     * The only message code ProgressHandler acts on.
     */
    private static final int SHOW_PROGRESS = 2;

    private static class ProgressHandler extends Handler {

        private final WeakReference<VideoControllerView> viewRef;

        ProgressHandler(VideoControllerView view) {
            viewRef = new WeakReference<>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            VideoControllerView view = viewRef.get();
            // The loop ends quietly here and only resumes through show(), setAnchorView or the end
            // of a drag.
            if (view == null || view.mediaPlayer == null) {
                return;
            }

            int pos;
            switch (msg.what) {
                case SHOW_PROGRESS:
                    pos = view.updateProgress();
                    if (!view.dragging && view.showing && view.mediaPlayer.isPlaying()) {
                        msg = obtainMessage(SHOW_PROGRESS);
                        // Aligns the next tick with the next whole second: at 4300 ms the delay is
                        // 700 ms.
                        sendMessageDelayed(msg, 1000 - (pos % 1000));
                    }
                    break;
            }
        }

    }
}
