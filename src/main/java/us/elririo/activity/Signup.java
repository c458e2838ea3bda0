/*
 * Starts sign-up from an e-mail and a password. onNext builds a new FamilyModel and makes it the
 * application's family. It also marks sign-up as started and saves the family's JSON and the
 * password in the preferences, which is what ContinueSignUp later reads to resume. Then it opens
 * the first wizard step. When the wizard returns with request code 7 and either outcome, this
 * screen closes with the same result.
 */
package us.elririo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONException;

import us.elririo.R;
import us.elririo.model.FamilyModel;
import us.elririo.system.Intentor;
import us.elririo.system.Preferences;

/**
 * Start of sign-up: the family's e-mail and password. The family is then built locally through
 * the wizard and sent to the server at its end.
 */
public class Signup extends BaseActivity {

    private static final String TAG = "AlertUsSignup";

    private EditText edtEmail;
    private EditText edtPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signup);

        edtEmail = (EditText) findViewById(R.id.edtEmail);
        edtPassword = (EditText) findViewById(R.id.edtPassword);
    }

    public void onNext(View v) {
        String email = edtEmail.getText().toString();
        String password = edtPassword.getText().toString();
        // Only lengths are checked, so text made only of spaces passes. With both fields empty,
        // only the missing-e-mail toast shows.
        if (email.length() == 0) {
            Toast.makeText(this, R.string.signup_form_missing_email, Toast.LENGTH_SHORT).show();
        } else if (password.length() == 0) {
            Toast.makeText(this, R.string.signup_form_missing_password, Toast.LENGTH_SHORT).show();
        } else {
            FamilyModel family = new FamilyModel();
            family.setEmail(email);
            family.setPassword(password);
            // The wizard steps require getFamily() to be non-null (BaseFamilySessionActivity), so
            // it is set before the wizard opens.
            getAlertUs().setFamily(family);
            // The flag is set even if the JSON write below fails; ContinueSignUp then finds no
            // saved family and drops the sign-up.
            Preferences.writeBoolean(this, Preferences.ISSIGNUPSTARTED, true);
            try {
                Preferences.write(this, Preferences.SIGNUPFAMILY, family.getJSONofFamily());
            } catch (JSONException e) {
                Log.w(TAG, e);
            }
            Preferences.write(this, Preferences.PASSWORD, password);
            Intentor.wizardStep1(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        // The wizard finished (RESULT_OK) or was left (1): both close this screen too.
        case 7 :
            // RESULT_FIRST_USER is 1, the code a step returns when the user leaves the wizard.
            if (resultCode == RESULT_OK || resultCode == RESULT_FIRST_USER) {
                setResult(resultCode);
                finish();
            }
            break;
        default :
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
