/*
 * Builds a framed picture view that serves as a member's marker on a map.
 */
package us.elririo.view;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import us.elririo.R;
import us.elririo.model.MemberModel;

public class MemberPictureMapMarker extends FrameLayout {

	private static final String TAG = "AlertUsMemberPictureMapMarker";

	private AUPictureView imgPicture;
	private View mView;

	public MemberPictureMapMarker(Context context, MemberModel member) {
		super(context, null);

        setBackgroundResource(R.drawable.bg_dashboard_map_marker_picture_frame);

		mView = inflate(context, R.layout.map_picture_overlay, this);
		imgPicture = (AUPictureView) mView.findViewById(R.id.imgAvatar);
		// The picture view is handed to the member's picture object. Without a picture, it keeps
		// the layout's default content.
		if (member.getPicture() != null) {
			member.getPicture().addPictureView(imgPicture);
		}
	}
}
