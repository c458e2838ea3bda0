/*
 * Shows a single member using the member_item layout. setModel writes only the member's name, so
 * the avatar keeps whatever the layout gives it.
 */
package us.elririo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import us.elririo.R;
import us.elririo.model.MemberModel;

public class MemberItem extends LinearLayout implements IModelViewItem<MemberModel> {

    private static final String TAG = "AlertUsMemberItem";

    private ImageView imgAvatar;
    private TextView txtName;

    /**
     * Inflates its own content into this view, so it can be built from code or from layout XML.
     */
    public MemberItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.member_item, this);

        imgAvatar = (ImageView) findViewById(R.id.imgAvatar);
        txtName = (TextView) findViewById(R.id.txtMemberName);
    }

    @Override
    public void setModel(MemberModel member) {
        txtName.setText(member.getName());
    }
}
