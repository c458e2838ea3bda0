/*
 * Runs the settings screen: onCreate binds the views and hides the subscription and manage
 * sections for child members, and onReady fills in the family name, avatar and subscription block
 * from the app's cached family and member. Unless the signup flag is set, onReady also sets up the
 * notification preference tree and the security-potential bar, then starts FamilyDownloader to
 * fetch the family again in the background. FamilyDownloader disables the notification tree while
 * it runs, redraws the security bar from the fetched family, and re-enables the tree only when the
 * cached family has an active trial or subscription. The public onXxx(View) handlers each log
 * analytics and then open another screen or dialog.
 */
package us.elririo.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.wildfuse.wilda.controller.AsyncManager;
import com.wildfuse.wilda.network.RequestException;

import java.util.Map;

import us.elririo.AlertUs;
import us.elririo.R;
import us.elririo.dialog.ChangeFamilyEmailDialog;
import us.elririo.dialog.ChangeFamilyNameDialog;
import us.elririo.dialog.ChangeFamilyPasswordDialog;
import us.elririo.dialog.LogoutDialog;
import us.elririo.dialog.SecurityPotentialDialog;
import us.elririo.model.FamilyModel;
import us.elririo.model.MemberModel;
import us.elririo.preference.TreePreferenceView;
import us.elririo.system.API;
import us.elririo.system.BaseBackgroundController;
import us.elririo.system.FlurryEvents;
import us.elririo.system.Intentor;
import us.elririo.system.Preferences;
import us.elririo.system.Utils;
import us.elririo.view.AUPictureView;

public class SettingsActivity extends BaseSessionActivity implements ChangeFamilyNameDialog.ChangeFamilyNameDialogListener {
	/**
	 * Set on the shared tracker at the end of onCreate, so the app-view hit sent in onStart, which
	 * runs after onCreate, carries this screen name.
	 */
	private static final String SCREEN_LABEL = "Settings";
	
	private View mSubscription;
	private AUPictureView imgAvatar;
	private ImageView imgSubscriptionIcon;
	private TextView txtFamilyName, txtSubscriptionMessage, txtSubscriptionHeader, txtSecurityPotentialLabel;
	private TreePreferenceView prefNotifications;
	private ProgressBar prbSecurityPotential;
	/**
	 * Created on the first tap in onSecurityPotential and reused for later taps.
	 */
	private SecurityPotentialDialog mSecurityPotentialDialog;

	private static final String TAG = "AlertUsSettingsActivity";

	@Override
	protected void onStart() {
		super.onStart();
		// Sent on every start, so returning to this screen from another activity records a new app
		// view.
		AlertUs.getGaTracker().send(MapBuilder.createAppView().build());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);

		txtFamilyName = (TextView) findViewById(R.id.txtFamilyName);

		MemberModel.MemberType memberType = getAlertUs().getMemberType();
		// Child members see neither the subscription frame nor the manage frame; both use the same
		// test.
		findViewById(R.id.subscriptionFrame).setVisibility(memberType == MemberModel.MemberType.CHILD ? View.GONE : View.VISIBLE);
		findViewById(R.id.manageFrame).setVisibility(memberType == MemberModel.MemberType.CHILD ? View.GONE : View.VISIBLE);

		imgAvatar = (AUPictureView) findViewById(R.id.imgAvatar);
		txtSubscriptionMessage = (TextView) findViewById(R.id.txtSubscriptionMessage);
		txtSubscriptionHeader = (TextView) findViewById(R.id.txtSubscriptionHeader);
		imgSubscriptionIcon = (ImageView) findViewById(R.id.imgSubscription);
		mSubscription = findViewById(R.id.subscription);
		prefNotifications = (TreePreferenceView) findViewById(R.id.prefNotifications);
		prbSecurityPotential = (ProgressBar) findViewById(R.id.prbSecurityPotential);
		txtSecurityPotentialLabel = (TextView) findViewById(R.id.txtSecurityPotential);

