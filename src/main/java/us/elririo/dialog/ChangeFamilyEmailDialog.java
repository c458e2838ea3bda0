/*
 * Lets the user edit the family email. A FamilyEmailEditor is prefilled with the current family
 * email; the yes button asks the editor to store the value and then dismisses, and the no button
 * only dismisses.
 */
package us.elririo.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import us.elririo.AlertUs;
import us.elririo.R;
import us.elririo.activity.BaseActivity;
import us.elririo.view.FamilyEmailEditor;

public class ChangeFamilyEmailDialog extends BaseDialogFragment {
   
    private static final String TAG = "AlertUsChangeFamilyEmailDialog";

    private FamilyEmailEditor mEditor;
    
    public ChangeFamilyEmailDialog() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected View createView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View content = inflater.inflate(R.layout.dialog_change_family_email, container);

        mEditor = (FamilyEmailEditor) content.findViewById(R.id.familyEmail);
        // Prefills the editor from the family currently held by the application object.
        mEditor.setEmail(AlertUs.getInstance().getFamily().getEmail());

        content.findViewById(R.id.btnYes).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The dialog is dismissed as soon as store returns, without waiting for any
                // result. The host must be a BaseActivity for the cast to succeed.
                mEditor.store((BaseActivity) getActivity());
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
     * No arguments are set, so BaseDialogFragment applies no title.
     */
    public static ChangeFamilyEmailDialog getInstance() {
        ChangeFamilyEmailDialog dlg = new ChangeFamilyEmailDialog();
        return dlg;
    }
    
}
