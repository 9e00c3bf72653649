/*
 * Collapsed text-options panel with two seek bars that edit the active font's size and opacity
 * styles, plus a floating preview card. Views and listeners are set up in onViewCreated.
 * onActivityCreated then looks up the active FontFamily, binds its size and opacity
 * FloatRangeProperty objects and moves the bars to their values, so it depends on the views
 * already existing. While either bar is dragged, the other is disabled and the preview card is
 * added to the window manager as its own window. Releasing the bar removes the card, commits the
 * property, notifies the parent DrawingMainFragment and stores the rounded value through the
 * ToolUsage.
 */
package garteto.brushpanel;

import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.hdsldjjf.hfskfs.R;
import com.telnevia.artboard.activity.DrawingActivity;
import garteto.drawable.BlendThumbDrawable;
import garteto.drawable.CheckerboardTrackDrawable;
import garteto.drawable.PointedTrackDrawable;
import garteto.library.FontLibrary;
import garteto.library.ToolUsage;
import garteto.text.FontFamily;
import garteto.property.FloatRangeProperty;
import garteto.drawui.ProgressCurves;
import garteto.drawui.SwipeDismissTouchListener;

public class TextOptionsFragment extends BaseToolFragment
{
    /**
     * Set from the active font in onActivityCreated; if there is no library or font it stays null,
     * and the bars then only move their thumbs.
     */
    private FloatRangeProperty sizeOption;
    private FloatRangeProperty opacityOption;
    private SeekBar sizeSeekBar;
    private SeekBar opacitySeekBar;
    private TextView fontDynamicPreview;
    private TextView fontPreviewLabel1, fontPreviewLabel2;
    /**
     * Fixed text size used by the preview while opacity is adjusted, so only the transparency
     * changes there.
     */
    private float defaultPreviewSize;
    private TextView fontPreview;
    /**
     * Inflated separately from the panel and shown through WindowManager, so it can float outside
     * the fragment's bounds.
     */
    private View fontPreviewCard;
    /**
     * Receives the final integer value of each option when a drag ends.
     */
    private ToolUsage editorController;

    @Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        if (Build.VERSION.SDK_INT >= 21)
        {
            Transition transition = TransitionInflater.from(getActivity()).inflateTransition(R.transition.image_transform);
            setSharedElementReturnTransition(transition);
            setSharedElementEnterTransition(transition);
            setAllowEnterTransitionOverlap(true);
            setAllowReturnTransitionOverlap(true);
        }

        Resources res = getResources();
        // Read once as a pixel dimension, which matches the TypedValue.COMPLEX_UNIT_PX unit used
        // later.
        defaultPreviewSize = res.getDimension(R.dimen.text_tool_dynamic_preview_default_size);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        editorController = ((DrawingActivity) getActivity()).getPresetStore();

