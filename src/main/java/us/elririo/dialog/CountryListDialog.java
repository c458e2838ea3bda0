package us.elririo.dialog;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import us.elririo.AlertUs;
import us.elririo.R;
import us.elririo.activity.contact.Country;
import us.elririo.activity.contact.Selector;

/**
 * Lists the countries for a phone number given without a country prefix. Tapping one closes the
 * dialog and hands the country to the host, which must be a Selector.
 */
public class CountryListDialog extends BaseDialogFragment {

    private static final String TAG = "AlertUsCountryListDialog";
    private static final String ARG_COUNTRIES = "ARG_COUNTRIES";

    private Country[] mCountries;

    public CountryListDialog() {}

    @Override
    protected View createView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View content = inflater.inflate(R.layout.dialog_list, container);
        ListView lstContent = (ListView) content.findViewById(android.R.id.list);
        // Copied one by one: after re-creation the array comes back as a Parcelable[].
        Parcelable[] countries = getArguments().getParcelableArray(ARG_COUNTRIES);
        mCountries = new Country[countries == null ? 0 : countries.length];
        for (int i = 0; i < mCountries.length; i++) {
            mCountries[i] = (Country) countries[i];
        }
        lstContent.setAdapter(new ArrayAdapter<Country>(getActivity(), android.R.layout.simple_list_item_1, mCountries));
        lstContent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dismiss();
                ((Selector) getActivity()).onCountrySelected(mCountries[position]);
            }
        });
        return content;
    }

    public static CountryListDialog getInstance(String phone, Country[] countries) {
        CountryListDialog dlg = new CountryListDialog();
        Bundle args = new Bundle();
        args.putParcelableArray(ARG_COUNTRIES, countries);
        args.putString(ARG_TITLE, AlertUs.getInstance().getString(R.string.country_list_title, phone));
        dlg.setArguments(args);
        return dlg;
    }
}
