/*
 * Member picker with two swiping tabs, for children and for parents. Picking a member who is
 * already logged in opens a confirmation dialog; otherwise logUser marks the member as current
 * user and runs LoginMemberCtrl. That controller calls the member login API and, on completion,
 * starts pending event sending, sets a foreground alarm for children and opens the dashboard.
 * Pressing back on this screen also logs the app out.
 */
package us.elririo.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.wildfuse.wilda.controller.AsyncManager;
import com.wildfuse.wilda.network.RequestException;

import java.util.List;
import java.util.Vector;

import us.elririo.AlertUs;
import us.elririo.R;
import us.elririo.dialog.AlreadyLoggedInDialog;
import us.elririo.model.FamilyModel;
import us.elririo.model.MemberModel;
import us.elririo.newlocservice.AlarmManagerBroadcastReceiver;
import us.elririo.service.EventsSendingService;
import us.elririo.system.API;
import us.elririo.system.BaseForegroundController;
import us.elririo.system.Intentor;
import us.elririo.view.MemberGridFragment;

public class SelectMember extends BaseSwipingTabsActivity implements MemberGridFragment.OnMemberSelected {

	private static final String TAG = "AlertUsSelectMember";
	private static final String SCREEN_LABEL = "Splash";
	public static int TAB_CHILDREN = 0;
	public static int TAB_PARENTS = 1;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		AlertUs.getInstance().logout();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // An offscreen page limit of 2 keeps both tab pages alive while swiping between them.
        mViewPager.setOffscreenPageLimit(2);
        AlertUs.getGaTracker().set(Fields.SCREEN_NAME, SCREEN_LABEL);
	}

	@Override
	protected void onStart() {
		super.onStart();
		AlertUs.getGaTracker().send(MapBuilder.createAppView().build());
	}
	
	@Override
	protected int getContentView() {
		return R.layout.manage_members;
	}

	@Override	
	protected void createTabs( final Bundle savedInstanceState ) {
		TabInfo tab1 = new TabInfo("Tab1", MemberGridFragment.class, savedInstanceState);
    AddTab( this, "Tab1", R.string.tab_children, tab1);
    TabInfo tab2 = new TabInfo("Tab2", MemberGridFragment.class, savedInstanceState);
    AddTab( this, "Tab2", R.string.tab_parents, tab2);
	}

	
	@Override
	protected List<Fragment> getFragmentsList() {
		List<Fragment> fragments = new Vector<>();
		MemberGridFragment fragment = MemberGridFragment.getInstance(MemberModel.MemberType.CHILD, false, true);
		fragments.add(fragment);
		fragment = MemberGridFragment.getInstance(MemberModel.MemberType.PARENT, false, true);
		fragments.add(fragment);
		return fragments;
	}

	public static class LoginMemberCtrl extends BaseForegroundController<MemberModel, MemberModel> {

		public LoginMemberCtrl(
				BaseActivity activity) {
			super(activity);
		}

		@Override
		public MemberModel doInBackground(MemberModel... models ) throws RequestException {
			return API.loginMember( mContext.getAlertUs(), models[0] );
		}

		@Override
		public void onBackgroundJobComplete( final MemberModel member ) {
			// Pending periodic event updates start for every member. The picker then sets
			// RESULT_OK and finishes before the dashboard opens, so it does not stay on the back
			// stack.
			EventsSendingService.startPendingPeriodicUpdate();
			// If member is of type Child, we can start location updates.
			if ( member.getType() == MemberModel.MemberType.CHILD ) {
				AlarmManagerBroadcastReceiver.getInstance().setForegroundAlarm(mContext);
			}
			mContext.setResult(Activity.RESULT_OK);
			mContext.finish();
			Intentor.showDashboard( mContext );
		}
	}
	
	@Override
	public void onMemberSelected( final MemberModel member, MemberGridFragment fragment ) {
		// A member who is already logged in goes through the dialog, which receives only the
		// member ID and is shown with the tag "ConfirmLogIn".
		if( member.isLoggedIn() ) {
			DialogFragment dialog = AlreadyLoggedInDialog.getInstance( member.getId() );
			dialog.show( getSupportFragmentManager(), "ConfirmLogIn");
		} else {
			logUser(this, member.getId());
		}
	}


	/**
	 * Static, so a caller outside this activity can log a member in with just its ID and any
	 * BaseActivity as context.
	 */
	public static void logUser(BaseActivity context, String memberId) {
		FamilyModel family = AlertUs.getInstance().getFamily();
		// A missing family or an unknown ID is only logged as a warning, and no login request is
		// sent.
		if (family == null) {
			Log.w(TAG, String.format("Cannot log in member %s, family model is null", memberId));
			return;
		}
		MemberModel member = family.getMember(memberId);
		if (member == null) {
			Log.w(TAG, String.format("Cannot log in member %s, it does not exist in family", memberId));
		} else {
			// The member is flagged as current user on the family's own model before the request
			// starts.
			member.setIsCurrentUser(true);
			new AsyncManager<>(new LoginMemberCtrl(context)).execute(member);
		}
	}
}
