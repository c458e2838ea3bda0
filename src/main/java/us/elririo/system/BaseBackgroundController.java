package us.elririo.system;

import com.wildfuse.wilda.network.RequestException;

import us.elririo.activity.BaseActivity;

/**
 * Activity controller that runs without a progress dialog. Failures still reach the user through
 * the inherited handling.
 */
public abstract class BaseBackgroundController<Params, ReturnType> extends
		BaseActivityController<Params, ReturnType> {

	private static final String TAG = "AlertUsBaseBackgroundController";

	public BaseBackgroundController(BaseActivity context) {
		super(context);
	}

	/**
	 * Because we're a background task, we don't want a progress dialog to appear here.
	 */
	@Override 
	public void onPreExecute() throws RequestException {
	}

}
