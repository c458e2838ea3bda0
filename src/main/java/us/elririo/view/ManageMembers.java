/*
 * Lists a family's members in three labeled sections (children, parents and protectors) inside one
 * list. The constructor creates the composite adapter and inflates the layout into this view.
 * setFamily then refills that adapter with a header TextView followed by a MemberManagementAdapter
 * for each group, and attaches it to lstContent.
 */
package us.elririo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wildfuse.wilda.adapters.IngeniousAdapter;

import us.elririo.R;
import us.elririo.adapter.MemberManagementAdapter;
import us.elririo.model.FamilyModel;

public class ManageMembers extends RelativeLayout implements View.OnClickListener {
    private static final String TAG = "AlertUsManageMembers";
    private ListView lstContent;
    /**
     * Composite adapter that receives both header views and child adapters through add.
     */
    private IngeniousAdapter mAdapter;
    private FamilyModel mFamily;

    public ManageMembers(Context context, AttributeSet attrs) {
        super(context, attrs);
        mAdapter = new IngeniousAdapter();
        View.inflate(context, R.layout.manage_members, this);
    }

    public void setFamily(FamilyModel f) {
        mFamily = f;

        // Clearing first keeps a repeated setFamily call from appending a second set of sections
        // after the first.
        mAdapter.clear();

        TextView header = new TextView(getContext());
        header.setText("Children");

        mAdapter.add(header);
        mAdapter.add(new MemberManagementAdapter(getContext(), f.getChildren()));

        header = new TextView(getContext());
        header.setText("Parents");

        mAdapter.add(header);
        mAdapter.add(new MemberManagementAdapter(getContext(), f.getParents()));

        header = new TextView(getContext());
        header.setText("Protectors");

        mAdapter.add(header);
        mAdapter.add(new MemberManagementAdapter(getContext(), f.getProtectors()));

        lstContent.setAdapter(mAdapter);
    }

    @Override
    public void onClick(View v) {

    }
}
