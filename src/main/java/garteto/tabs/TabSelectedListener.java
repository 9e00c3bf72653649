package garteto.tabs;

import android.support.design.widget.TabLayout;

/**
 * TabLayout's tab listener with empty callbacks, so a user overrides only the ones it needs.
 */
public abstract class TabSelectedListener implements TabLayout.OnTabSelectedListener {
    @Override
    public void onTabSelected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }
}
