package us.elririo.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import us.elririo.R;

/**
 * Shown when the server answers 402: tells the reason it gave. OK only closes.
 */
public class PaymentRequiredDialog extends BaseDialogFragment {

    private static final String TAG = "AlertUsPaymentRequiredDialog";

    private static final String ARG_REASON = "ARG_REASON";

    public PaymentRequiredDialog() {}

    @Override
    protected View createView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View content = inflater.inflate(R.layout.dialog_message_1_button, container);
        ((TextView) content.findViewById(R.id.txtMessage)).setText(getArguments().getString(ARG_REASON));
        content.findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return content;
    }

    public static PaymentRequiredDialog getInstance(String reason) {
        PaymentRequiredDialog dlg = new PaymentRequiredDialog();
        Bundle args = new Bundle();
        args.putString(ARG_REASON, reason);
        dlg.setArguments(args);
        return dlg;
    }
}
