/*
 * Plays a generated video on the save-and-share page, inside a texture view with an overlay of
 * controls. SaveShareFragment supplies the video path, canvas size, video size and duration as
 * arguments. The path is also written to a preference, and preparePlayer reads it back from there.
 * playVideo waits for a surface, then startPlayback makes a fresh MediaPlayer and prepares it
 * asynchronously; onPrepared sizes the view and starts playback. When the settings dialog reports
 * a change, the player stops and a new export is requested through the listener, and the result
 * arrives later through reloadVideo.
 */
package garteto.brushpanel;

import android.animation.Animator;
import android.content.pm.ActivityInfo;
import android.databinding.DataBindingUtil;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;

import com.hdsldjjf.hfskfs.R;
import com.telnevia.artboard.view.VideoControllerView;
import com.renlenex.draw.util.FileUtils2;
import com.renlenex.draw.util.Size;
import android.animation.AnimatorListenerAdapter;
import garteto.view.EmptySurfaceTextureListener;
import garteto.databinding.VideoPreviewFragmentBinding;
import garteto.canvas2.ExportVideoSettingsDialog;
import garteto.drawui.PreferenceUtils;

import java.io.IOException;

public class VideoPreviewFragment extends Fragment
{
    private VideoPreviewFragmentBinding binding;
    private MediaPlayer player;
    private Surface surface;
    /**
     * Set by SaveShareFragment and used to request a new or regenerated export.
     */
    private SaveShareFragment.SaveShareListener listener;
    private int duration = 15;
    private Size canvasSize, videoSize;
    private VideoControllerView controller;
    /**
     * Stays false until playVideo runs. Until then, onPlayClick asks for an export instead of
     * playing.
     */
    private boolean videoReady;
    private ExportVideoSettingsDialog settingsDialog;
    /**
     * Blocks overlapping fade animations. It is cleared when the controls-layout animation ends.
     */
    private boolean controlsAnimating;
    /**
     * True only from onPrepared until the next stop or release. onPlayClick uses it to decide
     * whether start is allowed.
     */
    private boolean playerPrepared;

    public VideoPreviewFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_video_preview, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // The arguments are read first, and any saved state then overrides the duration and video
        // size.
        readArguments();
        if (savedInstanceState != null) {
            readInstanceState(savedInstanceState);
        }
        binding.setViewModel(this);
        loadPreviewImage();
        // preparePlayer stops and releases the current player before it makes a new one, so a
        // player has to exist before the first playback.
        player = new MediaPlayer();
        controller = new VideoControllerView(getActivity());
        controller.setAnchorView(binding.controlsLayout);

        String videoPath = getArguments().getString("videoPath");
        // Stored because getVideoPath reads the path from this preference when the player is
        // prepared.
        PreferenceUtils.putString(getActivity(), "videoPath", videoPath);
        // Playback starts only for a non-empty path with the "video.generated" flag set.
        if (!TextUtils.isEmpty(videoPath) && getArguments().getBoolean("video.generated")) {
            playVideo(videoPath);
        }
        // Reuses a dialog still registered under its tag, so a dialog restored after recreation
        // also gets the new listener.
        settingsDialog = (ExportVideoSettingsDialog) getFragmentManager().findFragmentByTag("video_export_settings");
        if (settingsDialog == null)
        {
            settingsDialog = new ExportVideoSettingsDialog();
        }

