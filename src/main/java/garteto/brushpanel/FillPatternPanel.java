/*
 * Shows the pattern library as a three-column grid and lets the user pick a pattern. Tapping a
 * cell sets the pattern manager's active index and asks the parent for the expanded sliders,
 * passing the tapped image view. The adapter is bound to the pattern manager only when the drawing
 * engine answers a color query. After the first layout the grid scrolls to the active pattern. The
 * back key, the collapse button and a swipe down all pass the preview images of the attached cells
 * to the parent's collapsed panel.
 */
package garteto.brushpanel;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.drawing.app.R;
import com.telnevia.artboard.activity.DrawingActivity;
import com.renlenex.draw.engine.Command;
import com.renlenex.draw.engine.DrawingEngine;
import com.renlenex.draw.util.Callback2;

import java.util.ArrayList;
import java.util.List;

import garteto.background.FillPatternListAdapter;
import garteto.background.OnImageClickListener;
import garteto.drawui.SwipeDismissTouchListener;
import garteto.library.PatternManager;

public class FillPatternPanel extends BaseToolFragment {
    private FillPatternListAdapter adapter;
    /**
     * Assigned in onViewCreated; collectVisibleItems reads it, so a collapse must not run before
     * the view exists.
     */
    private RecyclerView patternList;

    public FillPatternPanel()
    {

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Created in onCreate rather than with the view, so the same adapter and click listener
        // are reused if the view is rebuilt.
        adapter = new FillPatternListAdapter(getActivity());
        adapter.setClickListener(new OnImageClickListener() {
            @Override
            public void onImageClick(int position, ImageView view)
            {
                PatternManager patternManager = ((DrawingActivity) getActivity()).getTextureManager();
                if(patternManager != null)
                {
                    // The tapped adapter position is used directly as the manager's active index,
                    // so the grid order must match the manager's order.
                    patternManager.setActiveIndex(position);
                    ((DrawingMainFragment) getParentFragment()).showFillExpandedSliders(view, null, null, "full_library");
                }
            }
        });
    }

    @Override
    public boolean consumesBack()
    {
        collectVisibleItems(true);
        // Always consumes back; expandAll true reaches the parent as false in its last argument.
        return true;
    }

    /**
     * Collects the preview images of rows to hand to the parent's collapsed panel. It walks the
     * children currently attached to the grid. Children with no holder are skipped, so the list
     * can be shorter than the child count.
     */
    private void collectVisibleItems(boolean expandAll)
    {
        List<View> views = new ArrayList<>();
        for(int i = 0; i < patternList.getChildCount(); ++i)
        {
            // The cast requires every attached child to have been created by this adapter.
            FillPatternListAdapter.FillPatternViewHolder holder = (FillPatternListAdapter.FillPatternViewHolder)
                    patternList.getChildViewHolder(patternList.getChildAt(i));
            if(holder != null)
            {
                views.add(holder.previewImage);
            }
        }

        ((DrawingMainFragment) getParentFragment()).showFillCollapsedPanel(views, "full_library", !expandAll);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        DrawingEngine engine = ((DrawingActivity) getActivity()).getDrawingEngine();
        if(engine != null)
        {
            // The color value itself is ignored; the reply is only the moment at which the adapter
            // is bound to the pattern manager.
            engine.applyCommand(Command.getColor(new Callback2<Integer>() {
                @Override
                public void accept(Integer color) {
                    // The activity is read again inside the callback and checked, so a reply that
                    // comes after the fragment has detached does nothing.
                    DrawingActivity activity = (DrawingActivity) getActivity();
                    if (activity != null) {
                        PatternManager manager = activity.getTextureManager();
                        if (adapter != null && manager != null) {
                            adapter.setDataSource(manager);
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_expanded_fill_pattern_list, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        patternList = (RecyclerView) view.findViewById(R.id.fill_pattern_list);
        // Three columns; the collapse step above relies on attached children, not on rows.
        patternList.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        patternList.setAdapter(adapter);

        // scroll to active pattern so it's visible
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout()
            {
                // Removed on its first call so the scroll happens once, not on every later layout
                // pass.
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // The active index is read after layout, when the adapter has had a chance to
                // receive its data source from the engine callback.
                PatternManager manager = ((DrawingActivity) getActivity()).getTextureManager();
                if(manager != null)
                {
                    patternList.scrollToPosition(manager.getActiveIndex());
                }
            }
        });

        // btn_collapse is used without a null check, so this layout must contain it.
        view.findViewById(R.id.btn_collapse).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                collectVisibleItems(false);
            }
        });

        View patternListLayout = view.findViewById(R.id.layout_fill_pattern_list);
        if ( patternListLayout != null )
        {
            // Only swipe down acts; swipe up is a no-op.
            patternListLayout.setOnTouchListener(new SwipeDismissTouchListener(getContext())
            {

                @Override
                public void onSwipeUp()
                {
                }

                @Override
                public void onSwipeDown()
                {
                    collectVisibleItems(false);
                }
            });
        }
    }
}
