/*
 * Base for controllers bound to a BaseActivity: construction registers the controller in the
 * activity's container and onPostExecute unregisters it, so the container holds only controllers
 * still running. Request failures become a user-facing message, a toast or a payment dialog.
 */
package us.elririo.system;

import android.util.Log;
import android.widget.Toast;

import com.wildfuse.wilda.network.RequestException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import us.elririo.R;
import us.elririo.activity.BaseActivity;
import us.elririo.dialog.PaymentRequiredDialog;

public abstract class BaseActivityController<Params, ReturnType> extends BaseController<BaseActivity,Params, ReturnType> {
    private static final String TAG = "AlertUsBaseActivityController";

    private IControllersContainer mContainer;

    public BaseActivityController(BaseActivity context) {
        super(context);

        mContainer = context.getControllersContainer();
        mContainer.registerController(this);
    }

    @Override
    public void onFailure(RequestException e) {

        Log.w(TAG, e);

        // With no context attached, the failure is only logged.
        if (mContext != null) {
            String reason = mContext.getString(R.string.generic_error_message);


            // 409 overrides everything; other statuses below 500 with a body use the parenthesised
            // text, so a last line "Error (Card expired)" gives "Card expired"; 500 and above keep
            // the generic text.
            if(e.getStatusCode()==409) {
                reason = mContext.getString(R.string.stolen_session);
            } else if (e.getStatusCode()<500 && e.getResponseBody() != null) {
                // The server's message is the parenthesised text on the last line of the body
                String[] dataStr = e.getResponseBody().split("\n");
                if (dataStr.length > 0 ) {

                    Pattern p = Pattern.compile("\\((.*)\\)");
                    Matcher m = p.matcher(dataStr[dataStr.length-1]);
                    if (m.find() && m.groupCount()>0)
                        reason = m.group(1);
                }
            }

            // A 402 shows the chosen reason in a dialog instead of a toast.
            if (e.getStatusCode() == 402) {
                PaymentRequiredDialog dlg = PaymentRequiredDialog.getInstance(reason);
                dlg.show(mContext.getSupportFragmentManager(), "PaymentRequiredDialog");
            } else
                Toast.makeText(mContext, reason, Toast.LENGTH_LONG).show();

        }
    }

    @Override
    public void onPostExecute() {
        mContainer.unregisterController(this);
    }
}