        settingsDialog.setListener(new ExportVideoSettingsDialog.VideoSettingsListener()
        {
            @Override
            public void onVideoSettingsChanged(int width, int height, int newDuration)
            {
                if (listener != null)
                {
                    // Ignore errors from the player that is being stopped for regeneration
                    player.setOnErrorListener(new MediaPlayer.OnErrorListener()
                    {
                        @Override
                        public boolean onError(MediaPlayer mp, int what, int extra)
                        {
                            return true;
                        }
                    });
                    // Once stopped, the player is marked unprepared so onPlayClick will not start
                    // it. The new size and duration are stored so the dialog and saved state
                    // reflect them, and then regeneration is requested.
                    player.stop();
                    playerPrepared = false;
                    duration = newDuration;
                    videoSize.width = width;
                    videoSize.height = height;
                    listener.onExport(width, height, duration, true);
                }
            }
        });
    }

    @Override public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);
        // Duration and video size can change through the dialog, so they are saved here;
        // readInstanceState restores them over the argument values.
        state.putInt("videoDuration", duration);
        state.putParcelable("videoSize", videoSize);
    }

    @Override
    public void onDestroyView()
    {
        // The player is released together with the view, and the flag is cleared so no later call
        // treats it as ready.
        player.release();
        playerPrepared = false;
        super.onDestroyView();
    }

    private void readInstanceState(Bundle savedInstanceState)
    {
        duration = savedInstanceState.getInt("videoDuration");
        videoSize = savedInstanceState.getParcelable("videoSize");
    }

    private void readArguments()
    {
        canvasSize = getArguments().getParcelable("canvasSize");
        videoSize = getArguments().getParcelable("videoSize");
        duration = getArguments().getInt("videoDuration");
    }

    private void loadPreviewImage()
    {
        // The placeholder shows the bitmap decoded from the "file-key" argument until playVideo
        // hides it.
        Bitmap bitmap = BitmapFactory.decodeFile(getArguments().getString("file-key"));
        binding.placeHolderImage.setImageBitmap(bitmap);
    }

    /**
     * A new player is created for each playback after the old one is stopped and released. If
     * setDataSource fails, the player stays idle, so prepareAsync throws the IllegalStateException
     * that startPlayback catches.
     */
    private void preparePlayer()
    {
        player.stop();
        player.release();
        playerPrepared = false;
        player = new MediaPlayer();
        // Returning false reports the error as unhandled, so MediaPlayer goes on to its completion
        // callback.
        player.setOnErrorListener(new MediaPlayer.OnErrorListener()
        {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra)
            {
                return false;
            }
        });
        try
        {
            // The path comes from the preference written by onViewCreated or reloadVideo.
            player.setDataSource(getVideoPath());
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        player.setLooping(false);
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
        {
            @Override
            public void onPrepared(MediaPlayer mp) {
                controller.setMediaPlayer(mp);
                int parentWidth = binding.rootLayout.getWidth();
                int parentHeight = binding.rootLayout.getHeight();
                ViewGroup.LayoutParams layoutParams = binding.previewTexture.getLayoutParams();
                // Fit the video preview to the parent while keeping the video's aspect ratio
                if (canvasSize.isWider()) {
                    layoutParams.width = parentWidth;
                    // For a wider canvas the view fills the parent width. For example, a 1080-wide
                    // parent and a 720x1280 video give a height of 1080 * 1280 / 720 = 1920.
                    layoutParams.height = (int) ((float) parentWidth * videoSize.height / videoSize.width);
                } else {
                    layoutParams.height = parentHeight;
                    // Otherwise the view fills the parent height. For example, a 1600-high parent
                    // and a 720x1280 video give a width of 720 * 1600 / 1280 = 900.
                    layoutParams.width = (int) ((float) videoSize.width * parentHeight / videoSize.height);
                }
                binding.previewTexture.setLayoutParams(layoutParams);
                // Marked prepared before starting, so a later pause can be resumed through
                // onPlayClick.
                playerPrepared = true;
                mp.start();
                controller.show();
            }
        });
    }

    /**
     * Stores the new path for preparePlayer, then restarts playback. SaveShareFragment calls it
     * after regenerating or saving a video.
     */
    public void reloadVideo(String videoPath) {
        PreferenceUtils.putString(getActivity(), "videoPath", videoPath);
        playVideo(videoPath);
    }

    public void playVideo(String videoPath)
    {
        // Returns while the view does not exist, because every following step needs the binding.
        if (binding == null)
        {
            return;
        }
        // The path is also written into the arguments, so later reads of the bundle see the
        // current video.
        getArguments().putString("videoPath", videoPath);
        binding.placeHolderImage.setVisibility(View.GONE);
        binding.previewTexture.setVisibility(View.VISIBLE);
        binding.controlsImage.setActivated(true);
        videoReady = true;
        // If the texture is not ready, its listener creates the surface and starts playback once
        // it is. If it is ready and a surface is stored, playback starts now. If it is ready but
        // no surface is stored, nothing starts.
        if (binding.previewTexture.isAvailable() == false) {
            binding.previewTexture.setSurfaceTextureListener(new EmptySurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                    VideoPreviewFragment.this.surface = new Surface(surface);
                    startPlayback(VideoPreviewFragment.this.surface);
                }
            });
        } else if (surface != null) {
            startPlayback(surface);
        }
        if (!FileUtils2.isTablet(getActivity()))
        {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * preparePlayer makes a fresh player, which is then given the surface. prepareAsync returns
     * before the player is ready, and the player's onPrepared callback starts playback.
     */
    private void startPlayback(Surface surface) {
        preparePlayer();
        player.setSurface(surface);
        try {
            player.prepareAsync();
        } catch(IllegalStateException e) {
            Log.e("Color", "Can't prepare media player");
        }
    }

    private String getVideoPath() {
        return PreferenceUtils.getString(getActivity(), "videoPath", "");
    }

    /**
     * The flag works in reverse: true fades the controls out to alpha 0 and makes them invisible,
     * while false shows the controller and fades them in. A call made while an animation runs is
     * dropped.
     */
    private void setControlsVisible(boolean visible)
    {
        float targetAlpha = visible ? 0 : 1;
        final int targetVisibility = visible ? View.INVISIBLE : View.VISIBLE;
        if (controlsAnimating)
        {
            return;
        }
        controller.setShowing(!visible);
        if (!visible)
        {
            controller.show();
        }
        binding.controlsImage.animate().setDuration(300).alpha(targetAlpha).setListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                super.onAnimationEnd(animation);
                binding.controlsImage.setVisibility(targetVisibility);
            }
        }).start();

        binding.controlsLayout.animate().setDuration(300).alpha(targetAlpha).setListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                super.onAnimationEnd(animation);
                controlsAnimating = false;
                binding.controlsLayout.setVisibility(targetVisibility);
            }
        }).start();
        // Set after both animations have started, and cleared only by the end of the
        // controls-layout animation.
        controlsAnimating = true;
    }

    public void setListener(SaveShareFragment.SaveShareListener listener)
    {
        this.listener = listener;
    }

    public void toggleControls()
    {
        // Passes whether the controller is showing, so a showing controller is hidden and a hidden
        // one is shown.
        setControlsVisible(controller.isShowing());
    }

    public void onPlayClick()
    {
        // Before any video has played, the click asks the listener to export one at the current
        // size and duration.
        if (!videoReady)
        {
            binding.controlsImage.setActivated(false);
            if (listener != null)
            {
                listener.onExport(videoSize.width, videoSize.height, duration, true);
            }
            return;
        }

        // A playing video is paused. A paused one resumes only if the player is prepared, so a
        // click during preparation or after a settings-triggered stop does nothing.
        if (player.isPlaying())
        {
            binding.controlsImage.setActivated(false);
            player.pause();
        }
        else if (playerPrepared)
        {
            controller.show();
            binding.controlsImage.setActivated(true);
            player.start();
        }
    }

    public void showExportSettings()
    {
        // Returns while the dialog is already added, so it is never shown twice.
        if (settingsDialog.isAdded())
        {
            return;
        }
        Bundle args = settingsDialog.getArguments();
        if (args == null)
        {
            args = new Bundle();
        }
        // The current size, duration and canvas size are copied into the dialog's arguments before
        // it is shown.
        args.putParcelable("videoSize", videoSize);
        args.putInt("videoDuration", duration);
        args.putParcelable("canvasSize", canvasSize);
        settingsDialog.setArguments(args);
        settingsDialog.show(getFragmentManager(), "video_export_settings");
    }
}
