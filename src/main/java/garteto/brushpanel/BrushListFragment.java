/*
 * Shows the brushes of the brush manager's active group as a pager, horizontal or vertical
 * depending on whether the inflated layout is tagged "large-layout", and keeps it in step with
 * that manager. onViewCreated reads the preview-shape argument and binds the title view and panel
 * gestures. onStart runs after it, then builds the adapter, picks the pager and registers this
 * fragment as a brush listener, which onStop undoes. Swiping to a page selects that brush, and a
 * thumbnail tap through loadImage stores the brush as the group's choice and opens the collapsed
 * panel. Group changes reported by the manager move the pager back onto the active brush.
 */
package garteto.brushpanel;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.hdsldjjf.hfskfs.R;
import com.telnevia.artboard.activity.DrawingActivity;
import com.renlenex.draw.engine.DrawingEngine;

import fr.castorflex.android.verticalviewpager.VerticalViewPager;
import garteto.brush.Brush2;
import garteto.background.BrushPagerAdapter;
import garteto.background.BrushStrokeAdapter;
import garteto.background.ThumbnailLoader;
import garteto.drawui.BrushResources;
import garteto.drawui.SwipeDismissTouchListener;
import garteto.library.BrushManager;

public class BrushListFragment extends BaseToolFragment implements ThumbnailLoader, BrushManager.BrushListener {

    /**
     * Created in each onStart from the manager, the engine and showPreviewShape; it serves pages
     * to whichever pager the layout holds.
     */
    private BrushPagerAdapter adapter;
    /**
     * Non-null only between onStart and onStop; loadImage and onGroupChanged check it, so events
     * arriving after onStop are ignored.
     */
    private BrushManager brushSource;

    /**
     * Assigned only in the horizontal layout; verticalPager is its counterpart for the large
     * layout, and largeLayout tells which of the two is set.
     */
    private ViewPager pager;
    private VerticalViewPager verticalPager;

    private TextView groupNameView;
    /**
     * Decided from the root view's tag in onStart and used later by onGroupChanged to choose which
     * pager to move.
     */
    private boolean largeLayout;
    private boolean showPreviewShape;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { // Android LOLLIPOP and above

            // Inflate transitions to apply
            Transition changeTransform = TransitionInflater.from(getActivity()).
                    inflateTransition(R.transition.image_transform);

            // Shared element transition used when returning
            setSharedElementReturnTransition(changeTransform);

            // Shared element transition used when entering
            setSharedElementEnterTransition(changeTransform);

            this.setAllowEnterTransitionOverlap(true);
            this.setAllowReturnTransitionOverlap(true);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        DrawingEngine drawingEngine = ((DrawingActivity) this.getActivity()).getDrawingEngine();
        brushSource = ((DrawingActivity) this.getActivity()).getProjectStorage();

        // Without a manager nothing is built, so adapter and pagers stay unset, and
        // onGroupChanged's brushSource check keeps it from touching them.
        if (brushSource != null) {
            brushSource.addListener(this);

            adapter = new BrushPagerAdapter(this.getActivity(), brushSource, drawingEngine, showPreviewShape);
            // Titles are the brush ids of the active group, in page order; onPageSelected indexes
            // the same list to turn a page back into a brush id.
            adapter.setTitles(BrushResources.brushGroups.get(brushSource.getActiveGroup()));
            adapter.setPageListener(this);

            View view = this.getView();
            if (view != null) {
                // Both layout variants use the same pager id but different pager classes, so the
                // cast in each setup method must follow this tag.
                largeLayout = TextUtils.equals("large-layout", (CharSequence) view.getTag());
                if (largeLayout) {
                    setupVerticalPager(view, brushSource);
                } else {
                    setupHorizontalPager(view, brushSource);
                }
                groupNameView.setText(BrushResources.getBrushTitleRes(brushSource.getActiveBrushId()));
            }
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        if (brushSource != null) {
            // Unregistering and clearing the manager makes later loadImage and onGroupChanged
            // calls do nothing until the next onStart.
            brushSource.removeListener(this);
            brushSource = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_collapsed_brush_list_pager, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Read here, before onStart builds the adapter that receives it; stays false when there
        // are no arguments or the key is absent.
        if (getArguments() != null) {
            showPreviewShape = getArguments().getBoolean("show_brush_preview_shape", false);
        }

        // The expand button and an upward swipe both open the brush settings panel with the same
        // source tag.
        view.findViewById(R.id.btn_expand).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((DrawingMainFragment) BrushListFragment.this.getParentFragment()).showBrushSettingsPanel(false , "quick_library");
            }
        });

        View brushInfoBottom = view.findViewById(R.id.layout_brush_list);
        if (brushInfoBottom != null) {
            brushInfoBottom.setOnTouchListener(new SwipeDismissTouchListener(getContext()) {
                @Override
                public void onSwipeDown() {
                    ((DrawingMainFragment) getParentFragment()).hideOpenPanels();
                }

                @Override
                public void onSwipeUp() {
                    ((DrawingMainFragment) BrushListFragment.this.getParentFragment()).showBrushSettingsPanel(false, "quick_library");
                }
            });
        }

