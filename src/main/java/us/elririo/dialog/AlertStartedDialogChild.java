/*
 * Shows a child, after an alert has started, where the alert was reported and two ways to get
 * help. onCreate picks a local emergency number from the SIM's country; if nothing matches, the
 * number stays at its default. createView then does several things in turn: it wires a button that
 * opens an SMS to every parent and protector, rebuilds the optional location from the arguments,
 * shows it on the map and starts an async address lookup. The map download and the address lookup
 * report back through the IDownloadListener and IAddressReceiver callbacks at the bottom, which
 * reveal the marker and the address text.
 */
package us.elririo.dialog;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.wildfuse.wilda.controller.AsyncManager;
import com.wildfuse.wilda.location.IAddressReceiver;
import com.wildfuse.wilda.picture.IDownloadListener;
import com.wildfuse.wilda.picture.PictureDownloader;

import java.util.Map;

import us.elririo.AlertUs;
import us.elririo.R;
import us.elririo.activity.contact.Country;
import us.elririo.model.MemberModel;
import us.elririo.service.AddressController;
import us.elririo.system.FlurryEvents;
import us.elririo.view.AUPictureView;

public class AlertStartedDialogChild extends BaseDialogFragment implements IDownloadListener, IAddressReceiver {

    private static final String TAG = "AlertUsAlertStartedDialog";

    private static final String ARG_LATITUDE = "AlertStartedDialog.ARG_LATITUDE";
    private static final String ARG_LONGITUDE = "AlertStartedDialog.ARG_LONGITUDE";

    private AUPictureView imgMap;
    private View imgMapMarker;
    private TextView txtLocation;

    /**
     * Default number, used when the SIM country cannot be matched to any Country entry.
     */
    private String mEmergencyNumber = "112";

    public AlertStartedDialogChild() {
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupEmergencyNumber();
    }

    /**
     * Takes the SIM's ISO country code, upper-cased, and compares it case-insensitively with each
     * Country code. For example, a SIM code of "fr" becomes "FR", and the first Country whose code
     * equals "FR" supplies its medical number.
     */
    private void setupEmergencyNumber() {
        Country [] countries = Country.getCountries(getActivity());
        TelephonyManager tm = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        String countryCode = tm.getSimCountryIso().toUpperCase();
        Log.d(TAG, "Searching for emergency number for country code: " + countryCode);
        if (countryCode == null) return;
        // The first matching country wins, so a duplicated code later in the list is never used.
        for(Country ct : countries) {
            if (ct.getCode().equalsIgnoreCase(countryCode)) {
                Log.d(TAG, "Emergency number found: " + ct.toString());
                mEmergencyNumber = ct.getMedical();
                break;
            }
        }
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View content = inflater.inflate(R.layout.dialog_alert_started_child, container);
        txtLocation = (TextView) content.findViewById(R.id.txtReportedLocation);
        imgMap = (AUPictureView) content.findViewById(R.id.imgMap);
        imgMapMarker = content.findViewById(R.id.imgMapMarker);

        content.findViewById(R.id.btnSendMessage).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Map<String, String> params = AlertUs.getFlurryParams();
                params.put("Call_Target", "PARENTS_AND_PROTECTORS");
                FlurryAgent.onEvent(FlurryEvents.ALERT_CALL, params);
                // The smsto URI lists the recipients separated by ';', with parents first and then
                // protectors. With two parents A and B and one protector C, this gives
                // "smsto:A;B;C;", trailing separator included.
                StringBuilder numbers = new StringBuilder("smsto:");
                for(MemberModel member : AlertUs.getInstance().getFamily().getParents()) {
                    numbers.append(member.getCompletePhoneNumber()).append(";");
                }

                for(MemberModel member : AlertUs.getInstance().getFamily().getProtectors()) {
                    numbers.append(member.getCompletePhoneNumber()).append(";");
                }

                // ACTION_VIEW with an smsto URI opens a messaging app with the recipients filled
                // in.
                Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(numbers.toString()));

