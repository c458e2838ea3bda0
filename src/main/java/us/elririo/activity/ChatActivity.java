package us.elririo.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.wildfuse.wilda.controller.AsyncManager;
import com.wildfuse.wilda.network.RequestException;

import java.util.List;
import java.util.Map;

import us.elririo.AlertUs;
import us.elririo.R;
import us.elririo.adapter.MembersSelectorAdapter;
import us.elririo.model.FamilyModel;
import us.elririo.model.FeedModel;
import us.elririo.model.MemberModel;
import us.elririo.model.event.ChatEventModel;
import us.elririo.service.FeedUpdateService;
import us.elririo.system.API;
import us.elririo.system.BaseBackgroundController;
import us.elririo.system.Broadcaster;
import us.elririo.system.FlurryEvents;
import us.elririo.system.Intentor;
import us.elririo.view.ChatFragment;

/**
 * Hosts two ViewPagers kept on the same position: the chat windows and the member tabs. Position 0
 * is the family chat, and position n is the nth member returned by getMembersForFeed.
 */
public class ChatActivity extends BaseSessionActivity implements
        ViewPager.OnPageChangeListener {

    private static final String TAG = "AlertUsChatActivity";

    private static final String SCREEN_LABEL = "Chat ";

    private static final String STATE_PAGE = "us.elririo.activity.ChatActivity.STATE_PAGE";

    private ViewPager mChatWindowPager;
    private ViewPager mMemberTabsPager;
    private EditText edtMessage;
    
    private int mCurrentPage = 0;
    private boolean isNewIntent = false;
    private ChatPagerAdapter mPagerAdapter;

    private FeedUpdateService mFeedService;
    private boolean mBound;

    private ServiceConnection mFeedServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            // We've bound to FeedUpdateService, cast the IBinder and get
            // the FeedUpdateService instance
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

    protected void onCreate(Bundle savedInstanceState) {

        // The intent's member extra is only honoured on a fresh start. On recreation, the page
        // saved in onSaveInstanceState is restored instead.
        if (savedInstanceState == null) {
            isNewIntent = true;
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat);

        mChatWindowPager = (ViewPager) findViewById(R.id.viewpager);
        mMemberTabsPager = (ViewPager) findViewById(R.id.memberTabsPager);
        edtMessage = (EditText) findViewById(R.id.edtChatMessage);

        // Choosing a member tab moves the chat window to the same position. onPageSelected below
        // moves the tabs the other way.
        mMemberTabsPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                mChatWindowPager.setCurrentItem(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // The negative page margin makes neighbouring tabs overlap by half the screen width. For
        // example, a 720 px wide display gives a margin of -360.
        int offsetX = -getWindowManager().getDefaultDisplay().getWidth() / 2;
        mMemberTabsPager.setPageMargin(offsetX);

        AlertUs.getGaTracker().set(Fields.SCREEN_NAME, SCREEN_LABEL);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that getIntent() in onReady reads the new member extra.
        setIntent(intent);
        // Forces onReady to look up the member from this intent rather than keeping the current
        // page.
        isNewIntent = true;
    }

    @Override
    protected void onStart() {
        super.onStart();

        FlurryAgent.logEvent(FlurryEvents.DISPLAY_SCREEN_CHAT);
        AlertUs.getGaTracker().send(MapBuilder.createAppView().build());
    }

    @Override
    protected void onReady() {
        super.onReady();
        Intent feedBind = new Intent(this, FeedUpdateService.class);
        mBound = bindService(feedBind, mFeedServiceConnection, Context.BIND_AUTO_CREATE);

        mPagerAdapter = new ChatPagerAdapter(
                getSupportFragmentManager(), getAlertUs().getFamily());

        mChatWindowPager.setOnPageChangeListener(this);

        mChatWindowPager.setAdapter(mPagerAdapter);

        // tab pager
        List<MemberModel> members = getAlertUs().getFamily()
                .getMembersForFeed(getAlertUs().getMemberID());
        MembersSelectorAdapter mSelectorAdapter = new MembersSelectorAdapter(
                getSupportFragmentManager(), members, mMemberTabsPager);

        mMemberTabsPager.setAdapter(mSelectorAdapter);
        // Keeps one offscreen tab page for every family member, so tab fragments stay alive while
        // swiping.
        mMemberTabsPager.setOffscreenPageLimit(getAlertUs().getFamily()
                .getMembers().size());

        if (isNewIntent) {
            String selectedId = getIntent().getStringExtra(
                    "us.elririo.EXTRA_MEMBER_ID");
            if (selectedId != null) {
                // Starts at 1 because page 0 is the family chat. This matches getMember(position -
                // 1) in ChatPagerAdapter. If no member matches, mCurrentPage keeps its previous
                // value.
                int index = 1; // Family Chat hardcoded
                for (MemberModel member : members) {
                    if (member.getId().contentEquals(selectedId)) {
                        mCurrentPage = index;
                        break;
                    }
                    index++;
                }
            }
        }
        
        // Cleared so that a later onReady keeps the current page instead of re-reading the intent
        // extra.
        isNewIntent = false;
        mChatWindowPager.setCurrentItem(mCurrentPage);

        edtMessage.requestFocus();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        super.onSaveInstanceState(savedInstanceState);

        // The pager is read here because mCurrentPage is not updated when the user swipes.
        mCurrentPage = mChatWindowPager.getCurrentItem();
        Log.d(TAG, "onSaveInstanceState, mCurrentPage = " + mCurrentPage);

        savedInstanceState.putInt(STATE_PAGE, mCurrentPage);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restore UI state from the savedInstanceState.
        // This bundle has also been passed to onCreate.
        Log.d(TAG, "onRestoreInstanceState");
        // Defaults to 0, the family chat, when nothing was saved.
        mCurrentPage = savedInstanceState.getInt(STATE_PAGE, 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                Intentor.showDashboard(this);
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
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
            // Only unbinds after onReady bound it. The service is bound again in onReady.
            unbindService(mFeedServiceConnection);
            mBound = false;
        }
    }

    public void onSend(View v) {
        // An empty message is ignored, so nothing is sent, stored or tracked.
        if (edtMessage.length() != 0) {
            ChatEventModel event = new ChatEventModel(getAlertUs());

            // On the family page the recipient is null.
            event.setRecipient(mPagerAdapter
                    .getMember(mChatWindowPager.getCurrentItem()));
            event.setMessage(edtMessage.getText().toString());

            // The request runs in the background. The feed item below is added and broadcast right
            // away, without waiting for the send to finish.
            new AsyncManager<>(new ChatSender(
                    ChatActivity.this)).execute(event);
            edtMessage.setText("");

            getAlertUs().getFamily().addFeedItem(FeedModel.fromChatEvent(event));
            getAlertUs().broadcast(Broadcaster.FEED_UPDATE);

            // GA
            EasyTracker easyTracker = EasyTracker.getInstance(this);
            // Page 0 is the message to everyone.
            if (mChatWindowPager.getCurrentItem() == 0) {
                easyTracker
                        .send(MapBuilder.createEvent("ui_action",
                                "button_press", "send_chat_mess_to_everyone",
                                null).build());
            } else {
                easyTracker
                        .send(MapBuilder
                                .createEvent("ui_action", "button_press",
                                        "send_chat_mess_to_someone", null)
                                .build());
            }
        }
    }

    class ChatSender extends
            BaseBackgroundController<ChatEventModel, ChatEventModel> {

        public ChatSender(BaseActivity activity) {
            super(activity);
        }

        @Override
        public ChatEventModel doInBackground(ChatEventModel... args)
                throws RequestException {
            API.sendEvent(ChatActivity.this.getAlertUs(), args[0]);
            // Returns the same event so that completion can report who the recipient was.
            return args[0];
        }

        @Override
        public void onBackgroundJobComplete(ChatEventModel chatEvent) {
            Map<String, String> params = AlertUs.getFlurryParams();

            // A recipient type other than CHILD or PARENT leaves this empty.
            String messageTo = "";
            if (chatEvent.getRecipient() == null) {
                messageTo = "Family";
            } else {
                switch (chatEvent.getRecipient().getType()) {
                    case CHILD:
                        messageTo = "Child";
                        break;
                    case PARENT:
                        messageTo = "Parent";
                        break;
                    default:
                        break;
                }
            }

            params.put("MessageTo", messageTo);
            params.put("Send", "OK");
            FlurryAgent.onEvent(FlurryEvents.MESSAGE_DISPLAY, params);
        }

    }

    /**
     * Supplies one chat page per feed member plus the leading family page. getCount() is always
     * the member count + 1.
     */
    class ChatPagerAdapter extends FragmentStatePagerAdapter {
        private List<MemberModel> maMembers;
        private FamilyModel mFamily;

        public ChatPagerAdapter(FragmentManager fm, FamilyModel family) {
            super(fm);
            mFamily = family;
            // The member list is taken once, at construction. It comes from the same call used for
            // the tab pager, so positions in the two pagers line up.
            maMembers = family.getMembersForFeed(getAlertUs()
                    .getMemberID());
        }

        @Override
        public Fragment getItem(int position) {
            Log.d(TAG, String.format("ChatPagerAdapter.getItem(%d)", position));
            if (!isFamilyPage(position)) {
                return ChatFragment.getInstance(getMember(position).getId());
            } else {
                return ChatFragment.getInstance(null);
            }
        }

        @Override
        public int getCount() {
            return maMembers.size() + 1;
        }

        public MemberModel getMember(int position) {
            // Maps a page to its member. Position 0 gives null (the whole family), and position 2
            // gives the member at index 1.
            return position == 0 ? null : maMembers.get(position - 1);
        }

        public boolean isFamilyPage(int position) {
            return position == 0;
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
        Log.d(TAG, "onPageSelected " + position);

        // Keeps the tab strip aligned when the chat window is swiped.
        mMemberTabsPager.setCurrentItem(position, true);
    }
}
