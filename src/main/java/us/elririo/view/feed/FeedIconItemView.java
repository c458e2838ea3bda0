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
		// Maps feed type codes to path icons. Any code not listed falls back to the logged-in
		// icon.
		switch(feedItem.getType()) {
		case 0:
		case 1:
		case 2:
			iconResId = R.drawable.ic_path_battery_critical;
			break;
		case 3:
			iconResId = R.drawable.ic_path_phone_off;
			break;
		case 7:
			iconResId = R.drawable.ic_path_zone_in;
			break;
		case 9:
		case 11:
			iconResId = R.drawable.ic_path_member_add;
			break;
		case 10:
		case 23:
			iconResId = R.drawable.ic_path_member_remove;
			break;
		case 15:
			iconResId = R.drawable.ic_path_logged_in;
			break;
		case 16:
			iconResId = R.drawable.ic_path_unreachable;
			break;
		case 17:
			iconResId = R.drawable.ic_path_back_on_the_grid;
			break;
		case 18:
			iconResId = R.drawable.ic_path_battery_charging;
			break;
		case 20:
		case 21:
			iconResId = R.drawable.ic_path_alert;
			break;
		case 24:
			iconResId = R.drawable.ic_path_logged_out;
			break;
		default:
			iconResId = R.drawable.ic_path_logged_in;
			break;
		}
		// In alert mode every icon above needs a drawable of the same name plus "_alert".
		// Otherwise alertify yields 0.
		imgIcon.setImageResource(isInAlert ? alertify(iconResId) : iconResId);
	}

	@Override
	protected int getLayout() {
		return R.layout.feed_item_icon;
	}

}
