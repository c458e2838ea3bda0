package us.elririo.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.wildfuse.wilda.utils.Utils;

import java.util.List;

import us.elririo.AlertUs;
import us.elririo.R;
import us.elririo.activity.dashboardparent.DashboardParent;
import us.elririo.model.FamilyModel;
import us.elririo.model.MemberModel;
import us.elririo.view.FeedFragment;
import us.elririo.view.swipey.SwipeyTabs;
import us.elririo.view.swipey.SwipeyTabsAdapter;

public class MembersPagerAdapter extends FragmentStatePagerAdapter implements SwipeyTabsAdapter{
	
	/**
	 * Dashboard activity
	 */
	DashboardParent mDashboardParent;
	
	//Tag
	private static final String TAG = "AlertUsMemberPagesAdapter";
	
	/**
	 * Initial set of members
	 */
	private List<MemberModel> maMembers;
	
	private FamilyModel mFamily;
	
	/**
	 * Page 0 is the family feed, and page n shows member n-1. The member list is read once here,
	 * so later family changes need a new adapter.
	 */
	public MembersPagerAdapter(DashboardParent dp, FragmentManager fm, FamilyModel f) {
		super(fm);
		mFamily = f;
		maMembers = f.getMembersForFeed(AlertUs.getInstance().getMemberID());
		mDashboardParent = dp;
	}

	@Override
	public Fragment getItem(int position) {
		
		Log.d(TAG, String.format("MembersPagerAdapter.getItem(%d)", position));
		
		// The family page passes a null member ID to FeedFragment.
		return isFamilyPage(position) ? FeedFragment.getInstance(null) : FeedFragment.getInstance(getMember(position).getId());
	}

	@Override
	public int getCount() {
		// There is one page more than there are members. With no members, only the family page
		// exists.
		return maMembers.size()+1;
	}

	@Override
	public TextView getTab(final int position, SwipeyTabs root) {
		TextView view = (TextView)LayoutInflater.from(mDashboardParent).inflate(R.layout.swipey_tab_indicator, root, false);
		if(!isFamilyPage(position)){
			view.setText(getMember(position).getName());
		}else{
			String familyName = mFamily.getName();
			// An empty family name falls back to the placeholder string.
			if(Utils.isStringEmpty(familyName)){
				familyName=mDashboardParent.getString(R.string.family_name_placeholder);
			}
			view.setText(familyName);
		}

		// Tapping a tab moves the dashboard pager to the page at that tab's position.
		view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mDashboardParent.mViewPager.setCurrentItem(position);
			}
		});
		return view;
	}

	/**
	 * Gets the member model associated with position in the adapter (page). If
	 * the position is zero (family page) it will return null.
	 * 
	 * @param position
	 * @return the member or null if position==0
	 */
	public MemberModel getMember(int position){
		return position == 0 ? null : maMembers.get(position-1);
	}
	
	/**
	 * Is the specified page the family page?
	 * @param position
	 * @return true if the specified page is the family page
	 */
	public boolean isFamilyPage(int position){
		return position == 0;
	}
	
	@Override
	public int getItemPosition(Object object) {
		/**
		 * Method to allow us to refresh the member pages.
		 */
		return maMembers.indexOf(object);
	}
	

	/**
	 * Gets the index of the specified member in the member list. This index
	 * does not include the family page, so the matching page in the view pager
	 * is one greater.
	 * @param id
	 * @return the member index or -1 if not found
	 */
	public int getPosition(String id) {
		// This is an index into the member list, not a page. For example, index 2 is page 3. If
		// IDs repeat, the first match wins.
		for(int i = 0; i < maMembers.size();i++){
			if(maMembers.get(i).getId().contentEquals(id)){
				return i;
			}
		}
		return -1;
	}
	
	
	
	public void refresh(){
		notifyDataSetChanged();
	}
}
