/*
 * Feed row for a chat event, showing sender and recipient avatars and a header that names both. It
 * reuses FeedItemView's title, timestamp and path binding, and it looks up its own views after the
 * parent has inflated the layout.
 */
package us.elririo.view.feed;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import us.elririo.AlertUs;
import us.elririo.R;
import us.elririo.model.FamilyModel;
import us.elririo.model.FeedModel;
import us.elririo.model.MemberModel;
import us.elririo.view.AUPictureView;

public class FeedChatItemView extends FeedItemView {

	private static final String TAG = "AlertUsFeedItemView";
	private TextView txtHeader;
	private AUPictureView picFromAvatar;
	private AUPictureView picToAvatar;
	
	public FeedChatItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.feed_item_chat_minHeight));
		picFromAvatar = (AUPictureView) findViewById(R.id.imgFromAvatar);
		picToAvatar = (AUPictureView) findViewById(R.id.imgToAvatar);
		txtHeader = (TextView) findViewById(R.id.txtHeader);
	}

	@Override
	public void setModel(FeedModel feedItem, boolean isInAlert) {
		super.setModel(feedItem, isInAlert);
		
		FamilyModel f = AlertUs.getInstance().getFamily();
		// Either id may not match a family member; the lookup then returns null and the fallbacks
		// below apply.
		MemberModel from = f.getMember(feedItem.getFrom());
		MemberModel to = f.getMember(feedItem.getTo());
		
		setPicture(picFromAvatar, from);
		setPicture(picToAvatar, to);
		
		// An unknown sender shows as "??", while an unknown recipient falls back to the family's
		// own name.
		txtHeader.setText(getContext().getString(R.string.feed_chat_header, 
				from == null ? "??" : from.getName(), 
				to == null ? f.getName() : to.getName()));
	}
	
	private void setPicture(AUPictureView pic, MemberModel member) {
		
		if (member != null) {
			pic.showPicture(member.getPicture());
		}
		else {
			// A member not found in the family gets the generic family avatar instead of a
			// picture.
			pic.showDrawable(R.drawable.ic_avatars_family_40dp);
		}
	}

	@Override
	protected int getLayout() {
		return R.layout.feed_item_chat;
	}

}
