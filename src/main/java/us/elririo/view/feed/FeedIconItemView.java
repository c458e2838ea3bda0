/*
 * Feed row that adds an event-type icon to the default feed row. setModel first lets FeedItemView
 * bind the title, time and path, then picks an icon for the event type. During an alert it swaps
 * that icon for its alert variant, which is found by resource name.
 */
package us.elririo.view.feed;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import us.elririo.R;
import us.elririo.model.FeedModel;

public class FeedIconItemView extends FeedItemView {

	private static final String TAG = "AlertUsFeedItemView";
	private ImageView imgIcon;
	
	public FeedIconItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		imgIcon = (ImageView) findViewById(R.id.imgIcon);
	}

	@Override
	public void setModel(FeedModel feedItem, boolean isInAlert) {
		super.setModel(feedItem, isInAlert);
		
		int iconResId;
		// Each event type maps to one drawable: the three low-battery levels share the critical
		// icon, add and remove events are grouped by direction, and alert start and stop share the
		// alert icon.
		switch(feedItem.getType()) {
		case FeedModel.FeedEventType.BATTERY_UNDER_15:
		case FeedModel.FeedEventType.BATTERY_UNDER_10:
		case FeedModel.FeedEventType.BATTERY_UNDER_5:
			iconResId = R.drawable.ic_path_battery_critical;
			break;
		case FeedModel.FeedEventType.BATTERY_DEAD:
			iconResId = R.drawable.ic_path_phone_off;
			break;
		case FeedModel.FeedEventType.ZONE_ENTER:
			iconResId = R.drawable.ic_path_zone_in;
			break;
		case FeedModel.FeedEventType.PROTECTOR_ADDED:
		case FeedModel.FeedEventType.PARENT_OR_CHILD_ADDED:
			iconResId = R.drawable.ic_path_member_add;
			break;
		case FeedModel.FeedEventType.PROTECTOR_REMOVED:
		case FeedModel.FeedEventType.MEMBER_REMOVED:
			iconResId = R.drawable.ic_path_member_remove;
			break;
		case FeedModel.FeedEventType.MEMBER_LOGIN:
			iconResId = R.drawable.ic_path_logged_in;
			break;
		case FeedModel.FeedEventType.CHILD_UNREACHABLE:
			iconResId = R.drawable.ic_path_unreachable;
			break;
		case FeedModel.FeedEventType.CHILD_REACHABLE:
			iconResId = R.drawable.ic_path_back_on_the_grid;
			break;
		case FeedModel.FeedEventType.BATTERY_CHARGING:
			iconResId = R.drawable.ic_path_battery_charging;
			break;
		case FeedModel.FeedEventType.ALERT_START:
		case FeedModel.FeedEventType.ALERT_STOP:
			iconResId = R.drawable.ic_path_alert;
			break;
		case FeedModel.FeedEventType.MEMBER_LOGOUT:
			iconResId = R.drawable.ic_path_logged_out;
			break;
		// Types not listed fall back to the logged-in icon.
		default:
			iconResId = R.drawable.ic_path_logged_in;
			break;
		}
		// In alert mode, ic_path_zone_in, for example, is replaced by the drawable named
		// ic_path_zone_in_alert; if no such twin exists, alertify yields 0.
		imgIcon.setImageResource(isInAlert ? alertify(iconResId) : iconResId);
	}

	@Override
	protected int getLayout() {
		return R.layout.feed_item_icon;
	}

}
