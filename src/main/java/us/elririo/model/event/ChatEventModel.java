package us.elririo.model.event;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

import us.elririo.AlertUs;
import us.elririo.model.MemberModel;
import us.elririo.system.API;

/**
 * A chat message to one member, or to the whole family when the recipient is null. The temporary
 * id comes back in the server's echo so the local copy can take the server id.
 */
public class ChatEventModel extends BaseEventModel {

    private final String mTemporaryId;
    private MemberModel mRecipient;
    private String mMessage;

    public ChatEventModel(AlertUs app) {
        super(app, EventType.CHAT_MESSAGE);
        mTemporaryId = "and_" + UUID.randomUUID().toString();
    }

    public String getTemporaryId() {
        return mTemporaryId;
    }

    public void setRecipient(MemberModel recipient) {
        mRecipient = recipient;
    }

    public MemberModel getRecipient() {
        return mRecipient;
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject json = super.toJSON();
        json.put(API.P.CHAT_TO, mRecipient == null ? "" : mRecipient.getId());
        json.put(API.P.CHAT_MESSAGE, mMessage);
        json.put(API.P.TEMPORARY_ID, mTemporaryId);
        return json;
    }
}
