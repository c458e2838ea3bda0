package us.elririo.adapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import us.elririo.AlertUs;
import us.elririo.model.FamilyModel;
import us.elririo.model.MemberModel;
import us.elririo.system.Broadcaster;
import us.elririo.view.MemberGalleryItem;

/**
 * Page 0 stands for the family, and page n for member n-1 of the given list, which is kept as
 * passed.
 */
public class MembersSelectorAdapter extends FragmentStatePagerAdapter {

	//Tag
	private static final String TAG = "AlertUsMembersPagerAdapter";
	
	private static final String BUNDLE_MEMBER_ID = "us.elririo.MembersSelectorAdapter.BUNDLE_MEMBER_ID";
	
	/**
	 * Initial set of members
	 */
	private List<MemberModel> maMembers;
	
	
	private ViewPager mViewPager;
	
	/**
	 * Any family-update broadcast makes the pager query its pages again.
	 */
	private BroadcastReceiver mFamilyUpdated = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			MembersSelectorAdapter.this.notifyDataSetChanged();
		}
	};
	
	public MembersSelectorAdapter(FragmentManager fm, List<MemberModel> members, ViewPager vp) {
		super(fm);
		maMembers = members;
		mViewPager=vp;
		// The receiver is registered here; the screen that shows this adapter releases it when it
		// pauses.
		AlertUs.getInstance().registerLocalReceiver(mFamilyUpdated, Broadcaster.FAMILY_UPDATE);
	}

	@Override
	public Fragment getItem(int position) {
		Log.d(TAG, String.format("MembersPagerAdapter.getItem(%d)", position));
		
		// getMember(0) is null, so page 0 gets a fragment with no member ID, which it shows as the
		// family.
		return MemberSelectorFragment.getInstance(getMember(position));
	}

	@Override
	public int getItemPosition(Object object) {
		/**
		 * Method to allow us to refresh the member pages.
		 */
		return maMembers.indexOf(object);
	}
	
	@Override
	public int getCount() {
		return maMembers.size()+1;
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
	protected void finalize() throws Throwable {
		AlertUs.getInstance().unregisterLocalReceiver(mFamilyUpdated);
		super.finalize();
	}
	
	/**
	 * Unregisters the family-update receiver. The screen that shows this adapter calls it when it
	 * pauses, since it makes a new adapter each time it is ready again.
	 */
	public void release(){
		AlertUs.getInstance().unregisterLocalReceiver(mFamilyUpdated);
	}
	
	public void refresh(){
		notifyDataSetChanged();
	}
	
	/**
	 * Which member to show lives only in the arguments Bundle, which the FragmentManager restores
	 * when the state pager recreates the fragment.
	 */
	public static class MemberSelectorFragment extends Fragment{
		
		//Tag
		private static final String TAG = "AlertUsMemberSelectorFrg";
		
		/**
		 * The state view used to represent the family or member.
		 */
		private MemberGalleryItem mView;
		
		BroadcastReceiver mFamilyUpdated = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				setupView();
			}
		};
		
		public static MemberSelectorFragment getInstance(MemberModel member){
			MemberSelectorFragment fr = new MemberSelectorFragment();
			Bundle params = new Bundle();
			// Leaving the BUNDLE_MEMBER_ID key out marks the family, and setupView depends on
			// this.
			if(member != null){
				params.putString(BUNDLE_MEMBER_ID, member.getId());
			}else{
				Log.i(TAG, "setting as family");
			}
			fr.setArguments(params);
			return fr;
		}
		
		
		
		/**
		 * This writes into mView, so it must run after onCreateView. If no family is loaded, or the
		 * member is no longer in it, the view is left unchanged.
		 */
		protected void setupView(){
			FamilyModel f = AlertUs.getInstance().getFamily();
			if(f==null){
				Log.i(TAG, "Cannot setup because family is null.");
			}else{
				String id = getArguments().getString(BUNDLE_MEMBER_ID);
				if(id != null){
					//its a member;
					MemberModel member = f.getMember(id);
					if(member != null){
						mView.setMember(member);
					}
				}else{
					//its the family
					mView.setFamily(f);
				}
			}
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			mView = new MemberGalleryItem(inflater, null);
			setupView();
			return mView;
		}
		
		@Override
		public void onResume() {
			// The receiver is registered only while resumed, and onPause removes it, so register
			// and unregister calls stay paired.
			AlertUs.getInstance().registerLocalReceiver(mFamilyUpdated, Broadcaster.FAMILY_UPDATE);
			super.onResume();
		}
		
		@Override
		public void onPause() {
			AlertUs.getInstance().unregisterLocalReceiver(mFamilyUpdated);
			super.onPause();
		}
		
	}
}
