package us.elririo.service;

import android.content.pm.PackageManager;
import android.util.Log;

import com.wildfuse.wilda.network.RequestException;

import us.elririo.activity.BaseActivity;
import us.elririo.dialog.UpdateAppDialog;
import us.elririo.system.API;
import us.elririo.system.BaseBackgroundController;

/**
 * Asks the server for the oldest version the app may be and, when this one is older, asks the
 * user to update it.
 */
public class CheckVersionController extends BaseBackgroundController<Void, Integer> {

    private static final String TAG = "AlertUsCheckVersionController";

    public CheckVersionController(BaseActivity context) {
        super(context);
    }

    @Override
    public Integer doInBackground(Void... args) throws RequestException {
        return API.getReqiuredVersionCode();
    }

    @Override
    public void onBackgroundJobComplete(Integer requiredVersion) {
        if (mContext == null) {
            return;
        }
        try {
            int versionCode = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
            if (requiredVersion > versionCode) {
                UpdateAppDialog.getInstance().show(mContext.getSupportFragmentManager(), "UpdateAppDialog");
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, e);
        }
    }
}
