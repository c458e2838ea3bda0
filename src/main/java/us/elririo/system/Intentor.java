/*
 * Builds the Intents that move between the app's screens and out to other apps, and starts them
 * from a caller. Most screens have a getX method that only builds the Intent and a companion that
 * starts it, often through startActivityForResult with a fixed request code that the caller's
 * onActivityResult must match. Extras travel under "us.elririo.EXTRA_..." strings or constants of
 * the target class, so a key changed here must change in the Activity that reads it. The
 * dashboard, feedback and upload Intents read or write shared state in the AlertUs singleton.
 */
package us.elririo.system;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.wildfuse.wilda.network.RequestException;

import us.elririo.AlertUs;
import us.elririo.R;
import us.elririo.activity.BaseActivity;
import us.elririo.activity.ChatActivity;
import us.elririo.activity.DashboardBase;
import us.elririo.activity.DashboardChild;
import us.elririo.activity.Login;
import us.elririo.activity.ManageMembersActivity;
import us.elririo.activity.MemberDetail;
import us.elririo.activity.SelectMember;
import us.elririo.activity.SettingsActivity;
import us.elririo.activity.Signup;
import us.elririo.activity.SignupEnd;
import us.elririo.activity.SplashScreen;
import us.elririo.activity.SubscriptionActivity;
import us.elririo.activity.TreePreferenceActivity;
import us.elririo.activity.WelcomeActivity;
import us.elririo.activity.WizardStep1;
import us.elririo.activity.WizardStep2;
import us.elririo.activity.WizardStep3;
import us.elririo.activity.WizardStep4;
import us.elririo.activity.WizardStep5;
import us.elririo.activity.ZoneDetail;
import us.elririo.activity.Zones;
import us.elririo.activity.contact.Selector;
import us.elririo.activity.dashboardparent.DashboardParent;
import us.elririo.model.FamilyModel;
import us.elririo.model.MemberModel;
import us.elririo.model.Picture;
import us.elririo.model.ZoneModel;
import us.elririo.service.PictureUploader;

/**
 * Intentor provides Intents and starts the several activities.
 * 
 */
public class Intentor {
	
	private static final String TAG = "AlertUsIntentor";

	/**
	 * Request code 1 is also used by login and welcome, so a result with code 1 may come from any
	 * of these three screens.
	 */
	public static void signup (final Activity parent) {
		Intent intent = new Intent(parent, Signup.class);
		parent.startActivityForResult(intent, 1);
	}
	
	/** 
	 * Restart the App.  recall the Dashboard and remove all activities on top of Dashboard.
	 */
	public static void restartApp (Context parent) {
		Log.v(TAG, "restartApp");
		Intent intent = new Intent(parent, DashboardBase.class);
		// NEW_TASK lets this run from a Context that is not an Activity, where starting an
		// Activity needs it; CLEAR_TOP closes every screen above an existing DashboardBase instead
		// of stacking a new one.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP );
		parent.startActivity(intent);
	}
	
	public static void showDashboard(Activity parent) {
		// Forwards the member id the current screen was started with, so the dashboard keeps that
		// member; when no member is logged in getDashboard gives null and nothing starts.
		Intent intent = Intentor.getDashboard(parent, parent.getIntent().getStringExtra("us.elririo.EXTRA_MEMBER_ID"));
		if (intent != null) {
			parent.startActivityForResult(intent, 8);
		}
	}
	
	/**
	 * Chooses the dashboard by the logged-in member's type: CHILD opens DashboardChild and PARENT
	 * opens DashboardParent. Any other type logs an error and returns null, so callers must check
	 * for null. CLEAR_TOP returns to a dashboard already in the task by closing the screens above
	 * it, and the member id is added only when it is non-null.
	 */
	public static Intent getDashboard (Context parent, String memberId) {
		boolean exception = false;
		Class<? extends Activity> dashboard = null;
		switch (AlertUs.getInstance().getMemberType()) {
		case CHILD: dashboard = DashboardChild.class; break;
		case PARENT: dashboard = DashboardParent.class; break;
		default: {
            Log.e(TAG, "I cannot show dashboard, because no member is logged in!");
            exception = true;
        }
		}
		
		Intent intent = null;
		if (!exception) {
            intent = new Intent(parent, dashboard);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			if (memberId != null) {
                intent.putExtra("us.elririo.EXTRA_MEMBER_ID", memberId);
            }
		}
		
		return intent;
	}
	
	public static Intent getWizardStep1 (Context parent) {
		Intent intent = new Intent (parent, WizardStep1.class);
		return intent;
	}

