/*
 * Holds direct references to the editor panel's buttons, dividers, panels and cards, so that
 * subclasses for different layouts share one type. It also declares setters for two layout
 * variables, an enabled flag and a title. Subclasses look up the views, pass them to the
 * constructor, and implement setEnabled and setTitle.
 */
package garteto.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

public abstract class EditorPanelBaseBinding extends ViewDataBinding {
    public final ImageButton clearButton;
    /**
     * Declared protected so that subclass setters can keep the bound values here; both fields stay
     * null until a setter is called.
     */
    protected Boolean mEnabled;
    protected String mTitle;
    public final FrameLayout firstCard;
    public final FrameLayout firstPanel;
    public final FrameLayout fourthCard;
    public final FrameLayout fifthCard;
    public final ImageButton gridButton;
    public final ImageButton helpButton;
    public final ImageButton importButton;
    public final CardView lastCard;
    public final ImageButton layersButton;
    public final ImageButton moreButton;
    public final FrameLayout secondCard;
    public final View secondDivider;
    public final ImageButton redoButton;
    public final ImageButton saveButton;
    public final ImageButton settingsButton;
    public final View separator;
    public final ImageButton shareButton;
    public final CardView thirdCard;
    public final FrameLayout thirdPanel;
    public final ImageButton undoButton;
    public final ImageButton zoomInButton;
    public final ImageButton zoomOutButton;

    /**
     * Takes a boxed Boolean, so implementations may receive null.
     */
    public abstract void setEnabled(Boolean enabled);

    public abstract void setTitle(String str);

    /**
     * Twenty-three views arrive by position, in an order unlike the field order. Thirteen of them
     * are ImageButtons, so two swapped arguments still compile but leave the fields holding the
     * wrong buttons.
     */
    protected EditorPanelBaseBinding(DataBindingComponent bindingComponent, View root, int localFieldCount, ImageButton importButton, ImageButton saveButton, View separator, ImageButton shareButton, ImageButton undoButton, ImageButton redoButton, ImageButton zoomInButton, ImageButton zoomOutButton, ImageButton gridButton, ImageButton layersButton, ImageButton clearButton, ImageButton helpButton, ImageButton settingsButton, ImageButton moreButton, FrameLayout firstPanel, View secondDivider, FrameLayout thirdPanel, FrameLayout fourthCard, FrameLayout fifthCard, FrameLayout firstCard, FrameLayout secondCard, CardView thirdCard, CardView lastCard) {
        super(bindingComponent, root, localFieldCount);
        this.importButton = importButton;
        this.saveButton = saveButton;
        this.separator = separator;
        this.shareButton = shareButton;
        this.undoButton = undoButton;
        this.redoButton = redoButton;
        this.zoomInButton = zoomInButton;
        this.zoomOutButton = zoomOutButton;
        this.gridButton = gridButton;
        this.layersButton = layersButton;
        this.clearButton = clearButton;
        this.helpButton = helpButton;
        this.settingsButton = settingsButton;
        this.moreButton = moreButton;
        this.firstPanel = firstPanel;
        this.secondDivider = secondDivider;
        this.thirdPanel = thirdPanel;
        this.fourthCard = fourthCard;
        this.fifthCard = fifthCard;
        this.firstCard = firstCard;
        this.secondCard = secondCard;
        this.thirdCard = thirdCard;
        this.lastCard = lastCard;
    }
}
