package us.elririo.model;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import us.elririo.system.Utils;

/**
 * The base model to persist some commonly used key values and abstract methods.
 */
public abstract class BaseModel {
	private static final String TAG = "AlertUsBaseModel";

	/** Token of user session. */
	protected static final String SESSION_TOKEN = "session_token";
	/** Object identification key. */
	protected static final String OID = "oid";
	/** Members related list name. */
	protected static final String MEMBERS = "members";

	public abstract String getId();

	public abstract BaseModel fromJSON(JSONObject o) throws JSONException;

	/**
	 * Retrieve a time-stamp value from the {@link JSONObject} model.
	 * @param o A container model for a JSON data.
	 * @return Parse time value from a JSON, if the value exists.
	 */
	public static Date getTimestamp(JSONObject o) throws JSONException {
		try {
			// Returns null when "timestamp" is absent, so callers must handle a missing time.
			return o.has("timestamp") ?
					Utils.timeFormatParse(o.getString("timestamp")) : null;
		} catch (ParseException e) {
			// A parse failure is rethrown as JSONException, so callers handle one error type; the
			// message quotes the raw value.
			throw new JSONException(String.format("Unexpected '%s' format: %s", "timestamp", o.getString("timestamp")));
		}
	}
}
