/*
 * Supplies one ViewPager page per brush category. Each page is a vertical RecyclerView with its
 * own BrushListAdapter, which shares this adapter's BrushManager, DrawingEngine and click
 * listener. Every page root is tagged with its category key; updatePages finds live pages by that
 * tag and reassigns them in place when the number of categories stays the same. A page's list
 * opens scrolled near the index getGroupIndex returns, and destroying a page detaches its list
 * adapter.
 */
package garteto.background;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.hdsldjjf.hfskfs.R;
import com.renlenex.draw.engine.DrawingEngine;
import garteto.library.BrushManager;

import java.util.List;

public class BrushListPagerAdapter extends PagerAdapter {

    private Context context;
    private DrawingEngine engine;
    private List<String> categoryKeys;
    private LayoutInflater inflater;
    private BrushManager brushSource;
    /**
     * Read when a page is created and passed to that page's adapter, so changing it later does not
     * reach pages already created.
     */
    private ThumbnailLoader clickListener;

    public BrushListPagerAdapter(Context context, BrushManager brushSource, DrawingEngine engine) {
        this.context = context;
        this.engine = engine;
        this.brushSource = brushSource;
        inflater = LayoutInflater.from(context);
    }

    public void updatePages(ViewPager pager, List<String> keys) {
        // keys must not be null. A first call, or any change in page count, takes the rebuild
        // branch.
        if (categoryKeys != null && categoryKeys.size() == keys.size()) {
            // same page count: retag the existing pages instead of rebuilding them
            List<String> oldKeys = categoryKeys;
            categoryKeys = keys;
            // Pages are looked up by their old tags before any of them is retagged.
            View[] pageViews = new View[oldKeys.size()];
            for (int i = 0; i < oldKeys.size(); i++) {
                pageViews[i] = pager.findViewWithTag(oldKeys.get(i));
            }
            for (int i = 0; i < oldKeys.size(); i++) {
                String newKey = keys.get(i);
                View pageView = pageViews[i];
                // Pages the pager has not created yet are not found and are skipped; they pick up
                // the new key from categoryKeys when instantiated.
                if (pageView != null) {
                    pageView.setTag(newKey);
                    RecyclerView list = (RecyclerView) pageView.findViewById(R.id.list);
                    if (list != null) {
                        BrushListAdapter currentAdapter = (BrushListAdapter) list.getAdapter();
                        if (currentAdapter != null) {
                            currentAdapter.setCategory(newKey);
                            int groupIndex = brushSource.getGroupIndex(newKey);
                            // Scrolls two rows above the group index, clamped at zero: index 5
                            // scrolls to 3, and index 1 scrolls to 0.
                            list.scrollToPosition(Math.max(0, groupIndex - 2));
                        }
                    }
                }
            }
        } else {
            categoryKeys = keys;
            notifyDataSetChanged();
        }
    }

    public void setClickListener(ThumbnailLoader listener) {
        clickListener = listener;
    }

    @Override
    public int getCount() {
        return categoryKeys == null ? 0 : categoryKeys.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        String category = categoryKeys.get(position);
        View root = inflater.inflate(R.layout.item_expanded_brush_list_pager, container, false);
        // updatePages searches the pager for this tag.
        root.setTag(category);
        container.addView(root);
        BrushListAdapter adapter = new BrushListAdapter(context);
        adapter.setCategory(category);
        adapter.setClickListener(clickListener);
        adapter.setBrushSource(brushSource);
        adapter.setEngine(engine);
        DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
        // With change animations off, notifyItemChanged from the list adapter rebinds rows in
        // place instead of cross-fading them.
        itemAnimator.setSupportsChangeAnimations(false);
        RecyclerView list = (RecyclerView) root.findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(context, LinearLayout.VERTICAL, false));
        list.setAdapter(adapter);
        list.setItemAnimator(itemAnimator);
        int groupIndex = brushSource.getGroupIndex(category);
        list.scrollToPosition(Math.max(0, groupIndex - 2));
        return root;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        // Detaching the adapter also removes it as a BrushManager listener.
        ((RecyclerView) ((View) object).findViewById(R.id.list)).setAdapter(null);
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // instantiateItem returns the page root itself as the page key.
        return view == o;
    }
}
