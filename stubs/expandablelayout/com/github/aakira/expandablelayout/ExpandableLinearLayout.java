/*
 * A vertical LinearLayout whose expand measures its content at the current width (unbounded before
 * layout) and animates its height there over 300 ms, whose collapse animates to zero, and which
 * then settles at wrap_content or zero and tells its listener at start and end.
 */
package com.github.aakira.expandablelayout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import garteto.drawui.ExpandListener;

/**
 * Stand-in for the expandable layout library, which no registry serves: a LinearLayout that
 * expands to its content's height and collapses to nothing, animating its height, and tells its
 * listener when the animation starts and ends. Only what the app calls is here.
 */
public class ExpandableLinearLayout extends LinearLayout {
    private static final long DURATION = 300;
    private ExpandListener listener;

    public ExpandableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setListener(ExpandListener listener) {
        this.listener = listener;
    }

    /** Opens or shuts at once, without animating. */
    public void setExpanded(boolean expanded) {
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params != null) {
            params.height = expanded ? ViewGroup.LayoutParams.WRAP_CONTENT : 0;
            setLayoutParams(params);
        }
    }

    public void expand() {
        measure(MeasureSpec.makeMeasureSpec(Math.max(getWidth(), 0), getWidth() > 0 ? MeasureSpec.EXACTLY : MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        animateHeight(getMeasuredHeight(), true);
    }

    public void collapse() {
        animateHeight(0, false);
    }

    private void animateHeight(final int target, final boolean expanding) {
        setVisibility(View.VISIBLE);
        ValueAnimator animator = ValueAnimator.ofInt(getHeight(), target);
        animator.setDuration(DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                ViewGroup.LayoutParams params = getLayoutParams();
                if (params != null) {
                    params.height = (Integer) animation.getAnimatedValue();
                    setLayoutParams(params);
                }
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (listener != null) {
                    listener.onExpandAnimationStart();
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                ViewGroup.LayoutParams params = getLayoutParams();
                if (params != null) {
                    params.height = expanding ? ViewGroup.LayoutParams.WRAP_CONTENT : 0;
                    setLayoutParams(params);
                }
                if (listener != null) {
                    listener.onExpandAnimationEnd();
                }
            }
        });
        animator.start();
    }
}
