package us.elririo.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import us.elririo.AlertUs;
import us.elririo.R;

/**
 * Asks whether to leave the sign-up wizard. Yes forgets the sign-up and finishes the hosting step
 * with result 1, which makes every earlier wizard step finish too.
 */
public class ExitSignupWizzardDialog extends BaseDialogFragment {

    private static final String TAG = "AlertUsExitSignupWizzardDialog";

    /**
     * The result that WizardStep1 passes on and finishes with.
     */
    private static final int RESULT_EXIT_WIZARD = Activity.RESULT_FIRST_USER;

    public ExitSignupWizzardDialog() {}

    @Override
    protected View createView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View content = inflater.inflate(R.layout.dialog_message_2_buttons, container);
        ((TextView) content.findViewById(R.id.txtMessage)).setText(R.string.exit_signup_message);

        TextView btnExit = (TextView) content.findViewById(R.id.btnYes);
        btnExit.setText(R.string.exit_signup_leave);
        btnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                AlertUs.getInstance().cleanFamily();
                dismiss();
                activity.setResult(RESULT_EXIT_WIZARD);
                activity.finish();
                activity.overridePendingTransition(R.anim.appear_from_left, R.anim.disappear_to_right);
            }
        });

        TextView btnStay = (TextView) content.findViewById(R.id.btnNo);
        btnStay.setText(R.string.exit_signup_stay);
        btnStay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return content;
    }

    public static ExitSignupWizzardDialog getInstance() {
        return new ExitSignupWizzardDialog();
    }
}
