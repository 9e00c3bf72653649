/*
 * Callback that reports a clicked item's position together with its ImageView.
 */
package garteto.background;

import android.widget.ImageView;

public interface OnImageClickListener
{
    void onImageClick(final int p0, final ImageView p1);
}
