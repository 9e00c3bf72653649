/*
 * Contract for loading an image file's thumbnail into an ImageView.
 */
package garteto.background;

import android.widget.ImageView;

public interface ThumbnailLoader {
    void loadImage(String filepath, ImageView target);
}
