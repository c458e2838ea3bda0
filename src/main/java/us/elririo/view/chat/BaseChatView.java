/*
 * Renders one chat message bubble. The constructor inflates the layout chosen by the subclass and
 * caches its message, timestamp and avatar views, and setData then fills them from a feed entry.
 * The sender's avatar is looked up in the current family's member list, and a sender not found
 * there gets the no-image placeholder.
 */
package us.elririo.view.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import us.elririo.AlertUs;
import us.elririo.R;
import us.elririo.model.FeedModel;
import us.elririo.model.MemberModel;
import us.elririo.system.Utils;
import us.elririo.view.AUPictureView;

public abstract class BaseChatView extends RelativeLayout {

	@SuppressWarnings("unused")
	private static final String TAG = "AlertUsBaseChatView";
	private TextView txtTitle;
	private TextView txtTimestamp;
	private AUPictureView picAvatar;

	public BaseChatView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// getLayoutResId runs here, before the subclass constructor body, so overrides must return
		// a constant and not read subclass fields.
		View.inflate(context, getLayoutResId(), this);
		
		txtTitle = (TextView) findViewById(R.id.txtMessage);
		txtTimestamp = (TextView) findViewById(R.id.txtTimestamp);
		picAvatar = (AUPictureView) findViewById(R.id.picAvatar);
	}
	
	protected abstract int getLayoutResId();
	
	public void setData(FeedModel message) {
		txtTitle.setText(message.getMessage());
		txtTimestamp.setText(Utils.getTimeDelta(message.getTimestamp()));

		MemberModel member = AlertUs.getInstance().getFamily().getMember(message.getFrom());
		if (member == null) {
			picAvatar.showNoImage();
		}
		else {
			picAvatar.showPicture(member.getPicture());
		}
	}
}
