/*
 * Shows the protectors, parents or children of the app's family as a grid of member tiles. The
 * grid can end with an add tile, and the protector grid also shows a summary bar with progress.
 * Settings come from factory arguments or from XML attributes. setup then picks the member list,
 * installs a fresh MembersGridAdapter and saves the family as JSON in preferences. setup runs on
 * each resume and on each family update broadcast, whose receiver is registered when the view is
 * created and removed on detach. Taps are passed to the hosting activity through OnMemberSelected.
 */
package us.elririo.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import org.json.JSONException;

import us.elririo.AlertUs;
import us.elririo.R;
import us.elririo.model.FamilyModel;
import us.elririo.model.MemberModel;
import us.elririo.model.MemberModel.MemberType;
import us.elririo.system.Broadcaster;
import us.elririo.system.Preferences;

/**
 * A fragment representing a list of Items.
 * <p />
 * <p />
 * Activities containing this fragment MUST implement the {@link us.elririo.view.MemberGridFragment.OnMemberSelected}
 * interface.
 * <p/>
 */
public class MemberGridFragment extends Fragment implements OnItemClickListener {

    private static final String TAG = "AlertUsMemberGridFragment";

    private GridView grdMembers;

    /**
     * Chooses which family list the grid shows. It is set from arguments in onCreate or from XML
     * in onInflate, and read by setup and by the adapter's add tile.
     */
    private MemberType mMemberType;
    /**
     * When true, the adapter appends one extra add tile after the members.
     */
    private boolean mEditable;
    /**
     * Passed to each new MemberGridItem so its note line shows logged-in state instead of member
     * status.
     */
    private boolean mShowLoggedState;

    /**
     * The protector summary bar, made visible only when the grid shows protectors.
     */
    private View fraProtectorsBar;
    private TextView txtProtectorsBar;
    private ProgressBar prbProtectorsBar;

