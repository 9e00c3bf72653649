/*
 * Both show and dismiss only post runnables to a main-looper Handler. show waits 500 ms. dismiss,
 * when the dialog appeared less than 1000 ms earlier, waits out the remaining time. shownAtMillis
 * is -1 whenever no visible start time is recorded. Detaching from the window removes the pending
 * runnables and clears both scheduled flags. dismissNow skips the minimum time but still cancels a
 * pending show.
 */
package garteto.canvas2;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Progress dialog that appears only after a short delay and, once shown,
 * stays visible for a minimum time before it can be dismissed.
 */
public class MinDisplayDialog extends SpinnerDialog {

    private final Handler handler;
    /**
     * These flags keep repeated calls from posting the same runnable more than once.
     */
    boolean dismissScheduled;
    boolean showScheduled;
    /**
     * Tracks window attachment for this class alone; SpinnerDialog keeps its own attached flag.
     */
    boolean attached2;
    /**
     * Time the dialog became visible, or -1 when it is not shown or a show is still pending.
     */
    long shownAtMillis;
    private final Runnable showRunnable;
    private final Runnable hideRunnable;

    public MinDisplayDialog(final Context context, final int theme) {
        super(context, theme);
        this.handler = new Handler(Looper.getMainLooper());
        this.shownAtMillis = -1L;
        this.showRunnable = new Runnable() {
            @Override
            public void run() {
                MinDisplayDialog.this.showScheduled = false;
                if (!MinDisplayDialog.this.isShowing()) {
                    MinDisplayDialog.this.shownAtMillis = System.currentTimeMillis();
                    MinDisplayDialog.super.show();
                }
            }
        };
        this.hideRunnable = new Runnable() {
            @Override
            public void run() {
                MinDisplayDialog.this.dismissScheduled = false;
                MinDisplayDialog.this.showScheduled = false;
                MinDisplayDialog.this.shownAtMillis = -1L;
                // The delayed hide only resets state unless the dialog is still attached, showing,
                // and setCanDismiss(true) was called.
                if (MinDisplayDialog.this.attached2 && MinDisplayDialog.this.isShowing() && MinDisplayDialog.this.canDismiss) {
                    MinDisplayDialog.super.dismiss();
                    MinDisplayDialog.this.attached2 = false;
                }
            }
        };
    }

    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
    }

    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        this.attached2 = true;
    }

    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops pending callbacks from acting on a dialog that has left its window.
        this.cancelPendingCallbacks();
        this.dismissScheduled = false;
        this.showScheduled = false;
        this.attached2 = false;
    }

    private void cancelPendingCallbacks() {
        this.handler.removeCallbacks(this.hideRunnable);
        this.handler.removeCallbacks(this.showRunnable);
    }

    public void show() {
        this.scheduleShow();
    }

    public void dismiss() {
        this.scheduleDismiss();
    }

    public void dismissNow() {
        this.handler.removeCallbacks(this.showRunnable);
        this.showScheduled = false;
        super.dismiss();
    }

    private void scheduleShow() {
        // Clears the start time, so a dismiss that arrives before the delayed show runs takes the
        // immediate path.
        this.shownAtMillis = -1L;
        this.handler.removeCallbacks(this.hideRunnable);
        if (!this.showScheduled) {
            // Repeated show calls within the delay do not restart the 500 ms timer.
            this.handler.postDelayed(this.showRunnable, 500L);
            this.showScheduled = true;
        }
    }

    private void scheduleDismiss() {
        this.handler.removeCallbacks(this.showRunnable);
        final long elapsed = System.currentTimeMillis() - this.shownAtMillis;
        // keep the dialog visible for at least one second after it appeared
        if (elapsed < 1000L && this.shownAtMillis != -1L) {
            if (!this.dismissScheduled) {
                this.handler.postDelayed(this.hideRunnable, 1000L - elapsed);
                this.dismissScheduled = true;
            }
        } else {
            this.showScheduled = false;
            // The immediate path does not check canDismiss.
            super.dismiss();
        }
    }
}
