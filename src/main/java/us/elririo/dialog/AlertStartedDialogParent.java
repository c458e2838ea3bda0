/*
 * Shows a parent that a family member has started an alert. The event id from the arguments
 * selects a feed item, and that item's sender is looked up and marked as alert-notified. The views
 * are then filled with the member's avatar, name and the time elapsed since the alert, and the
 * call and SMS buttons go through Intentor to that member. The map and an async reverse-geocode of
 * the feed item's location report back through the download and address callbacks.
 */
package us.elririo.dialog;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.wildfuse.wilda.controller.AsyncManager;
import com.wildfuse.wilda.location.IAddressReceiver;
import com.wildfuse.wilda.picture.IDownloadListener;
import com.wildfuse.wilda.picture.PictureDownloader;

import us.elririo.AlertUs;
import us.elririo.R;
import us.elririo.model.FamilyModel;
import us.elririo.model.FeedModel;
import us.elririo.model.MemberModel;
import us.elririo.service.AddressController;
import us.elririo.system.Intentor;
import us.elririo.system.Utils;
import us.elririo.view.AUPictureView;

/**
 * Extends DialogFragment directly instead of BaseDialogFragment, so it sets its own window style
 * and background.
 */
public class AlertStartedDialogParent extends DialogFragment implements IDownloadListener, IAddressReceiver {

    private static final String TAG = "AlertUsAlertStartedDialog";

	private static final String ARG_EVENT_ID = "AlertStartedDialogParent.ARG_EVENT_ID";

    private AUPictureView imgMap;
    private View imgMapMarker;
    private TextView txtLocation, txtMessage, btnText, btnCall;
    private AUPictureView imgAvatar;

    public AlertStartedDialogParent() {
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }
    
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// A transparent window background lets the layout draw its own frame, instead of the
    	// bg_dialog_frame that BaseDialogFragment uses.
    	getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		View content = inflater.inflate(R.layout.dialog_alert_started_parent, container);
        Bundle args = getArguments();
        AlertUs app = AlertUs.getInstance();
        FamilyModel f = app.getFamily();
        final FeedModel feedItem = f.getFeedItem(args.getString(ARG_EVENT_ID));
        // An unknown event id logs an error and returns no view. Nothing is wired and no member is
        // marked in that case.
        if (feedItem == null) {
            Log.e(TAG, "Feed item not found: " + args.getString(ARG_EVENT_ID));
            return null;
        }

        final MemberModel member = f.getMember(feedItem.getFrom());

        // The member is flagged as notified every time this view is created, before any view is
        // filled.
        member.getStatus().setAlertNotified(true);

        Log.d(TAG, String.format("Event %s from %s", feedItem.getId(), member.getId()));

        txtLocation = (TextView) content.findViewById(R.id.txtReportedLocation);
        txtMessage = (TextView) content.findViewById(R.id.txtMessage);
        btnCall = (TextView) content.findViewById(R.id.btnCallHelp);
        btnText = (TextView) content.findViewById(R.id.btnSendMessage);
        imgMap = (AUPictureView) content.findViewById(R.id.imgMap);
        imgAvatar = (AUPictureView) content.findViewById(R.id.imgAvatar);
        // The avatar is center-cropped, and the placeholder drawable is shown when the member has
        // no picture.
        imgAvatar.getInsetPictureView().setScaleType(ImageView.ScaleType.CENTER_CROP);
        imgAvatar.setNoImageDrawable(R.drawable.ic_avatars_member_152dp);

        imgMapMarker = content.findViewById(R.id.imgMapMarker);

        btnText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intentor.composeSMS(getActivity(), member);
            }
        });
        
        content.findViewById(R.id.btnCallHelp).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intentor.call(getActivity(), member);
            }
        });

        Location loc = feedItem.getLocation();
        // Attaches the avatar view to the member's picture object, which is responsible for
        // putting the image into it.
        member.getPicture().addPictureView(imgAvatar);
        imgMap.showMap(loc);

        imgMap.setDownloadListener(this);

        // The message combines the member's name with the time elapsed since the feed item's
        // timestamp, as formatted by Utils.getTimeDelta.
        txtMessage.setText(getString(R.string.child_has_started_an_alert_time_ago, member.getName(), Utils.getTimeDelta(feedItem.getTimestamp())));
        btnCall.setText(getString(R.string.call_member, member.getName()));
        btnText.setText(getString(R.string.send_message_member, member.getName()));
        // Resolves the feed item's location to an address off the UI thread. The result arrives in
        // onAddressed.
        new AsyncManager<>(new AddressController(getActivity(), this)).execute(loc);

        return content;
    }

    /**
     * The event id is the only argument, and it must match a feed item in the current family for
     * the dialog to show content.
     */
    public static DialogFragment getInstance(String eventId) {
        Bundle args = new Bundle();
        args.putString(ARG_EVENT_ID, eventId);
        AlertStartedDialogParent dlg = new AlertStartedDialogParent();
        dlg.setArguments(args);
        return dlg;
    }

	@Override
	public void onStart(PictureDownloader downloader) {
		
	}

	@Override
	public void onFailure(PictureDownloader downloader) {
		
	}

	@Override
	public void onFinish(PictureDownloader downloader, Bitmap result) {
		// The marker becomes visible only after the map image has loaded.
		imgMapMarker.setVisibility(View.VISIBLE);
	}

	/**
	 * Only the first address line is shown, and only while the dialog is still open.
	 */
	@Override
	public void onAddressed(Location location, Address address) {
		// getString needs the fragment to be attached to an activity, so a late lookup result is
		// dropped once the fragment is no longer added.
		if (!isAdded()) {
			return;
		}
		txtLocation.setVisibility(View.VISIBLE);
		txtLocation.setText(getString(R.string.alert_reported_location, address.getAddressLine(0)));
	}

	@Override
	public void onAddressUnavailable(Location location) {
	}
}
