/*
 * Captures the session token from a server JSON object when it is present and keeps the previous
 * token otherwise; subclasses call super.fromJSON to get it.
 */
package us.elririo.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Representation of a Model that uses session tokens.
 * 
 */
public abstract class SessionModel extends BaseModel {

    private static final String TAG = "AlertUsSessionModel";

    private String mSessionToken;

    @Override
    public SessionModel fromJSON(JSONObject json) throws JSONException {
        if (json.has(SESSION_TOKEN)) {
            this.mSessionToken = json.getString(SESSION_TOKEN);
        }
        return this;
    }

    public String getSession() {
        return this.mSessionToken;
    }

}
