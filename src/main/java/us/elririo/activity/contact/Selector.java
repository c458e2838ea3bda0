/*
 * Lets the user pick device contacts that have a phone number, listing those whose display name
 * contains the family name first as suggestions. Tapping a contact picks its phone number, asking
 * in a dialog when there are several. The number is then split into a country prefix and a local
 * part, using the longest matching prefix from the country list or a country dialog. Next the
 * contact gets an email, asking in a dialog when there are several, and the completed contacts go
 * back in the result intent along with the launching extras. Dialog answers come back through
 * onPhoneNumberSelected, onCountrySelected and the mail dialog, all acting on the contact waiting
 * in mCTSelected, while the static mCountries is shared with the static helpers.
 */
package us.elririo.activity.contact;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.wildfuse.wilda.controller.AsyncManager;
import com.wildfuse.wilda.network.RequestException;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;

import us.elririo.AlertUs;
import us.elririo.R;
import us.elririo.activity.BaseActivity;
import us.elririo.dialog.CountryListDialog;
import us.elririo.dialog.PhoneNumberListDialog;
import us.elririo.system.API;
import us.elririo.system.BaseForegroundController;

public class Selector extends BaseActivity implements View.OnClickListener, IOnCountriesLoaded {

    private static final String TAG        = "AlertUsContactSelector";
    private static final String SCREEN_LABEL = "Contact picker";
    public static final String MULTI_FIELD = "CONTACT_SELECTOR_MULTI_SELECT_FIELD";

    private static final int DIALOG_ADD_MAIL = 10002;

    /**
     * Background job that prepares the country data, reads the country array and hands it to
     * onCountriesLoaded, which stores it in the shared mCountries.
     */
    public class LoadCountries extends BaseForegroundController<Void, Country[]> {

        public LoadCountries(BaseActivity activity) {
            super(activity);
        }

        @Override
        public Country[] doInBackground(Void... params) throws RequestException {
            Log.v(TAG, "Loading list of countries...");

            Country.prepareCountries(mContext);
            return Country.getCountries(Selector.this);
        }

        @Override
        public void onBackgroundJobComplete(Country[] result) {
            Selector.this.onCountriesLoaded(result);
        }
    }

    /**
     * Set from the MULTI_FIELD extra in onCreate; a missing extra or a missing bundle means
     * single-select.
     */
    boolean         mMultiselect;
    /**
     * Static, so one list serves every instance and the static prepareCountries and getCountries;
     * it stays null until a load ends or setPhones fills it.
     */
    static Country[] mCountries;

    /**
     * The contact a dialog is working on; phone, country and mail dialogs all write their answer
     * into it.
     */
    Contact         mCTSelected;
    Button          btnSelect;

    ContactsAdapter mContactsAdapter;

    /**
     * The adapter is filled from the contacts provider before it is attached, while countries load
     * in the background, so a tap can come before mCountries is set. The select button shows only
     * in multi-select and starts disabled until finishIfCan sees a selection.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.contact_selector);

        Bundle b = getIntent().getExtras();

        mMultiselect = (b != null && b.containsKey(MULTI_FIELD) && b.getBoolean(MULTI_FIELD));

        btnSelect = (Button) findViewById(R.id.selector);
        btnSelect.setVisibility(mMultiselect ? View.VISIBLE : View.GONE);
        btnSelect.setOnClickListener(this);
        btnSelect.setEnabled(false);

        ListView lv = (ListView)findViewById(R.id.contactList);
        mContactsAdapter = new ContactsAdapter();
        loadContactToAdapter(mContactsAdapter);
        lv.setAdapter(mContactsAdapter);

        new AsyncManager<Void, Country[]>(new LoadCountries(this)).execute();

        AlertUs.getGaTracker().set(Fields.SCREEN_NAME, SCREEN_LABEL);
    }

    /**
     * The screen name is set in onCreate, which runs before onStart, so this view hit carries the
     * contact picker label.
     */
    @Override
    protected void onStart() {
        super.onStart();

        AlertUs.getGaTracker().send(MapBuilder.createAppView().build());
    }

    /**
     * When the list is already cached, the listener is called at once on the caller's thread;
     * otherwise the fetch runs and the listener is called only if the request returns a non-null
     * array.
     */
    public static void prepareCountries(BaseActivity activity, IOnCountriesLoaded listener) {
        if (mCountries == null) {
            AsyncManager<Void, JSONArray> cc = new AsyncManager<Void, JSONArray>(new CountriesController(activity, listener));
            cc.execute();
        } else {
            if (listener != null) {
                listener.onCountriesLoaded(mCountries);
            }
        }
    }

    public static Country[] getCountries() {
        return mCountries;
    }

