/*
 * Edits the drawing's background layer as a pending choice among three modes, then commits it to
 * the drawing engine. The modes are transparent, a solid color, or a tiled texture. Taps on the
 * tile list, the color panel and the eyedropper each rewrite the shared fields visible,
 * filledWithColor, backgroundColor and backgroundTexture. updateBackground then redraws the
 * preview view from those fields. The layer's starting state is fetched asynchronously from the
 * engine and kept as a baseline. applyChanges sends a command only when the choice differs from
 * that baseline, and both applyChanges and cancel remove the fragment from its parent.
 */
package garteto.brushpanel;

import android.content.res.Configuration;
import android.databinding.DataBindingUtil;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.hdsldjjf.hfskfs.R;
import com.telnevia.artboard.activity.DrawingActivity;
import com.telnevia.artboard.analytics.AnalyticEventGenerator;
import com.telnevia.artboard.analytics.EventLogger;
import com.renlenex.draw.engine.Command;
import com.renlenex.draw.engine.DrawingEngine;
import com.renlenex.draw.engine.gesture.SinglePointGestureDetector;
import com.renlenex.draw.engine.state.layer.BackgroundLayerInfo;
import com.renlenex.draw.util.Callback2;
import com.renlenex.draw.util.Size;
import garteto.databinding.BackgroundPickerBinding;
import garteto.background.BackgroundTileAdapter;
import garteto.drawui.AppUtils;

/**
 * Receives tile, transparent, color and eyedropper callbacks from BackgroundTileAdapter through
 * the TileClickListener methods overridden below.
 */
public class BackgroundFragment extends BackHandlingFragment implements BackgroundTileAdapter.TileClickListener {

    /**
     * When false the background counts as transparent, whatever filledWithColor, backgroundColor
     * or backgroundTexture hold; applyChanges and trackClose test it first.
     */
    private boolean visible;
    private String backgroundTexture;
    /**
     * Chooses color over texture when visible is true; onTileSelected clears it, while color
     * preview and eyedropper picks set it.
     */
    private boolean filledWithColor;
    private int backgroundColor;

    private HsvControlsFragment hsvControlsFragment;
    private View colorPreviewView;

    private BackgroundTileAdapter tileAdapter;
    /**
     * Screen position of the preview view as {x, y}; it is allocated in onActivityCreated and
     * filled by getLocationOnScreen each time the eyedropper opens.
     */
    private int[] canvasOffset;
    /**
     * Reused scratch point: it is set in preview-view coordinates and converted in place to image
     * coordinates by viewToImage before each pickColor.
     */
    private PointF cameraPoint;
    /**
     * Kept in fields rather than locals because the pickColor callbacks read them later to place
     * the eyedropper renderer.
     */
    private float touchX;
    private float touchY;

    private BackgroundPickerBinding binding;
    private SinglePointGestureDetector gestureDetector;
    private DrawingEngine drawingEngine;

    /**
     * Layer state when the fragment opened; applyChanges compares the pending fields against it to
     * decide whether any command is needed.
     */
    private BackgroundLayerInfo backgroundLayerInfo;
    /**
     * "colorChooserUsed" tells if the color chooser was opened.
     * "textureName" is the name of the selected texture, used in analytics.
     */
    private boolean colorChooserUsed;
    private String textureName;
    /**
     * These two flags decide what onBackPressed closes first; hideEyedropper and closeColorPanel
     * clear them.
     */
    private boolean eyedropperActive;
    private boolean colorPanelOpen;

    public BackgroundFragment() {
        this.cameraPoint = new PointF();
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the pending choice is restored; backgroundLayerInfo is not saved, so
        // onActivityCreated fetches it again unless setBackgroundLayerInfo already supplied it.
        if (savedInstanceState != null) {
            backgroundColor = savedInstanceState.getInt("backgroundColor");
            filledWithColor = savedInstanceState.getBoolean("backgroundFilledWithColor");
            backgroundTexture = savedInstanceState.getString("backgroundTexture");
            visible = savedInstanceState.getBoolean("backgroundVisible");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout binds its click handlers to this fragment through setPresenter, which is why
        // several public methods are marked as used in the layout.
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_background_layer, container, false);
        binding.setPresenter(this);
        return binding.getRoot();
    }

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Assumes the host activity is a DrawingActivity; the cast fails for any other host.
        drawingEngine = ((DrawingActivity) getActivity()).getDrawingEngine();
        canvasOffset = new int[2];

