/*
 * Settings screen with three swiping tabs of member grids, for children, parents and protectors.
 * createTabs and getFragmentsList must list them in the same order, and the public TAB_ constants
 * 0, 1 and 2 match that order. Choosing an existing member opens its view, while a null selection
 * starts creating a member of that tab's type. Up navigation opens settings instead of simply
 * going back.
 */
package us.elririo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.actionbarsherlock.view.MenuItem;

import java.util.List;
import java.util.Vector;

import us.elririo.R;
import us.elririo.model.MemberModel;
import us.elririo.system.Intentor;
import us.elririo.view.MemberGridFragment;

public class ManageMembersActivity extends BaseSwipingTabsActivity implements MemberGridFragment.OnMemberSelected {

	private static final String TAG = "AlertUsManageMembersActivity";
	public static int TAB_CHILDREN = 0;
	public static int TAB_PARENTS = 1;
	public static int TAB_PROTECTORS = 2;

	@Override
	protected void onCreate( final Bundle savedInstanceState ) {
		// The action bar icon and up arrow are set before super.onCreate, so they are in place
		// before the base setup runs.
		getSupportActionBar().setIcon(R.drawable.ic_actionbar_top_settings);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		super.onCreate( savedInstanceState );
	}

	@Override
	protected void createTabs( final Bundle savedInstanceState ) {
	  TabInfo tab1 = new TabInfo("Tab1", MemberGridFragment.class, savedInstanceState);
	  AddTab( this, "Tab1", R.string.tab_children, tab1);
	  TabInfo tab2 =new TabInfo("Tab2", MemberGridFragment.class, savedInstanceState);
	  AddTab( this, "Tab2", R.string.tab_parents, tab2);
	  TabInfo tab3 = new TabInfo("Tab3", MemberGridFragment.class, savedInstanceState);
	  AddTab( this, "Tab3", R.string.tab_protectors, tab3);
	}

	@Override
	protected int getContentView() {
		return R.layout.manage_members;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			Intentor.startSettings(this, true);
			break;
		default:
			ret = super.onOptionsItemSelected(item);
		}
		
		return ret;
	}

	@Override
	protected List<Fragment> getFragmentsList() {
		// Each fragment shows one member type; the two boolean arguments are the same for all
		// three and are the reverse of those SelectMember uses.
		List<Fragment> fragments = new Vector<>();
		Fragment fragmentChild = MemberGridFragment.getInstance(MemberModel.MemberType.CHILD, true, false);
		fragments.add(fragmentChild);
		Fragment fragmentParent = MemberGridFragment.getInstance(MemberModel.MemberType.PARENT, true, false);
		fragments.add(fragmentParent);
		Fragment fragmentProtector = MemberGridFragment.getInstance(MemberModel.MemberType.PROTECTOR, true, false);
		fragments.add(fragmentProtector);
		
		return fragments;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The contact selector started for a new member (request 9) leads to the member editor.
		if (requestCode == 9 && resultCode == RESULT_OK && data != null) {
			// Other request codes, failed results and missing data all fall through to the base
			// handling.
			WizardMembersStep.showMemberDetails(this, data);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onMemberSelected( final MemberModel member, MemberGridFragment fragment ) {
		// A null member means create a new one of the tab's type; the signup extra from the
		// launching intent is forwarded, defaulting to false when absent.
		if (null != member) {
			Intentor.viewMember( this, member );
		} else {
			Intentor.startMemberCreation( this,
			    fragment.getMemberType(),
			    getIntent().getBooleanExtra("us.elririo.EXTRA_FROM_SIGNUP", false));
		}
	}
		
}
