/*
 * Shows a titled list of phone numbers and hands the tapped one back to the host activity.
 * getInstance packs the title and the list into the arguments bundle. createView reads both back,
 * binds the list through an ArrayAdapter and sets a click handler that indexes the same list the
 * adapter shows.
 */
package us.elririo.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import us.elririo.R;
import us.elririo.activity.contact.Selector;

public class PhoneNumberListDialog extends BaseDialogFragment {

	private static final String TAG = "AlertUsExitSignupWizzardDialog";
	private static final String ARG_TITLE = "ARG_TITLE";
	private static final String ARG_LIST = "ARG_LIST";

	private TextView txtTitle;
	private ListView lstContent;
	/**
	 * This is the same list object given to the adapter, so a click position maps straight to an
	 * entry here.
	 */
	private ArrayList<String> mPhoneNumbers;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	protected View createView(LayoutInflater inflater, ViewGroup container, Bundle b) {
		View content = inflater.inflate(R.layout.dialog_list, container);
		txtTitle = (TextView)content.findViewById(R.id.title);
		lstContent = (ListView)content.findViewById(android.R.id.list);
		txtTitle.setText(getArguments().getString(ARG_TITLE));
		mPhoneNumbers = getArguments().getStringArrayList(ARG_LIST);
		// Each row inflates contact_selector_item, and the number is written into that row's
		// R.id.name TextView.
		lstContent.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.contact_selector_item, R.id.name, mPhoneNumbers));
		lstContent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The dialog is dismissed before the callback runs. The host activity must be a
				// Selector, or the cast below throws ClassCastException.
				dismiss();
				((Selector)getActivity()).onPhoneNumberSelected(mPhoneNumbers.get(position));
			}			
		});
		return content;
	}	
	
	public ListView getListView(){
		return lstContent;
	}
	
	/**
	 * The inputs are stored as arguments rather than constructor parameters, so they come back
	 * through getArguments after the fragment is recreated.
	 */
	public static PhoneNumberListDialog getInstance(String title, ArrayList<String> phoneNumbers){
		Bundle args = new Bundle();
		args.putString(ARG_TITLE, title);
		args.putStringArrayList(ARG_LIST, phoneNumbers);
		PhoneNumberListDialog dlg = new PhoneNumberListDialog();
		dlg.setArguments(args);
		return dlg;
	}

}