    /**
     * Fetches the dialing codes from the API and caches them on disk and in mCountries.
     */
    private static class CountriesController extends BaseForegroundController<Void, JSONArray> {

        IOnCountriesLoaded mListener = null;

        public CountriesController(BaseActivity activity, IOnCountriesLoaded l) {
            super(activity);
            mListener = l;
        }

        @Override
        public JSONArray doInBackground(Void... params) throws RequestException {
            return API.getPhoneCoutryCode((AlertUs) mContext.getApplication());
        }

        /**
         * The JSON is written to Country.FILE_NAME before Country.getCountries is called; a failed
         * write is only logged. A null result leaves mCountries untouched and the listener is not
         * called.
         */
        @Override
        public void onBackgroundJobComplete(JSONArray result) {
            if (result != null) {
                String s = result.toString();

                try {
                    FileOutputStream fos = mContext.openFileOutput(Country.FILE_NAME, Context.MODE_PRIVATE);

                    fos.write(s.getBytes());
                    fos.close();
                } catch (FileNotFoundException e) {
                    Log.w(TAG, e);
                } catch (IOException e) {
                    Log.w(TAG, e);
                }

                mCountries = Country.getCountries(mContext);

                for (Country c : mCountries) {
                    Log.w(TAG, c.getName() + c.getPrefix());
                }

                if (mListener != null) {
                    mListener.onCountriesLoaded(mCountries);
                }
            }
        }
    }

    /**
     * Holds suggested contacts ahead of the others. Positions first cover mSuggestedContacts and
     * then continue into mContacts.
     */
    private class ContactsAdapter extends BaseAdapter {

        ArrayList<Contact> mContacts = new ArrayList<Contact>();
        ArrayList<Contact> mSuggestedContacts = new ArrayList<Contact>();

        /**
         * Insertion order is display order; the loop returns early when an already held contact
         * compares equal on id with ==.
         */
        public void addContact(Contact ct) {
            for (Contact ct2 : mContacts) {
                if (ct2.id == ct.id) {
                    return;
                }
            }
            mContacts.add(ct);
        }

        public void addSuggestedContact(Contact ct) {
            for (Contact ct2 : mSuggestedContacts) {
                if (ct2.id == ct.id) {
                    return;
                }
            }
            mSuggestedContacts.add(ct);
        }

