/*
 * Shows the fill patterns of the host's pattern manager as a scrolling strip of previews in the
 * quick tools panel. onCreate builds the adapter and its tap handler, onViewCreated attaches the
 * adapter to the list and scrolls to the active pattern after the first layout, and onStart gives
 * the adapter its pattern source through an engine callback. A tap makes that pattern active and
 * opens the collapsed fill sliders. The expand button or an upward swipe hands the visible
 * previews to the parent fragment for the expanded panel, and a downward swipe closes open panels.
 */
package garteto.brushpanel;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.hdsldjjf.hfskfs.R;
import com.telnevia.artboard.activity.DrawingActivity;
import com.renlenex.draw.engine.Command;
import com.renlenex.draw.engine.DrawingEngine;
import com.renlenex.draw.util.Callback2;

import garteto.background.FillPatternAdapter;
import garteto.background.OnImageClickListener;
import garteto.drawui.SwipeDismissTouchListener;
import garteto.library.PatternManager;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment that manages fill pattern drawable quick tools category list.
 * The presented fill patterns are contained in a {@link PatternManager}.
 */
public class FillPatternListFragment extends BaseToolFragment {

    /**
     * Created once in onCreate, so it lives across view recreation; its pattern source is set only
     * in onStart.
     */
    private FillPatternAdapter adapter;
    /**
     * The list from the current view; collectPatternViews reads its attached children.
     */
    private RecyclerView recyclerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shared-element transitions need API 21; one inflated transition serves both entering and
        // returning, and overlap lets outgoing and incoming content animate together.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Transition sharedTransition = TransitionInflater.from(getActivity()).inflateTransition(R.transition.image_transform);
            setSharedElementReturnTransition(sharedTransition);
            setSharedElementEnterTransition(sharedTransition);
            setAllowEnterTransitionOverlap(true);
            setAllowReturnTransitionOverlap(true);
        }
        adapter = new FillPatternAdapter(getActivity());
        adapter.setClickListener(new OnImageClickListener() {
            @Override
            public void onImageClick(int position, ImageView v) {
                // The host must be a DrawingActivity. The fill's quick settings open only when a
                // texture manager exists, and only after the tapped position has been made active.
                PatternManager tm = ((DrawingActivity) getActivity()).getTextureManager();
                if (tm != null) {
                    tm.setActiveIndex(position);
                    ((DrawingMainFragment) getParentFragment()).showFillCollapsedSliders(v, null, null, "quick_library", false);
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Refresh the patterns once the engine has handled the command.
        DrawingEngine drawingEngine = ((DrawingActivity) getActivity()).getDrawingEngine();
        if (drawingEngine != null) {
            // The Integer given to the callback is ignored; the command only schedules the refresh
            // after the engine has handled it.
            drawingEngine.applyCommand(Command.getColor(new Callback2<Integer>() {
                @Override
                public void accept(Integer unused) {
                    // The activity is fetched again because the fragment may be detached by the
                    // time the callback runs, in which case getActivity returns null and nothing
                    // is refreshed.
                    DrawingActivity activity = (DrawingActivity) getActivity();
                    if (activity != null) {
                        PatternManager tm = activity.getTextureManager();
                        if (adapter != null && tm != null) {
                            adapter.setPatternSource(tm);
                            // Rebinds every row, since the whole source may have changed.
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_collapsed_fill_pattern_list, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = (RecyclerView) view.findViewById(R.id.fill_pattern_list);
        recyclerView.setAdapter(adapter);
        // A layout variant tagged "large-layout" lists patterns top to bottom; any other tag,
        // including none, gives a horizontal strip.
        if (TextUtils.equals("large-layout", ((CharSequence) view.getTag()))) {
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        } else {
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        }
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first so the scroll runs once, on the first layout pass, when the list
                // has a size and its adapter.
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                final PatternManager tm = ((DrawingActivity) getActivity()).getTextureManager();
                if (tm != null) {
                    // Brings the active pattern into view; the index comes from the manager, so it
                    // reflects choices made in other panels.
                    recyclerView.scrollToPosition(tm.getActiveIndex());
                }
            }
        });
        view.findViewById(R.id.btn_expand).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                collectPatternViews();
            }
        });

        // The swipe area is optional in the layout; without it only taps and the expand button
        // act.
        View fillPatternListLayout = view.findViewById(R.id.layout_fill_pattern_list);
        if (fillPatternListLayout != null) {
            fillPatternListLayout.setOnTouchListener(new SwipeDismissTouchListener(getContext()) {
                @Override
                public void onSwipeDown() {
                    DrawingMainFragment parentFragment = (DrawingMainFragment) getParentFragment();
                    parentFragment.hideOpenPanels();
                }

                @Override
                public void onSwipeUp() {
                    collectPatternViews();
                }
            });
        }
    }

    private void collectPatternViews() {
        List<View> views = new ArrayList<>();

        // Looks up the holder of each attached child view. A child with no holder is skipped, so
        // the list may hold fewer than childCount views.
        final int childCount = recyclerView.getChildCount();
        for (int i = 0; i < childCount; i++) {
            RecyclerView.ViewHolder childAt = recyclerView.getChildViewHolder(recyclerView.getChildAt(i));
            if (childAt != null) {
                views.add(((FillPatternAdapter.FillPatternViewHolder) childAt).preview);
            }
        }
        ((DrawingMainFragment) getParentFragment()).showFillExpandedPanel(views, false, "quick_library");
    }
}
