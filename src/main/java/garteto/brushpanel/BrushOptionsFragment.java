/*
 * Drives the collapsed brush settings panel: two seek bars edit the active brush's first two float
 * parameters, a stroke thumbnail shows the brush, and a floating preview card shows the brush
 * shape while a bar is dragged. onStart takes the engine, brush manager and preset store from
 * DrawingActivity, registers for opacity and brush events, and calls applyBrush, which binds the
 * parameters to the bars and builds the bitmaps. onStop unregisters both listeners. During a drag,
 * updateShapePreview rewrites the matrix given to the shape drawable to show the chosen size or
 * alpha. Releasing the bar commits the value, removes the card and records the value in the preset
 * store.
 */
package garteto.brushpanel;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.hdsldjjf.hfskfs.R;
import com.telnevia.artboard.activity.DrawingActivity;
import com.renlenex.draw.engine.Command;
import com.renlenex.draw.engine.DrawingEngine;
import com.renlenex.draw.util.Callback2;
import com.renlenex.draw.util.Size;
import com.renlenex.draw.util.math.bezier.BezierCurve;
import garteto.brush.Brush2;
import garteto.brush.SoftBrush;
import garteto.drawui.AppUtils;
import garteto.drawui.BezierShapes;
import garteto.drawui.BrushResources;
import garteto.drawui.PreferenceUtils;
import garteto.drawui.ProgressCurves;
import garteto.drawui.SwipeDismissTouchListener;
import garteto.property.FloatRangeProperty;
import garteto.drawable.BlendThumbDrawable;
import garteto.drawable.CheckerboardTrackDrawable;
import garteto.drawable.MaskedBitmapDrawable;
import garteto.drawable.PointedTrackDrawable;
import garteto.library.BrushManager;
import garteto.library.ToolUsage;

public class BrushOptionsFragment extends BaseToolFragment implements DrawingEngine.OpacityListener, BrushManager.BrushListener {

    private SeekBar primarySeekBar;
    private SeekBar secondarySeekBar;
    private TextView thumbnailLabel1;
    private TextView thumbnailLabel2;

    private ImageView strokeThumbnail;
    private ImageView shapeThumbnail;

    /**
     * Reused to draw the circle bitmap for marker and blur brushes when the thumbnail shows the
     * shape.
     */
    Canvas previewCanvas = new Canvas();
    private MaskedBitmapDrawable shapeDrawable;
    /**
     * Handed to shapeDrawable in onViewCreated; updateShapePreview rewrites its scale and
     * translation on each change.
     */
    private Matrix shapeMatrix = new Matrix();
    /**
     * Inflated once per view and added to the window through WindowManager rather than to the
     * fragment's hierarchy, so its position is given in window coordinates.
     */
    private View previewCard;
    private DrawingEngine drawingEngine;
    private BrushManager brushSource;
    /**
     * Source image for the shape preview: the brush texture, or a drawn circle for marker and blur
     * brushes; updateShapePreview takes its width as its size.
     */
    private Bitmap strokeBitmap;
    /**
     * Bound to float parameter 0 of the active brush, edited by the primary bar through a curved
     * mapping and labelled as size.
     */
    private FloatRangeProperty primaryBrush;
    /**
     * Bound to float parameter 1, edited linearly by the secondary bar and labelled as opacity.
     */
    private FloatRangeProperty secondaryBrush;
    /**
     * Path sized to previewSize, along which the engine renders stroke thumbnails.
     */
    private BezierCurve strokePath;
    private Size previewSize;
    /**
     * Multiplies the primary value in the shape preview; starts at 1, then is set by the camera
     * zoom query in onStart and by onOpacityChanged.
     */
    private float previewScale;
    /**
     * Shape size in pixels used while the secondary bar is dragged, so that only the alpha varies.
     */
    private float defaultPreviewSize;
    /**
     * Receives the committed integer value of a parameter, by parameter name, after each drag.
     */
    private ToolUsage previewCache;
    private boolean showPreviewShape;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { // Android LOLLIPOP and above

            // Inflate transitions to apply
            Transition changeTransform = TransitionInflater.from(getActivity()).
                    inflateTransition(R.transition.image_transform);

            // Shared element transition used when returning
            setSharedElementReturnTransition(changeTransform);

            // Shared element transition used when entering
            setSharedElementEnterTransition(changeTransform);

            this.setAllowEnterTransitionOverlap(true);
            this.setAllowReturnTransitionOverlap(true);
        }

