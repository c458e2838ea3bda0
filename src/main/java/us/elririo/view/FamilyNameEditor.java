/*
 * Edits the family name in an inflated text field and saves it through a background worker. store
 * reads the field on the calling thread and hands the text to the worker. The worker sends it with
 * the family-name API and, once the job completes, passes the returned family to the caller's
 * listener.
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
import us.elririo.system.IOnResultListener;

public class FamilyNameEditor extends LinearLayout {
    private static final String TAG = "AlertUsFamilyNameEditor";
    private EditText edtFamilyName;

    public FamilyNameEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.family_name, this);
        edtFamilyName = (EditText)findViewById(R.id.edtFamilyName);
    }

    public void setName(String origName) {
        // A null name leaves the field's current text unchanged.
        if (origName != null)
            edtFamilyName.setText(origName);
    }

    /**
     * The listener must not be null, because the worker calls it without a check.
     */
    public void store(BaseActivity activity, IOnResultListener<FamilyModel> listener) {
        new AsyncManager<>(new FamilyNameWorker(activity, listener))
            .execute(edtFamilyName.getText().toString());
    }

    static class FamilyNameWorker extends BaseForegroundController<String, FamilyModel> {
        private IOnResultListener<FamilyModel> mListener;
        public FamilyNameWorker(BaseActivity activity, IOnResultListener<FamilyModel> listener) {
            super(activity);
            mListener = listener;
        }

        @Override
        public FamilyModel doInBackground(String... args) throws RequestException {
            // args[0] is the text captured when store ran, so edits made afterwards are not sent.
            return API.updateFamilyName((AlertUs)mContext.getApplication(), args[0]);
        }

        @Override
        public void onBackgroundJobComplete(FamilyModel result) {
            mListener.onDownloaded(result);
        }
    }
}
