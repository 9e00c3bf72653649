/*
 * Binds a fixed position to a click handler, so one ClickAction can serve many views and learn
 * which position and view got the click.
 */
package garteto.click;

import android.view.View;

public final class ClickListener implements View.OnClickListener {

    final ClickAction handler;
    final int         position;

    public ClickListener(final ClickAction handler, final int position) {
        this.handler = handler;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        this.handler.onItemClick(position, v);
    }

    public static interface ClickAction {
        public void onItemClick(int position, View v);
    }
}
