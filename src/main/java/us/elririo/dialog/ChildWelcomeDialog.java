/*
 * Welcomes a child user. Its single button tells a DashboardChild host to show the press-and-hold
 * alert hint, and then closes the dialog.
 */
package us.elririo.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import us.elririo.R;
import us.elririo.activity.DashboardChild;

public class ChildWelcomeDialog extends BaseDialogFragment {

    private static final String TAG = "AlertUsChildWelcomeDialog";

    public ChildWelcomeDialog() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected View createView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View content = inflater.inflate(R.layout.dialog_child_welcome, container);
        content.findViewById(R.id.btnGetStarted).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Activity activity = getActivity();
                // Only a DashboardChild host gets the hint; any other host, or none, just sees the
                // dialog dismissed.
                if (activity instanceof DashboardChild) {
                    ((DashboardChild)activity).showAlertPressAndHold(true);
                }
                dismiss();
            }
        });
        return content;
    }

    /**
     * Takes no arguments, so the dialog shows no ARG_TITLE title.
     */
    public static ChildWelcomeDialog getInstance() {
        ChildWelcomeDialog dlg = new ChildWelcomeDialog();
        return dlg;
    }
}
