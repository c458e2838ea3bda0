/*
 * Changes the family password. The old and new passwords are read from two fields when yes is
 * clicked and handed to a background PasswordController, and the dialog closes straight away while
 * the request runs. PasswordController sends both values through API.changeFamilyPassword and
 * ignores the returned family.
 */
package us.elririo.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.wildfuse.wilda.controller.AsyncManager;
import com.wildfuse.wilda.network.RequestException;

import us.elririo.R;
import us.elririo.activity.BaseActivity;
import us.elririo.model.FamilyModel;
import us.elririo.system.API;
import us.elririo.system.BaseForegroundController;

public class ChangeFamilyPasswordDialog extends BaseDialogFragment {
   
    private static final String TAG = "AlertUsChangeFamilyPasswordDialog";
    
    private EditText oldPassword, newPassword;
    
    public ChangeFamilyPasswordDialog() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected View createView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View content = inflater.inflate(R.layout.dialog_change_family_password, container);
     
        oldPassword = (EditText) content.findViewById(R.id.edtFamilyPasswordOld);
        newPassword = (EditText) content.findViewById(R.id.edtFamilyPasswordNew);
        
        content.findViewById(R.id.btnYes).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The argument order matters: the old password becomes args[0] and the new one
                // args[1]. Both are sent exactly as typed, even when empty.
                new AsyncManager<>(new PasswordController((BaseActivity) getActivity()))
                        .execute(oldPassword.getText().toString(),
                                newPassword.getText().toString());
                // Dismissing right away means the dialog does not show the request's outcome.
                dismiss();
            }
        });
        
        content.findViewById(R.id.btnNo).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });
        
        return content;
    }
    
    /**
     * Being a static nested class, it holds no reference to the dialog. It is bound only to the
     * activity passed in, so it can finish after the dialog is gone.
     */
    private static class PasswordController extends BaseForegroundController<String, FamilyModel> {

        public PasswordController(BaseActivity activity) {
            super(activity);
        }

        @Override
        public FamilyModel doInBackground(String... args) throws RequestException {
            // Runs on the background thread. A RequestException from the API propagates to the
            // BaseForegroundController machinery.
            return API.changeFamilyPassword(args[0], args[1]);
        }

        /**
         * The updated family returned by the API is not used here.
         */
        @Override
        public void onBackgroundJobComplete(FamilyModel result) {
        }
    }

    public static ChangeFamilyPasswordDialog getInstance() {
        ChangeFamilyPasswordDialog dlg = new ChangeFamilyPasswordDialog();
        return dlg;
    }
}
