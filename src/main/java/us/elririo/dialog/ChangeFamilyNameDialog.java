/*
 * Lets the user rename the family. A FamilyNameEditor is prefilled with the current family name.
 * Yes calls the editor's store with a callback, and only inside that callback is the host activity
 * told of the change and the dialog dismissed. No only dismisses.
 */
package us.elririo.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import us.elririo.AlertUs;
import us.elririo.R;
import us.elririo.activity.BaseActivity;
import us.elririo.model.FamilyModel;
import us.elririo.system.IOnResultListener;
import us.elririo.view.FamilyNameEditor;

public class ChangeFamilyNameDialog extends BaseDialogFragment {
   
    private static final String TAG = "AlertUsChangeFamilyNameDialog";

    private FamilyNameEditor mEditor;
    
    public ChangeFamilyNameDialog() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected View createView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View content = inflater.inflate(R.layout.dialog_change_family_name, container);

        mEditor = (FamilyNameEditor) content.findViewById(R.id.familyName);
        mEditor.setName(AlertUs.getInstance().getFamily().getName());

        content.findViewById(R.id.btnYes).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Unlike the email dialog, dismissal waits for the store result, so the dialog
                // stays open until onDownloaded is called.
                mEditor.store((BaseActivity) getActivity(), new IOnResultListener<FamilyModel>() {
                    public void onDownloaded(FamilyModel result) {
                        // The activity is read when the result arrives, not when the button is
                        // clicked.
                        Activity activity = getActivity();
                        // Hosts that do not implement ChangeFamilyNameDialogListener are not
                        // notified; the instanceof test is also false for a null activity.
                        if (activity instanceof ChangeFamilyNameDialogListener) {
                            ChangeFamilyNameDialogListener listener = (ChangeFamilyNameDialogListener) activity;
                            listener.onFamilyNameChanged();
                        }
                        dismiss();
                    }
                });
            }
        });

        content.findViewById(R.id.btnNo).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });

        return content;
    }

    public static ChangeFamilyNameDialog getInstance() {
        ChangeFamilyNameDialog dlg = new ChangeFamilyNameDialog();
        return dlg;
    }
    
    /**
     * Implement this on the host activity to refresh anything that shows the family name after a
     * successful rename.
     */
    public static interface ChangeFamilyNameDialogListener {
        void onFamilyNameChanged();
    }
}
