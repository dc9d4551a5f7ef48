/*
 * Keeps an ExploreFragment's search mode in step with its tabs. Selecting the tab at position 1
 * turns hashtag mode on and any other tab turns it off. The search then reruns when the query has
 * two or more characters, and the hint is updated.
 */
package app.ui;

import com.beltevik.lansator.views.widgets.TabLayout;

public class TabSwitchListener implements TabLayout.TabListener {

    public final ExploreFragment owner;

    public TabSwitchListener(ExploreFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        owner.hashtagMode = tab.position == 1;
        if (owner.searchInput.getText().length() > 1) {
            owner.search(owner.searchInput.getText().toString());
        }
        owner.updateSearchHint();
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }
}
