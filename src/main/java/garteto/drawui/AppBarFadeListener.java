/*
 * Fades a card in and out as a RecyclerView scrolls, and switches the window's status bar colour
 * with it. Scroll callbacks feed updateFadeForScroll, which compares the list's vertical offset
 * with two density-scaled thresholds. onDragStateChanged can force a fade while a drag lock is
 * held. fadedIn and fadedOut record the last fade so that each fade starts once per crossing.
 * fadeIn and fadeOut share currentAnimator, so a new fade cancels one that is still running.
 */
package garteto.drawui;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.app.Activity;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Window;

import com.hdsldjjf.hfskfs.R;

public class AppBarFadeListener extends RecyclerView.OnScrollListener {

    private Activity activity;
    private Window window;
    private CardView card;
    private Animator fadeInAnimator;
    private Animator fadeOutAnimator;
    private Animator currentAnimator;
    private boolean fadedIn;
    private int scrollThreshold;
    /**
     * Offsets are in pixels: the card fades out below 16dp and fades in above 32dp, and the gap
     * between them stops flicker near one edge. At density 2 these are 32px and 64px, so an offset
     * of 50px starts neither fade.
     */
    private float fadeOutThreshold;
    private boolean fadedOut;
    private float fadeInThreshold;
    /**
     * While this is true, scroll-driven fade-outs are held back so the card stays shown.
     */
    private boolean scrollLocked;

    public AppBarFadeListener(Activity activity, RecyclerView recyclerView, CardView card, int scrollThreshold) {
        this.activity = activity;
        this.card = card;
        this.scrollThreshold = scrollThreshold;
        window = activity.getWindow();

        fadeInAnimator = AnimatorInflater.loadAnimator(activity, R.animator.appbar_fade_in);
        fadeOutAnimator = AnimatorInflater.loadAnimator(activity, R.animator.appbar_fade_out);

        fadeOutThreshold = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                16, activity.getResources().getDisplayMetrics());
        fadeInThreshold = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                32, activity.getResources().getDisplayMetrics());

        // Force the status bar state correct for current scroll position
        updateFadeForScroll(recyclerView, 0);
    }

    /**
     * A lock brings the card in at once. Releasing the lock fades the card out only when the
     * offset is below scrollThreshold, and that fade-out runs even if fadedOut is already true.
     */
    public void onDragStateChanged(RecyclerView recyclerView, boolean isLocked) {
        scrollLocked = isLocked;
        if (isLocked) {
            if (!fadedIn) {
                fadeIn(card);
                fadedIn = true;
                fadedOut = false;
            }
        } else if ((float) recyclerView.computeVerticalScrollOffset() < scrollThreshold) {
            fadeOut(card);
            fadedOut = true;
            fadedIn = false;
        }
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        updateFadeForScroll(recyclerView, dy);
    }

    public void updateFadeForScroll(RecyclerView recyclerView, int dy) {
        float verticalScrollOffset = recyclerView.computeVerticalScrollOffset();
        // Because dy >= 0 is accepted here, the constructor's call with dy 0 fades the card in
        // when the list starts out scrolled past the threshold.
        if (verticalScrollOffset > fadeInThreshold && dy >= 0 && !fadedIn) {
            fadeIn(card);
            fadedIn = true;
            fadedOut = false;

        } else {
            if (verticalScrollOffset < fadeOutThreshold && dy <= 0 && !fadedOut && !scrollLocked) {
                fadeOut(card);
                fadedOut = true;
                fadedIn = false;
            }
        }
    }

    private void fadeIn(CardView card) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(ContextCompat.getColor(activity, R.color.status_bar_color_dark_color));
        }
        // Cancelling first stops the other animator from still writing to the card while this one
        // starts.
        if (currentAnimator != null && currentAnimator.isRunning()) {
            currentAnimator.cancel();
        }
        currentAnimator = fadeInAnimator;
        currentAnimator.setTarget(card);
        currentAnimator.start();
    }

    private void fadeOut(CardView card) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(ContextCompat.getColor(activity, R.color.status_bar_color_transparent_color));
        }
        if (currentAnimator != null && currentAnimator.isRunning()) {
            currentAnimator.cancel();
        }
        currentAnimator = fadeOutAnimator;
        currentAnimator.setTarget(card);
        currentAnimator.start();
    }

    /**
     * Hides the card at once without an animation and leaves fadedIn and fadedOut untouched, so
     * the next threshold crossing still decides the fade.
     */
    public void hideCard() {
        if ( card != null ) {
            card.setCardElevation(0.0f);
            card.setAlpha(0.0f);
        }
    }

}
