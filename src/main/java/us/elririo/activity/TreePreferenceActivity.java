/*
 * Lists one level of the member's notification preference tree as rows, each followed by a
 * separator, and opens another instance of this screen for rows that have children. The intent
 * extras choose the level: no extras gives the root, a PushKind gives that kind's children, and a
 * PushKind plus a PushChannel goes one level deeper. Rows are built by init, which runs from
 * onCreate when the member is already loaded and runs again from onReady. The mInitialized flag
 * makes the first call build the views and later calls only refresh them.
 */
package us.elririo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.actionbarsherlock.view.MenuItem;
import com.wildfuse.wilda.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import us.elririo.R;
import us.elririo.model.MemberModel;
import us.elririo.preference.TreePreference;
import us.elririo.preference.TreePreferenceView;
import us.elririo.system.Intentor;

public class TreePreferenceActivity extends BaseSessionActivity {

	private static final String TAG = "AlertUsTreePreferenceActivity";
	
	public final static String EXTRA_NOTIFICATION_KIND = 
		"us.elririo.TreePreferenceActivity.EXTRA_NOTIFICATION_KIND";

	public static final String EXTRA_TITLE = 
		"us.elririo.TreePreferenceActivity.EXTRA_TITLE";

	public static final String EXTRA_NOTIFICATION_CHANNEL = 
		"us.elririo.TreePreferenceActivity.EXTRA_NOTIFICATION_CHANNEL";

	private MemberModel.PushChannel mChannel = null;
	private MemberModel.PushKind mKind = null;
	/**
	 * Keeps init from adding the rows a second time. A new instance starts with false.
	 */
	private boolean mInitialized;
	private LinearLayout llPreferences;
	private List<TreePreferenceView> mPreferenceViews;

	@Override
  	protected void onCreate(Bundle savedInstanceState) {
		getSupportActionBar().setIcon(R.drawable.ic_actionbar_top_settings);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		super.onCreate(savedInstanceState);
		mPreferenceViews = new ArrayList<TreePreferenceView>();
		setContentView(R.layout.tree_preferences_list);
		llPreferences = (LinearLayout)findViewById(R.id.llPreferencesList);
		Intent intent = getIntent();
		mChannel = (MemberModel.PushChannel)intent.getSerializableExtra(EXTRA_NOTIFICATION_CHANNEL);
		mKind = (MemberModel.PushKind)intent.getSerializableExtra(EXTRA_NOTIFICATION_KIND);
		setTitle(intent.getStringExtra(EXTRA_TITLE));
		if (getAlertUs().getMember() != null) init(); 	
	}
	
	private void init() {
		if (!mInitialized) {					
			mInitialized = true;

			MemberModel member = getAlertUs().getMember();
			TreePreference<?> prefParent = member.getNotificationSettings();
			// Without extras, prefParent stays at the root. A kind moves it to that kind's
			// subtree, and a channel then moves it one level further down.
			if (mKind != null) prefParent = member.getNotificationSettings().getPreference(mKind);
			if (mChannel != null) prefParent = ((TreePreference) prefParent).getPreference(mChannel);			
			
			for(Map.Entry<?, TreePreference<?>> pref : prefParent.getPreferences()) {
				// Hidden preferences get neither a row nor a separator.
				if (pref.getValue().isVisible()) {
					TreePreferenceView prefView = new TreePreferenceView(this, null);
					View separator = new View(this, null);
					separator.setBackgroundResource(R.drawable.bg_separator_standard);
					separator.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 
							Utils.dips2Px(2, this)));				
					llPreferences.addView(prefView);
					llPreferences.addView(separator);				
					prefView.setup(pref.getValue());				
					// At the root, the child keys are PushKind values. Below a kind they are
					// PushChannel values, so the current kind is passed along with the channel to
					// keep the full path for the next screen.
					if (mKind == null) setupListener(prefView, null, (MemberModel.PushKind)pref.getKey()); else 
					setupListener(prefView, (MemberModel.PushChannel)pref.getKey(), mKind);
					mPreferenceViews.add(prefView);
				}
			}
		} else {
			// refresh views!
			for(TreePreferenceView prefView : mPreferenceViews) prefView.refresh();
		}
	}

	// opens the nested preferences when the preference has children
	private void setupListener(final TreePreferenceView view, final MemberModel.PushChannel channel,
			final MemberModel.PushKind kind) {
		// Leaf preferences get no click listener. Only rows with children open a deeper screen,
		// passing channel, kind and the preference name to Intentor.openTreePreferences.
		if (view.getPreference().getPreferences().size() > 0) {
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intentor.openTreePreferences(TreePreferenceActivity.this, channel, kind,
							view.getPreference().getName());
				}
			});
		}
	}
	
	@Override
	protected void onReady() {
		super.onReady();
		// Runs on every onReady. After the first build it only calls refresh on the existing rows.
		init();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
  	
  	@Override
  	public boolean onOptionsItemSelected(MenuItem item) {
  		boolean result = true;
  		switch (item.getItemId()) {
  			// Up opens settings through Intentor and consumes the item.
  			case android.R.id.home :
  				Intentor.startSettings(this, true);
  				break;
  			default : 
  				result = super.onOptionsItemSelected(item);
  		}
  		return result;
  	}
}
