/*
 * Serves pages from a list of fragments supplied by the caller, returning the fragment stored at
 * each position, with one page for each element of that list.
 */
package us.elririo.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

public class MemberGridPagerAdapter extends FragmentPagerAdapter{

	//Tag
	private static final String TAG = "AlertUsMemberGridPagerAdapter";
	
	private List<Fragment> maFragments;
		
	public MemberGridPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
		super(fm);
		maFragments = fragments;
	}


	@Override
	public Fragment getItem(int position) {
		
		return maFragments.get(position);
	}


	@Override
	public int getCount() {
		return maFragments.size();
	}

}
