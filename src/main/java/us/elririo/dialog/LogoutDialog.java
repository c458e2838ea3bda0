package us.elririo.dialog;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.wildfuse.wilda.controller.AsyncManager;
import com.wildfuse.wilda.network.RequestException;

import us.elririo.AlertUs;
import us.elririo.R;
import us.elririo.activity.BaseActivity;
import us.elririo.system.API;
import us.elririo.system.BaseForegroundController;
import us.elririo.system.Intentor;

/**
 * Logs this device's member out once the family password is given. A refused password leaves the
 * member logged in and shows the server's message.
 */
public class LogoutDialog extends BaseDialogFragment {

    private static final String TAG = "AlertUsLogoutDialog";

    public LogoutDialog() {}

    @Override
    protected View createView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View content = inflater.inflate(R.layout.dialog_input_text, container);
        final EditText edtPassword = (EditText) content.findViewById(R.id.edtInput);
        edtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        edtPassword.setHint(R.string.logout_password_hint);
        ((TextView) content.findViewById(R.id.txtMessage)).setText(R.string.logout_message);

        TextView btnLogout = (TextView) content.findViewById(R.id.btnYes);
        btnLogout.setText(R.string.logout_button);
        btnLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AsyncManager<>(new LogoutController((BaseActivity) getActivity()))
                        .execute(edtPassword.getText().toString());
                dismiss();
            }
        });

        TextView btnCancel = (TextView) content.findViewById(R.id.btnNo);
        btnCancel.setText(android.R.string.cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return content;
    }

    /**
     * Static, so it keeps no reference to the dialog, which closes while the request runs.
     */
    private static class LogoutController extends BaseForegroundController<String, Void> {

        public LogoutController(BaseActivity activity) {
            super(activity);
        }

        @Override
        public Void doInBackground(String... args) throws RequestException {
            AlertUs app = AlertUs.getInstance();
            API.logout(app, app.getMemberID(), args[0]);
            return null;
        }

        /**
         * Runs only when the server accepted the password.
         */
        @Override
        public void onBackgroundJobComplete(Void result) {
            AlertUs.getInstance().logout();
            if (mContext != null) {
                Intentor.restartApp(mContext);
            }
        }
    }

    public static LogoutDialog getInstance() {
        LogoutDialog dlg = new LogoutDialog();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, AlertUs.getInstance().getString(R.string.logout_title));
        dlg.setArguments(args);
        return dlg;
    }
}
