/*
 * Builds a screen of swipeable fragment pages kept in step with action bar tabs. onCreate inflates
 * the subclass layout, fills the ViewPager from getFragmentsList, switches the action bar to tab
 * mode and lets the subclass add its tabs through AddTab. Tab i and page i must stand for the same
 * content, since each listener passes only a position to the other side. The tab named by the
 * launch intent is selected last.
 */
package us.elririo.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.ActionBar;

import java.util.List;

import us.elririo.R;

/**
 * Screen of swipeable pages, one per action bar tab; selecting a tab shows its page and swiping
 * to a page selects its tab.
 */
public abstract class BaseSwipingTabsActivity extends BaseActivity implements ActionBar.TabListener,
        ViewPager.OnPageChangeListener {

    private static final String TAG = "AlertUsBaseSwipingTabsActivity";

    protected ViewPager mViewPager;

    /**
     * A tab's tag, the class of its page and the page's arguments.
     */
    protected static class TabInfo {
        private final String tag;
        private final Class<?> clss;
        private final Bundle args;

        public TabInfo(String tag, Class<?> clss, Bundle args) {
            this.tag = tag;
            this.clss = clss;
            this.args = args;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getContentView());

        // Read once and captured by the adapter, which serves and counts pages from it, so the set
        // of pages is fixed for the life of the screen.
        final List<Fragment> fragments = getFragmentsList();
        // The subclass layout must contain R.id.viewpager; otherwise this is null and setAdapter
        // throws.
        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        mViewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return fragments.get(position);
            }

            @Override
            public int getCount() {
                return fragments.size();
            }
        });
        mViewPager.setOnPageChangeListener(this);

        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        // Runs after the pager has its adapter and listener, because adding a tab may select it,
        // and onTabSelected calls mViewPager.setCurrentItem.
        createTabs(savedInstanceState);
        // Defaults to 0 when the extra is absent. An index past the last tab is ignored: 3 with
        // three tabs (0 to 2) fails the check, so the current selection stays.
        int tab = getIntent().getIntExtra("us.elririo.activity.ManageMembers.EXTRA_SELECTED_TAB", 0);
        if (tab < getSupportActionBar().getTabCount()) {
            getSupportActionBar().setSelectedNavigationItem(tab);
        }
    }

    /**
     * Adds an action bar tab titled titleResId; tabs follow the order of getFragmentsList.
     */
    protected static void AddTab(BaseSwipingTabsActivity activity, String tag, int titleResId, TabInfo info) {
        // The TabInfo travels as the tab's tag, and the activity is the listener for every tab.
        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.addTab(actionBar.newTab().setText(titleResId).setTag(info).setTabListener(activity));
    }

    protected abstract int getContentView();

    protected abstract void createTabs(Bundle savedInstanceState);

    /**
     * The pages, in tab order.
     */
    protected abstract List<Fragment> getFragmentsList();

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // The tab's position is used directly as the page index, which holds only if tabs were
        // added in the order of getFragmentsList.
        mViewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onPageSelected(int position) {
        // Keeps the tab bar on the swiped page; the onTabSelected this triggers moves the pager to
        // the page it already shows.
        getSupportActionBar().setSelectedNavigationItem(position);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
