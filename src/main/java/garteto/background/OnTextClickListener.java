/*
 * Callback that reports a clicked item's position together with its TextView.
 */
package garteto.background;

import android.widget.TextView;

public interface OnTextClickListener
{
    void onTextClick(final int p0, final TextView p1);
}