        // Bound here because onStart, which runs later, and both pager setup methods write to it.
        groupNameView = (TextView) view.findViewById(R.id.group_name);
    }

    private void setupHorizontalPager(View view, final BrushManager brushSource) {
        adapter.setVerticalList(false);

        pager = (ViewPager) view.findViewById(R.id.brush_list_pager);
        // The adapter's arrow advances the pager one page, which through onPageSelected selects
        // the next brush in the group.
        adapter.setArrowListener(new BrushStrokeAdapter.BrushArrowListener() {
            @Override
            public void onArrowClicked() {
                pager.setCurrentItem(pager.getCurrentItem() + 1);
            }
        });
        pager.setAdapter(adapter);
        // Positioned before the page-change listener is attached, so this initial jump does not
        // call selectBrush; indexOf yields -1 if the active id is not in the group.
        pager.setCurrentItem(BrushResources.brushGroups.get(brushSource.getActiveGroup()).indexOf(brushSource.getActiveBrushId()));
        groupNameView.setText(BrushResources.getBrushTitleRes(brushSource.getActiveBrushId()));

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
                // Maps the page to a brush id through the same group list used for the titles,
                // e.g. page 2 of [a, b, c] selects c, then refreshes the title from the now-active
                // brush and reports the change to the parent.
                brushSource.selectBrush(BrushResources.brushGroups.get(brushSource.getActiveGroup()).get(position));
                groupNameView.setText(BrushResources.getBrushTitleRes(brushSource.getActiveBrushId()));
                ((DrawingMainFragment) BrushListFragment.this.getParentFragment()).sendToolCategoryChangeEvent("quick_library");
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });
    }

    private void setupVerticalPager(View view, final BrushManager brushSource) {
        adapter.setVerticalList(true);

        verticalPager = (VerticalViewPager) view.findViewById(R.id.brush_list_pager);
        adapter.setArrowListener(new BrushStrokeAdapter.BrushArrowListener() {
            @Override
            public void onArrowClicked() {
                verticalPager.setCurrentItem(verticalPager.getCurrentItem() + 1);
            }
        });
        verticalPager.setAdapter(adapter);
        verticalPager.setCurrentItem(BrushResources.brushGroups.get(brushSource.getActiveGroup()).indexOf(brushSource.getActiveBrushId()));
        groupNameView.setText(BrushResources.getBrushTitleRes(brushSource.getActiveBrushId()));

        verticalPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
                brushSource.selectBrush(BrushResources.brushGroups.get(brushSource.getActiveGroup()).get(position));
                groupNameView.setText(BrushResources.getBrushTitleRes(brushSource.getActiveBrushId()));
                ((DrawingMainFragment) BrushListFragment.this.getParentFragment()).sendToolCategoryChangeEvent("quick_library");
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });

        adapter.notifyDataSetChanged();
    }

    /**
     * Called with a brush id and its thumbnail view; stores the id as the active group's brush,
     * then hands the thumbnail to the parent's collapsed panel.
     */
    @Override
    public void loadImage(String brushId, ImageView strokeThumbnail) {
        if (brushSource != null) {
            brushSource.setGroupBrush(brushSource.getActiveGroup(), brushId);
            ((DrawingMainFragment) getParentFragment()).showBrushCollapsedPanel(strokeThumbnail, (View) null, (View) null, "quick_library", false);
        }
    }

    @Override
    public void onGroupChanged(String groupKey, String brushId) {
        // Needs a view and a live manager; titles are reset first so the index computed below
        // refers to the new group's list.
        if (getView() != null && brushSource != null) {
            if (adapter != null) {
                adapter.setTitles(BrushResources.brushGroups.get(brushSource.getActiveGroup()));
            }
            if (largeLayout) {
                // With the listener attached, moving to a different page fires onPageSelected,
                // which selects the same active brush again and sends the category event.
                verticalPager.setCurrentItem(BrushResources.brushGroups.get(brushSource.getActiveGroup()).indexOf(brushSource.getActiveBrushId()));
            } else {
                pager.setCurrentItem(BrushResources.brushGroups.get(brushSource.getActiveGroup()).indexOf(brushSource.getActiveBrushId()));
            }
            groupNameView.setText(BrushResources.getBrushTitleRes(brushSource.getActiveBrushId()));
        }
    }

    /**
     * No-op: only group changes alter this list.
     */
    @Override
    public void onBrushChanged(String groupKey, String brushKey, String brushId) {

    }

    @Override
    public void onBrushReplaced(String groupKey, String brushKey, String brushId) {

    }

    @Override
    public void onBrushUpdated(Brush2 brush, boolean forceSave) {

    }
}