		// DEBUG: location notifications
		CheckBox chkLocationNotifications = (CheckBox) findViewById(R.id.chkLocationNotifications);
		chkLocationNotifications.setVisibility(View.GONE);
		chkLocationNotifications.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Preferences.writeBoolean(SettingsActivity.this, Preferences.DEBUG_LOCATION_NOTIFICATIONS, isChecked);
			}
		});
		// DEBUG
		TextView txtDebugInfo = (TextView) findViewById(R.id.txtDebugInfo);

        AlertUs.getGaTracker().set(Fields.SCREEN_NAME, SCREEN_LABEL);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Up goes to the dashboard through Intentor instead of finishing this activity;
				// returning true consumes the item.
				Intentor.showDashboard(this);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onReady() {
		super.onReady();

		// Read from the app's cached state, not the server; the server copy is fetched later by
		// FamilyDownloader.
		final FamilyModel f = getAlertUs().getFamily();

		// update family's name
		txtFamilyName.setText(f.getName());

		// loading avatar
		try {
			// The avatar is shown only when the member has a picture; any exception while reading
			// or showing it is caught so the rest of onReady still runs.
			if (getAlertUs().getMember().getPicture() != null) {
				imgAvatar.showPicture(getAlertUs().getMember().getPicture());
			}
		} catch (Exception e) {

		}

		// Trial is checked first, so a family that reports both an active trial and an active
		// subscription shows the trial block.
		if (f.isTrialActive()) {
			imgSubscriptionIcon.setImageResource(R.drawable.ic_settings_subscription_trial_tappable);
			txtSubscriptionHeader.setText(R.string.settings_subscription_trial_header);

			// The times are multiplied by 1000L to get milliseconds, and the long factor makes the
			// multiplication long arithmetic; e.g. total 86400 and spent 3600 give 82800 * 1000 =
			// 82,800,000 ms for Utils.getTimeDelta.
			final long timeLeft = (f.getTotalTime() - f.getSpentTime()) * 1000L;
			txtSubscriptionMessage.setText(
					getString(R.string.settings_subscription_trial_message, Utils.getTimeDelta(timeLeft), f.getRemainingAlerts()));

		} else if (f.isSubscriptionActive()) {
			// An active subscriber's row is not clickable; onSubscription also checks
			// isSubscriptionActive, so it would do nothing for them anyway.
			mSubscription.setClickable(false);
			imgSubscriptionIcon.setImageResource(R.drawable.ic_settings_subscription_subscribed);
			txtSubscriptionHeader.setText(R.string.settings_subscription_active_header);
			txtSubscriptionMessage.setText(getString(R.string.settings_subscription_active_message, f.getSubscriptionExpiry().toLocaleString()));

		} else {
			// The expired state uses the same tappable icon as the trial, and the row stays
			// clickable so onSubscription can open the subscription info.
			imgSubscriptionIcon.setImageResource(R.drawable.ic_settings_subscription_trial_tappable);
			txtSubscriptionHeader.setText(R.string.settings_subscription_expired_header);
			txtSubscriptionMessage.setText(R.string.settings_subscription_expired_message);
		}

		// User is not on signup
		if (!Preferences.readBoolean(getBaseContext(), Preferences.ISSIGNUPSTARTED)) {
			// This block is skipped while signup is in progress, so the notification tree, the
			// security bar and the background refresh are left untouched then.
			prefNotifications.setup(getAlertUs().getMember().getNotificationSettings());
			updateSecurityPotential(f);
			// The whole cached family is passed, but FamilyDownloader only uses its id.
			new AsyncManager<FamilyModel, FamilyModel>(new FamilyDownloader(this)).execute(f);
		}
	}

	/**
	 * This method updates security potential progress bar and text label
	 * @param f family model
	 */
	private void updateSecurityPotential(FamilyModel f) {
		// The value is capped at 100 but not floored. The bar is filled inversely: with a max of
		// 100 and a potential of 70 the progress is 30, while the label still shows 70.
		final int securityPotential = Math.min(100, f.getSecurityPotential());
		prbSecurityPotential.setProgress(prbSecurityPotential.getMax() - securityPotential);
		txtSecurityPotentialLabel.setText(getString(R.string.security_potential_progress_bar, securityPotential));
	}

	/**
	 * LOGOUT
	 *
	 * @param v current view
	 */
	public void onLogout(View v) {
		// Only logs the tap and shows LogoutDialog; the logout itself is left to that dialog.
		sendEvent("set_logout");

		// log event
		final Map<String, String> parameters = AlertUs.getFlurryParams();
		parameters.put("Option", "LOGOUT");

		FlurryAgent.onEvent(FlurryEvents.SETTINGS, parameters);
		// Each handler puts its own "Option" value into the Flurry parameters so that all settings
		// taps share the one SETTINGS event.
		LogoutDialog.getInstance().show(getSupportFragmentManager(), "LogoutDialog");
	}

	/**
	 * Manage children
	 *
	 * @param v current view
	 */
	public void onManageMembers(View v) {
		// log event
		final Map<String, String> parameters = AlertUs.getFlurryParams();
		parameters.put("Option", "MEMBERS");

		FlurryAgent.onEvent(FlurryEvents.SETTINGS, parameters);
		// The tab constant picks which tab the members screen opens on; onManageProtectors uses
		// the same intent with TAB_PROTECTORS.
		startActivity(Intentor.getMembersManagement(this, ManageMembersActivity.TAB_CHILDREN));
	}

	/**
	 * Manage protectors
	 *
	 * @param v current view
	 */
	public void onManageProtectors(View v) {
		// log event
		final Map<String, String> parameters = AlertUs.getFlurryParams();
		parameters.put("Option", "PROTECTORS");

		FlurryAgent.onEvent(FlurryEvents.SETTINGS, parameters);
		startActivity(Intentor.getMembersManagement(this, ManageMembersActivity.TAB_PROTECTORS));
	}

	/**
	 * Manage zones
	 *
	 * @param v current view
	 */
	public void onManageZones(View v) {
		// log event
		final Map<String, String> parameters = AlertUs.getFlurryParams();
		parameters.put("Option", "ZONES");

		FlurryAgent.onEvent(FlurryEvents.SETTINGS, parameters);
		Intentor.showZones(this);
	}

	/**
	 * SUBSCRIPTION
	 *
	 * @param v current view
	 */
	public void onSubscription(View v) {
		// subscription is not active?
		if (!getAlertUs().getFamily().isSubscriptionActive()) {
			// log event
			final Map<String, String> parameters = AlertUs.getFlurryParams();
			parameters.put("Option", "SUBSCRIBE");

			FlurryAgent.onEvent(FlurryEvents.SETTINGS, parameters);
			Intentor.showSubscriptionInfo(this);
		}
	}

	/**
	 * YOUR INFO
	 *
	 * @param v current view
	 */
	public void onEditProfile(View v) {
		sendEvent("set_prof_inform");

		// log event
		final Map<String, String> parameters = AlertUs.getFlurryParams();
		parameters.put("Option", "YOUR_INFO");

		FlurryAgent.onEvent(FlurryEvents.SETTINGS, parameters);
		// Sends two Flurry events: the shared SETTINGS event with the option, and a separate
		// screen-display event for the profile.
		FlurryAgent.logEvent(FlurryEvents.DISPLAY_SCREEN_YOUR_INFO);
		Intentor.viewMember(this, getAlertUs().getMember());
	}

	/**
	 * CHANGE FAMILY NAME
	 *
	 * @param v current view
	 */
	public void onChangeFamilyName(final View v) {
		sendEvent("set_family_name");
		ChangeFamilyNameDialog.getInstance().show(getSupportFragmentManager(), "ChangeFamilyNameDialog");
	}


	@Override
	public void onFamilyNameChanged() {
		// Callback from ChangeFamilyNameDialog; it shows whatever name the app's family model
		// holds when it is called.
		txtFamilyName.setText(getAlertUs().getFamily().getName());
	}

  /**
   * CHANGE FAMILY PASSWORD
   *
   * @param v current view
   */
  public void onChangeFamilyPassword(final View v) {
    sendEvent("set_family_pass");
  
    ChangeFamilyPasswordDialog.getInstance().show(getSupportFragmentManager(), "ChangeFamilyPasswordDialog");
  }

  /**
   * EVENT TRACKING
   *
   * @param eventLabel - name of event
   */
  private void sendEvent(String eventLabel) {
    // Every sendEvent call uses the same category and action, so Google Analytics can tell these
    // taps apart only by the label; the event value is null.
    EasyTracker easyTracker = EasyTracker.getInstance(this);
    
    // Events in GA are grouped by category, set UI actions
    String category = "ui_action";
    
    // Action specifies the type of event
    String action = "button_press";

    // Send event
    easyTracker.send(MapBuilder.createEvent(category, action, eventLabel, null).build());
  }

  /**
	 * CHANGE FAMILY EMAIL
	 *
	 * @param v current view
	 */
	public void onChangeFamilyEmail(final View v) {
    sendEvent("set_family_email");
    
		ChangeFamilyEmailDialog.getInstance().show(getSupportFragmentManager(), "ChangeFamilyEmailDialog");
	}

	/**
	 * RATE THIS APP
	 *
	 * @param v current view
	 */
	public void onRateApp(final View v) {
    sendEvent("set_rate_of_app");
    
		// log event
		final Map<String, String> parameters = AlertUs.getFlurryParams();
		parameters.put("Option", "RATE_THE_APP");

		FlurryAgent.onEvent(FlurryEvents.SETTINGS, parameters);
		Intentor.openGooglePlay(this);
	}

	/**
	 * FEEDBACK
	 *
	 * @param v current view
	 */
	public void onSendFeedback(final View v) {
    sendEvent("send_us_feedback");
    
		// log event
		final Map<String, String> parameters = AlertUs.getFlurryParams();
		parameters.put("Option", "YOUR_FEEDBACKS");

		FlurryAgent.onEvent(FlurryEvents.SETTINGS, parameters);
		Intentor.sendFeedback(this);
	}

	/**
	 * TERMS AND CONDITIONS
	 *
	 * @param v current view
	 */
	public void onTaC(final View v) {
    sendEvent("terms_and_cond");
    
		// log event
		final Map<String, String> parameters = AlertUs.getFlurryParams();
		parameters.put("Option", "TERMS_AND_CONDITIONS");

		FlurryAgent.onEvent(FlurryEvents.SETTINGS, parameters);
		Intentor.openTaC(this);
	}

	/**
	 * NEED HELP
	 *
	 * @param v current view
	 */
	public void onNeedHelp(final View v) {
    sendEvent("need_help");
    
		// log event
		final Map<String, String> parameters = AlertUs.getFlurryParams();
		parameters.put("Option", "NEED_HELP");

		FlurryAgent.onEvent(FlurryEvents.SETTINGS, parameters);
		Intentor.openNeedHelp(this);
	}

	public void onNotifications(final View v) {
		final FamilyModel f = AlertUs.getInstance().getFamily();
		// The notification settings open only with an active trial or subscription. The tree
		// preferences screen gets the root preference's name, with null for the other two
		// arguments.
		if (f.isTrialActive() || f.isSubscriptionActive()) {
			Intentor.openTreePreferences(this, null, null, prefNotifications.getPreference().getName());
		}
	}

	/**
	 * SECURITY POTENTIAL
	 *
	 * @param v current view
	 */
	public void onSecurityPotential(final View v) {
		if (mSecurityPotentialDialog == null) {
			mSecurityPotentialDialog = SecurityPotentialDialog.getInstance();
		}
		// The same dialog instance is shown with the fixed tag "SecurityPotential" each time.
		mSecurityPotentialDialog.show(getSupportFragmentManager(), "SecurityPotential");
	}

	/**
	 * Static nested class that reaches the activity only through the base mContext field and casts
	 * it to SettingsActivity, so it can only run with this activity as its context.
	 */
	public static class FamilyDownloader extends BaseBackgroundController<FamilyModel, FamilyModel> {

		public FamilyDownloader(final BaseActivity context) {
			super(context);
		}

		@Override
		public void onPreExecute() throws RequestException {
			super.onPreExecute();
			// The null check guards each callback in case mContext is not set.
			if (mContext != null) {
				((SettingsActivity) mContext).prefNotifications.setEnabled(false);
			}
		}

		@Override
		public FamilyModel doInBackground(FamilyModel... args) throws RequestException {
			// Only args[0] is used; the server lookup is keyed by that family's id.
			return API.getFamily(AlertUs.getInstance(), args[0].getId());
		}

		@Override
		public void onBackgroundJobComplete(FamilyModel result) {
			// Only the security bar is refreshed from the fetched family; the name and
			// subscription texts keep the cached values.
			if (mContext != null) {
				((SettingsActivity) mContext).updateSecurityPotential(result);
			}
		}

		@Override
		public void onPostExecute() {
			super.onPostExecute();
			if (mContext != null) {
				final FamilyModel f = AlertUs.getInstance().getFamily();
				// Reads the app's cached family, not the downloaded result; without an active
				// trial or subscription the tree stays disabled as set in onPreExecute.
				if (f.isTrialActive() || f.isSubscriptionActive()) {
					((SettingsActivity) mContext).prefNotifications.setEnabled(true);
				}
			}
		}
	}
}