        @Override
        public int getCount() {
            return mSuggestedContacts.size() + mContacts.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Position maps across both lists: with 2 suggestions and 5 others, position 3 gives
         * mContacts.get(3 - 2) = mContacts.get(1), not marked suggested. A recycled ListItem is
         * rebound through setup, so its stored contact follows the current row.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Contact ct;
            boolean suggested = false;

            if (position < mSuggestedContacts.size()) {
                ct = mSuggestedContacts.get(position);
                suggested = true;
            } else {
                ct = mContacts.get(position - mSuggestedContacts.size());
            }
            if (convertView == null) {
                convertView = new ListItem(Selector.this, ct, mMultiselect);
            }
            ((ListItem)convertView).setup(ct, suggested);

            return convertView;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        public boolean isAnySelect() {
            for (Contact ct : mSuggestedContacts) {
                if (ct.selected) {
                    return true;
                }
            }
            for (Contact ct : mContacts) {
                if (ct.selected) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Suggestions come first, in list order. An empty selection returns null rather than an
         * empty array, which storeSelectedAndFinish treats as nothing to return.
         */
        public Contact[] selectedToArray() {
            ArrayList<Contact> ret = new ArrayList<Contact>();

            for (Contact ct : mSuggestedContacts) {
                if (ct.selected) {
                    ret.add(ct);
                }
            }
            for (Contact ct : mContacts) {
                if (ct.selected) {
                    ret.add(ct);
                }
            }

            return (ret.size() > 0) ? ret.toArray(new Contact[ret.size()]) : null;
        }
    }

    public void onClick(View v) {
        if (btnSelect == v) {
            storeSelectedAndFinish();
        }
    }

    /**
     * The result holds the launching intent's extras but no contact array, unlike
     * storeSelectedAndFinish.
     */
    public void onEnterManually(View v) {
        // Get the Google Analytics event tracker.
        EasyTracker easyTracker = EasyTracker.getInstance(this);

        // Send an event.
        easyTracker.send(MapBuilder.createEvent(
                        "ui_action",     // Event category (required)
                        "button_press",  // Event action (required)
                        "add_new",    // Event label
                        null)           // Event value
                .build());

        Intent i = new Intent();
        i.putExtras(getIntent());

        setResult(Activity.RESULT_OK, i);
        finish();
    }

    private void finishIfCan() {
        // Single-select ends as soon as a contact is complete. Multi-select waits for the select
        // button, enabled while any contact is selected.
        if (!mMultiselect && mContactsAdapter.isAnySelect()) {
            storeSelectedAndFinish();
        }
        btnSelect.setEnabled(mContactsAdapter.isAnySelect());
    }

    /**
     * With nothing selected the activity stays open. The launching extras are copied onto the
     * result after the contact data.
     */
    private void storeSelectedAndFinish() {
        Contact[] selectedContacts = null;

        if (mContactsAdapter != null) {
            selectedContacts = mContactsAdapter.selectedToArray();
        }

        if (selectedContacts != null) {
            Intent i = Contact.arrayToIntent(selectedContacts);
            i.putExtras(getIntent());

            setResult(Activity.RESULT_OK, i);
            finish();
        }
    }

    /**
     * Answer of the phone-number dialog opened by setItemSelect; the chosen number is applied to
     * the contact waiting in mCTSelected.
     */
    public void onPhoneNumberSelected(String number) {

        setPhones(number, mCTSelected);

        finishIfCan();
    }

    /**
     * Whitespace is removed and a leading 00 is turned into +. For "0044 20 7946" this gives
     * "+44207946", then "44207946". With prefixes "4" and "44" present, "44" wins as the longer
     * one, so phone becomes "207946" and code "44". A number without + loses one leading 0, for
     * example "0612345" becomes "612345", and the country dialog then asks for the prefix. Returns
     * true when the number carried its own prefix, and false when the dialog was opened.
     */
    private boolean setPhones(String phone, Contact ct) {
        String p = phone.replaceAll("\\s", "");
        // A tap may come before the screen's load of the countries has ended.
        if (mCountries == null) {
            mCountries = Country.getCountries(this);
        }

        if (p.startsWith("00")) {
            p = p.substring(2);
            p = "+" + p;
        }
        if (p.startsWith("+")) {
            p = p.substring(1);
            Country newCountry = null;
            int len = 0;

            // Pick the country with the longest matching dialing prefix
            for (Country c : mCountries) {
                String cc = c.getPrefix();
                int clen = cc.length();
                if (p.startsWith(cc) && clen > len) {
                    newCountry = c;
                    len = clen;
                }
            }

            // When no prefix matches, the contact's phone, code and selected flag are left as they
            // were, but the mail step still runs.
            if (newCountry != null) {
                ct.phone = p.substring(newCountry.getPrefix().length());
                ct.code = newCountry.getPrefix();
                ct.countryName = newCountry.getName();
                ct.selected = true;
            }

            addMailOrShowSelector(ct);

            return true;
        }

        if (p.startsWith("0")) {
            p = p.substring(1);
        }
        ct.phone = p;
        mCTSelected = ct;

        CountryListDialog d = CountryListDialog.getInstance(mCTSelected.phone, mCountries);
        d.show(getSupportFragmentManager(), "SelectCountryCodeDialog");

        return false;
    }

    /**
     * Returns true when the contact is complete: it has no mail, exactly one mail (taken here), or
     * a mail already set. Returns false after opening the mail dialog.
     */
    private boolean addMailOrShowSelector(Contact ct) {
        ArrayList<String> mails = GetEmailsFromId(ct.id);
        if (mails.size() > 1 && ct.mail == null) {
            mCTSelected = ct;
            // Not complete until a mail is picked, so the selector does not finish before.
            ct.selected = false;
            showDialog(DIALOG_ADD_MAIL);
        } else {
            if (mails.size() == 1) {
                ct.mail = mails.get(0);
            }

            return true;
        }

        return false;
    }

    /**
     * The dialog of DIALOG_ADD_MAIL: the contact waiting in mCTSelected picks one of its mails.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        if (id != DIALOG_ADD_MAIL) {
            return super.onCreateDialog(id);
        }
        // The mails are queried again in the same provider order as in addMailOrShowSelector, so
        // which indexes the list the dialog showed.
        final String[] mails = GetEmailsFromId(mCTSelected.id).toArray(new String[0]);
        return new AlertDialog.Builder(this).setTitle(mCTSelected.name).setItems(mails, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Built anew for the next contact that has several mails.
                removeDialog(DIALOG_ADD_MAIL);
                mCTSelected.mail = mails[which];
                mCTSelected.selected = true;
                finishIfCan();
            }
        }).create();
    }

    /**
     * Answer of the country dialog opened by setPhones; the contact is finished only when no mail
     * dialog had to be opened, otherwise the mail dialog's click finishes it.
     */
    public void onCountrySelected(Country country) {
        mCTSelected.code = country.getPrefix();
        mCTSelected.countryName = country.getName();
        mCTSelected.selected = true;

        if (addMailOrShowSelector(mCTSelected)) {
            finishIfCan();
        }
    }

    /**
     * A row view for one contact; the checkbox is shown only in multi-select and mirrors whether
     * the contact is picked.
     */
    public class ListItem extends RelativeLayout implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

        Contact mContact;
        CheckBox chkSelected;

        public ListItem(Context context, Contact ct, boolean multiselect) {
            super(context);

            mContact = ct;

            ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.contact_selector_item, this);
            chkSelected = (CheckBox) findViewById(R.id.selected);

            chkSelected.setVisibility(multiselect ? View.VISIBLE : View.GONE);

            setOnClickListener(this);
        }

        /**
         * The checkbox starts checked when the contact already has a phone. The listener is
         * attached after setChecked, so restoring the state does not call it.
         */
        void setup(Contact ct, boolean suggestion) {
            mContact = ct;

            TextView name = (TextView) findViewById(R.id.name);
            if (suggestion) {
                name.setText(Html.fromHtml(ct.name + " - <i>" + getString(R.string.suggested_contact) + "</i>"));
            } else {
                name.setText(ct.name);
            }
            chkSelected.setChecked(ct.phone != null && ct.phone.length() > 0);
            chkSelected.setOnCheckedChangeListener(this);
        }

        /**
         * In single-select a tap always selects; in multi-select it flips the checkbox and the new
         * state decides between selecting and clearing.
         */
        public void onClick(View v) {
            boolean select = true;

            if (mMultiselect) {
                select = !chkSelected.isChecked();
                chkSelected.setChecked(select);
            }
            setItemSelect(select);
        }

        /**
         * A contact with several numbers and no phone yet waits in mCTSelected for the number
         * dialog. finishIfCan still runs at once, which in multi-select keeps the button in step
         * with the current selection.
         */
        private void setItemSelect(boolean selected) {
            //Check phones
            ArrayList<String> numbers = GetPhonesFromId(mContact.id);

            if (selected) {
                if (numbers.size() > 1 && mContact.phone == null) {
                    mCTSelected = mContact;
                    PhoneNumberListDialog.getInstance(mContact.name, numbers).show(getSupportFragmentManager(), "PickPhoneNumberDialog");
                } else {
                    String phone = numbers.get(0);
                    setPhones(phone, mContact);
                }
            } else {
                mContact.selected = false;
            }
            finishIfCan();
        }

        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        }
    }

