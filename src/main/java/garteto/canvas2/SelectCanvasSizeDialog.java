/*
 * Shows canvas size presets in a three-column grid through CanvasSizeAdapter and opens a child
 * CustomCanvasSizeDialog when a custom size is requested. The class listens to both: the adapter's
 * size events update selectedSize, an entered custom size goes back to the adapter, and a cancel
 * closes the child. Done reports the adapter's selected size and type to the SizeSaveListener and
 * closes the dialog. selectedSize survives recreation through instance state and preselects the
 * grid.
 */
package garteto.canvas2;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.hdsldjjf.hfskfs.R;
import com.renlenex.draw.util.Size;

import garteto.background.CanvasSizeAdapter;
import garteto.drawable.CanvasBackgroundDrawable;

public class SelectCanvasSizeDialog extends DialogFragment implements CanvasSizeAdapter.CanvasSizeListener, CustomCanvasSizeDialog.CustomSizeListener
{
    private SizeSaveListener listener;
    private CanvasSizeAdapter gridAdapter;
    /**
     * Kept in step with the adapter's selection so it can be saved in onSaveInstanceState and used
     * to preselect the grid.
     */
    private Size selectedSize;
    private CustomCanvasSizeDialog customSizeDialog;
    
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setStyle(1, R.style.SelectCanvasSizeDialogFragment);
        if (bundle != null) {
            this.selectedSize = (Size)bundle.getParcelable("selectedSize");
        }
    }
    
    public void onStart() {
        super.onStart();
        // After recreation, the child fragment manager may already hold a restored custom dialog
        // under "choose_size". Reusing it and setting the listener again connects it to this
        // instance.
        this.customSizeDialog = (CustomCanvasSizeDialog)this.getChildFragmentManager().findFragmentByTag("choose_size");
        if (this.customSizeDialog == null) {
            this.customSizeDialog = new CustomCanvasSizeDialog();
        }
        this.customSizeDialog.setListener(this);
    }
    
    public void setListener(final SizeSaveListener listener) {
        this.listener = listener;
    }
    
    public void setSelectedSize(final Size selectedSize) {
        this.selectedSize = selectedSize;
    }
    
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.selectedSize != null) {
            bundle.putParcelable("selectedSize", this.selectedSize);
        }
    }
    
    public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
        return layoutInflater.inflate(R.layout.fragment_dialog_select_canvas_size, viewGroup, false);
    }
    
    public void onViewCreated(final View view, final Bundle bundle) {
        super.onViewCreated(view, bundle);
        ViewCompat.setBackground(view, new CanvasBackgroundDrawable(this.getActivity(), R.drawable.zigzag_size));
        // Inner width equals the dialog width minus padding on both sides. For example, 300 - 2 *
        // 16 = 268, giving items 268 / 3 ≈ 89.3 wide.
        final float gridWidth = this.getResources().getDimension(R.dimen.select_canvas_size_dialog_width) - this.getResources().getDimension(R.dimen.select_canvas_size_dialog_horizontal_padding) * 2.0f;
        (this.gridAdapter = new CanvasSizeAdapter(this.getActivity())).setListener(this);
        this.gridAdapter.selectSize(this.selectedSize);
        this.gridAdapter.setItemWidth(gridWidth / 3.0f);
        final DefaultItemAnimator defaultItemAnimator = new DefaultItemAnimator();
        // Item changes, such as a new selection, redraw without the change animation.
        defaultItemAnimator.setSupportsChangeAnimations(false);
        final RecyclerView recyclerView = (RecyclerView)view.findViewById(R.id.canvas_size_grid);
        recyclerView.setLayoutManager(new GridLayoutManager(this.getActivity(), 3));
        recyclerView.setAdapter(this.gridAdapter);
        recyclerView.setItemAnimator(defaultItemAnimator);
        view.findViewById(R.id.btn_done).setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                if (SelectCanvasSizeDialog.this.listener != null) {
                    // Reports the adapter's current selection, not the selectedSize field.
                    SelectCanvasSizeDialog.this.listener.onSave(SelectCanvasSizeDialog.this.gridAdapter.getSelectedSize(), SelectCanvasSizeDialog.this.gridAdapter.getSelectedType());
                }
                SelectCanvasSizeDialog.this.dismiss();
            }
        });
    }
    
    private void showCustomSizeDialog() {
        // The isAdded check keeps a second request from adding the same fragment twice.
        if (!this.customSizeDialog.isAdded()) {
            this.customSizeDialog.show(this.getChildFragmentManager(), "choose_size");
        }
    }
    
    @Override
    public void onSizeSelected(final Size size) {
        this.selectedSize = size;
    }
    
    @Override
    public void onCustomSizeRequested() {
        this.showCustomSizeDialog();
    }
    
    @Override
    public void onCancel() {
        this.customSizeDialog.dismiss();
    }
    
    @Override
    public void onSizeEntered(final int width, final int height) {
        // The entered size becomes the adapter's custom entry, and the child dialog is closed.
        final Size size = new Size(width, height);
        if (this.gridAdapter != null) {
            this.gridAdapter.setCustomSize(size);
        }
        this.customSizeDialog.dismiss();
    }
    
    public interface SizeSaveListener
    {
        void onSave(final Size size, final String type);
    }
}