	/**
	 * All five wizard steps use request code 7, so the caller cannot tell the steps apart by
	 * request code alone.
	 */
	public static void wizardStep1 (final Activity parent) {

		Intent intent = getWizardStep1(parent);
    	parent.startActivityForResult(intent, 7);  
    	// Called right after the start so the slide-in-from-right animation replaces the default
    	// one for this transition; each wizard step does the same.
    	parent.overridePendingTransition(R.anim.appear_from_right, R.anim.disappear_to_left);	
	}
	
	public static Intent getWizardStep2 (Context parent) {
		Intent intent = new Intent (parent, WizardStep2.class);
		return intent;
	}

	public static void wizardStep2 (final Activity parent) {
		Intent intent = getWizardStep2(parent);
    	parent.startActivityForResult(intent, 7); 
    	parent.overridePendingTransition(R.anim.appear_from_right, R.anim.disappear_to_left);	
	}
	
	public static Intent getWizardStep3 (Context parent) {
		Intent intent = new Intent (parent, WizardStep3.class);
		return intent;
	}

	public static void wizardStep3 (final Activity parent) {
		Intent intent = getWizardStep3(parent);
    	parent.startActivityForResult(intent, 7); 
    	parent.overridePendingTransition(R.anim.appear_from_right, R.anim.disappear_to_left);	
	}
	
	public static void wizardStep4 (final Activity parent) {
		Intent intent = new Intent (parent, WizardStep4.class);
    	parent.startActivityForResult(intent, 7);   
    	parent.overridePendingTransition(R.anim.appear_from_right, R.anim.disappear_to_left);	
	}

	public static void wizardStep5 (final Activity parent) {
		Intent intent = new Intent (parent, WizardStep5.class);
    	parent.startActivityForResult(intent, 7);   
    	parent.overridePendingTransition(R.anim.appear_from_right, R.anim.disappear_to_left);	
	}
	
