/*
 * Common base for the two share-sheet layouts: it holds the view references either may offer plus
 * the handler and hidden values their setters store, so callers can set them through this type
 * without knowing which layout was bound. A subclass passes null for any view its layout lacks, so
 * callers check fields such as galleryButton before use.
 */
package garteto.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import garteto.brushpanel.SaveShareFragment;

public abstract class ShareSheetBinding extends ViewDataBinding {
    /**
     * Typed as View because the layouts use different container types for this button; each
     * subclass casts it back to its own type.
     */
    public final View exportGifButton;
    public final ImageView exportGifImage;
    public final RelativeLayout exportVideoButton;
    public final ImageView exportVideoImage;
    public final RelativeLayout galleryButton;
    public final ImageView galleryImage;
    protected SaveShareFragment handler;
    protected boolean hidden;
    public final TextView label;
    public final LinearLayout optionsLayout;

    public abstract void setHandler(SaveShareFragment saveAndShareFragment);

    public abstract void setHidden(boolean hidden);

    protected ShareSheetBinding(DataBindingComponent bindingComponent, View root, int localFieldCount, RelativeLayout galleryButton, RelativeLayout exportVideoButton, View exportGifButton, ImageView exportGifImage, ImageView exportVideoImage, ImageView galleryImage, LinearLayout optionsLayout, TextView label) {
        super(bindingComponent, root, localFieldCount);
        this.galleryButton = galleryButton;
        this.exportVideoButton = exportVideoButton;
        this.exportGifButton = exportGifButton;
        this.exportGifImage = exportGifImage;
        this.exportVideoImage = exportVideoImage;
        this.galleryImage = galleryImage;
        this.optionsLayout = optionsLayout;
        this.label = label;
    }
}
