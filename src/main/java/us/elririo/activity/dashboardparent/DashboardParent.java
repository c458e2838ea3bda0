/*
 * Runs the parent dashboard screen, which switches between a feed mode, where the feed covers most
 * of the screen over a small map, and a full map mode. Tapping the map enters map mode; Back, Home
 * or the hide-map button return to the feed. Two pagers, the member pager with its swipey tabs and
 * the member selector pager, are kept on the same page, and each page change goes through
 * onPageSelected. That method decides the member marker, the location curtain, the address line,
 * the path history and the map centre from the shared mStateFeed flag and the adapters. Fresh data
 * arrives through local broadcasts, a bound FeedUpdateService and async address, history and
 * version lookups.
 */
package us.elririo.activity.dashboardparent;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.wildfuse.wilda.controller.AsyncManager;
import com.wildfuse.wilda.location.IAddressReceiver;
import com.wildfuse.wilda.utils.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import us.elririo.AlertUs;
import us.elririo.R;
import us.elririo.activity.BaseMapActivity;
import us.elririo.adapter.MembersPagerAdapter;
import us.elririo.adapter.MembersSelectorAdapter;
import us.elririo.dialog.AlertStartedDialogParent;
import us.elririo.dialog.EndAlertDialog;
import us.elririo.dialog.PathHistoryDialog;
import us.elririo.model.FamilyModel;
import us.elririo.model.FeedModel;
import us.elririo.model.MemberModel;
import us.elririo.model.MemberStatusModel;
import us.elririo.service.AddressController;
import us.elririo.service.CheckVersionController;
import us.elririo.service.FeedUpdateService;
import us.elririo.system.Broadcaster;
import us.elririo.system.FlurryEvents;
import us.elririo.system.Intentor;
import us.elririo.view.CrossfadingPictureView;
import us.elririo.view.MemberPictureMapMarker;
import us.elririo.view.swipey.SwipeyTabs;

/** 
 * "Parent" Dashboard Activity. 
 * This Activity handles everything on the Parent Dashboard screen.
 *
 */
public class DashboardParent extends BaseMapActivity implements ViewPager.OnPageChangeListener, IAddressReceiver {

    /**
     * Zoom used for a single member's location; showAllFamily clamps its fitted zoom to
     * MAX_ZOOM_LEVEL.
     */
    private static final int DEFAULT_ZOOM = 17;
    private static final int MAX_ZOOM_LEVEL = 18;
    private static final String TAG = "AlertUsDashboard";

    /**
     * Bundle key under which the member pager's current page is saved across recreation.
     */
    private static final String STATE_PAGE = "us.elririo.activity,Dashboard.STATE_PAGE";

    // Related to the bottom half
    private boolean mStateFeed = true;
    /**
     * Pixel value of 8dp, computed once in onCreate for the curtain padding.
     */
    private int mEightDP;
    /**
     * Page to open in onReady: a restored page, or one derived from the launching intent's member
     * id; 0 selects the first page.
     */
    private int mCurrentPage = 0;
    /**
     * Set by onNewIntent so that onReady lets the new intent's member id replace a saved page.
     */
    private boolean isNewIntent = false;
    /**
     * Length of the path history window in hours: 1, 24 or 168, or 0 until a period is chosen.
     */
    private int mPathHistoryHours;

    /**
     * Picture pins for the family view, keyed by member id, so each member's pin view is created
     * once and then reused.
     */
    private Map<String, MemberPictureMapMarker> mMemberPins = new HashMap<String, MemberPictureMapMarker>();

    // Broadcast Receivers for family and feed updates
    private BroadcastReceiver mFamilyUpdated = new BroadcastReceiver() {
        // Ignored until a member is known, so a broadcast that arrives before the screen has data
        // causes no refresh.
        @Override
        public void onReceive(Context context, Intent intent) {
            // Make sure Dashboard is open
            if (getAlertUs().getMember() != null) {
                // Adapters are refreshed before the address, since refreshAddress reads the member
                // from the current adapter page.
                Log.d(TAG, "FamilyUpdated");

                refreshAdapter();
                refreshAddress(false);
            }
        }
    };

