/*
 * Shows chat messages as rows, using a sent-style view for messages whose sender is the current
 * member and a received-style view for all others. getView asks getItemViewType for the row's
 * kind, builds a view only when the list offers none to recycle, and then fills it through
 * BaseChatView.setData. Because getViewTypeCount reports two kinds, the list only hands back a
 * recycled view of the same kind.
 */
package us.elririo.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

import us.elririo.AlertUs;
import us.elririo.model.FeedModel;
import us.elririo.view.chat.BaseChatView;
import us.elririo.view.chat.ChatReceivedView;
import us.elririo.view.chat.ChatSendView;

public class ChatAdapter extends ArrayAdapter<FeedModel>{
	
	//Tag
	private static final String TAG = "AlertUsFeedAdapter";
	
	private static final int TYPE_RECEIVED = 0;
	private static final int TYPE_SEND = 1;
	
	public ChatAdapter(Context context, List<FeedModel> objects) {
		super(context, 0, objects);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// A recycled convertView already has this row's kind, so only a new view needs the switch
		// on type.
		if(convertView == null){
			switch(getItemViewType(position)){
				case TYPE_RECEIVED:
					convertView = new ChatReceivedView(getContext(),null);
					break;
					
				case TYPE_SEND:
					convertView = new ChatSendView(getContext(), null);
					break;
			}
			
		}
		((BaseChatView)convertView).setData(getItem(position));
		return convertView;
	}

	@Override
	public int getItemViewType(int position) {
		
		// A message is TYPE_SEND when its from value matches the current member ID by content; for
		// example, an ID of "a" and a from of "a" gives TYPE_SEND.
		if(AlertUs.getInstance().getMemberID().contentEquals(getItem(position).getFrom())){
			return TYPE_SEND;
		}
		return TYPE_RECEIVED;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

}
