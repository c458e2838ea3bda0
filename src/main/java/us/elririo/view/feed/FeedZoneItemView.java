/*
 * Feed row for zone events. It keeps FeedIconItemView's icon and text binding and adds a map of
 * the event location with a marker drawn over it. It also listens to the map picture's download,
 * so the marker is hidden while the map loads and reappears once the map is shown.
 */
package us.elririo.view.feed;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.wildfuse.wilda.picture.IDownloadListener;
import com.wildfuse.wilda.picture.PictureDownloader;

import us.elririo.R;
import us.elririo.model.FeedModel;
import us.elririo.view.AUPictureView;

public class FeedZoneItemView extends FeedIconItemView implements IDownloadListener {

	private static final String TAG = "AlertUsFeedZoneItemView";
	private AUPictureView picZoneView;
	private ImageView imgMapMarker;
	
	public FeedZoneItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		picZoneView = (AUPictureView) findViewById(R.id.picZoneView);
		imgMapMarker = (ImageView) findViewById(R.id.imgMapMarker);
		picZoneView.setDownloadListener(this);
	}

	@Override
	public void setModel(FeedModel feedItem, boolean isInAlert) {
		super.setModel(feedItem, isInAlert);
		picZoneView.showMap(feedItem.getLocation());
		// An alert start gets the big red marker; all other types get the small green one.
		imgMapMarker.setImageResource(feedItem.getType() == FeedModel.FeedEventType.ALERT_START 
				? R.drawable.btn_map_marker_big_red : R.drawable.btn_map_marker_small_green);
	}

	@Override
	protected int getLayout() {
		return R.layout.feed_item_zone;
	}
	
	@Override
	public void onStart(PictureDownloader dwnldr) {
		// Hiding the marker here keeps it off an unloaded map; only onFinish shows it again, so
		// after a failed download it stays hidden.
		imgMapMarker.setVisibility(View.GONE);
	}

	@Override
	public void onFailure(PictureDownloader dwnldr) {}

	@Override
	public void onFinish(PictureDownloader dwnldr, Bitmap bm) {
		imgMapMarker.setVisibility(View.VISIBLE);
	}
}