        // we keep a reference to the initial background layer state
        if (backgroundLayerInfo == null) {
            // The tile adapter is built from the layer info, so the tile list is set up only
            // inside the callback, once the engine has delivered the info.
            drawingEngine.applyCommand(Command.getBackgroundLayer(new Callback2<BackgroundLayerInfo>() {
                @Override public void accept(BackgroundLayerInfo backgroundLayerInfo) {
                    BackgroundFragment.this.backgroundLayerInfo = backgroundLayerInfo;
                    setupTileList();
                }
            }));
        } else {
            setupTileList();
        }

        // setupEyedropper must run before anything calls hideEyedropper, because that method
        // dereferences the gesture detector created there.
        setupColorControls();
        updateCanvasSize();
        setupEyedropper();

        // The color button may be absent from the inflated layout, so the preview dot is drawn
        // only when it exists and a visible color fill is already chosen.
        if (binding.buttonColor != null) {
            colorPreviewView = binding.buttonColor.findViewById(R.id.color_preview);
            if (visible && filledWithColor) {
                showColorPreview(colorPreviewView, backgroundColor);
            }
        }
    }

    @Override public void onStart() {
        super.onStart();

        // onStop clears the engine reference, so a fragment that is restarted without being
        // recreated fetches it again here.
        if (drawingEngine == null) {
            drawingEngine = ((DrawingActivity) getActivity()).getDrawingEngine();
        }

        // The preview view may not be ready to draw yet, so the redraw is queued until it is.
        binding.backgroundPreviewView.runWhenReady(new Runnable() {
            @Override public void run() {
                updateBackground();
            }
        });

        // color panel should be initially hidden
        binding.hsvControlsContainer.setVisibility(View.GONE);
    }

    @Override public void onStop() {
        super.onStop();

        // Dropping the reference makes applyChanges skip its engine commands while the fragment is
        // stopped.
        if (drawingEngine != null) {
            drawingEngine = null;
        }
    }

    /**
     * The keys must match the ones read back in onCreate.
     */
    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("backgroundColor", backgroundColor);
        outState.putBoolean("backgroundFilledWithColor", filledWithColor);
        outState.putString("backgroundTexture", backgroundTexture);
        outState.putBoolean("backgroundVisible", visible);
    }

    /**
     * Screen size changes, so the preview is resized; the eyedropper is closed because
     * canvasOffset and its on-screen position would be stale.
     */
    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateCanvasSize();
        hideEyedropper();
        binding.backgroundPreviewView.runWhenReady(new Runnable() {
            @Override public void run() {
                updateBackground();
            }
        });
    }

    /**
     * Returns false after closing one overlay, with the eyedropper closed before the color panel,
     * and returns true only when neither is open.
     */
    @Override public boolean onBackPressed() {

        /**
         * in case if the eyedropperView is shown it must be hidden;
         * in case if the hsvContainer is shown then it must be hidden too;
         * if everything is hidden then true is returned;
         */
        if (eyedropperActive) {
            hideEyedropper();
            eyedropperActive = false;

        } else if (colorPanelOpen) {

            // Passing true also logs the color-close analytics event.
            closeColorPanel(true);
            binding.hsvControlsContainer.setVisibility(View.GONE);

        } else {
            return true;
        }
        return false;
    }

    private void setupColorControls() {
        // After recreation the child manager may still hold the panel fragment, so that instance
        // is reused instead of creating a second one.
        hsvControlsFragment = (HsvControlsFragment) getChildFragmentManager().
                findFragmentById(R.id.hsv_controls_container);
        if (hsvControlsFragment == null) {
            hsvControlsFragment = new HsvControlsFragment();
        }

        // if background is filled with color then pass that color to the color controls
        if (filledWithColor && visible) {
            hsvControlsFragment.setColor(backgroundColor);
        }

        // Each preview from the panel switches the pending background to a visible color fill and
        // redraws it live; a commit only records that the chooser was used.
        hsvControlsFragment.setListener(new HsvControlsFragment.HsvControlsListener() {
            @Override public void onColorPreview(int color) {
                // if there is some color preview then we show that color
                if (colorPreviewView != null) {
                    showColorPreview(colorPreviewView, color);
                }

                backgroundColor = color;
                filledWithColor = true;
                visible = true;
                updateBackground();
            }

            @Override public void onColorCommitted() {
                // Setting this makes applyChanges send the color even when it equals the baseline
                // fill color.
                colorChooserUsed = true;
                trackColorChange("color_chooser");
                updateBackground();
            }

            // The panel's undo action closes both the eyedropper and the panel; its redo action
            // opens the eyedropper.
            @Override public void onUndo() {
                hideEyedropper();
                closeColorPanel(true);
            }

            @Override public void onRedo() {
                onEyedropperClicked();
            }
        });
    }

    /**
     * Recalculates canvas view size depending on the current orientation of the device.
     * The resultant view size has the aspect ratio of the canvas size in order to
     * fit the whole View in the screen.
     */
    private void updateCanvasSize() {
        // Available space is the screen size minus fixed margins from resources; tablets in
        // landscape swap in a separate pair of margins.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int spaceWidth = dm.widthPixels - (int) getContext().getResources().getDimension(R.dimen.background_view_width_margin_portrait);
        int spaceHeight = dm.heightPixels - (int) getContext().getResources().getDimension(R.dimen.background_view_height_margin_portrait);

        if (AppUtils.isTablet(getResources()) && dm.heightPixels < dm.widthPixels) {
            spaceWidth = dm.widthPixels - (int) getContext().getResources().getDimension(R.dimen.background_view_width_margin_landscape);
            spaceHeight = dm.heightPixels - (int) getContext().getResources().getDimension(R.dimen.background_view_height_margin_landscape);
        }

        Size canvasSize = ((DrawingActivity) getActivity()).getConfiguration().size;

        // The smaller ratio wins so both sides fit: 1000x1600 px of space for a 2000x1000 canvas
        // gives min(0.5, 1.6) = 0.5, so the container becomes 1000x500.
        float scale = Math.min((float) spaceWidth / canvasSize.width, (float) spaceHeight / canvasSize.height);
        int viewWidth = (int) (canvasSize.width * scale);
        int viewHeight = (int) (canvasSize.height * scale);

        ViewGroup.LayoutParams layoutParams = binding.backgroundPreviewContainer.getLayoutParams();
        layoutParams.width = viewWidth;
        layoutParams.height = viewHeight;
        binding.backgroundPreviewContainer.setLayoutParams(layoutParams);
    }

    private void setupTileList() {
        // The same pixel spacing is passed as both left and right margin to SpacingDecoration.
        int horizontalSpace = getResources().getDimensionPixelOffset(R.dimen.background_tile_list_margin);
        tileAdapter = new BackgroundTileAdapter(getContext(), backgroundLayerInfo);
        tileAdapter.setListener(this);

        // One span with horizontal orientation gives a single scrolling row of tiles.
        final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 1, GridLayoutManager.HORIZONTAL, false);
        binding.backgraundList.setLayoutManager(layoutManager);

        binding.backgraundList.addItemDecoration(new SpacingDecoration(horizontalSpace, horizontalSpace));
        binding.backgraundList.setAdapter(tileAdapter);
    }

    /**
     * Sets the current background layer info to the fragments fields, so that
     * it can be used later when displaying previews, setting settings, and making reverts in case of cancel.
     */
    public void setBackgroundLayerInfo(BackgroundLayerInfo info) {
        // A null info leaves every field unchanged.
        if (info != null) {
            backgroundLayerInfo = info;
            backgroundColor = info.fillColor;
            filledWithColor = info.filledWithColor;
            visible = info.visible;
            backgroundTexture = info.tileAssetName;
        }
    }

    @SuppressWarnings ("unused") // used in layout
    public void onColorPreviewClick() {
        // Goes through the same path as a tile-list color click, using the button's preview dot as
        // the view to recolor.
        onColorClicked(binding.buttonColor.findViewById(R.id.color_preview));
    }

    @SuppressWarnings ("unused") // used in layout
    public void dismissColorPanel() {
        binding.hsvControlsContainer.setVisibility(View.GONE);
        closeColorPanel(true);
    }

    /**
     * Draws the color as a filled oval set as the view's background.
     */
    private void showColorPreview(View view, int color) {
        if (view != null) { //check needed because divider can be null
            ShapeDrawable drawable = new ShapeDrawable(new OvalShape());
            drawable.getPaint().setColor(color);
            ViewCompat.setBackground(view, drawable);
        }
    }

    /**
     * Applies all the changes done in this fragment to
     * the BackgroundLayer.
     */
    @SuppressWarnings ("unused") // used in layout
    public void applyChanges() {
        // Without an engine (after onStop) no command is sent, but the panel is still closed and
        // the fragment still removed.
        if (drawingEngine != null) {
            // Transparent: the layer is hidden only if it was visible at the start.
            if (!visible) {
                if (backgroundLayerInfo.visible) {
                    drawingEngine.applyCommand(Command.toggleBackgroundLayerVisibility(false));
                }
            } else if (filledWithColor) {
                // if color chooser was used or one of the initial background layer properties is changed
                if ((colorChooserUsed || backgroundLayerInfo.fillColor != backgroundColor || backgroundLayerInfo.visible != visible)) {
                    drawingEngine.applyCommand(Command.setBackgroundColor(backgroundColor, true));
                }
            } else {
                // A tile is sent when the asset name differs (TextUtils.equals treats two nulls as
                // equal), the baseline was a color fill, or the layer was hidden.
                if (!TextUtils.equals(backgroundLayerInfo.tileAssetName, backgroundTexture) || filledWithColor != backgroundLayerInfo.filledWithColor ||
                        backgroundLayerInfo.visible != visible) {
                    drawingEngine.applyCommand(Command.setBackgroundTile(backgroundTexture));
                }
            }
        }
        // The panel is closed without its own close event, since trackClose logs the overall
        // close.
        closeColorPanel(false);
        trackClose("apply");

        // Removes the fragment through the parent's child manager, so it must be hosted as a child
        // fragment; otherwise getParentFragment returns null.
        getParentFragment().getChildFragmentManager().beginTransaction().remove(this).commit();
    }

    /**
     * handles all the events after cancel is clicked.
     * They include, closing the color panel and removing the fragment.
     */
    @SuppressWarnings ("unused") // used in layout
    public void cancel() {
        // No engine command is issued here, so the pending choice only ever reached the preview
        // view.
        closeColorPanel(false);
        trackClose("close");

        getParentFragment().getChildFragmentManager().beginTransaction().remove(this).commit();
    }

    private void closeColorPanel(boolean enableEventLogging) {
        // The isAdded check makes repeated calls harmless, so back press, dismiss, undo, apply and
        // cancel can all call this.
        if (hsvControlsFragment != null && hsvControlsFragment.isAdded()) {

            getChildFragmentManager().beginTransaction().remove(hsvControlsFragment).commit();
            colorPanelOpen = false;

            if (enableEventLogging) {
                EventLogger.logEvent(getActivity(), new AnalyticEventGenerator.BackgroundColorCloseEvent(((DrawingActivity) getActivity())
                        .getDrawSessionId(), ((DrawingActivity) getActivity())
                        .getConfiguration().size.toCommaString()));
            }
        }
    }

    /**
     * Disarming the detector stops touches on the renderer from picking colors.
     */
    private void hideEyedropper() {

        gestureDetector.setArmed(false);
        eyedropperActive = false;

        if (binding.eyeDropperRenderer.isShowing()) {
            binding.eyeDropperRenderer.hide();
        }
        binding.eyeDropperRenderer.setVisibility(View.GONE);
    }

    private void setupEyedropper() {

        // Every touch on the renderer is consumed and forwarded, so touches never reach views
        // underneath while it is shown.
        binding.eyeDropperRenderer.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View view, MotionEvent event) {
                gestureDetector.handleEvent(event);
                return true;
            }
        });

        gestureDetector = new SinglePointGestureDetector();
        gestureDetector.setListener(new SinglePointGestureDetector.SinglePointListener() {
            // A press outside the preview is clamped to its nearest edge. With offset (100, 200)
            // and width 500, x = 50 becomes 100 and x = 700 becomes 600.
            @Override public void onStart(PointF point) {

                // if the x point it's out of canvas view, then we pick the left/right point:
                touchX = point.x;
                touchY = point.y;
                if (touchX < canvasOffset[0]) {
                    touchX = canvasOffset[0];
                } else if (touchX > binding.backgroundPreviewView.getWidth() + canvasOffset[0]) {
                    touchX = binding.backgroundPreviewView.getWidth() + canvasOffset[0];
                }

                // if the y point it's out of canvas view then we pick the top/bottom point:
                if (touchY < canvasOffset[1]) {
                    touchY = canvasOffset[1];
                } else if (touchY > binding.backgroundPreviewView.getHeight() + canvasOffset[1]) {
                    touchY = binding.backgroundPreviewView.getHeight() + canvasOffset[1];
                }

                // Screen coordinates are made relative to the preview view, then mapped to image
                // coordinates for the engine's pickColor.
                cameraPoint.set(touchX - canvasOffset[0], touchY - canvasOffset[1]);
                binding.backgroundPreviewView.getCamera().viewToImage(cameraPoint);
                // Only the initial press commits the picked color into the pending state as a
                // visible fill; moves just update the renderer.
                drawingEngine.applyCommand(Command.pickColor(cameraPoint.x, cameraPoint.y, true, new Callback2<Integer>() {
                    @Override public void accept(Integer integer) {

                        // backgroundLayer is filled with color
                        filledWithColor = true;
                        backgroundColor = integer;
                        visible = true;

                        binding.eyeDropperRenderer.update(touchX, touchY, integer);
                    }
                }));
            }

            // Unlike onStart, drag points outside the preview are dropped rather than clamped, so
            // the last in-range color stays displayed.
            @Override public void onMove(PointF point) {
                touchX = point.x;
                touchY = point.y;

                // points outside the canvas view are ignored
                if (touchX < canvasOffset[0] || touchY < canvasOffset[1] ||
                        touchX > binding.backgroundPreviewView.getWidth() + canvasOffset[0] ||
                        touchY > binding.backgroundPreviewView.getHeight() + canvasOffset[1]) {
                    return;
                }

                cameraPoint.set(touchX - canvasOffset[0], touchY - canvasOffset[1]);
                binding.backgroundPreviewView.getCamera().viewToImage(cameraPoint);
                drawingEngine.applyCommand(Command.pickColor(cameraPoint.x, cameraPoint.y, true, new Callback2<Integer>() {
                    @Override public void accept(Integer integer) {
                        binding.eyeDropperRenderer.update(touchX, touchY, integer);
                    }
                }));
            }

            // A backgroundColor of 0 on release is routed to the transparent choice instead of a
            // color fill.
            @Override public void onEnd() {
                // a picked color of 0 is treated as a transparent background
                if (backgroundColor != 0) {
                    hideEyedropper();
                    trackColorChange("eyedropper");
                    showColorPreview(colorPreviewView, backgroundColor);
                    updateBackground();
                    if (hsvControlsFragment != null) {
                        // The panel is given the renderer's last color, which can come from a
                        // later move than backgroundColor, set only at press time.
                        hsvControlsFragment.setColor(binding.eyeDropperRenderer.getColor());
                    }
                } else {
                    onTransparentSelected();
                }
            }
        });

        // The eyedropper starts inactive even though its listeners are now attached;
        // onEyedropperClicked arms it.
        eyedropperActive = false;
    }

    /**
     * Arms the detector and shows the renderer, then seeds the loupe at the preview's center
     * before any touch.
     */
    @Override public void onEyedropperClicked() {
        gestureDetector.setArmed(true);
        binding.eyeDropperRenderer.setVisibility(View.VISIBLE);

        // setting the canvas offset to fit the X,Y coordinates of view with the draw view.
        binding.backgroundPreviewView.getLocationOnScreen(canvasOffset);

        // sets initially the center point of camera
        final float centerX = binding.backgroundPreviewView.getWidth() / 2f + canvasOffset[0];
        // The center is kept in screen coordinates for the renderer, while cameraPoint receives
        // the same point for conversion.
        final float centerY = binding.backgroundPreviewView.getHeight() / 2f + canvasOffset[1];
        cameraPoint.set(centerX, centerY);
        binding.backgroundPreviewView.getCamera().viewToImage(cameraPoint);
        drawingEngine.applyCommand(Command.pickColor(cameraPoint.x, cameraPoint.y, true, new Callback2<Integer>() {
            @Override public void accept(Integer color) {
                // The renderer is first given the current pending color and then the color
                // actually picked at the center.
                binding.eyeDropperRenderer.update(centerX, centerY, backgroundColor);
                binding.eyeDropperRenderer.update(centerX, centerY, color);
            }
        }));

        // Marks the eyedropper open so onBackPressed closes it first.
        eyedropperActive = true;
    }

    /**
     * Opens the HSV panel seeded with the pending color, after closing the eyedropper and
     * recording which view shows the preview dot.
     */
    @Override public void onColorClicked(View view) {

        hideEyedropper();
        colorPreviewView = view;

        // sends to hsvControlsFragment the current color so that it can
        // display it in the color preview view
        Bundle hsvControlsFragmentArgs = hsvControlsFragment.getArguments();
        if (hsvControlsFragmentArgs == null) {
            hsvControlsFragmentArgs = new Bundle();
        }
        hsvControlsFragmentArgs.putInt("backgroundColor", backgroundColor);

        // only call setArguments if getArguments was null
        if (hsvControlsFragment.getArguments() == null) {
            // The panel instance is reused, so its argument bundle, once set, is only updated in
            // place.
            hsvControlsFragment.setArguments(hsvControlsFragmentArgs);
        }

        // Uses the back stack and an open transition; replace puts the panel into the container
        // even if it was removed earlier.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.hsv_controls_container, hsvControlsFragment)
                .addToBackStack(null)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .commit();

        binding.hsvControlsContainer.setVisibility(View.VISIBLE);
        colorPanelOpen = true;

        EventLogger.logEvent(getActivity(), new AnalyticEventGenerator.BackgroundColorOpenEvent(((DrawingActivity) getActivity())
                .getDrawSessionId(), ((DrawingActivity) getActivity())
                .getConfiguration().size.toCommaString()));
    }

    // starts when transparent is selected
    @Override public void onTransparentSelected() {
        // Only visible is cleared, so the last color or texture stays stored and is reused if
        // visibility is restored by a later pick.
        hideEyedropper();
        trackTextureClick(getResources().getString(R.string.background_transparent));

        // sets the visible variable to false to inform that the background in this moment is transparent
        visible = false;
        // Redraws the preview, which now shows the background as transparent.
        updateBackground();
    }

    // starts when tile selected
    @Override public void onTileSelected(String fileName, String textureName) {
        // Switches to a visible texture; textureName is kept for trackClose analytics, while
        // fileName is the asset sent to the engine.
        hideEyedropper();
        this.textureName = textureName;
        visible = true;
        trackTextureClick(textureName);
        backgroundTexture = fileName;
        filledWithColor = false;
        updateBackground();
    }

    private void updateBackground() {
        // All preview redraws go through this one call, which passes the four pending fields to
        // the preview view.
        if (binding.backgroundPreviewView != null) {
            binding.backgroundPreviewView.submitCommand(visible, filledWithColor, backgroundColor, backgroundTexture);
        }
    }

    /**
     * Each analytics event carries the drawing session id and the canvas size as a comma string.
     */
    private void trackTextureClick(String textureName) {
        EventLogger.logEvent(getActivity(),
                new AnalyticEventGenerator.BackgroundTextureClick(((DrawingActivity) getActivity()).getDrawSessionId(),
                        ((DrawingActivity) getActivity()).getConfiguration().size.toCommaString(),
                        textureName));
    }

    /**
     * newColor names the source of the change, "color_chooser" or "eyedropper", not the color
     * value.
     */
    private void trackColorChange(String newColor) {
        EventLogger.logEvent(getActivity(), new AnalyticEventGenerator.BackgroundColorChangeEvent(((DrawingActivity) getActivity()).getDrawSessionId(),
                newColor,
                ((DrawingActivity) getActivity()).getConfiguration().size.toCommaString()));
    }

    /**
     * closeType is "apply" or "close"; the background type is judged in the same order as
     * applyChanges.
     */
    private void trackClose(String closeType) {
        String backgroundType;
        String tileName = null;
        if (!visible) {
            backgroundType = "transparent";
        } else if (filledWithColor) {
            backgroundType = "color";
        } else {
            backgroundType = "texture";
            // The tile name is reported only for textures and stays null for transparent or color
            // backgrounds.
            tileName = textureName;
        }
        EventLogger.logEvent(getActivity(),
                new AnalyticEventGenerator.BackgroundCloseEvent((((DrawingActivity) getActivity())).getDrawSessionId(),
                        closeType,
                        ((DrawingActivity) getActivity()).getConfiguration().size.toCommaString(),
                        backgroundType,
                        tileName));
    }

    /**
     * Adds horizontal gaps around the tiles in the list.
     */
    private static class SpacingDecoration extends RecyclerView.ItemDecoration {
        private int leftMargin;
        private int rightMargin;

        private SpacingDecoration(int leftMargin, int rightMargin) {
            this.leftMargin = leftMargin;
            this.rightMargin = rightMargin;
        }

        @Override public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            // The first tile also gets a left margin; later tiles only a right one. With 8 px the
            // offsets are (8,0,8,0) then (0,0,8,0), so gaps are 8 px each.
            if (parent.getChildAdapterPosition(view) == 0) {
                outRect.set(leftMargin, 0, rightMargin, 0);
            } else {
                outRect.set(0, 0, rightMargin, 0);
            }
        }
    }
}
