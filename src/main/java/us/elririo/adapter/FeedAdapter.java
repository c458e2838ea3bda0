/*
 * Shows feed events as list rows followed by one extra row for loading more. getCount adds one to
 * the list size and getItem returns null for that last position. getItemViewType turns a null item
 * into TYPE_LOAD_MORE and maps any other item's event type to a row kind through a shared table,
 * falling back to TYPE_DEFAULT. getView builds the matching view only when none is recycled, then
 * either refreshes the load-more row or passes the event and the member's alert state to the item
 * view.
 */
package us.elririo.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.HashMap;
import java.util.List;

import us.elririo.model.FeedModel;
import us.elririo.model.MemberModel;
import us.elririo.view.feed.FeedChatItemView;
import us.elririo.view.feed.FeedIconItemView;
import us.elririo.view.feed.FeedItemView;
import us.elririo.view.feed.FeedLoadMoreItemView;
import us.elririo.view.feed.FeedZoneItemView;

public class FeedAdapter extends ArrayAdapter<FeedModel>{
	
	//Tag
	private static final String TAG = "AlertUsFeedAdapter";
	
	/**The view type definitions.**/
	private static final int TYPE_DEFAULT = 0;
	private static final int TYPE_ICON = 1;
	private static final int TYPE_ZONE = 2;
	private static final int TYPE_CHAT = 3;
	private static final int TYPE_LOAD_MORE = 4;
	
	/**
	 * This must stay above the largest TYPE_ value, because the list uses the type numbers 0 to 4
	 * as slots for recycled views.
	 */
	private static final int VIEW_TYPE_COUNT = 5;
	
	/**
	 * The table is static and shared by every instance, so each constructor writes the same
	 * entries into it again.
	 */
	private static final HashMap<Integer,Integer> mViewTypeMap = new HashMap<Integer, Integer>();
	
	private MemberModel mMember;
	
	public FeedAdapter(Context context, List<FeedModel> objects, MemberModel member) {
		super(context, 0, objects);
	
		// Alert starts and zone entries use the zone row, zone exits use the default row, chat
		// messages use the chat row, and the other listed events use the icon row.
		mViewTypeMap.put(FeedModel.FeedEventType.ALERT_START, TYPE_ZONE);
		mViewTypeMap.put(FeedModel.FeedEventType.ALERT_STOP, TYPE_ICON);
		mViewTypeMap.put(FeedModel.FeedEventType.MEMBER_LOGIN, TYPE_ICON);
		mViewTypeMap.put(FeedModel.FeedEventType.MEMBER_LOGOUT, TYPE_ICON);
		mViewTypeMap.put(FeedModel.FeedEventType.ZONE_ENTER, TYPE_ZONE);
		mViewTypeMap.put(FeedModel.FeedEventType.ZONE_EXIT, TYPE_DEFAULT);
		mViewTypeMap.put(FeedModel.FeedEventType.CHAT_MESSAGE, TYPE_CHAT);
		mViewTypeMap.put(FeedModel.FeedEventType.BATTERY_DEAD, TYPE_ICON);
		mViewTypeMap.put(FeedModel.FeedEventType.BATTERY_UNDER_15, TYPE_ICON);
		mViewTypeMap.put(FeedModel.FeedEventType.BATTERY_UNDER_10, TYPE_ICON);
		mViewTypeMap.put(FeedModel.FeedEventType.BATTERY_UNDER_5, TYPE_ICON);
		mViewTypeMap.put(FeedModel.FeedEventType.PARENT_OR_CHILD_ADDED, TYPE_ICON);
		mViewTypeMap.put(FeedModel.FeedEventType.PROTECTOR_ADDED, TYPE_ICON);
		mViewTypeMap.put(FeedModel.FeedEventType.MEMBER_REMOVED, TYPE_ICON);
		mViewTypeMap.put(FeedModel.FeedEventType.PROTECTOR_REMOVED, TYPE_ICON);
		mViewTypeMap.put(FeedModel.FeedEventType.CHILD_UNREACHABLE, TYPE_ICON);
		mViewTypeMap.put(FeedModel.FeedEventType.CHILD_REACHABLE, TYPE_ICON);
		mViewTypeMap.put(FeedModel.FeedEventType.BATTERY_CHARGING, TYPE_ICON);
	
		mMember = member;
	}
	
	/**
	 * With three feed items the count is 4, and position 3 becomes the load-more row.
	 */
	@Override
	public int getCount() {
		/**
		 * Make sure we add one.
		 */
		return super.getCount() + 1;
	}

	/**
	 * getCount()-1 equals the real list size, so the extra position returns null instead of
	 * reading past the list.
	 */
	@Override
	public FeedModel getItem(int position) {
		/**
		 * Lets make sure the position is not the size of our list. If it is, it is for
		 * loading more.
		 */
		return position == getCount()-1 ? null : super.getItem(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int viewType = getItemViewType(position);
		if(convertView == null){
			switch(viewType){
			case TYPE_DEFAULT:
				convertView = new FeedItemView(getContext(),null);
				break;
			case TYPE_ICON:
				convertView = new FeedIconItemView(getContext(),null);
				break;
			case TYPE_ZONE:
				convertView = new FeedZoneItemView(getContext(),null);
				break;
			case TYPE_CHAT:
				convertView = new FeedChatItemView(getContext(), null);
				break;
			case TYPE_LOAD_MORE:
				convertView = new FeedLoadMoreItemView(getContext(), null);
				break;
			}
		}
		
		// Every type other than load-more is cast to FeedItemView. The alert flag is false when no
		// member was given.
		if(viewType == TYPE_LOAD_MORE){
			((FeedLoadMoreItemView)convertView).refresh();
		}else{
			((FeedItemView)convertView).setModel(getItem(position), mMember != null && mMember.isInAlert());
		}
		
		
		return convertView;
	}

	@Override
	public int getItemViewType(int position) {
		FeedModel feedItem = getItem(position);
		// A null item can only be the trailing row, so it gets TYPE_LOAD_MORE. An event type
		// missing from the table gets TYPE_DEFAULT.
		return feedItem != null ? mViewTypeMap.containsKey(feedItem.getType())?mViewTypeMap.get(feedItem.getType()):TYPE_DEFAULT : TYPE_LOAD_MORE;
	}

	@Override
	public int getViewTypeCount() {
		return VIEW_TYPE_COUNT;
	}
	

}