	/**
	 * With CLEAR_TOP, when a SignupEnd is already in the task, the screens above it are closed
	 * rather than a second copy being opened.
	 */
	public static Intent getSignupEnd (Context parent) {
		Intent intent = new Intent (parent, SignupEnd.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}
	
    public static void wizardStepSignupEnd (final Activity parent) {
    	// Unlike the wizard steps, this screen is started without waiting for a result.
    	parent.startActivity(getSignupEnd(parent));
    }
    
    public static Intent getLogin (Context context) {
    	Intent intent = new Intent (context, Login.class);
        return intent;
    }
    
    /**
     * To get default contact management screen, which is children / devices
     */
    public static Intent getMembersManagement (final Activity parent) {
    	return getMembersManagement(parent, ManageMembersActivity.TAB_CHILDREN);
    }
    
    public static Intent getMembersManagement (final Context parent, int tabIndex) {
    	Intent intent = new Intent (parent, ManageMembersActivity.class);
        // The target reads this key to pick its first tab; the index is not range-checked here.
        intent.putExtra("us.elririo.activity.ManageMembers.EXTRA_SELECTED_TAB", tabIndex);
        return intent;
    }
	
	public static void selectMember (final Activity parent) {
		Intent intent = new Intent (parent, SelectMember.class);
		// Request code 2; splashScreen uses 3, showDashboard 8 and startMemberCreation 9, so a
		// result can be matched back to the screen that sent it.
		parent.startActivityForResult (intent, 2);
	}
	
	public static void splashScreen (BaseActivity parent) {
        Intent intent = new Intent (parent, SplashScreen.class);
        parent.startActivityForResult (intent, 3);
	}
	
    public static void login (final Activity parent) {
        parent.startActivityForResult(getLogin(parent), 1);
    }
	
	public static void startLocationService (final Context parent) {
	}

    /**
     * With startNew, CLEAR_TOP reuses a SettingsActivity already in the task and closes the
     * screens above it. The Flurry event is logged after the start, on every call.
     */
    public static void startSettings (Activity parent, boolean startNew) {
        Intent intent = new Intent(parent, SettingsActivity.class);
        if (startNew) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        parent.startActivity(intent);
        FlurryAgent.onEvent(FlurryEvents.SETTINGS_BUTTON, AlertUs.getFlurryParams());
    }

	/**
	 * @param memberType Which kind of member we want to create, decides which kind of contact list is presented.
     * @param fromSignup Set true if called from signup screen
     * @param multi Set true to allow selecting several contacts
	 */
	public static Intent contactSelector(Context ctx, MemberModel.MemberType memberType, boolean fromSignup, boolean multi) {
		Intent intent = new Intent (ctx, Selector.class);
		intent.putExtra("us.elririo.EXTRA_MEMBER_TYPE", memberType);
		intent.putExtra("us.elririo.EXTRA_FROM_SIGNUP", fromSignup);
        intent.putExtra(Selector.MULTI_FIELD, multi);
		return intent;
	}

    /**
     * startMemberCreation starts a ContactSelector-Screen to choose which kind of member we want to create
     * @param parent The current Activity
     * @param memberType Which kind of member we want to create, decides which kind of contact list is presented.
     * @param fromSignup Set true if called from signup screen
     */
	public static void startMemberCreation (final Activity parent, MemberModel.MemberType memberType, boolean fromSignup) {
		Intent intent = contactSelector(parent, memberType, fromSignup, false);
		parent.startActivityForResult(intent, 9);
	}

    /**
     * Shared base for both showMemberDetail overloads, which start it with request code 4; the
     * longer overload adds name, email, phone and phone prefix extras on top.
     */
    private static Intent getMemberDetail(Activity parent, MemberModel.MemberType memberType, boolean fromSignup) {
        Intent intent = new Intent(parent, MemberDetail.class);
        intent.putExtra("us.elririo.EXTRA_MEMBER_TYPE", memberType);
        intent.putExtra("us.elririo.EXTRA_FROM_SIGNUP", fromSignup);
        return intent;
    }

	public static void showMemberDetail (Activity parent, MemberModel.MemberType memberType, boolean fromSignup) {
        Intent intent = getMemberDetail(parent, memberType, fromSignup);
        parent.startActivityForResult(intent, 4);
	}

    public static void showMemberDetail (Activity parent, MemberModel.MemberType memberType, boolean fromSignup, String name, String email, String phone, String phonePrefix) {
        Intent intent = getMemberDetail(parent, memberType, fromSignup);
        intent.putExtra("us.elririo.EXTRA_MEMBER_EMAIL", email);
        intent.putExtra("us.elririo.EXTRA_MEMBER_NAME", name);
        intent.putExtra("us.elririo.EXTRA_MEMBER_PHONE", phone);
        intent.putExtra("us.elririo.EXTRA_MEMBER_PHONE_PREFIX", phonePrefix);
        parent.startActivityForResult(intent, 4);
    }

    /**
     * Unlike showMemberDetail, carries only the member id with no type or signup flag, and
     * viewMember starts it without waiting for a result.
     */
    public static Intent getViewMember (Context ctx, MemberModel member) {
        Intent intent = new Intent (ctx, MemberDetail.class);
        intent.putExtra("us.elririo.EXTRA_MEMBER_ID", member.getId());
        return intent;
    }

    public static void viewMember (final Activity parent, final MemberModel member) {
        Intent intent = getViewMember(parent, member);
        parent.startActivity(intent);
    }

    /**
     * Only the picture id travels in the Intent; the Picture object itself goes into
     * AlertUs.gPicturesForUpload under that id so the receiver can find it there. The map entry is
     * added when the Intent is built, whether or not it is ever started, and the member must have
     * a picture or picture.getId() fails.
     */
    public static Intent getUploadPicture (Context ctx, MemberModel member) {
        Picture picture = member.getPicture();
        Intent intent = new Intent (ctx, PictureUploader.class);
        intent.putExtra(PictureUploader.EXTRA_PICTURE, picture.getId());
        intent.putExtra(PictureUploader.EXTRA_MEMBER_ID, member.getId());
        AlertUs.gPicturesForUpload.put(picture.getId(), picture);
        return intent;
    }

    public static Intent getZones(Context parent) {
        Intent intent = new Intent(parent, Zones.class);
        return intent;
    }

    public static void showZones(final Activity parent) {
        parent.startActivity(getZones(parent));
    }

    public static void showZoneDetail(final Activity parent, ZoneModel item) {
    	Intent intent = new Intent(parent, ZoneDetail.class);
    	// A null item opens ZoneDetail with no EXTRA_ZONE_ID.
    	if (item != null) {
            intent.putExtra(ZoneDetail.EXTRA_ZONE_ID, item.getId());
        }
        parent.startActivity(intent);
    }

    public static Intent getChat (final Context parent, String memberId) {
        Intent intent = new Intent(parent, ChatActivity.class);
        if (memberId != null) {
            intent.putExtra("us.elririo.EXTRA_MEMBER_ID", memberId);
        }
        return intent;
    }

    /**
     * A null member opens the chat with no member id extra; the MESSAGE_BUTTON Flurry event is
     * logged after the start.
     */
    public static void startChat(final Activity parent, MemberModel member) {
        String memberId = null;
        if (member != null) {
            memberId = member.getId();
        }
        parent.startActivity(getChat(parent, memberId));
        FlurryAgent.onEvent(FlurryEvents.MESSAGE_BUTTON, AlertUs.getFlurryParams());
    }

    public static Intent getSubscriptionInfo(Context ctx) {
        return new Intent(ctx, SubscriptionActivity.class);
    }

    public static void showSubscriptionInfo(Activity ctx) {
        ctx.startActivity(getSubscriptionInfo(ctx));
    }

    public static void navigate (Activity parent, Location target, boolean walking) {
        String schema = "https://maps.google.com/maps?daddr=%s+%s%s";
        String url = String.format(schema, target.getLatitude(), target.getLongitude(), (walking ? "&dirflg=w" : ""));
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        parent.startActivity(intent);
    }

    public static void openGooglePlay(Activity parent) {
        // Uses the app's own package name with the market scheme; when no installed app handles
        // that scheme, startActivity throws ActivityNotFoundException.
        String uri = "market://details?id=" + parent.getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        parent.startActivity(intent);
    }

    /**
     * Sends plain text to a fixed address through whatever app handles ACTION_SEND. The subject
     * takes the member and family names, and the body takes the member name, the family email, the
     * Android release and getDeviceName(). A member and a family must both be set in AlertUs,
     * since their getters are called without null checks.
     */
    public static void sendFeedback(Activity parent) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "feedback@company.example" });

        AlertUs app = AlertUs.getInstance();
        MemberModel member = app.getMember();
        FamilyModel family = app.getFamily();

        // subject
        String subject = parent.getString(R.string.feedback_subject, member.getName(), family.getName());
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

        // text
        String text = parent.getString(R.string.feedback_message, member.getName(), family.getEmail(), Build.VERSION.RELEASE, getDeviceName());
        emailIntent.putExtra(Intent.EXTRA_TEXT, text);

        parent.startActivity(emailIntent);
    }

    /**
     * When the model already begins with the manufacturer, only the model is used, so the maker is
     * not written twice. For example, manufacturer "acme" with model "X1" gives "Acme X1", and
     * model "acme X1" gives "Acme X1".
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Null or empty input gives "". Only the first character is upper-cased and the rest is kept,
     * so "maker" becomes "Maker".
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    public static void openTaC(Activity ctx) {
        openBrowserWithUrl(ctx, ctx.getString(R.string.url_terms));
    }

    public static void openNeedHelp(Activity ctx) {
        openBrowserWithUrl(ctx, ctx.getString(R.string.url_help));
    }

    public static void openRetrievePassword(Activity ctx) {
        // The reset URL is built by API.getAPIPath; if that throws RequestException, only a
        // warning is logged and no browser opens.
        try {
            openBrowserWithUrl(ctx, API.getAPIPath("/family/password/reset"));
        } catch (RequestException e) {
            Log.w(TAG, e);
        }
    }

    public static void openBrowserWithUrl(Activity ctx, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        ctx.startActivity(intent);
    }

    public static void welcome (Activity parent) {
        Intent intent = new Intent(parent, WelcomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 1, as with signup and login; CLEAR_TOP closes the screens above an existing
        // WelcomeActivity.
        parent.startActivityForResult(intent, 1);
    }

    /**
     * Start message composition through SMS App on the phone of given member
     */
    public static void composeSMS(Activity parent, MemberModel member)
    {
        // A "+" is put before prefix and number, e.g. prefix "44" and number "123456" give
        // "smsto:+44123456", so a prefix holding its own plus would produce two.
        Intent smsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("smsto:+" + member.getPhonePrefix() + member.getPhoneNumber()));
        parent.startActivity(smsIntent);
    }

    /**
     * Start phone call through the Phone App
     */
    public static void call(FragmentActivity parent, MemberModel member) {
        // ACTION_CALL dials at once without the dialer's confirmation, which needs the CALL_PHONE
        // permission; the number is built as in composeSMS.
        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:+" + member.getPhonePrefix() + member.getPhoneNumber()));
        parent.startActivity(callIntent);
    }

    /**
     * The channel and kind enums go in as extras under the target's own keys together with the
     * title, and the screen starts without waiting for a result.
     */
    public static void openTreePreferences(Context ctx, MemberModel.PushChannel channel, MemberModel.PushKind kind, String titleText) {
        Intent intent = new Intent(ctx, TreePreferenceActivity.class);
        intent.putExtra(TreePreferenceActivity.EXTRA_NOTIFICATION_CHANNEL, channel);
        intent.putExtra(TreePreferenceActivity.EXTRA_NOTIFICATION_KIND, kind);
        intent.putExtra(TreePreferenceActivity.EXTRA_TITLE, titleText);
        ctx.startActivity(intent);
    }
}
