package us.elririo.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.wildfuse.wilda.controller.AsyncManager;

import us.elririo.AlertUs;
import us.elririo.R;
import us.elririo.activity.BaseActivity;
import us.elririo.activity.dashboardparent.StopAlertController;
import us.elririo.model.MemberModel;

/**
 * Ends the alert of the member given to getInstance. The optional text goes by SMS to the parents
 * and protectors and with the stop event; the host must be a DashboardParent.
 */
public class EndAlertDialog extends BaseDialogFragment {

    private static final String TAG = "AlertUsEndAlertDialog";

    private static final String ARG_MEMBER_ID = "ARG_MEMBER_ID";

    public EndAlertDialog() {}

    @Override
    protected View createView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View content = inflater.inflate(R.layout.dialog_input_text, container);
        final EditText edtText = (EditText) content.findViewById(R.id.edtInput);
        edtText.setHint(R.string.end_alert_hint);
        ((TextView) content.findViewById(R.id.txtMessage)).setText(R.string.end_alert_message);

        TextView btnEnd = (TextView) content.findViewById(R.id.btnYes);
        btnEnd.setText(R.string.end_alert_button);
        btnEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MemberModel member = AlertUs.getInstance().getFamily().getMember(getArguments().getString(ARG_MEMBER_ID));
                if (member != null) {
                    new AsyncManager<>(new StopAlertController((BaseActivity) getActivity(), edtText.getText().toString()))
                            .execute(member);
                }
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

    public static EndAlertDialog getInstance(String memberId) {
        EndAlertDialog dlg = new EndAlertDialog();
        Bundle args = new Bundle();
        args.putString(ARG_MEMBER_ID, memberId);
        args.putString(ARG_TITLE, AlertUs.getInstance().getString(R.string.end_alert_title));
        dlg.setArguments(args);
        return dlg;
    }
}
