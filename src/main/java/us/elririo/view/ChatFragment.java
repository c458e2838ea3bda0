/*
 * Shows the chat messages for one member in a list. The backing ArrayList is created once and
 * refilled in place by the family on each member or feed update. Because of that, the adapter
 * built on the first update keeps seeing current data and only its views need invalidating.
 * Feed-update broadcasts are received only between onResume and onPause.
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

import java.util.ArrayList;
import java.util.List;

import us.elririo.R;
import us.elririo.adapter.ChatAdapter;
import us.elririo.model.FeedModel;
import us.elririo.system.Broadcaster;

public class ChatFragment extends AbsMemberFragment {
    private static final String TAG = "AlertUsFeedFragment";
    private ListView lstChat;
    /**
     * Shared with the adapter and refilled rather than reassigned, so the adapter's reference
     * stays valid.
     */
    private List<FeedModel> maChat = new ArrayList<FeedModel>();

    public static ChatFragment getInstance(String mid) {
        ChatFragment f = new ChatFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MEMBER_ID, mid);
        f.setArguments(args);
        return f;
    }

    /**
     * The empty public constructor lets the system recreate the fragment, and getInstance passes
     * the member id through arguments, which survive recreation.
     */
    public ChatFragment() {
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
            // A feed change redraws the list the same way a member change does.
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

        View v = inflater.inflate(R.layout.chat_fr, container, false);
        lstChat = (ListView) v.findViewById(R.id.lstChat);

        return v;
    }

    @Override
    protected void onMemberUpdated() {
        // Before the family is loaded there is nothing to list; the family-update broadcast that
        // brings it redraws the list.
        if (mFamily == null)
            return;

        mFamily.refreshChatList(maChat, mMemberId);
        Log.d(TAG, "chat messages: " + maChat.size());

        // The adapter is created once and reused, and later updates only invalidate its views.
        if (lstChat.getAdapter() == null) {
            Log.d(TAG, "creating new Adapter");
            lstChat.setAdapter(new ChatAdapter(getActivity(), maChat));
        }
        lstChat.invalidateViews();
    }
}
