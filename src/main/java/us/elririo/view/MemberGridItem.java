/*
 * Displays one family member as a grid tile with avatar, name and a note line. setModel fills the
 * tile. The note shows either a logged-in label or the member's status, depending on a flag that
 * setShowLoggedState must set before setModel is called.
 */
package us.elririo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import us.elririo.R;
import us.elririo.model.MemberModel;

public class MemberGridItem extends RelativeLayout implements IModelViewItem<MemberModel> {

    private static final String TAG = "AlertUsMemberGridItem";

    private TextView txtName;
    private TextView txtStatus;
    private AUPictureView imgAvatar;
    private boolean mShowLoggedState;

    public MemberGridItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.picture_grid_item, this);

        imgAvatar = (AUPictureView) findViewById(R.id.image);
        txtName = (TextView) findViewById(R.id.txtTitle);
        txtStatus = (TextView) findViewById(R.id.txtNote);

        // Avatars are cropped to fill the inset picture, and members without a usable picture show
        // the member placeholder drawable.
        imgAvatar.getInsetPictureView().setScaleType(ImageView.ScaleType.CENTER_CROP);
        imgAvatar.setNoImageDrawable(R.drawable.ic_avatars_member_152dp);
    }

    @Override
    public void setModel(MemberModel member) {
        txtName.setText(member.getName());

        // A picture object alone is not enough: it must carry a remote URL or a local URI,
        // otherwise the placeholder is shown.
        if (member.getPicture() != null && (member.getPicture().getUrl() != null || member.getPicture().getLocalUri() != null)) {
            imgAvatar.showPicture(member.getPicture());
        } else {
            imgAvatar.showNoImage();
        }

        if (mShowLoggedState) {
            txtStatus.setVisibility(member.isLoggedIn() ? View.VISIBLE : View.INVISIBLE);
            txtStatus.setText(R.string.member_selection_logged_in);
        } else {
            // Parents never show a status line. INVISIBLE rather than GONE keeps the note's space
            // in the layout.
            if (member.getStatus() != null && member.getType() != MemberModel.MemberType.PARENT) {
                txtStatus.setVisibility(View.VISIBLE);
                txtStatus.setText(member.getStatus().getStateName(getContext()));
            } else {
                txtStatus.setVisibility(View.INVISIBLE);
            }
        }
    }

    public void setShowLoggedState(boolean show) {
        mShowLoggedState = show;
    }
}
