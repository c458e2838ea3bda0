/*
 * Base for fragments that show one family member, identified by the member id passed in the
 * arguments. On each resume it reads the family from the application, looks up the member and
 * calls the subclass hook onMemberUpdated. While resumed it also listens for family-update
 * broadcasts and repeats that lookup. setMember keeps the previous member when it is given null,
 * but it still runs the hook.
 */
package us.elririo.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import us.elririo.AlertUs;
import us.elririo.model.FamilyModel;
import us.elririo.model.MemberModel;
import us.elririo.system.Broadcaster;

public abstract class AbsMemberFragment extends Fragment {
    private static final String TAG = "AlertUsAbsMemberFragment";
    protected static final String ARG_MEMBER_ID = "member_id";

    protected String mMemberId;

    protected MemberModel mMember;
    protected AlertUs mApp;

    protected FamilyModel mFamily;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApp = (AlertUs)getActivity().getApplication();
        if (getArguments() != null) {
            // The id stays null if no arguments were set, as when the fragment is built without
            // getInstance.
            mMemberId = getArguments().getString(ARG_MEMBER_ID);
        }
    }

    public void setMember(MemberModel member) {
        if (member != null)
            mMember = member;
        else
            Log.w(TAG, "Member is null");
        
        onMemberUpdated();
    }

    public MemberModel getMember() {
        return mMember;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so family updates arrive only while the
        // fragment is resumed.
        mApp.registerLocalReceiver(mFamilyUpdated, Broadcaster.FAMILY_UPDATE);
        mFamily = mApp.getFamily();
        if (mFamily != null)
            setMember (mFamily.getMember(mMemberId));
        else
            Log.w(TAG, "Family is null");
    }

    @Override
    public void onPause() {
        super.onPause();
        mApp.unregisterLocalReceiver(mFamilyUpdated);
    }

    private BroadcastReceiver mFamilyUpdated = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mFamily = mApp.getFamily();
            setMember (mFamily.getMember(mMemberId));
        }
    };

    protected abstract void onMemberUpdated();
}
