/*
 * Holds direct references to the views of the background picker layout, together with the
 * presenter those views report to, so that the large and portrait variants can be used through one
 * type. Subclasses look up the views and hand them to the constructor. They also implement
 * setPresenter to store the presenter and schedule a rebind.
 */
package garteto.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.telnevia.artboard.view.BackgroundView;
import com.renlenex.draw.util.EyeDropperRendererView;
import garteto.brushpanel.BackgroundFragment;

public abstract class BackgroundPickerBinding extends ViewDataBinding {
    public final CardView backgroundPreviewContainer;
    public final BackgroundView backgroundPreviewView;
    public final RecyclerView backgraundList;
    public final ImageButton buttonBack;
    public final View buttonColor;
    public final ImageButton buttonFlip;
    public final LinearLayout colorPanel;
    /**
     * Written by the subclasses' setPresenter and read when a click arrives. It stays null until
     * then, and a click while it is null does nothing.
     */
    protected BackgroundFragment mPresenter;
    public final EyeDropperRendererView eyeDropperRenderer;
    public final FrameLayout hsvControlsContainer;
    public final LinearLayout topPanel;

    /**
     * Views arrive by position, in an order unlike the field order. buttonBack and buttonFlip
     * share a type, so swapping those two arguments still compiles but sends each button's clicks
     * to the other's handler.
     */
    protected BackgroundPickerBinding(DataBindingComponent bindingComponent, View root, int localFieldCount, RecyclerView backgraundList, CardView backgroundPreviewContainer, BackgroundView backgroundPreviewView, LinearLayout colorPanel, ImageButton buttonBack, View buttonColor, ImageButton buttonFlip, EyeDropperRendererView eyeDropperRenderer, FrameLayout hsvControlsContainer, LinearLayout topPanel) {
        super(bindingComponent, root, localFieldCount);
        this.backgraundList = backgraundList;
        this.backgroundPreviewContainer = backgroundPreviewContainer;
        this.backgroundPreviewView = backgroundPreviewView;
        this.colorPanel = colorPanel;
        this.buttonBack = buttonBack;
        this.buttonColor = buttonColor;
        this.buttonFlip = buttonFlip;
        this.eyeDropperRenderer = eyeDropperRenderer;
        this.hsvControlsContainer = hsvControlsContainer;
        this.topPanel = topPanel;
    }

    public abstract void setPresenter(BackgroundFragment presenter);
}
