/*
 * Footer row of the feed that loads older entries on demand. A click starts a
 * FeedHistoryDownloader through AsyncManager, and the downloader records itself in the static
 * mController so that only one load runs at a time and a newly built footer can reattach to it.
 * While the load runs, the footer shows a progress bar. When it ends, the downloader broadcasts a
 * feed update, and refresh switches the footer to either the load-more icon or the end-of-feed
 * label.
 */
package us.elririo.view.feed;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.wildfuse.wilda.controller.AsyncManager;
import com.wildfuse.wilda.network.RequestException;

import us.elririo.AlertUs;
import us.elririo.R;
import us.elririo.model.FamilyModel;
import us.elririo.system.API;
import us.elririo.system.BaseController;
import us.elririo.system.Broadcaster;

public class FeedLoadMoreItemView extends LinearLayout {

	private static final String TAG = "AlertUsFeedLoadMoreView";
	/**
	 * Child indexes of the ViewSwitcher; they must match the order of its children in the layout.
	 */
	private static final int CHILD_ICON = 0;
	private static final int CHILD_PROGRESS_BAR = 1;
	private ViewSwitcher vswLoadMore;
	private View btnLoadMore;
	private TextView txtLabel;
	/**
	 * Shared by every footer: it is set in the downloader's constructor and cleared in
	 * onPostExecute, and a click starts a download only while it is null.
	 */
	public static FeedHistoryDownloader mController;
	
	public FeedLoadMoreItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLayoutParams(new AbsListView.LayoutParams(
				LayoutParams.MATCH_PARENT,  LayoutParams.WRAP_CONTENT));
		View.inflate(context, R.layout.feed_item_load_more, this);
		
		vswLoadMore = (ViewSwitcher) findViewById(R.id.vswLoadMore);
		txtLabel = (TextView) findViewById(R.id.txtLabel);
		btnLoadMore = findViewById(R.id.btnLoadMore);
		btnLoadMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mController == null) {
					new AsyncManager<>(new FeedHistoryDownloader(FeedLoadMoreItemView.this))
						.execute();
				}
			}
		});
		
		// A footer created while a download runs becomes that download's view and shows the
		// progress bar at once.
		if (mController != null) {
			mController.attach(this);
		}
	}

	public void refresh() {
		FamilyModel f = AlertUs.getInstance().getFamily();
		// Once the family reports that the whole feed has been downloaded, the button stays
		// disabled.
		if (f.isFeedDownloaded()) {
			showEndOfFeed();
		}
		else {
			showIcon();
		}
	}
	
	public void showProgressBar() {
		btnLoadMore.setEnabled(false);
		vswLoadMore.setVisibility(View.VISIBLE);
		vswLoadMore.setDisplayedChild(CHILD_PROGRESS_BAR);
		txtLabel.setText(R.string.feed_loading);
	}
	
	public void showIcon() {
		btnLoadMore.setEnabled(true);
		vswLoadMore.setVisibility(View.VISIBLE);
		vswLoadMore.setDisplayedChild(CHILD_ICON);
		txtLabel.setText(R.string.feed_load_more);
	}
	
	public void showEndOfFeed() {
		btnLoadMore.setEnabled(false);
		// INVISIBLE rather than GONE keeps the switcher's space, so the label does not shift.
		vswLoadMore.setVisibility(View.INVISIBLE);
		txtLabel.setText(R.string.feed_end);
	}
	
	public static class FeedHistoryDownloader extends BaseController<FeedLoadMoreItemView, Void, Void> {
		
		public FeedHistoryDownloader(FeedLoadMoreItemView attachable) {
			super(attachable);
			mController = this;
		}

		@Override
		public void onPreExecute() throws RequestException {
			setupView();
		}
		
		private void setupView() {
			if (mContext != null) {
				mContext.showProgressBar();
			}
		}
		
		@Override
		public void attach(FeedLoadMoreItemView view) {
			super.attach(view);
			setupView();
		}

		@Override
		public Void doInBackground(Void... args) throws RequestException {
			API.getMoreFeed();
			return null;
		}

		@Override
		public void onBackgroundJobComplete(Void result) {
			AlertUs.getInstance().broadcast(Broadcaster.FEED_UPDATE);
		}
		
		@Override
		public void onFailure(RequestException e) {
			Log.w(TAG, e);
		}

		@Override
		public void onPostExecute() {
			if (mContext != null) {
				mContext.refresh();
			}
			mController = null;
		}
	}
}
