/*
 * Shows a progress dialog before the controller's work, using getMessage and isCancelable, which
 * subclasses can override, and dismisses it afterwards. The dialog is found again by its fragment
 * tag, after the parent onPostExecute has unregistered the controller.
 */
package us.elririo.system;

import com.crashlytics.android.Crashlytics;
import com.wildfuse.wilda.network.RequestException;

import us.elririo.R;
import us.elririo.activity.BaseActivity;
import us.elririo.dialog.ProgressDialog;

public abstract class BaseForegroundController<Params, ReturnType> extends
		BaseActivityController<Params, ReturnType> {
	private static final String TAG = "AlertUsBaseForegroundController";
	private static final String PROGRESS_DIALOG_TAG = "ForegroundController.ProgressDialog";

	public BaseForegroundController(BaseActivity context) {
		super(context);
	}

    @Override 
    public void onPreExecute() throws RequestException {
		ProgressDialog dialog = ProgressDialog.getInstance(getMessage());
		dialog.setCancelable(isCancelable());
		dialog.show(mContext.getSupportFragmentManager(), PROGRESS_DIALOG_TAG);
	}
	
	protected boolean isCancelable() {
		return true;
	}

	public String getMessage() {
		return mContext.getString(R.string.loading);
	}

	@Override
	public void onPostExecute() {
		super.onPostExecute();
		if (mContext != null) {
			// Looked up through the current context's fragment manager rather than kept in a
			// field.
			ProgressDialog dlg = (ProgressDialog) mContext.getSupportFragmentManager().findFragmentByTag(PROGRESS_DIALOG_TAG);
			if (dlg != null) {
				// A failed dismiss is logged to Crashlytics instead of propagating.
				try {
					dlg.dismiss();
				} catch (Exception ex) {
					Crashlytics.log("problem with dialog" + ex.toString());
				}
			}
		}
	}

	@Override
	public void attach(BaseActivity context){
		super.attach(context);
	}
}
