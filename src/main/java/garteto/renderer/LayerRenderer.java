/*
 * Base type for renderers that draw one texture layer into another; it holds a visibility flag.
 */
package garteto.renderer;

import garteto.snapshot.TextureLayer;

public abstract class LayerRenderer {
    boolean visible;

    public void setVisible(boolean isVisible) {
        this.visible = isVisible;
    }

    public abstract void draw(TextureLayer src, TextureLayer dst);
}
