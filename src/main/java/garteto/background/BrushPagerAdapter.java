/*
 * A ViewPager adapter that builds one page per title, each page holding a RecyclerView of brushes
 * from the brush group named by that title. Each page gets its own BrushStrokeAdapter, which is
 * registered as a BrushManager listener in instantiateItem and unregistered in destroyItem, so
 * registrations follow the page's lifetime. The listeners, engine and compact flag are handed to
 * each page only when it is built. setTitles triggers a rebuild of all pages because
 * getItemPosition always reports POSITION_NONE.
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

import com.hdsldjjf.hfskfs.R;
import com.renlenex.draw.engine.DrawingEngine;
import garteto.drawui.BrushResources;
import garteto.library.BrushManager;

import java.util.List;

public class BrushPagerAdapter extends PagerAdapter {

    private Context context;
    private BrushManager brushProvider;
    private LayoutInflater inflater;
    private List<String> titles;
    private ThumbnailLoader pageListener;
    private BrushStrokeAdapter.BrushArrowListener arrowListener;

    private boolean verticalList;
    private boolean compact;

    private DrawingEngine engine;

    public BrushPagerAdapter(Context context, BrushManager brushProvider, DrawingEngine engine, boolean compact) {
        this.context = context;
        this.engine = engine;
        this.brushProvider = brushProvider;
        this.compact = compact;
        inflater = LayoutInflater.from(context);
    }

    public void setVerticalList(boolean verticalList) {
        this.verticalList = verticalList;
    }

    public void setTitles(List<String> titles) {
        this.titles = titles;
        notifyDataSetChanged();
    }

    public void setPageListener(ThumbnailLoader pageListener) {
        this.pageListener = pageListener;
    }

    public void setArrowListener(BrushStrokeAdapter.BrushArrowListener listener) {
        arrowListener = listener;
    }

    @Override
    public int getItemPosition(Object object) {
        // Reporting every page as gone makes notifyDataSetChanged destroy and rebuild all pages,
        // so new titles or listeners reach pages that already exist.
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        // With no titles yet the pager has zero pages, so instantiateItem never reads a null list.
        return titles == null ? 0 : titles.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = inflater.inflate(R.layout.item_collapsed_list_pager, container, false);
        container.addView(view);

        // The title is used as the brush group name, and compact is passed as the adapter's
        // drawPreview flag.
        BrushStrokeAdapter adapter = new BrushStrokeAdapter(context, titles.get(position), compact);
        // Every page except the last gets a trailing arrow item; with 3 titles, pages 0 and 1 show
        // it and page 2 does not.
        adapter.setArrowVisible(position < getCount() - 1);
        adapter.setSelectedHolder(pageListener);
        adapter.setArrowListener(arrowListener);
        adapter.setEngine(engine);
        // This registration is undone in destroyItem, so an adapter stops getting brush callbacks
        // once its page is removed.
        brushProvider.addListener(adapter);

        DefaultItemAnimator animator = new DefaultItemAnimator();
        // With change animations off, notifyItemChanged rebinds the row in place instead of
        // cross-fading between two copies of it.
        animator.setSupportsChangeAnimations(false);

        final RecyclerView list = (RecyclerView) view.findViewById(R.id.list);
        if (verticalList) {
            list.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
            // Only vertical lists get the extra space above their first item.
            list.addItemDecoration(new TopMarginDecoration(context.getResources().getDimensionPixelOffset(R.dimen.brush_list_first_item_top_margin)));
        } else {
            list.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        }
        list.setAdapter(adapter);
        list.setItemAnimator(animator);
        // Until the manager is set, the adapter reports zero items.
        adapter.setBrushList(brushProvider);
        String activeGroup = brushProvider.getActiveGroup();
        // The initial scroll target is the index the manager reports for the name built from the
        // active group and this page's position.
        int index = brushProvider.getGroupIndex(BrushResources.getToolName(activeGroup, position));
        list.scrollToPosition(index);

        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the page view returned by instantiateItem, so its list and adapter are
        // found through it.
        RecyclerView list = (RecyclerView) ((View) object).findViewById(R.id.list);
        BrushStrokeAdapter adapter = (BrushStrokeAdapter) list.getAdapter();
        if (brushProvider != null && adapter != null) {
            brushProvider.removeListener(adapter);
        }
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // The page view itself serves as the key object.
        return view == o;
    }

    /**
     * Adds a top margin above the item at layout position 0 and explicitly clears the offsets of
     * every other item, so a reused Rect never carries the margin onto other rows.
     */
    private static class TopMarginDecoration extends RecyclerView.ItemDecoration {

        private final int topMargin;

        TopMarginDecoration(int topMargin) {
            this.topMargin = topMargin;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
            int index = layoutManager.getPosition(view);

            if (index == 0) {
                outRect.set(0, topMargin, 0, 0);
            } else {
                outRect.set(0, 0, 0, 0);
            }
        }
    }
}