                startActivity(sendIntent);
            }
        });

        // This listener is replaced by the one set in prepareBtnCallHelp, which is called later in
        // createView on the same view id.
        content.findViewById(R.id.btnCallHelp).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

            }
        });

        // The location stays null when getInstance was given no location, because the latitude key
        // is then absent. The null is passed to both showMap and the address lookup.
        Location loc = null;
        Bundle args = getArguments();
        if (args.containsKey(ARG_LATITUDE)) {
            // Only latitude and longitude are restored from the arguments; the provider name
            // passed here carries no data.
            loc = new Location("P.R.D");
            loc.setLatitude(args.getDouble(ARG_LATITUDE));
            loc.setLongitude(args.getDouble(ARG_LONGITUDE));
        }

        imgMap.showMap(loc);

        imgMap.setDownloadListener(this);
        // The lookup runs off the UI thread and answers through onAddressed or
        // onAddressUnavailable on this fragment.
        new AsyncManager<>(new AddressController(getActivity(), this)).execute(loc);

        // This must run after onCreate has chosen mEmergencyNumber. The fragment lifecycle
        // guarantees that, since onCreate always precedes view creation.
        prepareBtnCallHelp(content);

        return content;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Logs the screen-display event each time the fragment starts, not only the first time.
        FlurryAgent.logEvent(FlurryEvents.DISPLAY_SCREEN_ALERT_CHILD);
    }

    private void prepareBtnCallHelp(final View content) {
        String baseString = getResources().getString(R.string.alert_call_help);
        TextView btnCallHelp = (TextView) content.findViewById(R.id.btnCallHelp);
        // The label is the resource text plus the number, for example "<alert_call_help> 112" when
        // no country matched.
        btnCallHelp.setText(baseString + " " + mEmergencyNumber);
        btnCallHelp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Map<String, String> params = AlertUs.getFlurryParams();
                params.put("Call_Target", "EMERGENCY_NUMBER");
                FlurryAgent.onEvent(FlurryEvents.ALERT_CALL, params);
                call(mEmergencyNumber);
            }
        });
    }

    /**
     * ACTION_CALL places the call directly instead of opening the dialer. If no activity handles
     * the intent, the failure is only logged and the user sees nothing.
     */
    private void call(String phoneNumber) {
        try {
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            callIntent.setData(Uri.parse("tel:" + phoneNumber));
            startActivity(callIntent);
        } catch (ActivityNotFoundException activityException) {
            Log.e(TAG, "Call failed", activityException);
        }
    }

    /**
     * Packs the location into the arguments as two doubles. A null location adds no keys, which
     * createView reads as "no location".
     */
    public static DialogFragment getInstance(Location location) {
        Bundle args = new Bundle();
        if (location != null) {
            args.putDouble(ARG_LATITUDE, location.getLatitude());
            args.putDouble(ARG_LONGITUDE, location.getLongitude());
        }
        AlertStartedDialogChild dlg = new AlertStartedDialogChild();
        dlg.setArguments(args);
        return dlg;
    }

	@Override
	public void onStart(PictureDownloader downloader) {
	}

	@Override
	public void onFailure(PictureDownloader downloader) {
	}

	/**
	 * The marker is revealed only once the map image has finished downloading. onStart and
	 * onFailure leave it as the layout set it.
	 */
	@Override
	public void onFinish(PictureDownloader downloader, Bitmap bitmap) {
		imgMapMarker.setVisibility(View.VISIBLE);
	}

	/**
	 * The check skips updates once the fragment is detached. Only the first address line is shown,
	 * and any exception while formatting the text is caught and logged to Crashlytics rather than
	 * thrown.
	 */
	@Override
	public void onAddressed(Location location, Address address) {
		if (!isDetached()) {
			txtLocation.setVisibility(View.VISIBLE);
			try {
			    txtLocation.setText(getActivity().getString(R.string.alert_reported_location, address.getAddressLine(0)));
			} catch (Exception e) {
			    Crashlytics.log("can't get string from resources");
			}
		}
	}

	@Override
	public void onAddressUnavailable(Location location) {
	}
}
