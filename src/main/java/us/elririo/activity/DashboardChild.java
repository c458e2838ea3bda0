/*
 * Runs the child's dashboard screen. It shows a feed pager whose page 0 is the family feed and
 * whose later pages each show one member's feed, kept in step with a strip of member tabs. It also
 * shows an alert button: pressing it starts a three-second countdown, releasing early cancels it,
 * and reaching zero sends an ALERT_START location event in the background. On a fresh create, a
 * spinner waits up to about twenty seconds for a location fix, enqueues a location event, and may
 * then show a welcome dialog. onReady binds the feed service, rebuilds both pager adapters,
 * registers the feed-update receiver and refreshes the button through onChildStateChanged. State
 * shared across these steps: mCountdownTimer is non-null only while counting, and mAlertAddress
 * holds the address looked up during the countdown.
 */
package us.elririo.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.wildfuse.wilda.controller.AsyncManager;
import com.wildfuse.wilda.location.IAddressReceiver;
import com.wildfuse.wilda.network.RequestException;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import us.elririo.AlertUs;
import us.elririo.R;
import us.elririo.adapter.MembersSelectorAdapter;
import us.elririo.dialog.AlertStartedDialogChild;
import us.elririo.dialog.ChildWelcomeDialog;
import us.elririo.dialog.NoLocationDialog;
import us.elririo.dialog.SpinnerLocationDialog;
import us.elririo.dialog.ZoneSelectionDialog;
import us.elririo.model.FamilyModel;
import us.elririo.model.MemberModel;
import us.elririo.model.MemberStatusModel;
import us.elririo.model.event.BaseEventModel;
import us.elririo.model.event.LocationEventModel;
import us.elririo.newlocservice.UpdateLocation;
import us.elririo.service.AddressController;
import us.elririo.service.CheckVersionController;
import us.elririo.service.FeedUpdateService;
import us.elririo.system.API;
import us.elririo.system.BaseForegroundController;
import us.elririo.system.Broadcaster;
import us.elririo.system.FlurryEvents;
import us.elririo.system.Intentor;
import us.elririo.view.FeedFragment;

public class DashboardChild extends BaseSessionActivity implements ViewPager.OnPageChangeListener, IAddressReceiver {
	private static final String SCREEN_LABEL = "Dashboard child";
	private static final String TAG = "AlertUsDashboardChild";
	/**
	 * The first tick comes one second after the press and each later tick one second apart, so the
	 * text reads 3, then 2, 1 and 0 at one, two and three seconds, when the alert is sent.
	 */
	private static final int COUNTDOWN_SECONDS = 3;

	/**
	 * Index into mWindowPager, where 0 is the family page and a member at adapter list index i
	 * sits at page i + 1. It is saved and restored under "page" and applied in onReady.
	 */
	private int mCurrentPage = 0;
	/**
	 * Set by onNewIntent so that onReady honours a member id extra even when mCurrentPage is no
	 * longer 0.
	 */
	private boolean isNewIntent = false;
	private ViewPager mWindowPager;
	private FeedPagerAdapter mPagerAdapter;
	private ViewPager mMemberTabsPager;
	private Dialog mCountdownDialog;
	private TextView txtAlertCountdown;
	/**
	 * Non-null only while a countdown runs; the ACTION_UP handler reads it to tell a cancelled
	 * alert from none at all.
	 */
	private Timer mCountdownTimer;
	private View btnAlert;
	private View btnAlertInfo;
	private SpinnerLocationDialog mSpinnerDialog;
	private Timer mSpinnerTimer;

	private ZoneSelectionDialog mZoneSelectionDialog;
	private FeedUpdateService mFeedService;
	private boolean mBound;
	/**
	 * Filled by onAddressed from the lookup started in showAlertPopup and reset to null on each
	 * press. AlertSender uses it when set and otherwise geocodes the location itself.
	 */
	private String mAlertAddress;

	private void log(String message) {
		Log.i(TAG, message);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dashboard_child);

		mWindowPager = (ViewPager)findViewById(R.id.viewpager);
		mMemberTabsPager = (ViewPager)findViewById(R.id.memberTabsPager);

