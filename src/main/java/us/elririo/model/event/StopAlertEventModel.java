package us.elririo.model.event;

import org.json.JSONException;
import org.json.JSONObject;

import us.elririo.AlertUs;
import us.elririo.model.MemberModel;
import us.elririo.system.API;

/**
 * Ends the alert of a child; the text is the message sent to the family with it (may be empty).
 */
public class StopAlertEventModel extends BaseEventModel {

    private final MemberModel mChild;
    private final String mText;

    public StopAlertEventModel(AlertUs app, MemberModel child, String text) {
        super(app, EventType.ALERT_STOP);
        mChild = child;
        mText = text;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject json = super.toJSON();
        json.put(API.P.EVENT_FROM, mChild.getId());
        if (mText != null) {
            json.put(API.P.EVENT_TEXT, mText);
        }
        return json;
    }
}
