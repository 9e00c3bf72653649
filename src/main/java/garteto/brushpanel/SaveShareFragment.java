/*
 * Shows a finished drawing as an image, GIF or video, and lets the user save it to external
 * storage or share it. Arguments or saved state supply shareFormat, filePath, compressFormat and
 * canvasSize. updatePreview then picks the preview from shareFormat: a layered image, a GIF loaded
 * with Glide, or a child VideoPreviewFragment. Video and GIF generation are requested through
 * SaveShareListener, and the results come back through setVideo or showGifExport. Saving starts in
 * onSaveClick, which checks the write-storage permission and then runs saveByFormat, either at
 * once or from onRequestPermissionsResult.
 */
package garteto.brushpanel;

import android.Manifest;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.databinding.DataBindingUtil;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.hdsldjjf.hfskfs.R;
import com.telnevia.artboard.activity.DrawingActivity;
import com.telnevia.artboard.analytics.AnalyticEventGenerator;
import com.telnevia.artboard.analytics.EventLogger;
import com.renlenex.draw.engine.DrawEngine;
import com.renlenex.draw.util.FileUtils;
import com.renlenex.draw.util.FileUtils2;
import com.renlenex.draw.util.Size;
import garteto.databinding.SaveAndShareBinding;
import garteto.databinding.ShareSheetFullBinding;
import garteto.drawui.AppUtils;
import garteto.drawui.PreferenceUtils;
import garteto.drawui.TooltipBuilder;
import garteto.drawui.TooltipPopups;
import garteto.drawable.CanvasBackgroundDrawable;

import java.io.File;
import java.util.ArrayList;

public class SaveShareFragment extends BaseToolFragment
{
    /**
     * Media type that drives both the preview and the save path: "image", "gif" or "mpg". The
     * constructor starts it at "image", and restoreState then overwrites it from the bundle.
     */
    private String             shareFormat;
    /**
     * Result of the last export. It is kept across recreation under the "savedFile" key, and
     * onSaveClick uses it to skip a second export of a file that still exists.
     */
    private File               savedFile;
    /**
     * Passed unchanged to the image export and to the share and editor helpers.
     */
    private String             compressFormat;
    private SaveAndShareBinding binding;
    private GifExportFragment  gifFragment;
    /**
     * canvasSize comes from the arguments or saved state. videoSize is read from preferences in
     * initVideoExport and later replaced by setVideo.
     */
    private Size canvasSize, videoSize;
    private FragmentManager    childFragmentManager;
    private VideoPreviewFragment videoFragment;
    /**
     * Receives back, export and finish events. It is also handed to the video preview, so that
     * fragment's export requests reach the same host.
     */
    private SaveShareListener listener;
    /**
     * Stays null until setVideo supplies a generated video. exportVideo uses this to choose
     * between asking for generation and just showing the existing video.
     */
    private String videoPath;
    private int videoDuration;
    private TooltipBuilder shareTooltip;
    /**
     * Path of the media that is previewed, shared and exported. updatePreview, shareImage and
     * saveFile all do nothing while it is empty.
     */
    private String filePath;

    public SaveShareFragment()
    {
        shareFormat = "image";
        videoDuration = 15;
    }

    /**
     * Shares the current file together with the canvas dimensions, then logs the share under the
     * current format.
     */
    public void shareImage() {
        if (!TextUtils.isEmpty(filePath)) {
            AppUtils.shareToStudio(getActivity(), shareFormat, canvasSize.width, canvasSize.height, filePath, compressFormat);
            trackShare(shareFormat);
        }
    }

    /**
     * Opens the current file in the editor at canvas size. Unlike shareImage, it logs no event.
     */
    public void saveFile() {
        if (!TextUtils.isEmpty(filePath)) {
            AppUtils.openInStudioEditor(getActivity(), canvasSize.width, canvasSize.height, filePath, compressFormat);
        }
    }

