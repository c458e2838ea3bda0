/*
 * Shows a name and an avatar in one gallery tile, filled either from a member and its picture or
 * from a family with a fixed family drawable. The constructor inflates the layout into this view
 * and looks up both child views, which the two setters then write to.
 */
package us.elririo.view;

import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import us.elririo.R;
import us.elririo.model.FamilyModel;
import us.elririo.model.MemberModel;

public class MemberGalleryItem extends LinearLayout {
    private static final String TAG = "AlertUsMemberGalleryItem";
    private TextView txtName;
    private AUPictureView imgAvatar;

    public MemberGalleryItem(LayoutInflater inflater, AttributeSet attrs) {
        super(inflater.getContext(), attrs);

        inflater.inflate(R.layout.member_gallery_item, this);
        txtName = (TextView) findViewById(R.id.txtMemberName);
        imgAvatar = (AUPictureView) findViewById(R.id.imgAvatar);
    }

    /**
     * Expects a non-null member; a null is logged, then throws at member.getName().
     */
    public void setMember(MemberModel member) {
        if (member == null) {
            Log.wtf(TAG, "Member is null??? WTF");
        }
        txtName.setText(member.getName());
        imgAvatar.showPicture(member.getPicture());
    }

    /**
     * The avatar always shows the family icon drawable, whatever the family; only the name comes
     * from the model.
     */
    public void setFamily(FamilyModel family) {
        txtName.setText(family.getName());
        imgAvatar.showDrawable(R.drawable.ic_avatars_family_40dp);
    }
}
