package garteto.brushpanel;

import android.support.v4.app.Fragment;

/**
 * Base class of fragments using back press handling.
 */
public abstract class BackHandlingFragment extends Fragment {

    /**
     * Handles a back press.
     *
     * By default {@code false} is returned.
     *
     * Override in child class to provide desired behavior.
     */
    public boolean onBackPressed() {
        // Returns false unless overridden; BackgroundFragment returns true only when nothing was
        // open.
        return false;
    }
}