        defaultPreviewSize = getResources().getDimension(R.dimen.brush_bubble_preview_default_size);
        previewSize = new Size(getResources().getDimensionPixelSize(R.dimen.brush_preview_small_width),
                getResources().getDimensionPixelSize(R.dimen.brush_preview_small_height));

        // Built once here, so previewSize must already be set.
        strokePath = BezierShapes.createFirstBezierPath(previewSize);
        previewScale = 1f;
    }

    @Override
    public void onStart() {
        super.onStart();
        this.drawingEngine = ((DrawingActivity) this.getActivity()).getDrawingEngine();
        brushSource = ((DrawingActivity) this.getActivity()).getProjectStorage();
        previewCache = ((DrawingActivity) this.getActivity()).getPresetStore();

        if (drawingEngine != null && brushSource != null) {
            brushSource.addListener(this);

            drawingEngine.addOpacityListener(this);
            // The zoom arrives through a callback; until it runs, previewScale keeps its previous
            // value.
            this.drawingEngine.applyCommand(Command.getCameraZoom(new Callback2<Float>() {
                @Override
                public void accept(Float value) {
                    previewScale = value;
                }
            }));
            applyBrush(brushSource.getActiveBrush());
        }
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // onActivityCreated runs after onViewCreated and before onStart, so the views applyBrush
        // writes to already exist; fetching here registers no listeners, which stays onStart's
        // job.
        if (drawingEngine == null) {
            this.drawingEngine = ((DrawingActivity) this.getActivity()).getDrawingEngine();
        }

        if (brushSource == null) {
            brushSource = ((DrawingActivity) this.getActivity()).getProjectStorage();
        }

        if (drawingEngine != null && brushSource != null) {
            applyBrush(brushSource.getActiveBrush());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clearing both fields lets onActivityCreated and onStart fetch them again, and
        // onGroupChanged is ignored while brushSource is null.
        if (drawingEngine != null) {
            drawingEngine.removeOpacityListener(this);
            drawingEngine = null;
        }

        if (brushSource != null) {
            brushSource.removeListener(this);
            this.brushSource = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_collapsed_brush_options, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Window window=getActivity().getWindow();

        if (getArguments() != null) {
            showPreviewShape = getArguments().getBoolean("show_brush_preview_shape", false);
        }
        final boolean largeLayout = TextUtils.equals("large-layout", (CharSequence) view.getTag());
        // Inflated against the decor view only so its root gets layout parameters; the show
        // methods attach it later.
        previewCard = LayoutInflater.from(getActivity()).inflate(R.layout.brush_shape_preview_card, (ViewGroup) window.getDecorView(), false);
        thumbnailLabel1 = (TextView) previewCard.findViewById(R.id.brush_shape_thumbnail_label1);
        thumbnailLabel2 = (TextView) previewCard.findViewById(R.id.brush_shape_thumbnail_label2);

        shapeDrawable = new MaskedBitmapDrawable();
        shapeDrawable.setMatrix(shapeMatrix);
        // Grey tint; SRC_ATOP keeps the drawable's own alpha, so the mask alpha set in
        // updateShapePreview still shows.
        shapeDrawable.setColorFilter(0xFF4D4D4F, PorterDuff.Mode.SRC_ATOP);

        shapeThumbnail = (ImageView) previewCard.findViewById(R.id.brush_shape_thumbnail);
        // CENTER leaves sizing to the drawable's matrix instead of the ImageView.
        shapeThumbnail.setScaleType(ImageView.ScaleType.CENTER);
        shapeThumbnail.setImageDrawable(shapeDrawable);

        strokeThumbnail = (ImageView) view.findViewById(R.id.brush_stroke_thumbnail);
        strokeThumbnail.setColorFilter(ContextCompat.getColor(getActivity(), R.color.brush_shape_preview));

        if ((showPreviewShape ||
                PreferenceUtils.getBoolean(getActivity(), getString(R.string.preference_switch_brush_shape_stroke), false))
                && !AppUtils.isTablet(getResources())) {

            // Shrink the stroke thumbnail by 30%
            ViewGroup.LayoutParams params = strokeThumbnail.getLayoutParams();
            // Integer math, e.g. 100 px becomes 100 - 30 = 70 and 99 becomes 99 - 29 = 70;
            // negative MATCH_PARENT or WRAP_CONTENT values are unchanged because -30/100 and
            // -60/100 truncate to zero.
            params.width -= params.width * 30 / 100;
            params.height -= params.height * 30 / 100;
            strokeThumbnail.setLayoutParams(params);
        }

        strokeThumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the library only while the activity still has a brush manager.
                if (((DrawingActivity) getActivity()).getProjectStorage() != null) {
                    ((DrawingMainFragment) BrushOptionsFragment.this.getParentFragment()).showBrushLibraryPanel(strokeThumbnail, "quick_settings", false, false);
                }
            }
        });

        final BlendThumbDrawable primaryThumb = new BlendThumbDrawable(getActivity());
        final BlendThumbDrawable secondaryThumb = new BlendThumbDrawable(getActivity());

        primarySeekBar = (SeekBar) view.findViewById(R.id.primary_seekBar);
        primarySeekBar.setProgressDrawable(new PointedTrackDrawable(getActivity()));
        primarySeekBar.setThumb(primaryThumb);

        secondarySeekBar = (SeekBar) view.findViewById(R.id.secondary_seekBar);
        secondarySeekBar.setProgressDrawable(new CheckerboardTrackDrawable(getActivity()));
        secondarySeekBar.setThumb(secondaryThumb);

        primarySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (primaryBrush != null) {
                    // Thumb blend follows the bar position, e.g. progress 25 of max 100 gives
                    // 0.25.
                    primaryThumb.setBlendFraction((float) seekBar.getProgress() / seekBar.getMax());

                    // Writes the bar position into the property through the curved mapping; the
                    // preview then draws the rounded value times previewScale, e.g. 12 at scale 2
                    // draws a 24 px shape while the label reads 12.
                    ProgressCurves.setCurvedValue(seekBar, primaryBrush);
                    updateShapePreview(primaryBrush.getRoundedValue() * previewScale, 0xFF);
                    thumbnailLabel2.setText(String.valueOf((int) primaryBrush.getRoundedValue()));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // While one bar is dragged the other is disabled, so the card, added at each drag
                // start and removed at each drag end, is attached by only one drag at a time.
                secondarySeekBar.setEnabled(false);
                thumbnailLabel1.setText(getString(R.string.gen_size));
                if (largeLayout) {
                    showPreviewAbove(seekBar);
                } else {
                    showPreviewBelow();
                }
                if (primaryBrush != null) {
                    updateShapePreview(primaryBrush.getRoundedValue() * previewScale, 0xFF);
                    thumbnailLabel2.setText(String.valueOf((int) primaryBrush.getRoundedValue()));
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                secondarySeekBar.setEnabled(true);
                if (primaryBrush != null) {
                    // commit finalises the dragged value before the parent is told which property
                    // changed and the preset store records its rounded value.
                    primaryBrush.commit();
                }
                removePreviewCard();
                if (primaryBrush != null) {
                    ((DrawingMainFragment) BrushOptionsFragment.this.getParentFragment()).sendQuickSettingsChanged(primaryBrush.name);
                    previewCache.setCount(primaryBrush.name, (int) primaryBrush.getRoundedValue());
                }
            }
        });

        secondarySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // These handlers assume applyBrush has already bound secondaryBrush; the shape
                // stays at defaultPreviewSize while interpolate(0, 255) supplies the mask alpha.
                secondaryThumb.setBlendFraction((float) seekBar.getProgress() / seekBar.getMax());

                ProgressCurves.setLinearValue(seekBar, secondaryBrush);
                updateShapePreview(defaultPreviewSize, (int) secondaryBrush.interpolate(0, 255));
                thumbnailLabel2.setText(String.valueOf((int) secondaryBrush.getRoundedValue()));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                primarySeekBar.setEnabled(false);
                thumbnailLabel1.setText(getString(R.string.gen_opacity));
                if (largeLayout) {
                    showPreviewAbove(seekBar);
                } else {
                    showPreviewBelow();
                }
                updateShapePreview(defaultPreviewSize, (int) secondaryBrush.interpolate(0, 255));
                thumbnailLabel2.setText(String.valueOf((int) secondaryBrush.getRoundedValue()));
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                primarySeekBar.setEnabled(true);
                secondaryBrush.commit();
                removePreviewCard();
                ((DrawingMainFragment) BrushOptionsFragment.this.getParentFragment()).sendQuickSettingsChanged(secondaryBrush.name);
                previewCache.setCount(secondaryBrush.name, (int) secondaryBrush.getRoundedValue());
            }
        });

        // The expand button and an upward swipe both pass the two bars to the parent's expanded
        // panel.
        view.findViewById(R.id.btn_expand).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((DrawingMainFragment) BrushOptionsFragment.this.getParentFragment()).showBrushExpandedPanel(primarySeekBar,secondarySeekBar,"quick_settings");
            }
        });

        View brushInfoBottom = view.findViewById(R.id.layout_brush_options);
        if (brushInfoBottom != null) {
            brushInfoBottom.setOnTouchListener(new SwipeDismissTouchListener(getContext()) {
                @Override
                public void onSwipeDown() {
                    ((DrawingMainFragment) getParentFragment()).hideOpenPanels();
                }

                @Override
                public void onSwipeUp() {
                    ((DrawingMainFragment) BrushOptionsFragment.this.getParentFragment()).showBrushExpandedPanel(primarySeekBar,secondarySeekBar,"quick_settings");
                }
            });
        }
    }

    private void applyBrush(final Brush2 brush) {
        // Parameters are taken by position, index 0 for the primary bar and index 1 for the
        // secondary bar, so any brush passed here needs at least two float parameters.
        primaryBrush = (FloatRangeProperty) brush.getFloatParams().get(0);
        secondaryBrush = (FloatRangeProperty) brush.getFloatParams().get(1);

        // Marker and blur brushes, told apart by their author field, get a drawn circle; any other
        // brush uses the texture resource found by its image name.
        if (!brush.author.equals("marker") && !brush.author.equals("blur")) {
            strokeBitmap = BitmapFactory.decodeResource(getResources(), BrushResources.getTextureResId(brush.getImageName()));
        } else {
            strokeBitmap = SoftBrush.createCircleBitmap(brush, new Canvas(), true);
        }

        // Shape mode, from the argument or the stored preference, shows the shape itself in the
        // thumbnail; otherwise a rendered stroke is shown.
        if (showPreviewShape || PreferenceUtils.getBoolean(getActivity(), getString(R.string.preference_switch_brush_shape_stroke), false)) {
            if (!brush.author.equals("marker") && !brush.author.equals("blur")) {
                strokeThumbnail.setImageResource(BrushResources.getTextureResId(brush.getImageName()));
            } else {
                strokeThumbnail.setImageBitmap(SoftBrush.createCircleBitmap(brush, previewCanvas, true));
            }
        } else {
            // Stroke thumbnails are cached by brush name in BrushResources; a miss asks the engine
            // to render one.
            if (!BrushResources.thumbnailCache.containsKey(brush.name)) {
                // The render uses a copy with size 15 and opacity set to 1.0 within 0..1, so the
                // active brush's own values stay unchanged.
                Brush2 copy = new Brush2(brush);
                copy.findFloatParam("size").setValue(15);
                FloatRangeProperty opacityRangeProperty = copy.findFloatParam("opacity");
                if (opacityRangeProperty != null) opacityRangeProperty.setValueFromRange(1.0F, 0.0F, 1.0F);
                drawingEngine.applyCommand(Command.createBrushThumbnail(copy, strokePath, 0xFF4D4D4F, true, previewSize, new Callback2<Bitmap>() {
                    @Override
                    public void accept(Bitmap bitmap) {
                        // A null result is neither shown nor cached, so the next applyBrush for
                        // this brush asks the engine again.
                        if (bitmap != null) {
                            strokeThumbnail.setImageBitmap(bitmap);
                            BrushResources.thumbnailCache.put(brush.name, bitmap);
                        }
                    }
                }));
            } else {
                strokeThumbnail.setImageBitmap(BrushResources.thumbnailCache.get(brush.name));
            }
        }

        // Sets bar positions from the property values, the inverse of the mappings the bar
        // listeners use.
        ProgressCurves.setCurvedProgress(primarySeekBar, primaryBrush);
        ProgressCurves.setLinearProgress(secondarySeekBar, secondaryBrush);
        shapeDrawable.setBitmap(strokeBitmap);

        // Transition names join a fixed prefix with the parameter or brush name, e.g. a parameter
        // named size gives seekBar_size; these views are handed to the expanded panel.
        ViewCompat.setTransitionName(primarySeekBar, "seekBar_" + primaryBrush.name);
        ViewCompat.setTransitionName(secondarySeekBar, "seekBar_" + secondaryBrush.name);
        ViewCompat.setTransitionName(strokeThumbnail, "brush_stroke_thumbnail_" + brush.name);
    }

    private void showPreviewAbove(SeekBar seekBar) {
        int[] locP = new int[2];
        int[] loc = new int[2];
        View mView = this.getView();
        if (mView != null) {
            // Both positions are window coordinates, matching the WindowManager parameters below
            // with TOP|START gravity.
            mView.getLocationInWindow(loc);
            seekBar.getLocationInWindow(locP);

            Resources res = getResources();
            WindowManager manager = getActivity().getWindowManager();
            int cardWidth = res.getDimensionPixelSize(R.dimen.brush_shape_preview_card_width);
            int cardHeight = res.getDimensionPixelSize(R.dimen.brush_shape_preview_card_height);
            int cardMarginLeft = res.getDimensionPixelOffset(R.dimen.brush_shape_preview_card_left_margin);

            int seekBarWidth = seekBar.getWidth();
            int viewWidth = mView.getWidth();

            final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            // Places the card right of the fragment's view; its top is the bar's top minus the
            // bar's width, e.g. a bar at y 900 that is 600 px wide puts the card at y 300.
            params.x = loc[0] + viewWidth + cardMarginLeft;
            params.y = locP[1] - seekBarWidth;
            params.width = cardWidth;
            params.height = cardHeight;
            params.gravity = Gravity.TOP | Gravity.START;
            manager.addView(previewCard, params);
        }
    }

    private void showPreviewBelow() {
        int[] loc = new int[2];
        View mView = this.getView();
        if (mView != null) {
            mView.getLocationInWindow(loc);

            Resources res = getResources();
            WindowManager manager = getActivity().getWindowManager();
            int cardWidth = res.getDimensionPixelSize(R.dimen.brush_shape_preview_card_width);
            int cardHeight = res.getDimensionPixelSize(R.dimen.brush_shape_preview_card_height);
            int cardMarginBottom = res.getDimensionPixelOffset(R.dimen.brush_shape_preview_card_bottom_margin);

            int viewWidth = mView.getWidth();

            final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            // Centres the card across the view's width, measured from the window's left edge, with
            // its bottom cardMarginBottom above the view's top, e.g. view top 1500, margin 16 and
            // card height 200 give y 1284.
            params.x = viewWidth / 2 - cardWidth / 2;
            params.y = loc[1] - cardMarginBottom - cardHeight;
            params.width = cardWidth;
            params.height = cardHeight;
            params.gravity = Gravity.TOP | Gravity.START;
            manager.addView(previewCard, params);
        }
    }

    private void removePreviewCard() {
        // Removes the card added by one of the show methods; the drag start and stop handlers call
        // them in pairs.
        WindowManager manager = getActivity().getWindowManager();

        if (previewCard != null) {
            manager.removeView(previewCard);
        }
    }

    @Override
    public void onOpacityChanged(float opacity) {
        // Stores the reported value as previewScale, the factor the primary preview multiplies by.
        previewScale = opacity;
    }

    private void updateShapePreview(float size, int opacity) {
        // The bitmap's width serves for both axes, so the bitmap is treated as square.
        float bitmapSize = strokeBitmap.getWidth();
        float thumbnailWidth = shapeThumbnail.getWidth() - shapeThumbnail.getPaddingLeft() - shapeThumbnail.getPaddingRight();
        float thumbnailHeight = shapeThumbnail.getHeight() - shapeThumbnail.getPaddingTop() - shapeThumbnail.getPaddingBottom();

        // Scales the bitmap to size pixels and centres it in the padded area, e.g. bitmap 128,
        // size 64, content width 200 and left padding 10 give scale 0.5 and x offset 100 + 10 - 32
        // = 78.
        shapeMatrix.setScale(size / bitmapSize, size / bitmapSize);
        shapeMatrix.postTranslate(thumbnailWidth / 2 + shapeThumbnail.getPaddingLeft() - size / 2,
                thumbnailHeight / 2 + shapeThumbnail.getPaddingTop() - size / 2);
        // Opacity is applied as the mask alpha from 0 to 255; the primary bar always passes 255.
        shapeDrawable.setMaskAlpha(opacity);
    }

    /**
     * Rebinds the bars and thumbnail to the manager's brush for the new id, provided a manager is
     * held.
     */
    @Override
    public void onGroupChanged(String groupKey, String brushId) {
        if (brushSource != null) {
            applyBrush(brushSource.getSelectedBrush(brushId));
        }
    }

    /**
     * No-op: only group changes rebind this panel.
     */
    @Override
    public void onBrushChanged(String groupKey, String brushKey, String brushId) {

    }

    @Override
    public void onBrushReplaced(String groupKey, String brushKey, String brushId) {

    }

    @Override
    public void onBrushUpdated(Brush2 brush, boolean forceSave) {

    }
}
