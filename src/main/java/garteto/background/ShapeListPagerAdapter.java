/*
 * Supplies one ViewPager page per shape group key. Each page is a RecyclerView with its own
 * ShapeListAdapter, which shares this adapter's ShapeLibrary and listeners. Depending on
 * setVertical, a page is laid out vertically with a top margin on its first item, or horizontally.
 * Every page except the last ends with an arrow item. setPageKeys replaces the key list, and
 * because getItemPosition reports every page as gone, the pager rebuilds all pages.
 */
package garteto.background;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.hdsldjjf.hfskfs.R;
import garteto.drawui.BrushResources;
import garteto.library.ShapeLibrary;

import java.util.List;

public class ShapeListPagerAdapter extends PagerAdapter {

    private Context context;
    private ShapeLibrary dataSource;
    private List<String> pageKeys;
    private LayoutInflater inflater;
    private ThumbnailBinder shapeClickListener;
    private ShapeListAdapter.ArrowClickListener arrowClickListener;
    private boolean vertical;

    public ShapeListPagerAdapter(Context context, ShapeLibrary dataSource) {
        this.context = context;
        this.dataSource = dataSource;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Read when a page is created, so it applies only to pages instantiated after the call.
     */
    public void setVertical(boolean vertical) {
        this.vertical = vertical;
    }

    public void setPageKeys(List<String> keys) {
        pageKeys = keys;
        notifyDataSetChanged();
    }

    public void setShapeClickListener(ThumbnailBinder thumbnailBinder) {
        shapeClickListener = thumbnailBinder;
    }

    public void setArrowClickListener(ShapeListAdapter.ArrowClickListener listener) {
        arrowClickListener = listener;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes notifyDataSetChanged destroy and re-create every live page, so new
        // keys and arrow flags take effect on all pages.
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        return pageKeys == null ? 0 : pageKeys.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View root = inflater.inflate(R.layout.item_collapsed_list_pager, container, false);
        container.addView(root);
        ShapeListAdapter adapter = new ShapeListAdapter(context, pageKeys.get(position));
        // With 3 pages, pages 0 and 1 show the arrow and page 2 does not.
        adapter.setShowArrow(position < getCount() - 1);
        adapter.setShapeClickListener(shapeClickListener);
        adapter.setArrowClickListener(arrowClickListener);
        DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
        itemAnimator.setSupportsChangeAnimations(false);
        RecyclerView list = (RecyclerView) root.findViewById(R.id.list);
        if (vertical) {
            list.setLayoutManager(new LinearLayoutManager(context, LinearLayout.VERTICAL, false));
            // Vertical pages offset only their first item, by the dimension resource.
            list.addItemDecoration(new TopMarginDecoration(context.getResources().getDimensionPixelOffset(R.dimen.brush_list_first_item_top_margin)));
        } else {
            list.setLayoutManager(new LinearLayoutManager(context, LinearLayout.HORIZONTAL, false));
        }
        list.setAdapter(adapter);
        list.setItemAnimator(itemAnimator);
        adapter.setDataSource(dataSource);
        // The page opens scrolled to the active shape of the group that this page displays.
        list.scrollToPosition(dataSource.getActiveItemIndex(pageKeys.get(position)));
        return root;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    /**
     * Adds top space above the first item of a vertical list, in pixels as returned by
     * getDimensionPixelOffset.
     */
    private static class TopMarginDecoration extends RecyclerView.ItemDecoration {
        private final int topMargin;

        TopMarginDecoration(int topMargin) {
            this.topMargin = topMargin;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            // Only the item at layout position 0 gets the top offset. Every other item gets an
            // explicit zero offset, so a recycled view that was once first does not keep the
            // margin.
            if (parent.getLayoutManager().getPosition(view) == 0) {
                outRect.set(0, topMargin, 0, 0);
            } else {
                outRect.set(0, 0, 0, 0);
            }

        }
    }
}