		// Shared by btnAlert and btnAlertOver. Returning false lets each view's own touch handling
		// still run.
		View.OnTouchListener alertListener = new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// When there is no location, showAlertPopup only shows a dialog and starts no
					// timer, so the matching ACTION_UP logs nothing.
					showAlertPopup();
					btnAlert.setBackgroundResource(R.drawable.btn_dashboard_actionbar_child_alert_pressed);
					break;
				// Lifting the finger before the countdown ends cancels the alert, so this is
				// logged as CANCEL; a sent alert or no countdown at all logs nothing.
				case MotionEvent.ACTION_UP:
					// Read before dismissAlertPopup, because that call sets the timer to null.
					boolean counting = mCountdownTimer != null;
					dismissAlertPopup();
					btnAlert.setBackgroundResource(R.drawable.btn_alert);

					if(counting) {
						Map<String, String> params = AlertUs.getFlurryParams();
						params.put("Alert_Sent", "CANCEL");
						FlurryAgent.onEvent(FlurryEvents.ALERT_BUTTON, params);
					}

					break;
				}

				return false;
			}

		};

		btnAlert = findViewById(R.id.btnAlert);
		btnAlert.setOnTouchListener(alertListener);
		findViewById(R.id.btnAlertOver).setOnTouchListener(alertListener);

		btnAlertInfo = findViewById(R.id.btnAlertInfo);
		btnAlertInfo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// While an alert is active, this button reopens the alert-started dialog at the
				// last known location.
				AlertStartedDialogChild.getInstance(UpdateLocation.getLastLocation()).show(getSupportFragmentManager(), "AlertStartedDialog");
			}

		});

		// Fades between full and quarter opacity every 500 ms, reversing forever, so each full
		// blink lasts one second.
		AlphaAnimation blinkanimation = new AlphaAnimation(1, 0.25f);
		blinkanimation.setDuration(500);
		blinkanimation.setInterpolator(new LinearInterpolator());
		blinkanimation.setRepeatCount(AlphaAnimation.INFINITE);
		blinkanimation.setRepeatMode(AlphaAnimation.REVERSE);
		findViewById(R.id.btnAlertInfoGlow).startAnimation(blinkanimation);

		mMemberTabsPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				Log.d(TAG, "pageSelected");
				// Selecting a tab moves the feed pager, and the activity's own onPageSelected
				// moves the tabs back, so the two pagers mirror each other.
				mWindowPager.setCurrentItem(position);

				//log flurry event
				FlurryAgent.onEvent(FlurryEvents.FEED_DISPLAY, AlertUs.getFlurryParams());
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

			@Override
			public void onPageScrollStateChanged(int state) { }

		});
		// A negative margin of half the screen width pulls neighbouring tabs together; on a
		// 720-pixel-wide screen the margin is -360.
		mMemberTabsPager.setPageMargin(-getWindowManager().getDefaultDisplay().getWidth() / 2);

		View countdownView = View.inflate(this, R.layout.alert_countdown, null);
		txtAlertCountdown = (TextView)countdownView.findViewById(R.id.txtCountdown);
		// Built once here and reused for every press; showAlertPopup only shows it and resets its
		// text.
		mCountdownDialog = new CountDownDialog(this);
		mCountdownDialog.setContentView(countdownView);

		new AsyncManager<>(new CheckVersionController(this)).execute();

		// Only on a fresh create; a screen rebuilt from saved state skips the location spinner.
		if (savedInstanceState == null) {
			spinnerOnNoLocation();
		}
		
		AlertUs.getGaTracker().set(Fields.SCREEN_NAME, SCREEN_LABEL);
	}

	private void spinnerOnNoLocation() {
		mSpinnerDialog = SpinnerLocationDialog.getInstance();
		mSpinnerDialog.show(getSupportFragmentManager(), "SpinnerLocationDialog");
		mSpinnerTimer = new Timer();
		// The timer's first tick comes after 2 s and later ones every 1 s. Each tick subtracts
		// 1000 from timeout, which reaches 0 on the 20th tick, about 21 s after start.
		mSpinnerTimer.schedule(new TimerTask() {
			private int timeout = 20000;

			// Set once the result is shown; the next tick closes the dialog
			private boolean finishDialog = false;
			
			@Override
			public void run() {
				timeout -= 1000;
				DashboardChild.this.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if(finishDialog) {
							// onSaveInstanceState may already have cancelled and cleared both, and
							// then this late tick does nothing.
							if(mSpinnerDialog != null && mSpinnerTimer != null) {
								mSpinnerDialog.dismiss();
								mSpinnerDialog = null;
								mSpinnerTimer.cancel();
								mSpinnerTimer = null;
								showChildWelcomeDialog();
							}
						} else if(mSpinnerDialog != null) {
							// Cleared by onSaveInstanceState; a tick posted just before it does nothing.
							Location lastLocation = UpdateLocation.getLastLocation();
							if(lastLocation != null || timeout <= 0) {
								mSpinnerDialog.content.findViewById(R.id.spinnerLocation).setVisibility(View.GONE);
								if(lastLocation != null) {
									mSpinnerDialog.content.findViewById(R.id.imageSpinnerOK).setVisibility(View.VISIBLE);
									// The event is stamped with the fix's own time, not the
									// current time.
									LocationEventModel event = new LocationEventModel((AlertUs)getApplicationContext(), lastLocation.getTime());
									event.setLocation(lastLocation);
									API.enqueueEvent((AlertUs)getApplicationContext(), event, 0);
								} else {
									mSpinnerDialog.content.findViewById(R.id.imageSpinnerKO).setVisibility(View.VISIBLE);
								}
								// The dialog closes on the next tick instead of now, so the OK or
								// KO image stays visible for about a second.
								finishDialog = true;
							}
						}
					}
				});
			}
		}, 2000, 1000);
	}
	
	/**
	 * Shows the welcome dialog only while the trial is active, exactly three alerts remain and
	 * exactly one child member is logged in.
	 */
	private void showChildWelcomeDialog() {
		FamilyModel family = AlertUs.getInstance().getFamily();
		if(!family.isTrialActive()) {
			// Only shown during the trial
			return;
		}
		if(family.getRemainingAlerts() != 3) {
			return;
		}
		
		int nbValidChildren = 0;
		for(MemberModel member : family.getMembers()) {
			if(member.getType() == MemberModel.MemberType.CHILD && member.isLoggedIn()) {
				nbValidChildren++;
			}
		}
		if(nbValidChildren != 1) {
			// Only when exactly one child is logged in
			return;
		}
		
		ChildWelcomeDialog.getInstance().show(getSupportFragmentManager(), "ChildWelcomeDialog");
	}
	
	/**
	 * Shows or hides the press-and-hold overlay; AlertSender hides it once an alert has been sent.
	 */
	public void showAlertPressAndHold(boolean show) {
		View layoutOverPressAndHold = findViewById(R.id.layoutOverPressAndHold);
		if(show) layoutOverPressAndHold.setVisibility(View.VISIBLE);
		else layoutOverPressAndHold.setVisibility(View.GONE);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so that onStart and onReady read the new extras instead of
		// the ones from the first launch.
		setIntent(intent);
		isNewIntent = true;
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.logEvent(FlurryEvents.DISPLAY_SCREEN_DASHBOARD_CHILD);

		Intent intent = getIntent();
		if(intent != null) {
			if(intent.getExtras() != null) {
				if(intent.getExtras().containsKey("us.elririo.EXTRA_FLURRY_DASHBOARD_SOURCE")) {
					Map<String, String> params = AlertUs.getFlurryParams();
					params.put("Dashboard_Source", getIntent().getStringExtra("us.elririo.EXTRA_FLURRY_DASHBOARD_SOURCE"));
					FlurryAgent.onEvent(FlurryEvents.DASHBOARD_DISPLAY, params);
				}
			}
			AlertUs.getGaTracker().send(MapBuilder.createAppView().build());
		}
	}

	/**
	 * Can be called with no countdown running; it only cancels a timer that exists, and it clears
	 * the field so ACTION_UP sees no countdown.
	 */
	protected void dismissAlertPopup() {
		mCountdownDialog.dismiss();
		if(mCountdownTimer != null) {
			mCountdownTimer.cancel();
			mCountdownTimer = null;
		}
	}

	/**
	 * With no last location, this shows NoLocationDialog and starts nothing. Otherwise it resets
	 * the text to 3, replaces any running timer and starts an address lookup that reports back to
	 * this activity.
	 */
	protected void showAlertPopup() {
		Location loc = UpdateLocation.getLastLocation();

		if (loc == null) {
			NoLocationDialog.getInstance().show(getSupportFragmentManager(), "NoLocationDialog");
			return;
		}

		mCountdownDialog.show();
		// Cancels a leftover timer so that two countdown tasks never tick at once.
		if(mCountdownTimer != null) {
			mCountdownTimer.cancel();
		}
		txtAlertCountdown.setText(String.valueOf(COUNTDOWN_SECONDS));
		mCountdownTimer = new Timer("Countdown");
		mCountdownTimer.schedule(new AlertCountdownTask(), 1000, 1000);

		// Resolve the address while the countdown runs
		mAlertAddress = null;
		new AsyncManager<>(new AddressController(this, this)).execute(loc);

	}

	private class CountDownDialog extends Dialog {

		public CountDownDialog(Context context) {
			super(context, R.style.countdown_dialog);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}

	}

	/**
	 * Runs on the Timer's thread and posts text updates to the UI thread. Trace: 3 becomes 2, then
	 * 1, then 0; at 0 the phone vibrates for 200 ms, the task stops itself, and the posted
	 * runnable closes the popup and starts AlertSender.
	 */
	private class AlertCountdownTask extends TimerTask {
		private int mSecondsRemaining = COUNTDOWN_SECONDS;
		private Runnable mUpdateText = new Runnable() {

			// Reads mSecondsRemaining when it runs on the UI thread, after the timer thread has
			// already decremented it.
			@Override public void run() {
				txtAlertCountdown.setText(String.valueOf(mSecondsRemaining));
				if(mSecondsRemaining == 0) {
					dismissAlertPopup();
					new AsyncManager<Void, LocationEventModel>(new AlertSender(DashboardChild.this)).execute();
				}
			}

		};

		@Override
		public void run() {
			mSecondsRemaining--;
			runOnUiThread(mUpdateText);
			if(mSecondsRemaining == 0) {
				((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(200);
				// Cancels only this task; the Timer itself is cancelled by dismissAlertPopup once
				// the UI runnable sees 0.
				this.cancel();
			}
		}

	}

	/**
	 * Builds an ALERT_START event at the last known location and sends it from the background. It
	 * then marks the member's local status as ALERT_ACTIVE at that location, which
	 * onChildStateChanged uses to swap the alert button for the info button.
	 */
	static class AlertSender extends BaseForegroundController<Void, LocationEventModel> {
		private DashboardChild dashboard;

		public AlertSender(DashboardChild activity) {
			super(activity);
			dashboard = activity;
		}

		@Override
		public String getMessage() {
			return mContext.getString(R.string.alert_sending);
		}

		@Override
		public LocationEventModel doInBackground(Void... args) throws RequestException {
			LocationEventModel event = new LocationEventModel(AlertUs.getInstance());
			event.setType(BaseEventModel.EventType.ALERT_START);

			Geocoder geocoder = new Geocoder(mContext);
			Location loc = UpdateLocation.getLastLocation();
			event.setLocation(loc);

			// An address already resolved during the countdown is preferred, which avoids a second
			// geocoder call.
			if (dashboard.mAlertAddress != null) {
				event.setAddress(dashboard.mAlertAddress);
			} else if (loc != null) {
				List<Address> addresses = null;
				try {
					addresses = geocoder.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
				} catch (IOException e) {
					Log.w(TAG, e);
				}
				if(addresses != null && addresses.size() > 0) {
					// Format address
					Address address = addresses.get(0);
					String addressName = null;
					if(address.getMaxAddressLineIndex() >= 0)
						addressName = address.getAddressLine(0);
					if(address.getMaxAddressLineIndex() >= 1)
						addressName += "\n" + address.getAddressLine(1);
					event.setAddress(addressName);
				}
			}

			API.sendEvent(AlertUs.getInstance(), event);

			MemberStatusModel status = AlertUs.getInstance().getMember().getStatus();
			if(status != null) {
				status.setState(MemberModel.MemberState.ALERT_ACTIVE);
				status.setLocation(event.getLocation());
			}

			return event;

		}

		@Override
		protected boolean isCancelable() {
			// The sending job can't be cancelled, so a started alert always runs to completion.
			return false;
		}

		@Override
		public void onBackgroundJobComplete(LocationEventModel result) {
			// Shows the alert-started dialog, hides the overlay and refreshes the buttons, which
			// now show the info button because the status was set to ALERT_ACTIVE.
			AlertStartedDialogChild.getInstance(result.getLocation()).show(mContext.getSupportFragmentManager(), "AlertStartedDialog");
			((DashboardChild) mContext).showAlertPressAndHold(false);
			((DashboardChild) mContext).onChildStateChanged();
			Map<String, String> params = AlertUs.getFlurryParams();
			params.put("Alert_Sent", "OK");
			FlurryAgent.onEvent(FlurryEvents.ALERT_BUTTON, params);
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.dashboard_child, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == R.id.menu_settings) {
			Intentor.startSettings(this, false);
		}

		// Settings is started and the item is still passed to the superclass.
		return super.onOptionsItemSelected(item);
	}

	public void onChat(View v) {
		// On the family page, getMember(0) returns null, so the chat is started with no member.
		Intentor.startChat(this, mPagerAdapter.getMember(mWindowPager.getCurrentItem()));
	}

	public void onDirections(View v) {
		//log flurry event
		Map<String, String> params = AlertUs.getFlurryParams();
		FlurryAgent.onEvent(FlurryEvents.DIRECTIONS_BUTTON, params);

		// Created lazily once and reused for later taps.
		if (mZoneSelectionDialog == null) {
			mZoneSelectionDialog = new ZoneSelectionDialog();
		}
		mZoneSelectionDialog.show(getSupportFragmentManager(), "ZoneSelectionDialog");
	}

	/**
	 * Stores the bound service. mBound is also set from bindService in onReady, and onStop reads
	 * it to decide whether to unbind.
	 */
	private ServiceConnection mFeedServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			Log.v(TAG, "FeedUpdateService bound");
			FeedUpdateService.FeedUpdateBinder binder = (FeedUpdateService.FeedUpdateBinder) service;
			mFeedService = binder.getService();
			mBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			Log.e(TAG, "onServiceDisconnected");
			mBound = false;
		}

	};

	private BroadcastReceiver mFeedUpdated = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Feed updates refresh the alert buttons only once a member is loaded.
			if(getAlertUs().getMember() != null)
				onChildStateChanged();
		}

	};

	@Override
	protected void onReady() {
		super.onReady();

		// Bind to the feed update service
		Intent intent = new Intent(this, FeedUpdateService.class);
		// mBound takes bindService's result, so onStop unbinds only when binding actually started.
		mBound = bindService(intent, mFeedServiceConnection, Context.BIND_AUTO_CREATE);

		// Both adapters are rebuilt on every onReady; onPause releases the old tab adapter first.
		mPagerAdapter = new FeedPagerAdapter(getSupportFragmentManager(), getAlertUs().getFamily());
		mWindowPager.setOnPageChangeListener(this);
		mWindowPager.setAdapter(mPagerAdapter);

		MembersSelectorAdapter mSelectorAdapter = new MembersSelectorAdapter(getSupportFragmentManager(),
				getAlertUs().getFamily().getMembersForFeed(getAlertUs().getMemberID()), mMemberTabsPager);
		mMemberTabsPager.setAdapter(mSelectorAdapter);

		// Keeps every tab page alive by setting the limit to the number of family members.
		mMemberTabsPager.setOffscreenPageLimit(getAlertUs().getFamily().getMembers().size());

		registerLocalReceiver(mFeedUpdated, Broadcaster.FEED_UPDATE);

		String selectedMemberId = getIntent().getStringExtra("us.elririo.EXTRA_MEMBER_ID");
		// A member id extra maps to page position + 1. For example, a member at list index 2 opens
		// page 3, and an unknown id (-1) opens page 0, the family page.
		if((mCurrentPage == 0 || isNewIntent) && selectedMemberId != null) {
			mCurrentPage = mPagerAdapter.getPosition(selectedMemberId) + 1;
		}
		isNewIntent = false;
		if (mCurrentPage > -1) {
			mWindowPager.setCurrentItem(mCurrentPage);
		}
		
		onChildStateChanged();
	}

	/**
	 * Has one page more than the feed member list: page 0 is the family feed, built with a null
	 * id, and page n shows member n - 1.
	 */
	class FeedPagerAdapter extends FragmentStatePagerAdapter {

		private List<MemberModel> maMembers;

		public FeedPagerAdapter(FragmentManager fm, FamilyModel family) {
			super(fm);
			maMembers = family.getMembersForFeed(getAlertUs().getMemberID());
		}

		/**
		 * Linear search by string content; returns -1 when no member has that id.
		 */
		public int getPosition(String id) {
			for (int i = 0; i < maMembers.size(); i++) {
				if (maMembers.get(i).getId().contentEquals(id))
					return i;
			}
			return -1;
		}

		@Override
		public Fragment getItem(int position) {
			Log.d(TAG, String.format("FeedPagerAdapter.getItem(%d)", position));
			if (!isFamilyPage(position)) {
				return FeedFragment.getInstance(getMember(position).getId());
			}
			return FeedFragment.getInstance(null);
		}

		@Override
		public int getCount() {
			return maMembers.size() + 1;
		}

		public MemberModel getMember(int position) {
			return position == 0 ? null : maMembers.get(position - 1);
		}

		public boolean isFamilyPage(int position) {
			return position == 0;
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Spinner work stops before state is saved, because dismissing a dialog fragment after
		// that point is not allowed.
		if(mSpinnerTimer != null) {
			mSpinnerTimer.cancel();
			mSpinnerTimer = null;
		}
		if(mSpinnerDialog != null && mSpinnerDialog.isAdded()) {
			mSpinnerDialog.dismiss();
			mSpinnerDialog = null;
		}
		
		super.onSaveInstanceState(outState);
		// The current page is saved under "page" for onRestoreInstanceState.
		mCurrentPage = mWindowPager.getCurrentItem();
		outState.putInt("page", mCurrentPage);
		Log.d(TAG, String.format("Saving instance state (page=%d)", mCurrentPage));
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		log("on start restore");
		super.onRestoreInstanceState(savedInstanceState);
		mCurrentPage = savedInstanceState.getInt("page");
		Log.d(TAG, String.format("Restored instance state (page=%d)", mCurrentPage));
		log("on end of restore");
	}

	/**
	 * Swaps between the alert button and the info button from the member's status and enables the
	 * alert button only while alerts are allowed. It counts as expired when neither the trial nor
	 * the subscription is active, or when the trial is active with fewer than 1 alert left; an
	 * active subscription with no trial is not expired.
	 */
	public void onChildStateChanged() {
		FamilyModel family = AlertUs.getInstance().getFamily();
		// Check if trial has expired
		boolean trialExpired = (!family.isTrialActive() && !family.isSubscriptionActive())
				|| (family.isTrialActive() && family.getRemainingAlerts() < 1);

		MemberStatusModel status = getAlertUs().getMember().getStatus();
		// While an alert is active only the info button shows, and the alert button's enabled
		// state is left as it was.
		if(status != null && status.getState() == MemberModel.MemberState.ALERT_ACTIVE) {
			btnAlert.setVisibility(View.GONE);
			btnAlertInfo.setVisibility(View.VISIBLE);
		} else {
			btnAlert.setVisibility(View.VISIBLE);
			btnAlertInfo.setVisibility(View.GONE);

			// Check for trial expired
			btnAlert.setEnabled(!trialExpired);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// onReady makes a new member tabs adapter each time, so this one lets go of its receiver.
		if (mMemberTabsPager.getAdapter() != null) {
			((MembersSelectorAdapter) mMemberTabsPager.getAdapter()).release();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Unbind from the service
		if (mBound) {
			unbindService(mFeedServiceConnection);
			mBound = false;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Back finishes the screen without saving state, so the spinner's timer stops here.
		if(mSpinnerTimer != null) {
			mSpinnerTimer.cancel();
			mSpinnerTimer = null;
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// Follows the feed pager with a smooth tab scroll, the reverse of the tab listener set up
		// in onCreate.
		mMemberTabsPager.setCurrentItem(position, true);
	}

	@Override
	public void onAddressed(Location location, Address address) {
		String addressName = null;
		if(address.getMaxAddressLineIndex() >= 0)
			addressName = address.getAddressLine(0);
		if(address.getMaxAddressLineIndex() >= 1)
			addressName += "\n" + address.getAddressLine(1);
		mAlertAddress = addressName;
	}

	@Override
	public void onAddressUnavailable(Location location) { }

}
