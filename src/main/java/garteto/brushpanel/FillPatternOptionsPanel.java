/*
 * Shows the active flood-fill parameter group as a list of slider rows with a preview, and listens
 * to that group for parameter changes. The adapter is built in onCreate and attached to the list
 * in onViewCreated. onActivityCreated then binds it to the group that the activity's pattern
 * manager reports as active, registers this fragment as a listener, and passes the group to the
 * preview. The back key, the collapse button and a swipe down all hand the seek bars of the first
 * two rows to the parent fragment. The back button instead asks the parent for the expanded fill
 * panel.
 */
package garteto.brushpanel;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.drawing.app.R;
import com.telnevia.artboard.activity.DrawingActivity;
import com.telnevia.artboard.view.FillPatternPreviewView;
import com.renlenex.draw.engine.floodfill.ParameterGroup;

import garteto.background.BrushOptionsAdapter;
import garteto.drawui.SwipeDismissTouchListener;
import garteto.property.FloatRangeProperty;
import garteto.library.PatternManager;
import garteto.library.ToolUsage;

public class FillPatternOptionsPanel extends BaseToolFragment implements ParameterGroup.ParameterGroupListener {
    private BrushOptionsAdapter adapter;
    private RecyclerView parameterList;
    private FillPatternPreviewView previewView;
    /**
     * Assigned before the listener is registered in onActivityCreated, so onParameterRemoved can
     * write to it once callbacks start.
     */
    private ToolUsage parameterStore;

    /**
     * Stays null when the activity has no pattern manager; in that case no listener is registered
     * and onDestroy has nothing to remove.
     */
    private ParameterGroup floodFill;

    public FillPatternOptionsPanel() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        adapter = new BrushOptionsAdapter(getActivity());
    }

    @Override
    public boolean consumesBack() {
        collectOptionViews(true);
        // Always reports the back press as handled, after collapsing with expandAll true, which
        // reaches the parent as false in its last argument.
        return true;
    }

    /**
     * Looks up the holders bound at adapter positions 0 and 1, which RecyclerView reports as null
     * when not laid out, so the parent may receive null for either slider. The casts require those
     * two rows to be seek-bar holders. The last argument passed on is the inverse of expandAll.
     */
    private void collectOptionViews(boolean expandAll) {
        BrushOptionsAdapter.SeekBarViewHolder sizeHolder = (BrushOptionsAdapter.SeekBarViewHolder) parameterList.findViewHolderForAdapterPosition(0);
        BrushOptionsAdapter.SeekBarViewHolder threshHolder = (BrushOptionsAdapter.SeekBarViewHolder) parameterList.findViewHolderForAdapterPosition(1);
        ((DrawingMainFragment) getParentFragment()).showFillCollapsedSliders(
                null, sizeHolder == null ? null : sizeHolder.seekBar,
                threshHolder == null ? null : threshHolder.seekBar,
                "full_settings",
                !expandAll);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Both the pattern manager and the preset store come from the host activity, so this
        // fragment must live inside a DrawingActivity.
        PatternManager patterns = ((DrawingActivity) getActivity()).getTextureManager();
        parameterStore = ((DrawingActivity) getActivity()).getPresetStore();
        // Without a pattern manager nothing is bound: the adapter keeps whatever data it had and
        // the preview gets no pattern.
        if (patterns != null) {
            floodFill = patterns.getActivePattern();
            floodFill.addListener(this);
            if (adapter != null) {
                adapter.setDataSource(floodFill);
                adapter.notifyDataSetChanged();
            }

            // previewView is assigned in onViewCreated, which runs before onActivityCreated in the
            // fragment lifecycle, so it is normally set by now.
            if (previewView != null) {
                previewView.runWhenReady(new Runnable() {
                    @Override
                    public void run()
                    {
                        previewView.setFillPattern(floodFill);
                    }
                });
            }
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Pairs with addListener in onActivityCreated, so the group stops calling back into a
        // destroyed fragment.
        if (floodFill != null && adapter != null)
        {
            floodFill.removeListener(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_expanded_fill_pattern_options, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The back button is optional in this layout; when present it asks the parent for the
        // expanded fill panel rather than collapsing.
        View backButton = view.findViewById(R.id.btn_back);
        if(backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((DrawingMainFragment) getParentFragment()).showFillExpandedPanel(null, true, "full_settings");
                }
            });
        }

        // btn_collapse is used without a null check, so the layout must contain it.
        view.findViewById(R.id.btn_collapse).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // expandAll false here, so the parent receives true as its last argument, unlike
                // the back key.
                collectOptionViews(false);
            }
        });

        View strokeOptionsLayout = view.findViewById(R.id.layout_fill_pattern_options);
        if ( strokeOptionsLayout != null )
        {
            // Swipe up is ignored; only swipe down collapses, with the same result as the collapse
            // button.
            strokeOptionsLayout.setOnTouchListener(new SwipeDismissTouchListener(getContext())
            {
                @Override
                public void onSwipeUp()
                {
                }

                @Override
                public void onSwipeDown()
                {
                    collectOptionViews(false);
                }
            });
        }

        previewView = (FillPatternPreviewView) view.findViewById(R.id.fill_pattern_preview);

        parameterList = (RecyclerView) view.findViewById(R.id.fill_pattern_parameter_list);
        parameterList.setLayoutManager(new LinearLayoutManager(getActivity()));
        parameterList.setAdapter(adapter);
        // The decoration's constructor takes the first-row margin first, matching the order of the
        // two dimensions here.
        parameterList.addItemDecoration(new SpacingDecoration(
                getResources().getDimensionPixelOffset(R.dimen.expanded_fill_pattern_options_list_top_margin_first_row),
                getResources().getDimensionPixelOffset(R.dimen.expanded_fill_pattern_options_list_top_margin))
        );
    }

    @Override
    public void onParameterAdded(ParameterGroup group, FloatRangeProperty added) {
        if (adapter != null) {
            // The row index comes from the group's current parameter list, so list order and
            // adapter order must agree.
            adapter.notifyItemChanged(group.getParameters().indexOf(added));
        }
    }

    @Override
    public void onParameterRemoved(ParameterGroup group, FloatRangeProperty removed) {
        if (adapter != null) {
            // A non-null parameter refreshes its row, tells the parent its name, and stores its
            // rounded value cast to int under that name; a value rounding to 12.0 is stored as 12.
            // A null parameter refreshes the whole list instead.
            if (removed != null) {
                adapter.notifyItemChanged(group.getParameters().indexOf(removed));
                ((DrawingMainFragment) getParentFragment()).sendFullSettingsChanged(removed.name);
                parameterStore.setCount(removed.name, (int) removed.getRoundedValue());
            } else {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Adds top spacing only: firstRowMargin above layout position 0 and rowMargin above every
     * other row, with left, right and bottom left at 0.
     */
    private static class SpacingDecoration extends RecyclerView.ItemDecoration {
        private int rowMargin;
        private int firstRowMargin;

        SpacingDecoration(int firstRowMargin, int rowMargin)
        {
            this.firstRowMargin = firstRowMargin;
            this.rowMargin = rowMargin;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);

            if (parent.getLayoutManager().getPosition(view) == 0) {
                outRect.set(0, firstRowMargin, 0, 0);
            } else {
                outRect.set(0, rowMargin, 0, 0);
            }
        }
    }
}
