/*
 * Shows the brushes of the brush manager's active group as a swipeable pager, with a circle
 * indicator and a title label for the current brush. onViewCreated finds the views and sets up
 * their listeners. onStart then gets the brush manager and drawing engine from the host
 * DrawingActivity, builds the adapter and subscribes to brush events. onStop unsubscribes. Swiping
 * to a page makes that page's brush the selected one. The collapse button, a downward swipe and
 * the back key all ask the parent DrawingMainFragment to show its brush library panel.
 */
package garteto.brushpanel;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.hdsldjjf.hfskfs.R;
import com.telnevia.artboard.activity.DrawingActivity;
import com.telnevia.artboard.view.ViewPagerCircleIndicator;
import com.renlenex.draw.engine.DrawingEngine;
import garteto.brush.Brush2;
import garteto.background.BrushListPagerAdapter;
import garteto.background.ThumbnailLoader;
import garteto.drawui.BrushResources;
import garteto.drawui.SwipeDismissTouchListener;
import garteto.library.BrushManager;

public class ExpandedBrushListFragment extends BaseToolFragment implements ThumbnailLoader, BrushManager.BrushListener {

    /**
     * Assigned in onViewCreated, which runs before onStart gives it an adapter.
     */
    private ViewPager pager;
    /**
     * Non-null only from a successful onStart until onStop; the page listener checks it before
     * selecting a brush.
     */
    private BrushManager brushManager;
    private BrushListPagerAdapter adapter;
    private ViewPagerCircleIndicator indicator;
    private TextView groupLabel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Both lookups cast the activity, so the host must be a DrawingActivity.
        DrawingEngine drawingEngine = ((DrawingActivity) getActivity()).getDrawingEngine();
        brushManager = ((DrawingActivity) getActivity()).getProjectStorage();
        // If either object is missing, no adapter or listener is set and the pager stays empty.
        if (brushManager != null && drawingEngine != null) {
            // Paired with removeListener in onStop, so group changes reach onGroupChanged only
            // while the fragment is started.
            brushManager.addListener(this);
            adapter = new BrushListPagerAdapter(getActivity(), brushManager, drawingEngine);
            // The fragment itself is passed to the adapter as its click listener.
            adapter.setClickListener(this);
            pager.setAdapter(adapter);
            updateBrushes();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (brushManager != null) {
            brushManager.removeListener(this);
            // Clearing the field makes later page selections skip brush selection and only move
            // the indicator.
            brushManager = null;
        }
    }

    @Override
    public boolean consumesBack() {
        ((DrawingMainFragment) getParentFragment()).showBrushLibraryPanel(null, "full_library", false, false);
        // Returning true tells the caller that back was handled by this panel switch.
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_expanded_brush_list_pager, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Resources resources = getResources();
        groupLabel = (TextView) view.findViewById(R.id.brush_group_label);

        indicator = (ViewPagerCircleIndicator) view.findViewById(R.id.view_pager_indicator);
        indicator.setCircleMargin(resources.getDimensionPixelOffset(R.dimen.view_pager_circle_indicator_item_margin));
        indicator.setCircleRadius(resources.getDimensionPixelOffset(R.dimen.view_pager_circle_indicator_item_radius));
        indicator.setColors(0x29888888, 0xff00a3ff);
        // The collapse button and a downward swipe make the same call to the parent; consumesBack
        // passes false where these pass true.
        view.findViewById(R.id.btn_collapse).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((DrawingMainFragment) getParentFragment()).showBrushLibraryPanel(null, "full_library", true, false);
            }
        });

        View button = view.findViewById(R.id.layout_brush_list);
        if (button != null) {
            button.setOnTouchListener(new SwipeDismissTouchListener(getContext()) {

                // Upward swipes are deliberately ignored.
                @Override
                public void onSwipeUp() {
                }

                @Override
                public void onSwipeDown() {
                    ((DrawingMainFragment) getParentFragment()).showBrushLibraryPanel(null, "full_library", true, false);
                }
            });
        }

        this.pager = (ViewPager) view.findViewById(R.id.brush_list_pager);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                if (brushManager != null) {
                    // The page position indexes the active group's brush list, so position 2
                    // selects the group's third brush id.
                    String brushId = BrushResources.brushGroups.get(brushManager.getActiveGroup()).get(position);
                    brushManager.selectBrush(brushId);
                    groupLabel.setText(BrushResources.getBrushTitleRes(brushId));
                    adapter.notifyDataSetChanged();
                }
                // Runs even after onStop, so the dots keep following the pager.
                indicator.setSelectedCirclePosition(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Only a user drag reports the category event, so setCurrentItem calls from
                // updateBrushes send none.
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    ((DrawingMainFragment) getParentFragment()).sendToolCategoryChangeEvent("full_library");
                }
            }
        });
    }

    /**
     * Needs non-null brushManager and adapter; it is called from onStart and onGroupChanged. The
     * pages must be replaced before setCurrentItem, and the circle count is read from the adapter
     * only after that update.
     */
    private void updateBrushes() {
        int activeIndex = BrushResources.brushGroups.get(brushManager.getActiveGroup()).indexOf(brushManager.getActiveBrushId());
        groupLabel.setText(BrushResources.getBrushTitleRes(brushManager.getActiveBrushId()));
        adapter.updatePages(pager, BrushResources.brushGroups.get(brushManager.getActiveGroup()));
        pager.setCurrentItem(BrushResources.brushGroups.get(brushManager.getActiveGroup()).indexOf(brushManager.getActiveBrushId()));
        indicator.setCircleCount(adapter.getCount());
        indicator.setSelectedCirclePosition(activeIndex);
    }

    @Override
    public void loadImage(String brushId, ImageView targetView) {
        // Tapping the already active brush opens the expanded panel,
        // any other brush becomes the active one
        if (brushManager != null) {
            // The active brush's name, not its id, is compared with the given brushId.
            if (TextUtils.equals(brushManager.getActiveBrushName(), brushId)) {
                ((DrawingMainFragment) getParentFragment()).showBrushExpandedPanel(null, null, "full_library");
            } else {
                brushManager.setActiveBrush(brushId);
            }
        }

    }

    @Override
    public void onGroupChanged(String groupName, String groupTitle) {
        updateBrushes();
    }

    /**
     * Only group changes rebuild the pager; brush changes, replacements and updates are ignored.
     */
    @Override
    public void onBrushChanged(String groupName, String brushName, String brushTitle) {

    }

    @Override
    public void onBrushReplaced(String groupName, String brushName, String brushTitle) {
    }

    @Override
    public void onBrushUpdated(Brush2 brush, boolean initialConfig) {

    }
}