    /**
     * Collects the contact's numbers in cursor order; a contact without phone rows gives an empty
     * list.
     */
    private ArrayList<String> GetPhonesFromId (String id) {
        ContentResolver cr = getContentResolver();

        Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] { id }, null);

        ArrayList<String> numbers = new ArrayList<String>();

        if (pCur.moveToFirst()) {
            while (true) {
                String phone = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                int type = pCur.getInt(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                numbers.add(phone);
                switch (type) {
                    case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                        break;
                    default:
                        break;
                }

                if (!pCur.moveToNext()) {
                    break;
                }
            }
        }
        pCur.close();

        return numbers;
    }


    /**
     * Returns the DATA value of each email row for the contact, in cursor order, or an empty list
     * when it has none.
     */
    private ArrayList<String> GetEmailsFromId(String id) {
        ContentResolver cr = getContentResolver();
        Cursor emailCur = cr.query(
                ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                null,
                ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                new String[] { id }, null);

        ArrayList<String> mails = new ArrayList<String>();
        if(emailCur.moveToFirst())
        {
            do
            {
                String email = emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));

                String emailType = emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
                mails.add(email);
            } while (emailCur.moveToNext());
        }
        emailCur.close();

        return mails;
    }

    /**
     * Only contacts that have a phone number and are in a visible group are read, sorted by
     * display name. The name test is a case-insensitive substring match against the family name.
     */
    private void loadContactToAdapter(ContactsAdapter adapter) {
        ContentResolver cr = getContentResolver();
        Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null,
                ContactsContract.Contacts.HAS_PHONE_NUMBER + " = '1' AND " + ContactsContract.Contacts.IN_VISIBLE_GROUP + " = '1'", null, ContactsContract.Contacts.DISPLAY_NAME);

        String familyName = AlertUs.getInstance().getFamily().getName().toLowerCase();

        while (cur.moveToNext()) {
            Contact ct = new Contact();
            ct.id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
            ct.name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

            // Any exception from reading a "number" column is swallowed, so ct.phone keeps its
            // default when the cursor lacks it.
            String phone = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
            int index = cur.getColumnIndex("number");
            try {
                ct.phone = cur.getString(index);
            }catch(Exception e) {

            }

            if (ct.name.toLowerCase().contains(familyName)) {
                adapter.addSuggestedContact(ct);
            } else {
                adapter.addContact(ct);
            }

        }
        cur.close();
    }

    /**
     * Callback for LoadCountries; setPhones reads the list itself from Country when it is still
     * null at tap time.
     */
    public void onCountriesLoaded(Country[] countries) {
        mCountries = countries;
    }
}