        FontLibrary fontLibrary = ((DrawingActivity) getActivity()).getAssetManager();
        if (fontLibrary != null)
        {
            // The element at the active index is cast to FontFamily; a null entry leaves both
            // options unset.
            FontFamily fontFamily = (FontFamily) fontLibrary.getFonts().get(fontLibrary.getActiveIndex());
            if (fontFamily != null)
            {
                sizeOption = fontFamily.findStyle("size");
                opacityOption = fontFamily.findStyle("opacity");
                // Size uses a curved progress mapping and opacity a linear one, matching the
                // setCurvedValue and setLinearValue calls in the listeners.
                ProgressCurves.setCurvedProgress(sizeSeekBar, sizeOption);
                ProgressCurves.setLinearProgress(opacitySeekBar, opacityOption);
                fontPreview.setTypeface(fontFamily.getTypeface(getActivity()));
                fontDynamicPreview.setTypeface(fontFamily.getTypeface(getActivity()));
                fontDynamicPreview.setText(fontFamily.getDisplayName());
                // The transition name includes the font's name, so each font gets its own
                // shared-element name.
                ViewCompat.setTransitionName(fontPreview, "font_preview_" + fontFamily.getName());
            }
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_collapsed_text_options, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // The decor view serves only as the parent for layout parameters; attachToRoot is false,
        // so the card stays detached until a drag adds it to the window manager.
        Window window = getActivity().getWindow();
        // The tag decides placement: "large-layout" puts the card beside the bar, and any other
        // tag centres it above the panel.
        final boolean isLargeLayout = TextUtils.equals("large-layout", (CharSequence) view.getTag());

        // Preview card view
        fontPreviewCard = LayoutInflater.from(getActivity()).inflate(R.layout.font_preview_card, (ViewGroup) window.getDecorView(), false);

        View backView = view.findViewById(R.id.btn_expand);
        backView.setOnClickListener(new android.view.View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                ((DrawingMainFragment) getParentFragment()).showTextSettingsPanel("quick_settings");
            }
        });

        View dragLayout = view.findViewById(R.id.layout_text_options);
        if (dragLayout != null)
        {
            dragLayout.setOnTouchListener(new SwipeDismissTouchListener(getContext())
            {
                @Override
                public void onSwipeDown()
                {
                    ((DrawingMainFragment) getParentFragment()).hideOpenPanels();
                }
                @Override
                public void onSwipeUp()
                {
                    ((DrawingMainFragment) getParentFragment()).showTextSettingsPanel("quick_settings");
                }
            });
        }

        // These labels belong to the card rather than the panel, so they can be updated while the
        // card is not shown.
        fontDynamicPreview = (TextView) fontPreviewCard.findViewById(R.id.font_dynamic_preview);
        fontPreviewLabel1 = (TextView) fontPreviewCard.findViewById(R.id.font_dynamic_preview_label1);
        fontPreviewLabel2 = (TextView) fontPreviewCard.findViewById(R.id.font_dynamic_preview_label2);
        fontPreview = (TextView) view.findViewById(R.id.font_preview);
        fontPreview.setOnClickListener(new android.view.View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ((DrawingMainFragment) getParentFragment()).showTextLibraryPanel("quick_settings", false);
            }
        });

        // Each bar gets its own thumb, so their blend fractions are tracked independently.
        final BlendThumbDrawable sizeThumb = new BlendThumbDrawable(getActivity());
        final BlendThumbDrawable opacityThumb = new BlendThumbDrawable(getActivity());

        sizeSeekBar = (SeekBar) view.findViewById(R.id.size_seekBar);
        sizeSeekBar.setProgressDrawable(new PointedTrackDrawable(getActivity()));
        sizeSeekBar.setThumb(sizeThumb);
        ViewCompat.setTransitionName(sizeSeekBar, "seekBar_size");
        opacitySeekBar = (SeekBar) view.findViewById(R.id.opacity_seekBar);
        opacitySeekBar.setProgressDrawable(new CheckerboardTrackDrawable(getActivity()));
        opacitySeekBar.setThumb(opacityThumb);
        ViewCompat.setTransitionName(opacitySeekBar, "seekBar_opacity");

        // Font size
        sizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // The thumb blend uses the raw fraction, independent of the curved value mapping;
                // for example, progress 30 of max 120 gives 0.25.
                float fraction = (float) seekBar.getProgress() / seekBar.getMax();
                sizeThumb.setBlendFraction(fraction);
                if (sizeOption != null)
                {
                    // The curved mapping turns progress into the size value; the preview text is
                    // then set to that size in pixels, and the label shows it truncated to an int.
                    ProgressCurves.setCurvedValue(seekBar, sizeOption);
                    fontDynamicPreview.setAlpha(1f);
                    fontDynamicPreview.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeOption.getRoundedValue());
                    fontPreviewLabel2.setText(String.valueOf((int) sizeOption.getRoundedValue()));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
                // Disabling the opacity bar keeps only one bar active while the card shows the
                // size value.
                opacitySeekBar.setEnabled(false);
                fontPreviewLabel1.setText(getString(R.string.gen_size));
                fontDynamicPreview.setAlpha(1f);
                if (sizeOption != null)
                {
                    fontDynamicPreview.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeOption.getRoundedValue());
                    fontPreviewLabel2.setText(String.valueOf((int) sizeOption.getRoundedValue()));
                }
                if (isLargeLayout)
                {
                    showPreviewAbove(seekBar);
                }
                else
                {
                    showPreviewBelow();
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                opacitySeekBar.setEnabled(true);
                hidePreview();
                // The card is removed before committing. commit runs only on release, so
                // intermediate drag values are not reported; the parent is notified by option name
                // and the value is saved as an int.
                if (sizeOption != null)
                {
                    sizeOption.commit();
                    ((DrawingMainFragment) getParentFragment()).sendQuickSettingsChanged(sizeOption.name);
                    editorController.setCount(sizeOption.name, (int) sizeOption.getRoundedValue());
                }
            }
        });

        // Opacity / transparency
        opacitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                float fraction = (float) seekBar.getProgress() / seekBar.getMax();
                opacityThumb.setBlendFraction(fraction);
                if (opacityOption != null) {
                    ProgressCurves.setLinearValue(seekBar, opacityOption);
                    // Opacity is previewed as alpha at the fixed default size, so the size bar's
                    // last preview size does not carry over.
                    fontDynamicPreview.setAlpha(opacityOption.interpolate(0f, 1f));
                    fontDynamicPreview.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultPreviewSize);
                    fontPreviewLabel2.setText(String.valueOf((int) opacityOption.getRoundedValue()));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
                // Mirror of the size bar: the size bar is locked while opacity is dragged and
                // unlocked again on release.
                sizeSeekBar.setEnabled(false);
                fontPreviewLabel1.setText(getString(R.string.gen_opacity));
                if (opacityOption != null)
                {
                    fontDynamicPreview.setAlpha(opacityOption.interpolate(0f, 1f));
                    fontDynamicPreview.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultPreviewSize);
                    fontPreviewLabel2.setText(String.valueOf((int) opacityOption.getRoundedValue()));
                }
                if (isLargeLayout)
                {
                    showPreviewAbove(seekBar);
                }
                else
                {
                    showPreviewBelow();
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                sizeSeekBar.setEnabled(true);
                hidePreview();
                if (opacityOption != null)
                {
                    // Same release sequence as the size bar, applied to the opacity option.
                    opacityOption.commit();
                    ((DrawingMainFragment) getParentFragment()).sendQuickSettingsChanged(opacityOption.name);
                    editorController.setCount(opacityOption.name, (int) opacityOption.getRoundedValue());
                }
            }
        });
    }

    /**
     * Places the card to the right of the panel at the dragged bar's height. x adds the fragment's
     * left edge, the vertical-panel width dimension and a margin; for example, 0 + 120 + 16 gives
     * 136. y is the bar's top minus the bar's width, which this method stores as seekBarHeight.
     * Nothing is shown if the fragment has no view.
     */
    private void showPreviewAbove(SeekBar seekBar)
    {
        int[] loc1 = new int[2];
        int[] loc2 = new int[2];
        View view = getView();
        if (view != null)
        {
            view.getLocationInWindow(loc1);
            seekBar.getLocationInWindow(loc2);

            Resources res = getResources();
            WindowManager wm = getActivity().getWindowManager();
            int previewWidth = res.getDimensionPixelSize(R.dimen.brush_shape_preview_card_width);
            int previewHeight = res.getDimensionPixelSize(R.dimen.brush_shape_preview_card_height);
            int previewHeightMargin = res.getDimensionPixelOffset(R.dimen.brush_shape_preview_card_left_margin);
            int seekBarHeight = seekBar.getWidth();

            int fragmentWidth = getResources().getDimensionPixelSize(R.dimen.collapsed_tool_fragment_vertical_width);
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.x = loc1[0] + fragmentWidth + previewHeightMargin;
            lp.y = loc2[1] - seekBarHeight;
            lp.width = previewWidth;
            lp.height = previewHeight;
            // START|TOP gravity makes lp.x and lp.y offsets from the window's top start corner.
            lp.gravity = Gravity.START | Gravity.TOP;

            wm.addView(fontPreviewCard, lp);
        }
    }

    /**
     * Centres the card on the panel's width and lifts it so its bottom edge sits a margin above
     * the panel's top. Example: a width of 1080 and a card width of 400 give x = 540 - 200 = 340;
     * a top of 1500, a margin of 24 and a card height of 300 give y = 1176.
     */
    private void showPreviewBelow()
    {
        int[] loc1 = new int[2];
        View view = getView();
        if (view != null)
        {
            view.getLocationInWindow(loc1);

            Resources res = getResources();
            WindowManager wm = getActivity().getWindowManager();
            int previewWidth = res.getDimensionPixelSize(R.dimen.brush_shape_preview_card_width);
            int previewHeight = res.getDimensionPixelSize(R.dimen.brush_shape_preview_card_height);
            int previewHeightMargin = res.getDimensionPixelOffset(R.dimen.brush_shape_preview_card_bottom_margin);
            int rootViewWidth = view.getWidth();

            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.x = rootViewWidth / 2 - previewWidth / 2;
            lp.y = loc1[1] - previewHeightMargin - previewHeight;
            lp.width = previewWidth;
            lp.height = previewHeight;
            lp.gravity = Gravity.START | Gravity.TOP;

            wm.addView(fontPreviewCard, lp);
        }
    }

    /**
     * Called from both release handlers; it removes the card that onStartTrackingTouch added.
     */
    private void hidePreview()
    {
        WindowManager wm = getActivity().getWindowManager();
        if (fontPreviewCard != null)
        {
            wm.removeView(fontPreviewCard);
        }
    }
}
