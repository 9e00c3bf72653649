/*
 * Small static helpers for views: one inflates an animator resource, binds it to a view and starts
 * it; the other reads the screen-size bits of the current configuration.
 */
package com.renlenex.color_picker_lib.util;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.View;

public class AnimatorUtils {

    /**
     * Returns the animator already running, so callers can cancel it or attach listeners to it.
     */
    public static Animator loadAndStartAnimator(Context context, View target, int animatorResId) {
        Animator animator = AnimatorInflater.loadAnimator(context, animatorResId);
        animator.setTarget(target);
        animator.start();

        return animator;
    }

    public static boolean isLargeScreen(Resources res) {
        int screenLayout = res.getConfiguration().screenLayout;
        // The mask keeps only the size bits; small, normal and undefined sizes all give false.
        int screenSize = screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE ||
                screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }
}
