/*
 * Shows shape groups as pages, each a list of shape thumbnails, and turns a thumbnail tap into the
 * active shape. onStart builds a pager adapter over the host's shape library, picks a vertical or
 * horizontal pager from the view's tag, opens the active group's page and shows its title. Turning
 * a page makes that group active, updates the title and sends a category-change event, and a
 * page's arrow advances one page. The fragment is the adapter's thumbnail binder, so bindThumbnail
 * receives taps, selects the shape and asks the drawing engine for its current shape before
 * opening the collapsed shape sliders.
 */
package garteto.brushpanel;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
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
import com.renlenex.draw.engine.Command;
import com.renlenex.draw.engine.DrawingEngine;
import com.renlenex.draw.engine.shape.ShapeModel;
import com.renlenex.draw.util.Callback2;

import fr.castorflex.android.verticalviewpager.VerticalViewPager;
import garteto.background.ShapeListAdapter;
import garteto.background.ShapeListPagerAdapter;
import garteto.background.ThumbnailBinder;
import garteto.drawui.BrushResources;
import garteto.drawui.SwipeDismissTouchListener;
import garteto.library.ShapeLibrary;

public class ShapeListPagerFragment extends BaseToolFragment implements ThumbnailBinder {

    /**
     * Rebuilt in each onStart, so the pager gets a fresh adapter over the current library.
     */
    private ShapeListPagerAdapter shapeAdapter;
    private ViewPager horizontalPager;
    private VerticalViewPager verticalPager;
    private TextView groupNameView;
    /**
     * Captured in onStart; while it is null, bindThumbnail only selects the item.
     */
    private DrawingEngine drawingEngine;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shared-element transitions need API 21; one inflated transition serves both entering and
        // returning, with overlap allowed in both directions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Transition sharedTransition = TransitionInflater.from(getActivity()).inflateTransition(R.transition.image_transform);
            setSharedElementReturnTransition(sharedTransition);
            setSharedElementEnterTransition(sharedTransition);
            setAllowEnterTransitionOverlap(true);
            setAllowReturnTransitionOverlap(true);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        drawingEngine = ((DrawingActivity) getActivity()).getDrawingEngine();
        final ShapeLibrary shapeLibrary = ((DrawingActivity) getActivity()).getBrushManager();
        if (shapeLibrary != null) {
            shapeAdapter = new ShapeListPagerAdapter(getActivity(), shapeLibrary);
            // Page order follows the shape names list; page positions and group names are mapped
            // through this same list everywhere below.
            shapeAdapter.setPageKeys(BrushResources.getShapeNames());
            shapeAdapter.setShapeClickListener(this);
            View view = getView();
            if (view != null) {
                // A layout variant tagged "large-layout" uses the vertical pager; any other tag,
                // including none, uses the horizontal one.
                if (TextUtils.equals("large-layout", ((CharSequence) view.getTag()))) {
                    setupVerticalPager(view, shapeLibrary);
                } else {
                    setupHorizontalPager(view, shapeLibrary);
                }
                // groupNameView is set in onViewCreated, which runs before onStart, so it is ready
                // here.
                groupNameView.setText(BrushResources.getShapeTitleRes(shapeLibrary.getActiveGroupName()));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_collapsed_shape_list_pager, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The swipe area is optional in the layout; an upward swipe has no effect on this panel.
        View shapeListLayout = view.findViewById(R.id.layout_shape_list);
        if (shapeListLayout != null) {
            shapeListLayout.setOnTouchListener(new SwipeDismissTouchListener(getContext()) {
                @Override
                public void onSwipeDown() {
                    DrawingMainFragment parentFragment = (DrawingMainFragment) getParentFragment();
                    parentFragment.hideOpenPanels();
                }

                @Override
                public void onSwipeUp() {
                }
            });
        }
        groupNameView = ((TextView) view.findViewById(R.id.group_name));
    }

    private void setupHorizontalPager(View view, final ShapeLibrary shapeLibrary) {
        // The adapter is told the orientation before it is attached, so its pages are built for
        // it.
        shapeAdapter.setVertical(false);
        horizontalPager = (ViewPager) view.findViewById(R.id.shape_list_pager);
        shapeAdapter.setArrowClickListener(new ShapeListAdapter.ArrowClickListener() {
            @Override
            public void onArrowClick() {
                // Advances one page; ViewPager keeps the index within its page count, so the arrow
                // does nothing on the last page.
                horizontalPager.setCurrentItem(horizontalPager.getCurrentItem() + 1);
            }
        });
        horizontalPager.setAdapter(shapeAdapter);
        // indexOf maps the active group name to its page; a name missing from the list gives -1,
        // which ViewPager treats as the first page.
        horizontalPager.setCurrentItem(BrushResources.getShapeNames().indexOf(shapeLibrary.getActiveGroupName()));
        groupNameView.setText(BrushResources.getShapeTitleRes(shapeLibrary.getActiveGroupName()));
        horizontalPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The position maps back to a name through the same list, keeping library and
                // pager in step; e.g. turning to page 2 makes the third name active.
                shapeLibrary.setActiveGroupName((String) BrushResources.getShapeNames().get(position));
                groupNameView.setText(BrushResources.getShapeTitleRes(shapeLibrary.getActiveGroupName()));
                ((DrawingMainFragment) getParentFragment()).sendToolCategoryChangeEvent("quick_library");
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                int currentPos = horizontalPager.getCurrentItem();
                // When a drag starts while page 1 is current, the pager's child at index 1 is cast
                // to RecyclerView and scrolled to its last item; that child must be a RecyclerView
                // with an adapter and a layout manager.
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    if (currentPos == 1) {
                        RecyclerView recyclerView = ((RecyclerView) horizontalPager.getChildAt(1));
                        recyclerView.getLayoutManager().scrollToPosition(recyclerView.getAdapter().getItemCount() - 1);
                    }
                }
            }
        });
    }

    private void setupVerticalPager(View view, final ShapeLibrary shapeLibrary) {
        // Mirrors setupHorizontalPager on the vertical pager, with the same arrow, page-selection
        // and drag behaviour.
        shapeAdapter.setVertical(true);
        verticalPager = (VerticalViewPager) view.findViewById(R.id.shape_list_pager);
        shapeAdapter.setArrowClickListener(new ShapeListAdapter.ArrowClickListener() {
            @Override
            public void onArrowClick() {
                verticalPager.setCurrentItem(verticalPager.getCurrentItem() + 1);
            }
        });
        verticalPager.setAdapter(shapeAdapter);
        verticalPager.setCurrentItem(BrushResources.getShapeNames().indexOf(shapeLibrary.getActiveGroupName()));
        groupNameView.setText(BrushResources.getShapeTitleRes(shapeLibrary.getActiveGroupName()));
        verticalPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                shapeLibrary.setActiveGroupName((String) BrushResources.getShapeNames().get(position));
                groupNameView.setText(BrushResources.getShapeTitleRes(shapeLibrary.getActiveGroupName()));
                ((DrawingMainFragment) getParentFragment()).sendToolCategoryChangeEvent("quick_library");
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                int currentPos = verticalPager.getCurrentItem();
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    if (currentPos == 1) {
                        RecyclerView recyclerView = ((RecyclerView) verticalPager.getChildAt(1));
                        recyclerView.getLayoutManager().scrollToPosition(recyclerView.getAdapter().getItemCount() - 1);
                    }
                }
            }
        });
        // Asks the pager to rebind its pages; only the vertical setup does this.
        shapeAdapter.notifyDataSetChanged();
    }

    @Override
    public void bindThumbnail(final int position, final ImageView preview) {
        // Runs when a thumbnail is tapped, with the tapped position and its preview view.
        final ShapeLibrary shapeLibrary = ((DrawingActivity) getActivity()).getBrushManager();
        if (shapeLibrary != null) {
            // The position is taken within the active group, so the same position picks different
            // shapes on different pages.
            shapeLibrary.selectItem(position, shapeLibrary.getActiveGroupName());
            // Without an engine the item is selected, but no active shape is set and no panel
            // opens.
            if (drawingEngine != null) {
                drawingEngine.applyCommand(Command.getCurrentShapeData(new Callback2<ShapeModel>() {
                    @Override
                    public void accept(ShapeModel shapeModel) {
                        // The engine's current shape is kept only when its type matches the
                        // selected shape, so its values carry over when the same type is picked
                        // again; otherwise the library's selected shape becomes active. The
                        // sliders open only after this, so they read the new active shape.
                        if (shapeModel != null && shapeModel.getType().equals(shapeLibrary.getSelectedShape().getType())) {
                            shapeLibrary.setActiveShape(shapeModel);
                        } else {
                            shapeLibrary.setActiveShape(shapeLibrary.getSelectedShape());
                        }
                        ((DrawingMainFragment) getParentFragment()).showShapeCollapsedSliders(preview, null, null, "quick_library", false);
                        ((DrawingMainFragment) getParentFragment()).sendToolQuickSettingsTypeSelect();
                    }
                }));
            }
        }
    }
}
