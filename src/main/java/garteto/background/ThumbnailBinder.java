/*
 * Binds the thumbnail for the item at an index into a given ImageView.
 */
package garteto.background;

import android.widget.ImageView;

public interface ThumbnailBinder {
    void bindThumbnail(int index, ImageView imageView);
}
