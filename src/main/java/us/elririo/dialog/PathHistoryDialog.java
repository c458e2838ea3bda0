package us.elririo.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import us.elririo.AlertUs;
import us.elririo.R;
import us.elririo.activity.dashboardparent.DashboardParent;

/**
 * Lets the user pick how far back the path history goes. The pick is handed to the host, which
 * must be a DashboardParent.
 */
public class PathHistoryDialog extends BaseDialogFragment {

    private static final String TAG = "AlertUsPathHistoryDialog";

    /**
     * Row order of the list.
     */
    public enum SelectedHistory {
        HOUR, DAY, WEEK
    }

    public PathHistoryDialog() {}

    @Override
    protected View createView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View content = inflater.inflate(R.layout.dialog_list, container);
        ListView lstContent = (ListView) content.findViewById(android.R.id.list);
        String[] items = new String[] {
                getString(R.string.path_history_1h), getString(R.string.path_history_1d), getString(R.string.path_history_1w)};
        lstContent.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, items));
        lstContent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dismiss();
                ((DashboardParent) getActivity()).setupHistory(SelectedHistory.values()[position]);
            }
        });
        return content;
    }

    public static PathHistoryDialog getInstance() {
        PathHistoryDialog dlg = new PathHistoryDialog();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, AlertUs.getInstance().getString(R.string.path_history_title));
        dlg.setArguments(args);
        return dlg;
    }
}
