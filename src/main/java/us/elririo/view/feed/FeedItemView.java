/*
 * Default feed row: the constructor inflates the layout named by getLayout and caches the title,
 * timestamp, path strip and optional mini-marker. setModel binds a feed entry to them. Subclasses
 * override getLayout to supply a richer layout and extend setModel, calling the parent version
 * first.
 */
package us.elririo.view.feed;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import us.elririo.R;
import us.elririo.model.FeedModel;
import us.elririo.system.Utils;

public class FeedItemView extends BaseFeedItemView {

	private static final String TAG = "AlertUsFeedItemView";
	private View imgPath;
	private TextView txtTitle;
	private TextView txtTimestamp;
	private ImageView imgCross;
	
	public FeedItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// getLayout is called from this constructor, before subclass fields are set, so overrides
		// must only return a layout id.
		View.inflate(context, getLayout(), this);
		
		imgPath = findViewById(R.id.imgPath);
		txtTitle = (TextView) findViewById(R.id.txtTitle);
		txtTimestamp = (TextView) findViewById(R.id.txtTimestamp);
		imgCross = (ImageView) findViewById(R.id.imgPathMiniMarker);
	}

	public void setModel(FeedModel feedItem, boolean isInAlert) {
		txtTitle.setText(feedItem.getMessage());
		txtTimestamp.setText(Utils.getTimeDelta(feedItem.getTimestamp()));
		// Only an alert start gets a red title; every other type is brown.
		txtTitle.setTextColor(getContext().getResources().getColor(
				feedItem.getType() == FeedModel.FeedEventType.ALERT_START 
				? R.color.red : R.color.brown_text));
		imgPath.setBackgroundResource(isInAlert ? R.drawable.bg_path_alert : R.drawable.bg_path);
		// Not every row layout contains the mini-marker, so it is updated only when present.
		if (imgCross != null) {
			imgCross.setImageResource(isInAlert ? R.drawable.path_mini_marker_alert : R.drawable.path_mini_marker);
		}
	}
	
	// Looks up the "_alert" variant of the given resource by name.
	protected int alertify(int resId) {
		// getResourceName gives the full package:type/entry name, so appending "_alert" keeps the
		// same package and type; getIdentifier returns 0 when no resource has that name.
		Resources res = getResources();
		String resName = res.getResourceName(resId) + "_alert";
		return res.getIdentifier(resName, null, null);
	}

	protected int getLayout() {
		return R.layout.feed_item_default;
	}

}
