/*
 * Carries a list of contacts between activities by flattening a Contact array into Intent extras
 * and reading it back. arrayToIntent stores the count and, for each index i, the name, phone, mail
 * and code under keys suffixed with i; intentToArray rebuilds the array from those keys, so both
 * must use the same constants.
 */
package us.elririo.activity.contact;

import android.content.Intent;
import android.os.Bundle;

public class Contact {
	public String id;
	public String name;
	public String phone = null;
	public String mail = null;
	public String code;
	public String countryName;
	boolean selected;

	/**
	 * Only these four fields plus the count travel in the Intent; id, countryName and selected
	 * come back unset.
	 */
	private final static String CONTACT_NUM_FIELD = "CONTACT_NUM_FIELD" + "_num";
	private final static String CONTACT_NAME_FIELD = "CONTACT_NAME_FIELD" + "_name_";
	private final static String CONTACT_PHONE_FIELD = "CONTACT_PHONE_FIELD" + "_phone_";
	private final static String CONTACT_MAIL_FIELD = "CONTACT_MAIL_FIELD" + "_mail_";
	private final static String CONTACT_CODE_FIELD = "CONTACT_CODE_FIELD" + "_code_";

	public String getPhone() {
		return phone;
	}

	public String getMail() {
		return mail;
	}

	public String getName() {
		return name;
	}

	public static Intent arrayToIntent(Contact[] array) {
		Intent result = new Intent();
		result.putExtra(CONTACT_NUM_FIELD, array.length);
		for (int i = 0; i != array.length; i++) {
			result.putExtra(CONTACT_NAME_FIELD + i, array[i].name);
			result.putExtra(CONTACT_PHONE_FIELD + i, array[i].phone);
			result.putExtra(CONTACT_MAIL_FIELD + i, array[i].mail);
			result.putExtra(CONTACT_CODE_FIELD + i, array[i].code);
		}
		return result;
	}

	public static Contact[] intentToArray(Intent data) {
		// Returns null when there is no intent, no extras or no count key; a count of 0 gives an
		// empty array.
		if (data == null) return null;
		Bundle extras = data.getExtras();
		if (extras == null) return null;
		if (!extras.containsKey(CONTACT_NUM_FIELD)) return null;
		int num = extras.getInt(CONTACT_NUM_FIELD);
		Contact[] contacts = new Contact[num];
		for (int i = 0; i != contacts.length; i++) {
			contacts[i] = new Contact();
			contacts[i].name = extras.getString(CONTACT_NAME_FIELD + i);
			contacts[i].phone = extras.getString(CONTACT_PHONE_FIELD + i);
			contacts[i].mail = extras.getString(CONTACT_MAIL_FIELD + i);
			contacts[i].code = extras.getString(CONTACT_CODE_FIELD + i);
		}
		return contacts;
	}
}
