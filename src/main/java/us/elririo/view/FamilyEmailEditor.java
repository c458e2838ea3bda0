/*
 * Edits the family email in an inflated text field and sends it to the server on a background
 * worker. store reads the field's text on the calling thread and passes it as the worker's only
 * argument. The worker then calls the family-email API with the application object taken from its
 * activity.
 */
package us.elririo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.wildfuse.wilda.controller.AsyncManager;
import com.wildfuse.wilda.network.RequestException;

import us.elririo.AlertUs;
import us.elririo.R;
import us.elririo.activity.BaseActivity;
import us.elririo.model.FamilyModel;
import us.elririo.system.API;
import us.elririo.system.BaseForegroundController;

public class FamilyEmailEditor extends LinearLayout {
    private static final String TAG = "AlertUsFamilyEmailEditor";
    private EditText edtFamilyEmail;

    public FamilyEmailEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.family_email, this);
        edtFamilyEmail = (EditText)findViewById(R.id.edtFamilyEmail);
    }

    public void setEmail(String origEmail) {
        // A null email leaves the field's current text unchanged.
        if (origEmail != null)
            edtFamilyEmail.setText(origEmail);
    }

    public void store(BaseActivity activity) {
        new AsyncManager<>(new FamilyEmailWorker(activity))
            .execute(edtFamilyEmail.getText().toString());
    }

    static class FamilyEmailWorker extends BaseForegroundController<String, FamilyModel> {
        public FamilyEmailWorker(BaseActivity activity) {
            super(activity);
        }

        @Override
        public FamilyModel doInBackground(String... args) throws RequestException {
            // args[0] is the text read in store when the worker was started.
            return API.updateFamilyEmail((AlertUs)mContext.getApplication(), args[0]);
        }

        @Override
        public void onBackgroundJobComplete(FamilyModel result) {
        }
    }
}
