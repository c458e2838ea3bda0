/*
 * Fetches a member's recent path in the background and hands it to the dashboard: doInBackground
 * calls API.getPath with the first parameter and the stored hour count, then
 * onBackgroundJobComplete stores the feed on the member and notifies the context, which must be a
 * DashboardParent.
 */
package us.elririo.activity.dashboardparent;

import com.wildfuse.wilda.network.RequestException;

import us.elririo.activity.BaseActivity;
import us.elririo.model.FeedModel;
import us.elririo.model.MemberModel;
import us.elririo.system.API;
import us.elririo.system.BaseForegroundController;

public class HistoryDownloader extends BaseForegroundController<String, FeedModel[]> {
	private MemberModel mMember;
	private int mHours;

	public HistoryDownloader(BaseActivity context, MemberModel member, int hours) {
		super(context);
		mMember = member;
		mHours = hours;
	}
		
	@Override
	public FeedModel[] doInBackground(String... params) throws RequestException {
		return API.getPath(params[0], mHours);
	}
	
	@Override
	public void onBackgroundJobComplete(FeedModel[] feed) {
		mMember.setPath(feed);
		((DashboardParent) mContext).onHistoryDownloaded(mMember);
	}
}
