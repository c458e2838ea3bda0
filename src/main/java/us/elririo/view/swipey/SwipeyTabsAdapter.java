package us.elririo.view.swipey;

import android.widget.TextView;

/**
 * Supplies the tabs of a SwipeyTabs strip, one per page of the pager it follows.
 */
public interface SwipeyTabsAdapter {

    /**
     * The tab view for the page at position; root is the strip it goes into.
     */
    TextView getTab(int position, SwipeyTabs root);

    int getCount();
}
