/*
 * Ends an active alert for one child. In the background it texts the family's parents and
 * protectors when there is a message, sends a stop-alert event, marks the child SAFE with the
 * current time and broadcasts a feed update. On completion it cancels the child's notification.
 * The constructor casts the context, so it must be a DashboardParent.
 */
package us.elririo.activity.dashboardparent;

import android.app.NotificationManager;
import android.content.Context;
import android.telephony.SmsManager;

import com.wildfuse.wilda.network.RequestException;
import com.wildfuse.wilda.utils.Utils;

import java.util.Calendar;
import java.util.List;

import us.elririo.AlertUs;
import us.elririo.activity.BaseActivity;
import us.elririo.model.FamilyModel;
import us.elririo.model.MemberModel;
import us.elririo.model.event.StopAlertEventModel;
import us.elririo.system.API;
import us.elririo.system.BaseForegroundController;
import us.elririo.system.Broadcaster;

public class StopAlertController extends BaseForegroundController<MemberModel, MemberModel> {
	private static final String TAG = "AlertUsStopAlertController";
	private String mText;
	DashboardParent mContext;
	
	public StopAlertController(BaseActivity context, String text) {
		super(context);
		mContext = (DashboardParent)context;
		mText = text;
	}
	

	
	@Override
	public MemberModel doInBackground(MemberModel... params) throws RequestException {
		MemberModel child = params[0];

		// Texts go out only when there is message text; the event is sent either way and carries
		// the text.
		if (!Utils.isStringEmpty(mText)) {
			FamilyModel family = AlertUs.getInstance().getFamily();
			sendSMS(mText, family.getParents());
			sendSMS(mText, family.getProtectors());
		}
		
		// A RequestException thrown here leaves before the state change, so the child keeps its
		// old state and no update is broadcast.
		API.sendEvent(AlertUs.getInstance(), new StopAlertEventModel(AlertUs.getInstance(),child,mText));
		
		child.getStatus().setState(MemberModel.MemberState.SAFE);
		child.getStatus().setTimestamp(Calendar.getInstance().getTime());
		AlertUs.getInstance().broadcast(Broadcaster.FEED_UPDATE);
		return child;
	}
	
	private void sendSMS(String text, List<MemberModel> members) {
        SmsManager sm = SmsManager.getDefault();
        for (MemberModel member : members) {
        	// One message per member, in as many parts as the text needs, with no sent or delivery
        	// callbacks.
        	sm.sendMultipartTextMessage(member.getCompletePhoneNumber(), null, sm.divideMessage(text), null, null);
        }
	}
		
	
	@Override
	public void onBackgroundJobComplete(MemberModel member) {
		NotificationManager nm = (NotificationManager)AlertUs.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels the notification posted with the member id as its tag and 1 as its id.
		nm.cancel(member.getId(), 1);
	}
}