    private BroadcastReceiver mFeedUpdated = new BroadcastReceiver() {
        // Redraws the marker overlay and picture frame so they pick up new feed data; nothing is
        // rebuilt.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (getAlertUs().getMember() != null) {
                Log.d(TAG, "FeedUpdated");
                mMemberPositionOverlay.refresh();
                mPictureFrame.refreshDrawableState();
            }
        }
    };

    // A new alert found by a feed refresh; the extra is the id of its feed item. Found while
    // another screen (the chat) is in front, it shows once this screen is back.
    private BroadcastReceiver mAlertStarted = new BroadcastReceiver() {
        // commitAllowingStateLoss lets the dialog be added even if the broadcast arrives after the
        // state was saved.
        @Override
        public void onReceive(Context context, Intent intent) {
            getSupportFragmentManager().beginTransaction().add(AlertStartedDialogParent.getInstance(
                    intent.getStringExtra(AlertUs.EXTRA_BROADCAST_DATA)), "AlertStartedDialogParent").commitAllowingStateLoss();
        }
    };

    /**
     * Member picture shown above the feed; it fades out when entering map mode and fades back in
     * on returning to a member page.
     */
    private CrossfadingPictureView mPictureFrame;
    /**
     * Bound service instance; valid only while mBound is true.
     */
    private FeedUpdateService mFeedService;
    /**
     * True from a successful bindService call until onStop unbinds or the service disconnects.
     */
    private boolean mBound;
    /**
     * Location the map was last centred on for a member page; null on the family page or when the
     * member has no location. FeedAnimationListener recentres on it.
     */
    private Location mMapCenter;
    /**
     * Hide and show animations are created on first use and then reused, so their measured offsets
     * come from that first creation.
     */
    private Animation aniHideFeed;
    private Animation aniShowFeed;

    // UI-related
    public ViewPager mViewPager;
    /**
     * Selector pager; its listener moves mViewPager to the same page.
     */
    private ViewPager mMembersSelectorPager;
    private SwipeyTabs mMemberTabs;
    private MemberOverlay mMemberPositionOverlay;
    private FeedAnimationListener mFeedAnimationListener;
    private MembersSelectorAdapter mSelectorAdapter;
    private MembersPagerAdapter mPagerAdapter;
    private PathOverlay mPathOverlay;
    private PathPointsOverlay mPathPointsOverlay;
    private View mMapContainer;
    private View llFeed;
    private TextView txtAddress;
    private TextView txtLocationUnavailable;
    private TextView txtPathHistory;
    private ToggleButton btnHistory;
    private View btnDirections;
    /**
     * Never decreases, so a smaller later measurement does not change the offset used by
     * animateSmallMapTo.
     */
    private int mapHeight; // largest measured map height

    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection mFeedServiceConnection = new ServiceConnection() {

        // Binding may already have been flagged by bindService's return value; this confirms it
        // once the service instance is available.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.v(TAG, "FeedUpdateService bound");
            // We've bound to FeedUpdateService, cast the IBinder and get its instance
            FeedUpdateService.FeedUpdateBinder binder = (FeedUpdateService.FeedUpdateBinder) service;
            mFeedService = binder.getService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; mFeedService keeps its last reference.
            Log.e(TAG, "onServiceDisconnected");
            mBound = false;
        }
    };

    @Override
    protected void onCreate(Bundle icicle) {
        // The action bar starts hidden because the screen opens in feed mode; it is shown only
        // when switching to the map.
        getSupportActionBar().hide();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        super.onCreate(icicle);

        // Resolved after super.onCreate, which sets the content view that the lookups below rely
        // on.
        mEightDP = Utils.dips2Px(8, this);

        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        mMemberTabs = (SwipeyTabs) findViewById(R.id.memberTabs);
        llFeed = findViewById(R.id.llFeed);
        mMapContainer = findViewById(android.R.id.tabcontent);
        mPictureFrame = (CrossfadingPictureView) findViewById(R.id.vgPictureFrame);
        mMembersSelectorPager = (ViewPager) findViewById(R.id.memberListPager);
        txtLocationUnavailable = (TextView) findViewById(R.id.txtLocationUnavailable);
        txtAddress = (TextView) findViewById(R.id.txtAddress);
        txtPathHistory = (TextView) findViewById(R.id.txtPathHistory);
        btnHistory = (ToggleButton) findViewById(R.id.btnTrackingHistory);
        btnDirections = findViewById(R.id.btnDirections);

        List<Overlay> mapOverlays = mMapView.getOverlays();

        // The points overlay is handed to the path overlay rather than added to the map list here.
        mPathPointsOverlay = new PathPointsOverlay(mMapView);
        mPathOverlay = new PathOverlay(mMapView, mPathPointsOverlay);

        // Added before the member marker overlay, so the path is drawn beneath the markers.
        mapOverlays.add(mPathOverlay);

        // Let the path overlay receive map view events
        this.mMapView.setAUMapViewListener(mPathOverlay);

        // Checking shows a one-day path by default. Unchecking clears the path and reruns
        // onPageSelected, which brings back any curtain the history had hidden.
        btnHistory.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking starts with the DAY window, so an earlier period choice is replaced
                // each time the toggle is turned on.
                if (isChecked) {
                    setupHistory(PathHistoryDialog.SelectedHistory.DAY);
                    hideLocationUnavailableCurtain();
                    txtPathHistory.setVisibility(View.VISIBLE);
                } else {
                    setupHistory();
                    onPageSelected(mMembersSelectorPager.getCurrentItem());
                    txtPathHistory.setVisibility(View.GONE);
                }
            }
        });

        txtPathHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is expected to choose a period, which ends in
                // setupHistory(SelectedHistory) and a fresh download.
                PathHistoryDialog.getInstance().show(getSupportFragmentManager(), "PathHistoryDialog");
            }
        });

        // Keeps the main pager on the selector's page; mViewPager then fires the activity's own
        // onPageSelected.
        mMembersSelectorPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                mViewPager.setCurrentItem(position);
                // Flurry analytics event
                FlurryAgent.onEvent(FlurryEvents.FEED_DISPLAY, AlertUs.getFlurryParams());
            }
        });

        // A negative margin of half the screen width, for example -240 px on a 480 px display,
        // makes neighbouring selector pages overlap the current one.
        mMembersSelectorPager.setPageMargin(-getWindowManager().getDefaultDisplay().getWidth() / 2);

        Drawable drawable = getResources().getDrawable(R.drawable.btn_map_marker_big_green);
        // The big green marker is only the overlay's default drawable; per-member markers are
        // added later in onPageSelected.
        mMemberPositionOverlay = new MemberOverlay(drawable);
        mapOverlays.add(mMemberPositionOverlay);

        mFeedAnimationListener = new FeedAnimationListener();

        // Feed and Map toggling
        mMapView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // In feed mode every touch is consumed, so the small map cannot be panned. The
                // switch to map mode happens only on ACTION_UP. In map mode false is returned and
                // the map handles touches itself.
                if (mStateFeed) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        FlurryAgent.onEvent(FlurryEvents.MAP_DISPLAY, AlertUs.getFlurryParams());

                        // The flag flips before setupHistory and the animation start, since both
                        // the history check and FeedAnimationListener read it to know which way
                        // the screen is going.
                        mStateFeed = false;
                        setupHistory();

                        getSupportActionBar().show();

                        Animation animation = getHideFeedAnim();
                        animation.setAnimationListener(mFeedAnimationListener);
                        llFeed.startAnimation(animation);

                        if (mPictureFrame.getVisibility() == View.VISIBLE) {
                            Animation anim = AnimationUtils.loadAnimation(DashboardParent.this, R.anim.disappear);
                            anim.setDuration(getResources().getInteger(R.integer.animation_duration));
                            mPictureFrame.startAnimation(anim);
                        }

                        // The selector pager is moved to the member shown in the feed, so both
                        // pagers agree on entering map mode.
                        int currentMember = mViewPager.getCurrentItem();
                        Log.d(TAG, "setting current member: " + currentMember);
                        mMembersSelectorPager.setCurrentItem(currentMember);

                        setupLocationUnavailableCurtainPadding();
                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) txtLocationUnavailable.getLayoutParams();
                        // Anchors the curtain above the map separator while in map mode;
                        // FeedAnimationListener removes this rule when the feed comes back.
                        lp.addRule(RelativeLayout.ABOVE, R.id.map_separator);
                        onPageSelected(currentMember);

                        // The gesture is consumed, so the lifting tap does not also act on the
                        // map.
                        return true;
                    }

                    return true;
                }

                return false;
            }
        });

        mMapController.setZoom(DEFAULT_ZOOM);

        /* This listener is needed to get the map's real measurements before the whole view gets rendered.
           This way we get real measures and we're able to calculate where to move the map center to respect the
           fact that the bottom portion of the screen is partly overlapped by the feed bar. */
        mMapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                // Removed at once, so this recentring runs only for the first layout pass.
                mMapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                // Runs the page logic again now that the map has real measurements, since
                // animateSmallMapTo depends on them.
                onPageSelected(mMembersSelectorPager.getCurrentItem());
                Log.e(TAG, "onGlobalLayout: MapView.getMeasuredHeight() = " + String.valueOf(mMapView.getMeasuredWidth()));
            }
        });

        // Check the version of the app
        new AsyncManager<>(new CheckVersionController(this)).execute();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Home/Up only returns from map mode to the feed; in feed mode it is consumed without
        // effect.
        switch (item.getItemId()) {
        case android.R.id.home: // Respond to the action bar's Up/Home button
            if (!mStateFeed) {
                showFeed();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();

        FlurryAgent.logEvent(FlurryEvents.DISPLAY_SCREEN_DASHBOARD_PARENT);
        // Adds a dashboard-source parameter to the display event only when the launching intent
        // carries that extra.
        Intent intentLaunch = getIntent();
        if (null != intentLaunch) {
            if (null != intentLaunch.getExtras()) {
                if (intentLaunch.getExtras().containsKey("us.elririo.EXTRA_FLURRY_DASHBOARD_SOURCE")) {
                    // The extra parameter is put into the map returned by AlertUs.getFlurryParams
                    // before the event is sent.
                    Map<String, String> extendedFlurryParams = AlertUs.getFlurryParams();
                    extendedFlurryParams.put("Dashboard_Source", this.getIntent().getStringExtra("us.elririo.EXTRA_FLURRY_DASHBOARD_SOURCE"));
                    FlurryAgent.onEvent(FlurryEvents.DASHBOARD_DISPLAY, extendedFlurryParams);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // In map mode Back returns to the feed instead of leaving the screen.
        if (!mStateFeed) {
            showFeed();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Reverses the map-mode switch: flips the state first, hides the action bar, slides the feed
     * back in, then syncs the pagers and reapplies the page logic.
     */
    private void showFeed() {
        FlurryAgent.onEvent(FlurryEvents.FEED_DISPLAY, AlertUs.getFlurryParams());
        mStateFeed = true;
        getSupportActionBar().hide();
        Animation animation = getShowFeedAnim();
        animation.setAnimationListener(mFeedAnimationListener);
        llFeed.startAnimation(animation);

        // The picture frame is faded back in only for member pages, not the family page.
        if (!mPagerAdapter.isFamilyPage(mViewPager.getCurrentItem())) {
            mPictureFrame.setVisibility(View.VISIBLE);
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.fade_in);
            anim.setDuration(getResources().getInteger(R.integer.animation_duration));
            mPictureFrame.startAnimation(anim);
        }

        // The main pager follows the member chosen on the selector while in map mode.
        mViewPager.setCurrentItem(mMembersSelectorPager.getCurrentItem());
        // With mStateFeed now true, isHistoryDisplayed is false, so this clears any path from the
        // map.
        setupHistory();
        onPageSelected(mMembersSelectorPager.getCurrentItem());
    }

    /**
     * Clearing every child's cached path before changing the period makes showHistory download
     * again with the new window instead of reusing a path for the old one.
     */
    public void setupHistory(PathHistoryDialog.SelectedHistory selectedHistory) {
        // Drop cached paths so they are downloaded again for the new period
        for (MemberModel child : AlertUs.getInstance().getFamily().getChildren()) {
            child.setPath(null);
        }

        switch (selectedHistory) {
        case HOUR:
            // Example: HOUR gives a 1 h window, DAY 24 h, and WEEK 24 * 7 = 168 h, all passed on
            // to the history download.
            mPathHistoryHours = 1;
            txtPathHistory.setText(getText(R.string.path_history_1h));
            break;
        case DAY:
            mPathHistoryHours = 24;
            txtPathHistory.setText(getText(R.string.path_history_1d));
            break;
        case WEEK:
            mPathHistoryHours = 24 * 7;
            txtPathHistory.setText(getText(R.string.path_history_1w));
            break;
        default:
            mPathHistoryHours = 0;
            txtPathHistory.setText("");
            break;
        }

        // Applies the new period at once: shows or downloads the current member's path, or clears
        // it if history is not displayed.
        setupHistory();
    }

    /**
     * Shows the path for the selector pager's current member when history is displayed, otherwise
     * clears the path overlays.
     */
    protected void setupHistory() {
        if (isHistoryDisplayed()) {
            showHistory(mPagerAdapter.getMember(mMembersSelectorPager.getCurrentItem()));
        } else {
            hideHistory();
        }
    }

    /**
     * Both the path and its points are cleared, and the map is invalidated so the removal is
     * drawn.
     */
    protected void hideHistory() {
        Log.d(TAG, "hiding path history");
        mPathOverlay.clear();
        mPathPointsOverlay.clear();
        this.mMapView.invalidate();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The page is read from the main pager at save time rather than trusting the field.
        mCurrentPage = mViewPager.getCurrentItem();
        Log.d(TAG, "onSaveInstanceState, mCurrentPage = " + String.valueOf(mCurrentPage));
        outState.putInt(STATE_PAGE, mCurrentPage);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.d(TAG, "onRestoreInstanceState");
        // Defaults to 0 when no page was saved.
        mCurrentPage = savedInstanceState.getInt(STATE_PAGE, 0);
    }

    @Override
    protected int getContentView() {
        return R.layout.dashboard_parent;
    }

    /**
     * Builds the adapters, binds the feed service, picks the starting page, then shows a dialog
     * for any alert not yet seen.
     */
    @Override
    protected void onReady() {
        super.onReady();
        Log.d(TAG, "onReady");

        setupAdapter();

        // Bind to FeedUpdateService
        mBound = bindService(new Intent(this, FeedUpdateService.class), mFeedServiceConnection, Context.BIND_AUTO_CREATE);

        // Logic for controlling the current page
        String selectedMemberId = getIntent().getStringExtra("us.elririo.EXTRA_MEMBER_ID");
        // A member id from the intent is used only when no page was restored or a new intent
        // arrived, so a restored page survives rotation.
        if ((mCurrentPage == 0) || isNewIntent) {
            if (null != selectedMemberId) {
                // Shows the fragment for the user that needs to know about that alert
                mCurrentPage = mPagerAdapter.getPosition(selectedMemberId) + 1;
            }
        }

        // Reset so that later calls keep any restored page.
        isNewIntent = false;

        // Page 0 is selected explicitly, since setting a pager to the page it is already on may
        // not fire onPageSelected.
        if (mCurrentPage == 0) {
            onPageSelected(0);
        } else {
            mViewPager.setCurrentItem(mCurrentPage);
            mMembersSelectorPager.setCurrentItem(mCurrentPage);
        }

        // See if we have any new alerts not yet seen.
        FamilyModel family = getAlertUs().getFamily();
        for (MemberModel member : family.getChildren()) {
            MemberStatusModel status = member.getStatus();
            if (status == null) continue;
            // An active alert not yet notified shows its dialog only when its feed item is found,
            // yet it is marked notified either way, so each alert is handled at most once.
            if (status.getState() == MemberModel.MemberState.ALERT_ACTIVE && !status.isAlertNotified()) {
                FeedModel feed = family.getCurrentAlertInfo(member);
                if (feed != null) AlertStartedDialogParent.getInstance(feed.getId()).show(getSupportFragmentManager(), "AlertStartedDialogParent");
                status.setAlertNotified(true);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so onReady reads the new member id extra.
        setIntent(intent);
        isNewIntent = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // Register Broadcast receivers for listening to family and feed updates
        registerLocalReceiver(mFamilyUpdated, Broadcaster.FAMILY_UPDATE);
        registerLocalReceiver(mFeedUpdated, Broadcaster.FEED_UPDATE);
        registerLocalReceiver(mAlertStarted, Broadcaster.ALERT);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onReady makes a new selector adapter each time, so this one lets go of its receiver.
        if (mSelectorAdapter != null) {
            mSelectorAdapter.release();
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

    /** Called when the user clicks Settings */
    public void onSettings(View v) {
        Intentor.startSettings(this, false);
    }

    /** Called when the user clicks the chat button */
    public void onChat(View v) {
        // Opens the chat for the main pager's current member, which may be null on pages without a
        // member.
        Intentor.startChat(this, mPagerAdapter.getMember(mViewPager.getCurrentItem()));
    }

    /** Called when the user clicks the directions button */
    public void onDirections(View v) {
        // Uses the member's last known location; without a status or location a toast is shown and
        // no navigation starts.
        MemberModel member = getCurrentMember();
        if (member == null) {
            Log.w(TAG, "How it comes, that member is null?");
            return;
        }
        Location loc = member.getStatus() == null ? null : member.getStatus().getLocation();
        if (loc == null) {
            Toast.makeText(this, R.string.directions_no_location, Toast.LENGTH_LONG).show();
        } else {
            // Flurry event for this button
            FlurryAgent.onEvent(FlurryEvents.DIRECTIONS_BUTTON, AlertUs.getFlurryParams());
            Intentor.navigate(this, loc, true);
        }
    }

    /** Called when the user clicks the hide map button */
    public void onHideMap(View v) {
        // Shares Back's behaviour, so in feed mode this would leave the screen.
        onBackPressed();
    }

    /** Called when the user clicks the stop alert button */
    public void onStopAlert(View v) {
        FlurryAgent.onEvent(FlurryEvents.END_ALERT_BUTTON, AlertUs.getFlurryParams());
        FlurryAgent.logEvent(FlurryEvents.DISPLAY_SCREEN_ALERT_END);
        // Opens the end-alert dialog for the member on the current page.
        EndAlertDialog.getInstance(getCurrentMember().getId()).show(getSupportFragmentManager(), "EndAlertDialog");
    }

    /**
     * Lazily created once and reused, so the offsets it measured at construction stay fixed
     * afterwards.
     */
    private Animation getHideFeedAnim() {
        if (aniHideFeed == null) {
            aniHideFeed = new HideFeedAnimation();
        }
        return aniHideFeed;
    }

    private Animation getShowFeedAnim() {
        if (aniShowFeed == null) {
            aniShowFeed = new ShowFeedAnimation();
        }
        return aniShowFeed;
    }

    /**
     * If the family is not loaded, both adapters stay unset and a later onReady or refresh must
     * supply them.
     */
    protected void setupAdapter() {
        // Simply exit if Family is not defined, as undefined Family can cause Null Pointer Exception.
        if (getAlertUs().getFamily() == null) return;

        mPagerAdapter = new MembersPagerAdapter(this, getSupportFragmentManager(), getAlertUs().getFamily());

        // The listener is set before the adapter, so the activity hears page events from the first
        // page onward.
        mViewPager.setOnPageChangeListener(this);
        mViewPager.setAdapter(mPagerAdapter);
        mMemberTabs.setAdapter(mPagerAdapter);

        // The selector gets the family's feed children computed for the current member id; its
        // pages must line up with mPagerAdapter's, since both pagers share page numbers.
        mSelectorAdapter = new MembersSelectorAdapter(getSupportFragmentManager(), getAlertUs().getFamily().getChildrenForFeed(
                getAlertUs().getMemberID()), mMembersSelectorPager);
        mMembersSelectorPager.setAdapter(mSelectorAdapter);
        // Keeps two selector pages on each side alive, which suits the overlapping layout set by
        // the negative page margin.
        mMembersSelectorPager.setOffscreenPageLimit(2);
    }

    public void refreshAdapter() {
        // Both adapters are created together in setupAdapter, so checking one covers both.
        if (mSelectorAdapter != null) {
            mSelectorAdapter.refresh();
            mPagerAdapter.refresh();
        }
    }

    // ////////////////////////////////////////////////////////////////////////////////////
    // Events from the ViewPagers

    @Override
    public void onPageScrollStateChanged(int state) {
        // The three pager callbacks forward to the swipey tabs so the tab strip follows the main
        // pager.
        mMemberTabs.onPageScrollStateChanged(state);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        mMemberTabs.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public void onPageSelected(int position) {
        Log.d(TAG, "onPageSelected " + position);
        mMemberTabs.onPageSelected(position);

        // Old markers are always removed, so a member with no location or with a curtain shows no
        // marker.
        mMemberPositionOverlay.clear();

        MemberModel member = mPagerAdapter.getMember(position);
        MemberStatusModel status = member == null ? null : member.getStatus();

        int curtainResId = getMapCurtain(member);
        // A marker is placed only for a member with a status, a known location and no curtain;
        // otherwise the map is just redrawn without one.
        if (null != member && null != status && status.getLocation() != null && curtainResId == 0) {
            mMemberPositionOverlay.addOverlay(new MapMarkerOverlay(Utils.loc2geopoint(status.getLocation()), member));
        } else {
            mMapView.invalidate();
        }

        setupHistory();

        // The address line is shown only for a non-parent member with a status and no curtain.
        if (null != status && member.getType() != MemberModel.MemberType.PARENT && curtainResId == 0) {
            txtAddress.setVisibility(View.VISIBLE);
        } else {
            txtAddress.setVisibility(View.INVISIBLE);
        }

        // The period label appears only in map mode with history on and for a non-parent member.
        if (null != member && member.getType() != MemberModel.MemberType.PARENT && !mStateFeed && isHistoryDisplayed()) {
            txtPathHistory.setVisibility(View.VISIBLE);
        } else {
            txtPathHistory.setVisibility(View.INVISIBLE);
        }

        // In feed mode the picture frame shows for member pages and hides on pages without a
        // member, which also drop the curtain.
        if (mStateFeed) {
            if (null != member) {
                mPictureFrame.show();
            } else {
                mPictureFrame.hide();
                hideLocationUnavailableCurtain();
            }
        }

        // Family pins are removed when switching to a member; showAllFamily adds them again for
        // the family page.
        if (null != member) {
            removePins();
            mPictureFrame.showMemberPicture(member);
        }

        // History display takes priority over the curtain, so a member's path stays visible even
        // when the curtain would hide the map.
        if (!isHistoryDisplayed()) {
            showLocationUnavailableCurtain(curtainResId);
        } else {
            hideLocationUnavailableCurtain();
        }

        setupMemberRelatedButtons(member);
        // With a curtain and no history, the map is not moved, so the curtain covers whatever view
        // was there.
        if (curtainResId == 0 || isHistoryDisplayed()) {
            onUpdateMapCenter(true);
        }
    }

    /**
     * Returns the string resource for the curtain that hides the map, or 0 for none. A null member
     * gives 0. A parent always gets the parent curtain. A child gets the deactivated curtain when
     * neither trial nor subscription is active, otherwise one chosen from the status state; a null
     * status or any other state gives 0.
     */
    private int getMapCurtain(MemberModel member) {
        int curtainResId = 0;
        MemberStatusModel status = member == null ? null : member.getStatus();
        if (member != null) {
            if (member.getType() == MemberModel.MemberType.PARENT) {
                curtainResId = R.string.map_curtain_parent;
            } else {
                FamilyModel family = AlertUs.getInstance().getFamily();
                if (!family.isTrialActive() && !family.isSubscriptionActive()) {
                    curtainResId = R.string.map_curtain_service_deactivated;
                } else if (status != null) {
                    switch (status.getState()) {
                    case UNREACHABLE:
                        curtainResId = R.string.map_curtain_unreachable;
                        break;
                    case PHONE_OFF:
                        curtainResId = R.string.map_curtain_phone_off;
                        break;
                    case NOT_MONITORED:
                        curtainResId = R.string.map_curtain_logged_out;
                        break;
                    case SERVICE_DEACTIVATED:
                        curtainResId = R.string.map_curtain_service_deactivated;
                        break;
                    default:
                        break;
                    }
                }
            }
        }
        return curtainResId;
    }

    private void hideLocationUnavailableCurtain() {
        txtLocationUnavailable.setVisibility(View.GONE);
    }

    /**
     * A non-zero message hides the address line and shows the curtain with fitted padding; 0 just
     * hides the curtain.
     */
    private void showLocationUnavailableCurtain(int msgResId) {
        if (msgResId != 0) {
            txtAddress.setVisibility(View.GONE);
            txtLocationUnavailable.setVisibility(View.VISIBLE);
            txtLocationUnavailable.setText(msgResId);
            // The new text can change the curtain's size, hence the relayout.
            txtLocationUnavailable.requestLayout();
            setupLocationUnavailableCurtainPadding();
        } else {
            hideLocationUnavailableCurtain();
        }
    }

    private void setupLocationUnavailableCurtainPadding() {
        int position = mViewPager.getCurrentItem();
        // In feed mode on any page but the first, the curtain gets 104dp of left padding; in all
        // other cases 8dp on every side.
        if (mStateFeed && position != 0) {
            txtLocationUnavailable.setPadding(Utils.dips2Px(104, this), mEightDP, mEightDP, mEightDP);
        } else {
            txtLocationUnavailable.setPadding(mEightDP, mEightDP, mEightDP, mEightDP);
        }
    }

    private void setupMemberRelatedButtons(MemberModel member) {
        FamilyModel f = AlertUs.getInstance().getFamily();
        // History and directions are enabled only for a real member and only while a trial or
        // subscription is active.
        btnHistory.setEnabled(member != null && (f.isTrialActive() || f.isSubscriptionActive()));
        btnDirections.setEnabled(btnHistory.isEnabled());
    }

    /**
     * Uses a cached path when present; otherwise clears the old path and starts a download for
     * mPathHistoryHours. The downloaded path is applied through onHistoryDownloaded. Returns true
     * when a member was given.
     */
    private boolean showHistory(MemberModel member) {
        boolean shown = false;
        if (member != null) {
            Log.d(TAG, "showing path history");
            FlurryAgent.onEvent(FlurryEvents.PATH_DISPLAY, AlertUs.getFlurryParams());
            if (member.getPath() != null) {
                mPathOverlay.setPath(member.getPath());
                this.mMapView.invalidate();
            } else {
                mPathOverlay.clear();
                new AsyncManager<>(new HistoryDownloader(this, member, mPathHistoryHours)).execute(member.getId());
            }
            shown = true;
        }
        return shown;
    }

    /**
     * History counts as displayed only with the toggle checked, in map mode, and on a page with a
     * member.
     */
    private boolean isHistoryDisplayed() {
        return btnHistory.isChecked() && !mStateFeed && mPagerAdapter.getMember(mViewPager.getCurrentItem()) != null;
    }

    private MemberModel getCurrentMember() {
        // Null-safe lookup, usable before setupAdapter has run.
        return (null == mPagerAdapter) || (null == mViewPager) ? null : mPagerAdapter.getMember(mViewPager.getCurrentItem());
    }

    /**
     * On a member page with a known location, zooms to 17 and recentres: offset into the small map
     * in feed mode, or straight to the point in map mode. The family page, or no adapter, fits all
     * children instead.
     */
    private void onUpdateMapCenter(boolean memberChanged) {
        final int currentPage = mViewPager.getCurrentItem();
        Location loc = null;
        MemberModel member;

        if (null != mPagerAdapter && !mPagerAdapter.isFamilyPage(currentPage)) {
            member = mPagerAdapter.getMember(currentPage);
            MemberStatusModel status = member.getStatus();
            if (status != null) {
                loc = status.getLocation();
                if (loc != null) {
                    mMapController.setZoom(DEFAULT_ZOOM);
                    if (mStateFeed) {
                        animateSmallMapTo(loc);
                    } else {
                        // A running animation is stopped first so the new target replaces it.
                        mMapController.stopAnimation(false);
                        mMapController.animateTo(Utils.loc2geopoint(loc));
                    }
                }
            }
        } else {
            showAllFamily();
        }

        // Stored even when null, so FeedAnimationListener does not recentre on a stale member.
        mMapCenter = loc;
        refreshAddress(memberChanged);
    }

    /**
     * Updates the address only when the address line is visible and the member has a status.
     */
    private void refreshAddress(boolean memberChanged) {
        final MemberModel member = getCurrentMember();
        if (null != member) {
            final MemberStatusModel status = member.getStatus();
            if (null != status && txtAddress.getVisibility() == View.VISIBLE) {
                String address = status.getAddress();
                // A cached address is shown at once. The placeholder replaces older text only when
                // the member changed. Either way a fresh lookup is started for the status
                // location.
                if (address != null) {
                    txtAddress.setText(address);
                } else if (memberChanged) {
                    txtAddress.setText("Getting address...");
                }
                // The lookup answers through onAddressed or onAddressUnavailable on this activity.
                new AsyncManager<>(new AddressController(this, this)).execute(status.getLocation());
            }
        }
    }

    /**
     * Pins are detached from the map but kept in mMemberPins for reuse.
     */
    private void removePins() {
        for (MemberPictureMapMarker marker : mMemberPins.values()) {
            mMapView.removeView(marker);
        }
    }

    /**
     * Fits the map to every child with a location worth showing and places a picture pin for each.
     * The bounds start at the opposite extremes of int, so the first location sets them.
     */
    private void showAllFamily() {
        Log.d(TAG, "showAllFamily");
        int minLat = Integer.MAX_VALUE;
        int maxLat = Integer.MIN_VALUE;
        int minLon = Integer.MAX_VALUE;
        int maxLon = Integer.MIN_VALUE;
        boolean isSomeLocationKnown = false;

        mMemberPositionOverlay.clear();

        removePins();

        FamilyModel family = AlertUs.getInstance().getFamily();

        // Disable member pins if there is no active subscription
        if (family.isTrialActive() || family.isSubscriptionActive()) {

            for (MemberModel member : getAlertUs().getFamily().getChildren()) {
                final MemberStatusModel status = member.getStatus();
                if (null != status && status.toShowOnMap()) {
                    final Location loc = status.getLocation();
                    GeoPoint gp = Utils.loc2geopoint(loc);
                    int lat = gp.getLatitudeE6();
                    int lon = gp.getLongitudeE6();
                    maxLat = Math.max(lat, maxLat);
                    minLat = Math.min(lat, minLat);
                    maxLon = Math.max(lon, maxLon);
                    minLon = Math.min(lon, minLon);
                    MemberPictureMapMarker memberPin;
                    // Reuses the existing pin view for a member id instead of creating another.
                    if (mMemberPins.containsKey(member.getId())) {
                        memberPin = mMemberPins.get(member.getId());
                    } else {
                        memberPin = new MemberPictureMapMarker(this, member);
                        mMemberPins.put(member.getId(), memberPin);
                    }
                    // Pins are anchored at their bottom centre on the member's point.
                    MapView.LayoutParams mapParams = new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT,
                            MapView.LayoutParams.WRAP_CONTENT, gp, 0, 0, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                    mMapView.addView(memberPin, mapParams);

                    isSomeLocationKnown = true;
                }
            }

            if (!isSomeLocationKnown) {
                showLocationUnavailableCurtain(R.string.map_curtain_no_child);
                // With no known location the bounds stay at their starting extremes, so the centre
                // computed below is (MIN_VALUE + MAX_VALUE) / 2 = -1 / 2, which is 0 in integer
                // division: the map centres on (0, 0) at zoom 3.
                mMapController.setZoom(3);
            } else {
                hideLocationUnavailableCurtain();
                float latSpan = Math.abs(maxLat - minLat);
                float lonSpan = Math.abs(maxLon - minLon);
                // The span is widened by 60% so pins are not at the edge. Example: latitudes of
                // 40,000,000 and 40,010,000 micro-degrees give a span of 10,000 and a requested
                // span of 16,000.
                mMapController.zoomToSpan((int) (1.6f * latSpan), (int) (1.6f * lonSpan));
                // A single child, or children close together, give a tiny span; the zoom is capped
                // at 18.
                if (mMapView.getZoomLevel() > MAX_ZOOM_LEVEL) {
                    mMapController.setZoom(MAX_ZOOM_LEVEL);
                }
            }
        } else {

            // Show the curtain to hide the members
            showLocationUnavailableCurtain(R.string.map_curtain_service_deactivated);
            mMapController.setZoom(3);
        }

        Log.d(TAG, String.format("Lat: (%d + %d) / 2 = %d, Lon: (%d + %d) / 2 = %d", maxLat, minLat, (maxLat + minLat) / 2, maxLon, minLon,
                (maxLon + minLon) / 2));
        // Centre of the bounding box in micro-degrees, used both in feed mode through the
        // small-map offset and in map mode directly.
        GeoPoint gp = new GeoPoint((maxLat + minLat) / 2, (maxLon + minLon) / 2);
        if (mStateFeed) {
            animateSmallMapTo(gp);
        } else {
            mMapController.stopAnimation(false);
            mMapController.animateTo(gp);
        }
        // Relayout positions the newly added pin views.
        this.mMapView.requestLayout();
    }

    public void animateSmallMapTo(final Location mapCenter) {
        animateSmallMapTo(Utils.loc2geopoint(mapCenter));
    }

    /**
     * Finds the target centre by briefly centring on the point and reading the projection, then
     * restores the old centre and animates from there, so the move looks continuous.
     */
    public void animateSmallMapTo(final GeoPoint mapCenter) {
        mMapController.stopAnimation(false);
        GeoPoint currCenter = mMapView.getMapCenter();
        mMapController.setCenter(mapCenter);
        Log.e(TAG, "MapView.getMeasuredHeight() = " + String.valueOf(mMapView.getMeasuredHeight()));

        // Keep the map height on the largest measurement
        int h = mMapView.getMeasuredHeight();
        if (h > mapHeight) {
            mapHeight = h;
        }
        // Center the point within the part of the map not covered by the feed
        GeoPoint newCenter = mMapView.getProjection().fromPixels(mMapView.getMeasuredWidth() / 2,
                (int) (mapHeight - getResources().getDimension(R.dimen.feed_map_height) / 2));
        mMapController.setCenter(currCenter);
        mMapController.animateTo(newCenter);
    }

    // Address controller event callbacks
    @Override
    public void onAddressed(final Location location, final Address address) {
        MemberModel member = mPagerAdapter.getMember(mViewPager.getCurrentItem());
        if (member != null && member.getStatus() != null && location == member.getStatus().getLocation()) {
            // Builds the first address line plus the locality, or else the sub-admin area, and
            // caches it on the status for refreshAddress.
            String addressText = address.getAddressLine(0);
            if (!Utils.isStringEmpty(address.getLocality())) {
                addressText += ", " + address.getLocality();
            } else if (!Utils.isStringEmpty(address.getSubAdminArea())) {
                addressText += ", " + address.getSubAdminArea();
            }
            txtAddress.setText(addressText);
            member.getStatus().setAddress(addressText);
        }
    }

    @Override
    public void onAddressUnavailable(final Location location) {
        // The same reference check as onAddressed keeps a stale failure from overwriting a newer
        // address.
        MemberModel member = mPagerAdapter.getMember(mViewPager.getCurrentItem());
        if (member != null && member.getStatus() != null && location == member.getStatus().getLocation()) {
            txtAddress.setText("Unknown address");
        }
    }

    /**
     * Applies a downloaded path only if history is still displayed and the member is still the
     * selector's current one, by reference; otherwise the path just stays on the member for later.
     */
    public void onHistoryDownloaded(MemberModel member) {
        if (isHistoryDisplayed()) {
            if (mPagerAdapter.getMember(mMembersSelectorPager.getCurrentItem()) == member) {
                mPathOverlay.setPath(member.getPath());
                this.mMapView.invalidate();
            }
        }
    }

    /**
     * Shared by both feed animations; at each callback mStateFeed already holds the target state,
     * which tells them apart.
     */
    class FeedAnimationListener implements Animation.AnimationListener {

        @Override
        public void onAnimationEnd(Animation animation) {
            // Hide the frame, only for member fragments
            if (!mStateFeed) {
                // After the hide animation, the feed and picture frame stay out of view, since the
                // animation does not leave them moved.
                mPictureFrame.setVisibility(View.INVISIBLE);
                llFeed.setVisibility(View.GONE);
            } else {
                llFeed.setVisibility(View.VISIBLE);

                // feed mode has small map
                if (mMapCenter != null) {
                    // Back in feed mode, the small map recentres with the offset for the covered
                    // area at the default zoom.
                    mMapController.setZoom(DEFAULT_ZOOM);
                    animateSmallMapTo(mMapCenter);
                }

                // Reverse the paddings of the curtain
                setupLocationUnavailableCurtainPadding();
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) txtLocationUnavailable.getLayoutParams();
                // Clears the ABOVE rule that was added when entering map mode.
                lp.getRules()[RelativeLayout.ABOVE] = 0;
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
            // Start moving the center of the map while the animation is playing
            if (!mStateFeed && mMapCenter != null) {
                mMapController.stopAnimation(false);
                mMapController.animateTo(Utils.loc2geopoint(mMapCenter));
            }
        }
    }

    /**
     * Fades the feed in while sliding it up from one full height below its position.
     */
    class ShowFeedAnimation extends AnimationSet {
        public ShowFeedAnimation() {
            // false gives each child its own interpolator; only the translate has one, so the fade
            // keeps the default.
            super(false);

            Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
            addAnimation(fadeIn);
            Animation translate = new MoveFeedUpAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
            translate.setInterpolator(new AccelerateInterpolator());
            addAnimation(translate);

            setDuration(getResources().getInteger(R.integer.animation_duration));
        }

        class MoveFeedUpAnimation extends TranslateAnimation {
            int mMarginTop = getResources().getDimensionPixelSize(R.dimen.address_bar_margin_top);
            int mMarginBottom = getResources().getDimensionPixelSize(R.dimen.address_bar_margin_bottom);
            /**
             * Measured when the animation is built; as the instance is cached, these sizes come
             * from its first creation.
             */
            int mAddressYOffset = getWindow().getDecorView().getMeasuredHeight() - txtAddress.getMeasuredHeight() - mMarginTop
                    - getSupportActionBar().getHeight();

            public MoveFeedUpAnimation(int fromXType, float fromXValue, int toXType, float toXValue, int fromYType, float fromYValue,
                    int toYType, float toYValue) {
                super(fromXType, fromXValue, toXType, toXValue, fromYType, fromYValue, toYType, toYValue);
            }

            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                super.applyTransformation(interpolatedTime, t);
                // Leave the margin untouched at the very start of the animation
                if (interpolatedTime > 0.05f) {
                    // topMargin = top + offset * (1 - t), so it falls from top + offset toward
                    // top. Example: top 10, offset 500, t 0.5 gives 260.
                    int newTopMargin = (int) (mMarginTop + mAddressYOffset * (1.0f - interpolatedTime));
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) txtAddress.getLayoutParams();
                    // Only ever decrease the margin
                    if (newTopMargin < lp.topMargin) {
                        lp.topMargin = newTopMargin;
                        txtAddress.requestLayout();
                    }
                }
            }
        }
    }

    /**
     * Slides the feed down by its full height with no fade, while pushing the address line down
     * the map.
     */
    class HideFeedAnimation extends AnimationSet {
        public HideFeedAnimation() {
            super(false);
            Animation translate = new MoveFeedDownAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
            translate.setInterpolator(new AccelerateInterpolator());
            addAnimation(translate);

            setDuration(getResources().getInteger(R.integer.animation_duration));
        }

        class MoveFeedDownAnimation extends TranslateAnimation {
            int mMarginTop = getResources().getDimensionPixelSize(R.dimen.address_bar_margin_top);
            int mMarginBottom = getResources().getDimensionPixelSize(R.dimen.address_bar_margin_bottom);
            int mAddressYOffset;

            public MoveFeedDownAnimation(int fromXType, float fromXValue, int toXType, float toXValue, int fromYType, float fromYValue,
                    int toYType, float toYValue) {
                super(fromXType, fromXValue, toXType, toXValue, fromYType, fromYValue, toYType, toYValue);
                int abHeight = getResources().getDimensionPixelSize(R.dimen.actionbar_height);
                // Offset measured once in the constructor; the cached instance keeps using it
                // afterwards.
                mAddressYOffset = mMapView.getMeasuredHeight() - txtAddress.getMeasuredHeight() - mMarginTop - mMarginBottom - abHeight;
            }

            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                super.applyTransformation(interpolatedTime, t);
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) txtAddress.getLayoutParams();
                // Rises linearly from top at t = 0 to top + offset at t = 1, for example 10 + 500
                // * 0.5 = 260 halfway.
                lp.topMargin = (int) (mMarginTop + mAddressYOffset * (interpolatedTime));
                txtAddress.requestLayout();
            }
        }
    }
}
