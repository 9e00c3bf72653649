/*
 * Builds a tooltip popup and places it next to an anchor view, with fluent setters for layout,
 * anchors and animators. showRelativeTo puts the tooltip's tip at the anchor's bottom-right corner
 * plus offsets, waiting for layout if the anchor has no size yet. showAt creates the popup through
 * TooltipPopups on the first call and moves it on later calls. The Anchor values choose which
 * point of the popup sits on the tip.
 */
package garteto.drawui;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.app.Activity;
import android.view.View;
import android.widget.PopupWindow;

import com.hdsldjjf.hfskfs.R;

public class TooltipBuilder {

    private Activity activity;

    private int layoutRes;
    private int enterAnimatorRes;
    private Animator animator;
    private int exitAnimatorRes;
    private int styleRes;
    private PopupWindow popupWindow;
    private ShowListener showListener;

    private Anchor xAnchor;
    private Anchor yAnchor;
    private int offsetX;
    private boolean shown;

    /**
     * With absolute false, value is a fraction of the popup's measured size; with absolute true,
     * it is a pixel offset from the popup's top-left corner.
     */
    public static class Anchor {
        final float value;
        final boolean absolute;

        public Anchor(float value, boolean absolute) {
            this.value = value;
            this.absolute = absolute;
        }
    }

    private TooltipBuilder(Activity activity) {
        this.activity = activity;
        // By default the popup sits the panel margin to the right of the tip, because a negative
        // absolute x anchor shifts it right, and it is centred vertically on the tip.
        xAnchor = new Anchor(-activity.getResources().getDimension(R.dimen.tooltip_margin_from_panel), true);
        yAnchor = new Anchor(0.5f, false);
    }

    public static TooltipBuilder create(Activity activity) {
        return new TooltipBuilder(activity);
    }

    public TooltipBuilder setOffsetX(int offsetX) {
        this.offsetX = offsetX;
        return this;
    }

    public TooltipBuilder setLayoutRes(int layoutRes) {
        this.layoutRes = layoutRes;
        return this;
    }

    public TooltipBuilder setXAnchor(float xAnchor, boolean absolute) {
        this.xAnchor = new Anchor(xAnchor, absolute);
        return this;
    }

    public TooltipBuilder setYAnchor(float yAnchor, boolean absolute) {
        this.yAnchor = new Anchor(yAnchor, absolute);
        return this;
    }

    public TooltipBuilder setEnterAnimatorRes(int enterAnimatorRes) {
        this.enterAnimatorRes = enterAnimatorRes;
        return this;
    }

    public TooltipBuilder setExitAnimatorRes(int exitAnimatorRes) {
        this.exitAnimatorRes = exitAnimatorRes;
        return this;
    }

    public void showRelativeTo(final View anchor, final int offsetY, final int offsetX) {

        if (anchor.getWidth() > 0 && anchor.getHeight() > 0) {
            int[] pos = new int[2];
            anchor.getLocationInWindow(pos);
            // Positions are in window coordinates: an anchor at (100, 200) sized 40 by 30 with
            // zero offsets puts the tip at (140, 230).
            showAt(pos[0] + anchor.getWidth() + offsetX, pos[1] + anchor.getHeight() + offsetY);

        } else {
            anchor.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    if (anchor.getWidth() > 0 && anchor.getHeight() > 0) {
                        // The listener is removed on the first layout that gives the anchor a real
                        // size, so the tooltip is placed only once.
                        anchor.removeOnLayoutChangeListener(this);

                        int[] pos = new int[2];
                        anchor.getLocationInWindow(pos);
                        showAt(pos[0] + anchor.getWidth() + offsetX, pos[1] + anchor.getHeight() + offsetY);
                    }
                }
            });
        }
    }

    private void showAt(final int tipTopLeftX, final int tipTopLeftY) {
        final View view = activity.getWindow().getDecorView();
        if ( view != null ) {
            if(popupWindow == null) {
                // A layoutRes of 0 or less creates no popup, and the early return below then
                // leaves shown false.
                if (layoutRes > 0) {
                    popupWindow = TooltipPopups.showTooltip(view, tipTopLeftX, tipTopLeftY, xAnchor, yAnchor, styleRes, layoutRes);
                }


                if (popupWindow != null) {
                    if (enterAnimatorRes > 0) {
                        animator = AnimatorInflater.loadAnimator(activity, enterAnimatorRes);
                        animator.setTarget(popupWindow.getContentView());
                        animator.start();
                    }
                } else {
                    return;
                }
            } else {
                // Later calls keep the same popup and only move it to the new tip.
                TooltipPopups.updatePopup(popupWindow, view, tipTopLeftX, tipTopLeftY, xAnchor, yAnchor);
            }

            shown = true;
            if (showListener != null) {
                showListener.onShown(popupWindow.getContentView());
            }
        }

    }

    public boolean isShown() {
        return shown;
    }

    public interface ShowListener {
        void onShown(View view);
    }
}
