package us.elririo;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import us.elririo.model.FamilyModel;
import us.elririo.model.MemberModel;
import us.elririo.model.Picture;
import us.elririo.model.ZoneModel;
import us.elririo.system.Broadcaster;
import us.elririo.system.Intentor;
import us.elririo.system.Preferences;

/**
 * Application state: the family, the logged-in member and the family's zones. The session is
 * kept in the preferences so that SplashScreen can restore it.
 */
public class AlertUs extends Application {

    private static final String TAG = "AlertUs";

    /** Key of the extra sent with {@link #broadcast(String, String)}. */
    public static final String EXTRA_BROADCAST_DATA = "us.elririo.EXTRA_BROADCAST_DATA";

    public static String USER_AGENT;

    /** Pictures waiting for PictureUploader, keyed by Picture.getId(). */
    public static Map<String, Picture> gPicturesForUpload = new ConcurrentHashMap<String, Picture>();

    private static AlertUs sInstance;

    private FamilyModel mFamily;
    private MemberModel mMember;
    private List<ZoneModel> mZones = new ArrayList<ZoneModel>();
    private int mMinimalProtectorsCount;
    /** Session token restored from the preferences, used until a model carries its own. */
    private String mSessionToken;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, e);
        }
        USER_AGENT = getPackageName() + "/" + version + " (" + Intentor.getDeviceName() + "; Android " + Build.VERSION.RELEASE + ")";
        mSessionToken = Preferences.read(this, Preferences.SESSION_TOKEN);
        // A session taken over on another device: the app is logged out already, so start again.
        registerLocalReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Intentor.restartApp(AlertUs.this);
            }
        }, Broadcaster.SESSION_INVALID);
    }

    public static AlertUs getInstance() {
        return sInstance;
    }

    public static Map<String, String> getFlurryParams() {
        Map<String, String> params = new HashMap<String, String>();
        MemberModel member = sInstance == null ? null : sInstance.getMember();
        if (member != null) {
            params.put("Member_ID", member.getId());
            params.put("Member_Type", String.valueOf(member.getType()));
        }
        return params;
    }

    public static EasyTracker getGaTracker() {
        return EasyTracker.getInstance(sInstance);
    }

    /**
     * The member's session once a member is logged in, else the family's, else the one saved by
     * an earlier run.
     */
    public String getSessionToken() {
        if (mMember != null && mMember.getSession() != null) {
            return mMember.getSession();
        }
        if (mFamily != null && mFamily.getSession() != null) {
            return mFamily.getSession();
        }
        return mSessionToken;
    }

    public FamilyModel getFamily() {
        return mFamily;
    }

    public void setFamily(FamilyModel family) {
        mFamily = family;
    }

    /** Drops the family built during sign-up together with its saved copy. */
    public void cleanFamily() {
        mFamily = null;
        Preferences.write(this, Preferences.SIGNUPFAMILY, null);
        Preferences.writeBoolean(this, Preferences.ISSIGNUPSTARTED, false);
    }

    public MemberModel getMember() {
        return mMember;
    }

    /**
     * Sets the logged-in member and saves the session (family, member, token and type).
     */
    public void setMember(MemberModel member) {
        mMember = member;
        if (member != null) {
            mSessionToken = getSessionToken();
            String familyId = mFamily != null ? mFamily.getId() : member.getFamily() != null ? member.getFamilyId() : null;
            Preferences.write(this, Preferences.FAMILY_OID, familyId);
            Preferences.write(this, Preferences.MEMBER_OID, member.getId());
            Preferences.write(this, Preferences.SESSION_TOKEN, mSessionToken);
            Preferences.write(this, Preferences.MEMBER_TYPE, String.valueOf(member.getType().convertToInt()));
        }
    }

    public String getMemberID() {
        return mMember == null ? null : mMember.getId();
    }

    public MemberModel.MemberType getMemberType() {
        return mMember == null || mMember.getType() == null ? MemberModel.MemberType.UNKNOWN : mMember.getType();
    }

    /** A member is logged in with a session. */
    public boolean isUserLogged() {
        return mMember != null && getSessionToken() != null;
    }

    /** No family session: nothing restored, signed up or logged in yet, or logged out. */
    public boolean needLogin() {
        return mFamily == null || getSessionToken() == null;
    }

    /** Forgets the session here and in the preferences. */
    public void logout() {
        mMember = null;
        mFamily = null;
        mSessionToken = null;
        mZones = new ArrayList<ZoneModel>();
        Preferences.write(this, Preferences.FAMILY_OID, null);
        Preferences.write(this, Preferences.MEMBER_OID, null);
        Preferences.write(this, Preferences.SESSION_TOKEN, null);
        Preferences.write(this, Preferences.MEMBER_TYPE, null);
    }

    public ZoneModel getZone(String id) {
        if (id != null) {
            for (ZoneModel zone : mZones) {
                if (id.equals(zone.getId())) {
                    return zone;
                }
            }
        }
        return null;
    }

    public List<ZoneModel> getZoneList() {
        return mZones;
    }

    public void setZoneList(List<ZoneModel> zones) {
        mZones = zones == null ? new ArrayList<ZoneModel>() : zones;
    }

    public int getMinimalProtectorsCount() {
        return mMinimalProtectorsCount;
    }

    public void setMinimalProtectorsCount(int count) {
        mMinimalProtectorsCount = count;
    }

    public void broadcast(String action) {
        broadcast(action, null);
    }

    public void broadcast(String action, String extra) {
        Intent intent = new Intent(action);
        if (extra != null) {
            intent.putExtra(EXTRA_BROADCAST_DATA, extra);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public void registerLocalReceiver(BroadcastReceiver receiver, String action) {
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter(action));
    }

    public void unregisterLocalReceiver(BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }
}
