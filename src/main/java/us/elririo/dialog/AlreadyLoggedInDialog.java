/*
 * Asks for confirmation before logging in as a member who is already logged in elsewhere. The
 * member id travels in the arguments from getInstance to the confirm button. The confirm button
 * dismisses the dialog and then hands that id to SelectMember.logUser, while cancel only
 * dismisses.
 */
package us.elririo.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import us.elririo.R;
import us.elririo.activity.BaseActivity;
import us.elririo.activity.SelectMember;

public class AlreadyLoggedInDialog extends BaseDialogFragment {
   
    private static final String TAG = "AlertUsAlreadyLoggedInDialog";
    
    private static final String ARG_MEMBER_ID = "ARG_MEMBER_ID";

    public AlreadyLoggedInDialog() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected View createView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View content = inflater.inflate(R.layout.dialog_message_2_buttons, container);

        ((TextView)content.findViewById(R.id.txtMessage)).setText(R.string.select_member_already_logged_warning);

        // Reuses the generic two-button message layout, relabelling btnYes as the login
        // confirmation and btnNo as cancel.
        TextView btnLogin = (TextView) content.findViewById(R.id.btnYes);
        btnLogin.setText(R.string.login_confirm_button);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // The host activity must be a BaseActivity, or this cast throws. The id is read
                // from the arguments that getInstance stored.
                SelectMember.logUser((BaseActivity) getActivity(), getArguments().getString(ARG_MEMBER_ID));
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
     * Stores the member id under ARG_MEMBER_ID so that the confirm button can read it at click
     * time.
     */
    public static AlreadyLoggedInDialog getInstance(String memberId) {
    	AlreadyLoggedInDialog dlg = new AlreadyLoggedInDialog();
        Bundle args = new Bundle();
        args.putString(ARG_MEMBER_ID, memberId);
        dlg.setArguments(args);
        return dlg;
    }
}