    /**
     * Has three outcomes. A saved non-video file that still exists only gets a toast with its
     * short path. Video is always exported again because "mpg" is excluded from that check.
     * Otherwise the save runs at once if permission is granted, or request code 0 is issued and
     * handled in onRequestPermissionsResult.
     */
    public void onSaveClick() {
        if (savedFile != null && savedFile.exists() && !"mpg".equals(shareFormat)) {
            Toast.makeText(getActivity(), getString(R.string.file_saved, FileUtils.getShortPath(savedFile, 4)), Toast.LENGTH_SHORT).show();
        } else
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            saveByFormat();
        } else {
            // Only the first request goes through the rationale helper; later ones call
            // requestPermissions directly. The flag is set on every request path, so the rationale
            // is used just once.
            if (!PreferenceUtils.getBoolean(getActivity(), "writePermRequestedFirstTime", false)) {
                AppUtils.requestPermissionWithRationale(getActivity(), this, Manifest.permission.WRITE_EXTERNAL_STORAGE, 0, 1, getString(R.string.need_permission_for_final_save), getString(R.string.need_permission_for_final_save_go_settings), false);
            } else {
                requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
            }
            PreferenceUtils.putBoolean(getActivity(), "writePermRequestedFirstTime", true);
        }
    }

    @Override public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Rebinds every expression so the layout for the new configuration shows the current
        // values.
        binding.invalidateAll();
        // Re-position the tooltip once the new layout has been measured
        binding.getRoot().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                // The listener removes itself first, so the tooltip is re-placed once per
                // configuration change rather than on every later layout pass.
                binding.getRoot().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                showShareTooltip();
            }
        });
    }

    /**
     * Asks the listener for GIF generation and passes -1 for size and duration, which do not apply
     * to GIFs. The event is logged only when a listener is set.
     */
    public void exportGif() {
        if (listener != null) {
            listener.onExport(-1, -1, -1, false);
            EventLogger.logEvent(getActivity(), new AnalyticEventGenerator.ExportClickEvent(((DrawingActivity) getActivity()).getDrawSessionId(), "gif"));
        }
    }

    /**
     * With no video yet, asks the listener to generate one at videoSize and videoDuration. Once a
     * video exists, it only switches the preview to "mpg". Both click events are logged either
     * way, even without a listener.
     */
    public void exportVideo() {
        if (listener != null && videoPath == null) {
            listener.onExport(videoSize.width, videoSize.height, videoDuration, true);
        } else if (videoPath != null) {
            shareFormat = "mpg";
            updatePreview();
        }
        EventLogger.logEvent(getActivity(), new AnalyticEventGenerator.ExportClickEvent(((DrawingActivity) getActivity()).getDrawSessionId(), "video"));
        EventLogger.logEvent(getActivity(), new AnalyticEventGenerator.SaveSharePageOpenEvent(((DrawingActivity) getActivity()).getDrawSessionId(), "video_export"));
    }

    /**
     * From the video preview this returns to the image preview; from any other format it leaves
     * the page through the listener.
     */
    public void goBack() {
        if (shareFormat.equals("mpg")) {
            shareFormat = (String) "image";
            updatePreview();
        } else {
            if (listener != null) {
                listener.onBackPressed();
            }
        }
    }

    /**
     * Forwards a finish with true to the host listener.
     */
    public void finishSaving() {
        if (listener != null) {
            listener.onFinish(true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The tooltip is built once per fragment instance, anchored at the centre of its anchor on
        // both axes. It is shown in onViewCreated and re-placed after configuration changes.
        shareTooltip = TooltipBuilder.create(getActivity()).setLayoutRes(R.layout.share_to_renlenex_tooltip)
                .setEnterAnimatorRes(R.animator.fade_in)
                .setExitAnimatorRes(R.animator.fade_out)
                .setXAnchor(0.5f, true)
                .setYAnchor(0.5f, true)
                .setOffsetX(R.string.share_to_renlenex);

        // Saved state takes precedence over arguments. onSaveInstanceState writes back the same
        // keys that restoreState reads from the arguments, so both paths fill the fields in the
        // same way.
        if (savedInstanceState != null) {
            savedFile = (File) savedInstanceState.getSerializable("savedFile");
            restoreState(savedInstanceState);
        } else
        {
            restoreState(getArguments());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_save_and_share, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Must be set before initVideoExport, which looks up the GIF fragment through this
        // manager.
        childFragmentManager = getChildFragmentManager();
        ViewCompat.setBackground(view, new CanvasBackgroundDrawable(getActivity(), R.drawable.zigzag_bottom, R.drawable.zigzag_top));
        binding.setPresenter(this);
        // the page's save, video and GIF options
        ShareSheetFullBinding options = DataBindingUtil.inflate(getLayoutInflater(), R.layout.share_sheet_full, binding.exportContainer, true);
        // The options sheet is attached inside exportContainer, starts hidden and routes its
        // clicks back to this fragment.
        options.setHandler(this);
        options.setHidden(true);
        initVideoExport();
        // After recreation, filePath is taken from the saved file, so the preview shows the
        // exported copy rather than the source. videoPath is restored only here, because
        // restoreState does not read it.
        if (savedInstanceState != null)
        {
            savedFile = (File) savedInstanceState.getSerializable("savedFile");
            if (savedFile != null) {
                filePath = savedFile.getPath();
            }
            videoPath = savedInstanceState.getString("videoPath");
        }
        // Runs after the state has been restored, so the preview uses the restored format and
        // paths.
        updatePreview();
        // Phones are locked to portrait
        if (!FileUtils2.isTablet(getActivity())) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // The tooltip appears only in image mode and only while TooltipPopups allows it for its
        // key. It is then marked as shown, so it is not offered again.
        if (shareFormat.equalsIgnoreCase("image") && TooltipPopups.shouldShow(getActivity(), "shareToRenlenex")) {
            shareTooltip.showRelativeTo(binding.actionButton, (int) getResources().getDimension(R.dimen.share_to_renlenex_tooltip_top_margin), -(int)getResources().getDimension(R.dimen.save_and_share_tooltip_width) - (int)getResources().getDimension(R.dimen.share_to_renlenex_tooltip_right_margin));
            TooltipPopups.markShown(getActivity(), "shareToRenlenex");
        }
    }

    /**
     * Re-shows the tooltip at the same offsets only when it is currently displayed and the
     * fragment is still attached to an activity.
     */
    private void showShareTooltip() {
        if (shareTooltip != null && shareTooltip.isShown() && getActivity() != null) {
            shareTooltip.showRelativeTo(binding.actionButton, (int) getResources().getDimension(R.dimen.share_to_renlenex_tooltip_top_margin), -(int)getResources().getDimension(R.dimen.save_and_share_tooltip_width) - (int)getResources().getDimension(R.dimen.share_to_renlenex_tooltip_right_margin));
        }
    }

    /**
     * Handles back in this order: the video preview returns to the image, then an attached GIF
     * export child handles it, then the listener. It always returns true, so the host never
     * handles back itself.
     */
    @Override
    public boolean consumesBack()
    {
        if (shareFormat.equals("mpg")) {
            shareFormat = (String) "image";
            updatePreview();
        } else
        if (gifFragment != null && gifFragment.isAdded())
        {
            gifFragment.handleBack();
        } else
        if (listener != null)
        {
            listener.onBackPressed();
        }
        return true;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Rebinds on resume, skipping the step if no binding has been created.
        if (binding != null) {
            binding.invalidateAll();
        }
    }



    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // savedFile is written only when present; the other keys match those read by restoreState
        // and onViewCreated.
        super.onSaveInstanceState(outState);
        if (savedFile != null)
        {
            outState.putSerializable("savedFile", savedFile);
        }
        outState.putString("compress-format", compressFormat);
        outState.putParcelable("canvasSize", canvasSize);
        outState.putString("com.telnevia.shareDataFormat", shareFormat);
        outState.putString("file-key", filePath);
        outState.putString("videoPath", videoPath);
    }

    /**
     * Called when a generated video is ready. It switches to video mode and stores the path, size
     * and duration that showVideoPreview passes to the preview fragment.
     */
    public void setVideo(String videoPath, Size videoSize, int duration) {
        shareFormat = "mpg";
        this.videoPath = videoPath;
        this.videoSize = videoSize;
        videoDuration = duration;
        updatePreview();
    }



    /**
     * The video size is read as a comma string from the "videoSize" preference, defaulting to 720
     * by 1280, and the duration is reset to 15. The GIF fragment is reused by tag if the child
     * manager still holds one; otherwise a new one is made. Either way it gets exportListener as
     * its callback.
     */
    private void initVideoExport() {
        videoSize = new Size();
        videoSize.parseCommaString(PreferenceUtils.getString(getContext(), "videoSize", new Size(720, 1280).toCommaString()));
        videoDuration = 15;
        gifFragment = (GifExportFragment)childFragmentManager.findFragmentByTag("exportGifFragment");
        if(gifFragment == null) {
            gifFragment = new GifExportFragment();
        }
        gifFragment.setCallback(exportListener);
    }

    private void restoreState(Bundle args) {
        // A null bundle leaves every field unchanged, so a fragment created without arguments
        // keeps its constructor defaults.
        if (args == null) return;
        shareFormat = args.getString("com.telnevia.shareDataFormat");
        filePath = args.getString("file-key");
        compressFormat = args.getString("compress-format");
        canvasSize = args.getParcelable("canvasSize");
    }

    /**
     * Returns early while filePath is empty, so no preview, not even video, is shown without a
     * source path. The media type is set on the binding before the switch so the layout can change
     * what it shows.
     */
    public void updatePreview()
    {
        if (TextUtils.isEmpty(filePath)) {
            return;
        }
        binding.setMediaType(shareFormat);
        switch (shareFormat) {
            case "mpg":
                showVideoPreview();
                break;
            case "image":
                // The image is drawn over a transparent-background drawable inside a
                // LayerDrawable. If either drawable cannot be created, Glide loads the file into
                // the same view instead.
                Drawable background = ContextCompat.getDrawable(getActivity(), R.drawable.transparent_background);
                Drawable foreground = Drawable.createFromPath(filePath);
                if(background == null || foreground == null){
                    if (!TextUtils.isEmpty(filePath)) {
                        Glide.with(getActivity()).fromFile().asBitmap().load(new File(filePath)).into(binding.sharePreview.image);
                    }
                    break;
                }
                Drawable[] layers = new Drawable[2];
                layers[0] = background;
                layers[1] = foreground;
                LayerDrawable layerDrawable = new LayerDrawable(layers);
                binding.sharePreview.image.setImageDrawable(layerDrawable);
                break;
            case "gif":
                showGifPreview();
                break;
        }
    }

    private void showVideoPreview() {
        // Reuses a preview fragment still held under its class-name tag, otherwise creates one.
        videoFragment = (VideoPreviewFragment) childFragmentManager.findFragmentByTag(VideoPreviewFragment.class.getSimpleName());
        if(videoFragment == null) {
            videoFragment = new VideoPreviewFragment();
        }
        videoFragment.setListener(listener);
        // Values are written into the fragment's existing bundle in place, so setArguments is
        // needed only when it had none.
        Bundle fragmentArgs = videoFragment.getArguments();
        if (fragmentArgs == null) {
            fragmentArgs = new Bundle();
        }
        fragmentArgs.putBoolean("video.generated", true);
        fragmentArgs.putString("videoPath", videoPath);
        fragmentArgs.putParcelable("canvasSize", canvasSize);
        fragmentArgs.putParcelable("videoSize", videoSize);
        fragmentArgs.putInt("videoDuration", videoDuration);
        if (videoFragment.getArguments() == null) {
            videoFragment.setArguments(fragmentArgs);
        }
        // A newly added fragment reads these arguments when its view is created and starts playing
        // from them; one that is already added just reloads the current path.
        if (!videoFragment.isAdded()) {
            childFragmentManager.beginTransaction().replace(R.id.video_preview_fragment_container, videoFragment, VideoPreviewFragment.class.getSimpleName()).commit();
        } else {
            videoFragment.reloadVideo(videoPath);
        }
    }

    private void showGifPreview() {
        // Skips both the memory and disk caches, so each call decodes the file again instead of
        // reusing a cached copy.
        Glide.with(getActivity()).fromFile().asGif().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).load(new File(filePath)).into(binding.sharePreview.image);
    }

    /**
     * Passes the saved frame paths and artboard size in the GIF fragment's bundle, using the same
     * in-place pattern as the video preview. The transaction goes on the back stack, so
     * exportListener's back and finish callbacks can pop it.
     */
    public void showGifExport(ArrayList<String> pathList, int width, int height) {
        Bundle args = gifFragment.getArguments();
        if(args == null) {
            args = new Bundle();
        }
        args.putStringArrayList("savedFramesPathList", pathList);
        args.putInt("artboard.width", width);
        args.putInt("artboard.height", height);
        if(gifFragment.getArguments() == null) {
            gifFragment.setArguments(args);
        }
        childFragmentManager.beginTransaction().replace(R.id.export_container, gifFragment, "exportGifFragment").addToBackStack(null).commit();
    }

    /**
     * Each case exports through DrawEngine and then points filePath, or videoPath for video, at
     * the result, so later previews and shares use the saved copy.
     */
    private void saveByFormat() {
        switch (shareFormat) {
        case "image":
            savedFile = DrawEngine.exportImage(getActivity(), new File(filePath), compressFormat);
            // The event label is always "jpeg", whatever compressFormat is.
            EventLogger.logEvent(getActivity(), new AnalyticEventGenerator.ImageSaveApplyEvent(((DrawingActivity) getActivity()).getDrawSessionId(), "jpeg"));
            filePath = savedFile.getPath();
            break;
        case "gif":
            savedFile = DrawEngine.exportGif(getActivity(), new File(filePath));
            filePath = savedFile.getPath();
            showGifPreview();
            // The speed comes from this fragment's arguments; a value of 0 is logged as 0.6.
            EventLogger.logEvent(getActivity(), new AnalyticEventGenerator.GifExportApplyEvent(((DrawingActivity) getActivity()).getDrawSessionId(), getArguments().getFloat("speed") == 0 ? 0.6f : getArguments().getFloat("speed")));
            break;
        case "mpg":
            savedFile = DrawEngine.exportVideo(getActivity(), new File(videoPath));
            videoPath = savedFile.getPath();
            // The preview reloads from the exported path, which relies on videoFragment having
            // been set by showVideoPreview.
            videoFragment.reloadVideo(videoPath);
            EventLogger.logEvent(getActivity(), new AnalyticEventGenerator.VideoExportApplyEvent(((DrawingActivity) getActivity()).getDrawSessionId(),
                        AppUtils.getResolutionLabel(videoSize.width, videoSize.height),
                        videoDuration));
            break;
        }
        // The same toast follows every case, naming the newly saved file.
        Toast.makeText(getActivity(), getString(R.string.file_saved, FileUtils.getShortPath(savedFile, 4)), Toast.LENGTH_SHORT).show();
    }

    /**
     * The image format is logged with the preview page name; every other format uses the general
     * page name.
     */
    public void trackShare(String shareDataFormat) {
        String tracePage = "save_share_page";
        if ("image".equals(shareDataFormat)) {
            tracePage = "save_share_preview_page";
        }
        EventLogger.logEvent(getActivity(), new AnalyticEventGenerator.ShareToRenlenexClickEvent(((DrawingActivity) getActivity()).getDrawSessionId(), tracePage, shareDataFormat));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 0:
                // Request code 0 matches onSaveClick. The save and the clearing of temporary files
                // run only when the first result is granted; a denial does nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveByFormat();
                    DrawEngine.clearTempFiles(getContext());
                }
                break;
        }
    }

    /**
     * Callback given to the GIF export child. Back pops the child back stack only when it has
     * entries. Export starts GIF or video generation in the host DrawingActivity. Finish pops the
     * child and forwards to the outer listener only when closeEditor is true.
     */
    private SaveShareFragment.SaveShareListener exportListener = new SaveShareListener() {
        @Override
        public void onBackPressed() {
            if(childFragmentManager.getBackStackEntryCount() > 0) {
                childFragmentManager.popBackStack();
            }
        }

        @Override
        public void onExport(int width, int height, int duration, boolean isVideo) {
            if(isVideo) {
                ((DrawingActivity)getActivity()).startVideoGeneration(width, height, duration);
            } else {
                ((DrawingActivity)getActivity()).startGifGeneration();
            }
        }

        @Override
        public void onFinish(boolean closeEditor) {
            childFragmentManager.popBackStack();
            if(listener != null && closeEditor) {
                listener.onFinish(true);
            }
        }
    };

    /**
     * Accepts DefaultSaveShareListener or a subclass, whose callbacks do nothing unless they are
     * overridden.
     */
    public void setListener(DefaultSaveShareListener listener) {
        this.listener = listener;
    }

    /**
     * Implements every SaveShareListener callback as empty, so a subclass overrides only the ones
     * it uses.
     */
    public static class DefaultSaveShareListener implements SaveShareListener
    {
        @Override
        public void onBackPressed() {
        }

        @Override
        public void onExport(int width, int height, int duration, boolean mediaTypeVideo) {
        }

        @Override
        public void onFinish(boolean fullCancel) {
        }
    }

    public interface SaveShareListener {
        void onBackPressed();
        /**
         * For GIF requests, exportGif passes -1 for width, height and duration.
         */
        void onExport(int width, int height, int duration, boolean mediaTypeVideo);
        void onFinish(boolean fullCancel);
    }
}
