/*
 * Dialog that resumes or drops an unfinished sign-up. Continue parses the family JSON that Signup
 * saved, installs it as the application's family and opens wizard step 1. Discard clears the saved
 * password and calls cleanFamily, which removes the saved family and the started flag. Both
 * buttons dismiss the dialog.
 */
package us.elririo.dialog;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import us.elririo.AlertUs;
import us.elririo.R;
import us.elririo.model.FamilyModel;
import us.elririo.system.Intentor;
import us.elririo.system.Preferences;

/**
 * Offers to resume a sign-up left unfinished. Continue restores the family kept under
 * "signupfamilyjson" and opens the first wizard step; Discard drops the kept sign-up.
 */
public class ContinueSignUp extends BaseDialogFragment {

    private static final String TAG = "AlertUsContinueSignUp";

    /**
     * Fragments need a public no-argument constructor so the framework can recreate the dialog
     * after a configuration change.
     */
    public ContinueSignUp() {}

    @Override
    protected View createView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View content = inflater.inflate(R.layout.dialog_message_2_buttons, container);
        ((TextView) content.findViewById(R.id.txtMessage)).setText(R.string.continue_signup_message);

        TextView btnContinue = (TextView) content.findViewById(R.id.btnYes);
        btnContinue.setText(R.string.continue_signup_continue);
        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A missing or empty value, or JSON that fails to parse, falls through to
                // dropSignup, so a broken save is not offered again.
                String json = Preferences.read(getActivity(), Preferences.SIGNUPFAMILY);
                try {
                    if (json != null && json.length() > 0) {
                        // The family must be in place before the wizard opens, since its steps
                        // close into the session flow without one.
                        AlertUs.getInstance().setFamily(new FamilyModel(new JSONObject(json)));
                        Intentor.wizardStep1(getActivity());
                        dismiss();
                        // Returning here skips dropSignup, so the saved copy and the started flag
                        // stay while the wizard runs.
                        return;
                    }
                } catch (JSONException e) {
                    Log.w(TAG, e);
                }
                // Nothing usable was kept, so the sign-up cannot be resumed.
                dropSignup();
                dismiss();
            }
        });

        TextView btnDiscard = (TextView) content.findViewById(R.id.btnNo);
        btnDiscard.setText(R.string.continue_signup_discard);
        btnDiscard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dropSignup();
                dismiss();
            }
        });
        return content;
    }

    private void dropSignup() {
        // Overwrites the saved password; cleanFamily then nulls the family in memory and in the
        // preferences and clears the started flag.
        Preferences.write(getActivity(), Preferences.PASSWORD, "");
        AlertUs.getInstance().cleanFamily();
    }

    /**
     * Builds a new dialog on each call, with no arguments.
     */
    public static ContinueSignUp getInstance() {
        return new ContinueSignUp();
    }
}