    /**
     * Rebuilds the grid on a family update broadcast. The activity check skips the rebuild when
     * the fragment is no longer attached, since setup needs getActivity for the adapter and for
     * preferences.
     */
    private BroadcastReceiver mFamilyUpdate = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            Activity activity = getActivity();
            if (activity != null) {
                AlertUs app = (AlertUs) activity.getApplication();
                setup(app.getFamily());
            }
        }
    };

    /**
     * Bundle keys shared by getInstance, which writes them, and onCreate, which reads them back.
     */
    private static final String ARG_TYPE = "TYPE";
    private static final String ARG_EDITABLE = "EDITABLE";
    private static final String ARG_LOGGED_STATE = "LOGGED_STATE";

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment MemberGridFragment.
     */
    public static MemberGridFragment getInstance(MemberType memberType, boolean editable, boolean showLoggedInState) {
        MemberGridFragment fr = new MemberGridFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_TYPE, memberType);
        args.putBoolean(ARG_EDITABLE, editable);
        args.putBoolean(ARG_LOGGED_STATE, showLoggedInState);
        fr.setArguments(args);
        return fr;
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public MemberGridFragment() {
    }

    /**
     * Unregisters the family receiver registered in onCreateView, so broadcasts stop reaching a
     * detached fragment.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        AlertUs app = AlertUs.getInstance();
        app.unregisterLocalReceiver(mFamilyUpdate);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are absent when the fragment comes from layout XML. The fields then keep the
        // values set by onInflate, which runs before onCreate.
        if (getArguments() != null) {
            mMemberType = (MemberType) getArguments().getSerializable(ARG_TYPE);
            mEditable = getArguments().getBoolean(ARG_EDITABLE);
            mShowLoggedState = getArguments().getBoolean(ARG_LOGGED_STATE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.members_grid, null);

        grdMembers = (GridView) root.findViewById(R.id.gridMembers);

        fraProtectorsBar = root.findViewById(R.id.fraProtectors);
        txtProtectorsBar = (TextView) root.findViewById(R.id.txtProtectorsSummary);
        prbProtectorsBar = (ProgressBar) root.findViewById(R.id.prbProtectors);

        // Set OnItemClickListener so we can be notified on item clicks
        grdMembers.setOnItemClickListener(this);

        // From here on every family update broadcast calls setup, so the views looked up above
        // must already be assigned.
        AlertUs app = AlertUs.getInstance();
        app.registerLocalReceiver(mFamilyUpdate, Broadcaster.FAMILY_UPDATE);

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the grid each time the fragment resumes. With no family loaded yet, the grid
        // is left as it was.
        FamilyModel f = AlertUs.getInstance().getFamily();
        if (f != null) {
            setup(f);
        }
    }

    /**
     * For fragments declared in layout XML. mShowLoggedState is not read here and stays false.
     */
    @Override
    public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(activity, attrs, savedInstanceState);

        TypedArray a = activity.obtainStyledAttributes(attrs, R.styleable.MemberGrid);
        // The attribute is an index into MemberType's constants; when it is missing, 0 picks the
        // first constant.
        mMemberType = MemberType.values()[a.getInt(R.styleable.MemberGrid_memberType, 0)];
        mEditable = a.getBoolean(R.styleable.MemberGrid_editable, false);
        a.recycle();
    }

    public MemberType getMemberType() {
        return mMemberType;
    }

    public void setup(FamilyModel family) {
        switch (mMemberType) {
            case PROTECTOR:
                List<MemberModel> protectors = family.getProtectors();
                setMemberList(protectors);
                fraProtectorsBar.setVisibility(View.VISIBLE);
                txtProtectorsBar.setText(getString(R.string.family_management_protectors_bar,
                        AlertUs.getInstance().getMinimalProtectorsCount()));
                // Progress counts down as protectors are added. With a bar maximum of 5 and 2
                // protectors, progress is 3; ProgressBar clamps a negative result to 0.
                prbProtectorsBar.setProgress(prbProtectorsBar.getMax() - protectors.size());
                break;
            case PARENT:
                setMemberList(family.getParents());
                fraProtectorsBar.setVisibility(View.GONE);
                break;
            case CHILD:
                setMemberList(family.getChildren());
                fraProtectorsBar.setVisibility(View.GONE);
                break;
            // Any other member type leaves the adapter and the summary bar unchanged.
            default:
                break;
        }
        // After every refresh the app's current family, not the family argument, is saved as JSON
        // under SIGNUPFAMILY. A serialization failure is only logged, and the grid stays updated.
        try {
            Preferences.write(getActivity(), Preferences.SIGNUPFAMILY,
                    AlertUs.getInstance().getFamily().getJSONofFamily());
        } catch (JSONException e) {
            Log.w(TAG, e);
        }
    }

    public void setMemberList(List<MemberModel> members) {
        // A new adapter is built on each call, replacing any earlier adapter and its list.
        grdMembers.setAdapter(new MembersGridAdapter(getActivity(), members));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Notify the active callbacks interface (the activity, if the
        // fragment is attached to one) that an item has been selected.
        MembersGridAdapter adapter = (MembersGridAdapter) grdMembers.getAdapter();
        ((OnMemberSelected) getActivity()).onMemberSelected(adapter.getItem(position), this);
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     * <p>
     * See the Android Training lesson <a href=
     * "http://developer.android.com/training/basics/fragments/communicating.html"
     * >Communicating with Other Fragments</a> for more information.
     */
    public interface OnMemberSelected {
        /**
         * Called when member is selected in current fragment.
         *
         * @param member
         */
        public void onMemberSelected(MemberModel member, MemberGridFragment sender);
    }

    /**
     * Adapter over a member list that, when mEditable is set, treats the last position as an add
     * tile in getCount, getItem and getItemViewType. With 3 members and editing on, getCount is 4
     * and position 3 is the add tile.
     */
    public class MembersGridAdapter extends ArrayAdapter<MemberModel> {

        private static final int TYPE_MEMBER = 0;
        private static final int TYPE_PLUS = 1;

        public MembersGridAdapter(Context context, List<MemberModel> objects) {
            // No layout resource is given because getView builds every view itself.
            super(context, 0, 0, objects);
        }

        @Override
        public MemberModel getItem(int position) {
            if (mEditable && position == getCount() - 1) {
                return null; // View will be with plus
            }
            return super.getItem(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int viewType = getItemViewType(position);
            switch (viewType) {
                case TYPE_MEMBER:
                    // Recycled views for this type come only from the member pool, because
                    // getViewTypeCount keeps the two types apart, so the cast holds. The
                    // logged-state flag is set once, when the item is created.
                    MemberGridItem item = (MemberGridItem) convertView;
                    if (convertView == null) {
                        item = new MemberGridItem(getContext(), null);
                        item.setShowLoggedState(mShowLoggedState);
                    }
                    item.setModel(getItem(position));
                    return item;
                case TYPE_PLUS:
                    if (convertView == null) {
                        // The add tile is inflated once per recycled view. Only the protector grid
                        // changes its title; other types keep the layout's text.
                        convertView = View.inflate(getContext(), R.layout.members_grid_item_plus, null);
                        switch (mMemberType) {
                            case PROTECTOR:
                                TextView txtAddTitle = (TextView) convertView.findViewById(R.id.txtAddTitle);
                                txtAddTitle.setText(R.string.add_protector);
                                break;
                            default:
                                break;
                        }
                    }
                    return convertView;
                default:
                    return null;
            }
        }

        protected MemberGridItem createItem(int position) {
            return new MemberGridItem(getContext(), null);
        }

        @Override
        public int getItemViewType(int position) {
            if (mEditable && position == getCount() - 1) {
                return TYPE_PLUS; // View will be with plus
            }
            return TYPE_MEMBER;
        }

        @Override
        public int getViewTypeCount() {
            // Two view types when editing, so member and add views are recycled separately; one
            // otherwise.
            return (mEditable ? 1 : 0) + 1;
        }

        @Override
        public int getCount() {
            return super.getCount() + (mEditable ? 1 : 0);
        }
    }
}
