package us.elririo.dialog;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import us.elririo.AlertUs;
import us.elririo.R;
import us.elririo.view.MemberDetailFragment;

/**
 * Asks where the member's photo comes from. The pick goes to the MemberDetailFragment: the target
 * fragment when one was set, otherwise the host's R.id.memberDetail fragment.
 */
public class PhotoChooseDialog extends BaseDialogFragment {

    private static final String TAG = "AlertUsPhotoChooseDialog";

    /**
     * Row order of the list.
     */
    public enum Selected {
        CAMERA, GALLERY
    }

    public PhotoChooseDialog() {}

    @Override
    protected View createView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View content = inflater.inflate(R.layout.dialog_list, container);
        ListView lstContent = (ListView) content.findViewById(android.R.id.list);
        String[] items = new String[] {getString(R.string.photo_choose_camera), getString(R.string.photo_choose_gallery)};
        lstContent.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, items));
        lstContent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Fragment target = getTargetFragment();
                if (!(target instanceof MemberDetailFragment)) {
                    target = getActivity().getSupportFragmentManager().findFragmentById(R.id.memberDetail);
                }
                dismiss();
                if (target instanceof MemberDetailFragment) {
                    ((MemberDetailFragment) target).onChoosePhotoSource(Selected.values()[position]);
                }
            }
        });
        return content;
    }

    public static PhotoChooseDialog getInstance() {
        PhotoChooseDialog dlg = new PhotoChooseDialog();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, AlertUs.getInstance().getString(R.string.photo_choose_title));
        dlg.setArguments(args);
        return dlg;
    }
}
