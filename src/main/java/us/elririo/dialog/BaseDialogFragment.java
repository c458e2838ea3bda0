/*
 * Provides the shared skeleton for the app's dialogs. onCreate removes the platform title bar.
 * onCreateView sets the framed background, builds the content through the subclass's createView,
 * and then fills the view with id title from the optional ARG_TITLE argument.
 */
package us.elririo.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import us.elririo.R;

/**
 * Most common functionality of the dialog. 
 *
 */
public abstract class BaseDialogFragment extends DialogFragment {

    private static final String TAG = "AlertUsBaseDialogFragment";
    
    public static final String ARG_TITLE = "ARG_TITLE";

    private TextView txtTitle;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, 
            final Bundle savedInstanceState) {
        getDialog().getWindow().setBackgroundDrawableResource(R.drawable.bg_dialog_frame);
        View v = createView(inflater, container, savedInstanceState);
        // The title is looked up only after createView, because the subclass's layout supplies it.
        // If that layout has no R.id.title view, txtTitle is null and setTitle does nothing.
        txtTitle = (TextView) v.findViewById(R.id.title);
        if (getArguments() != null && getArguments().containsKey(ARG_TITLE)) {
            setTitle(getArguments().getString(ARG_TITLE));    
        }
        return v;
    }
    
    /**
     * Calls made before onCreateView has run are ignored, since txtTitle is still null then.
     */
    public void setTitle(String title) {
        if (txtTitle != null) {
            txtTitle.setText(title);
        }
    }
    
    /**
     * Subclasses inflate and wire their own content here and return the root view.
     */
    protected abstract View createView(final LayoutInflater inflater, final ViewGroup container, 
            final Bundle savedInstanceState);
}
