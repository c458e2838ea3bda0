package us.elririo.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import us.elririo.R;

/**
 * Tells that no location of this phone is known yet. OK only closes.
 */
public class NoLocationDialog extends BaseDialogFragment {

    private static final String TAG = "AlertUsNoLocationDialog";

    public NoLocationDialog() {}

    @Override
    protected View createView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View content = inflater.inflate(R.layout.dialog_message_1_button, container);
        ((TextView) content.findViewById(R.id.txtMessage)).setText(R.string.no_location_message);
        content.findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return content;
    }

    public static NoLocationDialog getInstance() {
        return new NoLocationDialog();
    }
}
