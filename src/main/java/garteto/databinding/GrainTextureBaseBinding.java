/*
 * Abstract data-binding base holding the back and done buttons, the texture list and an optional
 * texture layout, all assigned once by the subclass constructor.
 */
package garteto.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

public abstract class GrainTextureBaseBinding extends ViewDataBinding {
    public final ImageButton backButton;
    public final ImageButton doneButton;
    public final RecyclerView grainTextureList;
    /**
     * Null when the subclass layout lacks this view, as GrainTextureBinding passes null here.
     */
    public final LinearLayout textureLayout;

    protected GrainTextureBaseBinding(DataBindingComponent bindingComponent, View root, int localFieldCount, ImageButton backButton, ImageButton doneButton, RecyclerView grainTextureList, LinearLayout textureLayout) {
        super(bindingComponent, root, localFieldCount);
        this.backButton = backButton;
        this.doneButton = doneButton;
        this.grainTextureList = grainTextureList;
        this.textureLayout = textureLayout;
    }
}
