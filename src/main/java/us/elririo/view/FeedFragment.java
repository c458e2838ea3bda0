/*
 * Shows a member's status box and event feed. Like the chat page, it refills one ArrayList in
 * place through the family on each member or feed update and keeps the adapter built the first
 * time. When the app's user is a parent, the status box shows the member's state name and icon,
 * the battery charge or level with a matching icon, and the time since the last update. Battery
 * and time are hidden for a member who is not monitored, the stop button appears only during an
 * active alert, and the box is hidden when the viewed member is a parent.
 */
package us.elririo.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import us.elririo.AlertUs;
import us.elririo.R;
import us.elririo.adapter.FeedAdapter;
import us.elririo.model.FeedModel;
import us.elririo.model.MemberModel;
import us.elririo.model.MemberStatusModel;
import us.elririo.model.event.BaseEventModel;
import us.elririo.system.Broadcaster;
import us.elririo.system.Utils;

public class FeedFragment extends AbsMemberFragment {
    private static final String TAG = "AlertUsFeedFragment";
    private View vwMemberStatus;
    private TextView txtStatus;
    private TextView txtBatteryLevel;
    private TextView txtLastUpdate;
    private View btnStopAlert;
    private ListView lstFeed;
    /**
     * Filled in place by refreshFeedList and shared with the adapter, and never reassigned, so the
     * adapter keeps seeing current data.
     */
    private List<FeedModel> maFeed = new ArrayList<FeedModel>();

    public static FeedFragment getInstance(String mid) {
        FeedFragment f = new FeedFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MEMBER_ID, mid);
        f.setArguments(args);
        return f;
    }

    /**
     * The empty public constructor lets the system recreate the fragment, and getInstance passes
     * the member id through arguments, which survive recreation.
     */
    public FeedFragment() {
    }

    @Override
    public void onPause() {
        super.onPause();
        mApp.unregisterLocalReceiver(mFeedUpdated);
    }

    @Override
    public void onResume() {
        super.onResume();
        mApp.registerLocalReceiver(mFeedUpdated, Broadcaster.FEED_UPDATE);
    }

    private BroadcastReceiver mFeedUpdated = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A feed broadcast redraws the whole page, status box included.
            onMemberUpdated();
        }
    };

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d(TAG, "onSaveInstanceState");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.feed, container, false);
        txtBatteryLevel = (TextView) v.findViewById(R.id.txtBatteryLevel);
        txtLastUpdate = (TextView) v.findViewById(R.id.txtLastUpdate);
        txtStatus = (TextView) v.findViewById(R.id.txtStatus);
        lstFeed = (ListView) v.findViewById(R.id.lstFeed);
        vwMemberStatus = v.findViewById(R.id.llMemberStatus);
        btnStopAlert = v.findViewById(R.id.btnStopAlert);

        return v;
    }

    @Override
    protected void onMemberUpdated() {
        // setMember is public and can run while the fragment is detached; getString and
        // getActivity need an attached fragment. Before the family is loaded there is nothing to
        // show; the family-update broadcast that brings it redraws the page.
        if (!isAdded() || mFamily == null)
            return;

        // The status box is updated only when the app's own user is a parent; otherwise only the
        // feed list below is refreshed.
        if ((mMemberId != null) && (mMember != null) && (AlertUs.getInstance().getMemberType() == MemberModel.MemberType.PARENT)) {

            Log.d(TAG,  String.format("[%s] onUpdate", mMember.getName()));
            if (AlertUs.getInstance().getMemberType() == MemberModel.MemberType.PARENT) {
                MemberStatusModel status = mMember.getStatus();
                if (status != null) {
                    // NOT_MONITORED hides battery and time, but the state name and icon below are
                    // still set.
                    if (status.getState() == MemberModel.MemberState.NOT_MONITORED) {
                        // Don't show ANY status information
                        txtBatteryLevel.setVisibility(View.GONE);
                        txtLastUpdate.setVisibility(View.GONE);
                    } else {
                        txtBatteryLevel.setVisibility(View.VISIBLE);
                        txtLastUpdate.setVisibility(View.VISIBLE);
                        // Show Various Details about the monitored state
                        if (status.getBatteryStatus() == BaseEventModel.BatteryStatus.CHARGING) {
                            txtBatteryLevel.setText("Charging...");
                            txtBatteryLevel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_statusbox_battery_charging , 0, 0, 0);
                        } else {
                            // Shows the level as reported with a less-than sign, so a level of 40
                            // reads as "< 40%".
                            txtBatteryLevel.setText(String.format("< %s%%", mMember.getStatus().getBatteryLevel()));

                            // Pick the battery icon by level
                            int batteryLevel = mMember.getStatus().getBatteryLevelInt();
                            // The thresholds are strict. Levels of 76 and above get battery100, 51
                            // to 75 get battery75, 26 to 50 get battery50, 1 to 25 get battery25,
                            // and 0 or below get the empty icon, so a level of exactly 50 gets
                            // battery50.
                            if (batteryLevel > 75) {
                                txtBatteryLevel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_statusbox_battery100, 0, 0, 0);
                            } else if (batteryLevel > 50) {
                                txtBatteryLevel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_statusbox_battery75, 0, 0, 0);
                            } else if (batteryLevel > 25) {
                                txtBatteryLevel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_statusbox_battery50, 0, 0, 0);
                            } else if (batteryLevel > 0){
                                txtBatteryLevel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_statusbox_battery25, 0, 0, 0);
                            } else {
                                txtBatteryLevel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_statusbox_battery_empty, 0, 0, 0);
                            }
                        }

                        // Without a timestamp the text is cleared, so a previous member's time
                        // does not stay on screen.
                        if (mMember.getStatus().getTimestamp() != null) {
                            txtLastUpdate.setText(getString(R.string.status_timestamp,
                                    Utils.getTimeDelta(mMember.getStatus().getTimestamp())));
                        } else {
                            txtLastUpdate.setText("");
                        }
                    }
                    // The state name and icon are set for every status, monitored or not.
                    txtStatus.setText(mMember.getStatus().getStateName(getActivity()));
                    txtStatus.setCompoundDrawablesWithIntrinsicBounds(mMember.getStatus().getStateIcon(), 0, 0, 0);

                    // The stop button is only shown if in alert
                    if (status.getState() == MemberModel.MemberState.ALERT_ACTIVE)
                        btnStopAlert.setVisibility(View.VISIBLE);
                    else
                        btnStopAlert.setVisibility(View.GONE);

                }

                // Status details are hidden for parent members
                vwMemberStatus.setVisibility((mMember.getType() != MemberModel.MemberType.PARENT) ? View.VISIBLE : View.GONE);
            }
        }

        // The feed list is refreshed whatever the viewer's type, even when the status box was
        // skipped above.
        mFamily.refreshFeedList(maFeed, mMemberId);

        if (lstFeed.getAdapter() == null) {
            Log.d(TAG, "creating new Adapter");
            // The adapter gets the member held when it is first built, and later calls do not pass
            // a new member to it.
            lstFeed.setAdapter(new FeedAdapter(getActivity(), maFeed, mMember));
        }
        lstFeed.invalidateViews();
    }
}
