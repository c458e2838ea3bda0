/*
 * Wraps the family-safety server's HTTP API as static calls that build requests, send them and
 * fold the JSON replies into the app's shared models. Each call builds a URL with getAPIPath,
 * fills a Request or MultipartPostRequest, and sends it through execute, which adds the session,
 * language and user-agent headers and turns HTTP 409 and 402 into app-wide reactions. Replies
 * update the family, member, zone and feed state kept on the AlertUs application object, mostly
 * through createFamilyModel and updateMemberModel, which also broadcast changes. Local URL or JSON
 * failures are rethrown as RequestException with code 600, so callers handle one exception type.
 * Most calls need a logged-in family on the app, because they read its id to build paths.
 */
package us.elririo.system;

import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.wildfuse.wilda.network.CachedResponse;
import com.wildfuse.wilda.network.MultipartPostRequest;
import com.wildfuse.wilda.network.NetworkManager;
import com.wildfuse.wilda.network.Request;
import com.wildfuse.wilda.network.RequestException;
import com.wildfuse.wilda.network.Response;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import us.elririo.AlertUs;
import us.elririo.R;
import us.elririo.model.FamilyModel;
import us.elririo.model.FeedModel;
import us.elririo.model.MemberModel;
import us.elririo.model.Picture;
import us.elririo.model.ZoneModel;
import us.elririo.model.event.BaseEventModel;
import us.elririo.service.EventsSendingService;
import us.elririo.service.PictureUploader;

public class API {

    private static final String TAG = "AlertUsAPI";
    /**
     * HTTP status value exposed so callers can compare it with RequestException status codes.
     */
    public static final int ERROR_UNAUTHORIZED = 401;

    private static final String PROTOCOL = "https";
    private static final String DEV_HOST = "live.api.elririo.us";
    private static final String MILANS_HOST = "192.168.0.188";
    private static final String PROD_HOST = "live.api.elririo.us";
    public static final String HOST = PROD_HOST;
    private static final int PORT = 443;

    /**
     * Version prefix placed in front of every endpoint path by getAPIPath.
     */
    private static final String API_PATH = "/1";
    public static final String FAMILY = "/family";
    private static final String FAMILY_LOGIN = FAMILY + "/login";
    /**
     * Templates ending in %s or containing %s are filled by getAPIPath(path, params) with
     * String.format, in the order of the params.
     */
    private static final String THE_FAMILY = FAMILY + "/%s";
    private static final String THE_FAMILY_FEED = THE_FAMILY + "/feed";
    private static final String THE_FAMILY_PROTECTORS = THE_FAMILY + "/protectors";
    private static final String THE_FAMILY_CHILDREN = THE_FAMILY + "/children";
    private static final String THE_FAMILY_ZONES = THE_FAMILY + "/zones";
    public static final String CONTACTS_UPLOAD = "/contacts";
    public static final String EMAIL = "/email";

    private static final String MEMBER = "/member"; // POST
    private static final String THE_MEMBER = MEMBER + "/%s"; // POST, DELETE
    private static final String THE_MEMBER_EVENTS = THE_MEMBER + "/events";
    private static final String THE_MEMBER_FEED = THE_MEMBER + "/feed";
    private static final String THE_MEMBER_PATH = THE_MEMBER + "/path";
    /**
     * Takes two values: first the member id, then the family id, as loginMember passes them.
     */
    private static final String THE_MEMBER_LOGIN = THE_MEMBER + "/login/%s";
    private static final String THE_MEMBER_LOGOUT = THE_MEMBER + "/logout";
    private static final String THE_MEMBER_PUSH_REGISTRATION = THE_MEMBER + "/android";

    private static final String ZONE = "/zone";
    private static final String BUSINESS_LOGIC = "/bl";
    private static final String EVENT = "/event";
    private static final String THE_EVENT = EVENT + "/%s";
    private static final String THE_ZONE = ZONE + "/%s"; // POST, DELETE
    private static final String COUNTRIES = "/countries";

    private static final String SUBSCRIPTION_PATH = "/subscription/android";

    /**
     * Sent as the device_type field on member login.
     */
    public static final String DEVICE_TYPE_ANDROID = "0";

    /**
     * Filled by getStaticMapURL in this order: latitude, longitude, zoom, width, height, scale.
     */
    private static final String MAP_URL_TEMPLATE = "http://maps.googleapis.com/maps/api/staticmap?center=%s,%s&zoom=%d&size=%dx%d&maptype=roadmap&sensor=false&scale=%d";

    /**
     * Generic execute method
     *
     * @param r request
     * @return API response
     * @throws RequestException if HTTP error occurs
     */
    private static Response execute(AlertUs app, Request r) throws RequestException {

        // Add session header if it's not null
        if(app.getSessionToken() != null){
            // Only sent when the app holds a session token, so login and signup go out without one
            // and receive the session in their reply.
            r.addHeader(H.SESSION, app.getSessionToken());
        }

        // Add Locale and User-Agent
        r.addHeader(H.ACCEPT_LANGUAGE, Locale.getDefault().getLanguage());
        r.addHeader(H.USER_AGENT, AlertUs.USER_AGENT);

        // A cached request whose data is already stored is answered from that cache without
        // touching the network.
        Response response = null;
        if (r.isCachedRequest() && r.getCache().isDataCached()) {
            response = new CachedResponse(r.getCache(), null);
        } else {
            try {
                response = NetworkManager.execute(r);
            }
            catch (RequestException e){
                // A 409 reply ends the session locally: the app logs out and broadcasts
                // SESSION_INVALID, then the original exception is still rethrown to the caller.
                if (e.getStatusCode() == 409){
                    app.logout();
                    app.broadcast(Broadcaster.SESSION_INVALID);
                }
                else if (e.getStatusCode() == 402){
                    // A 402 is rethrown as PaymentRequiredException, so callers can catch payment
                    // problems apart from other request errors; the throw below is not reached in
                    // that case.
                    throw new PaymentRequiredException(402, e);
                }
                throw e;
            }
        }

        return response;
    }

    /**
     * Turns an endpoint path into a full URL of protocol, host, the /1 version prefix and the
     * path; for example FAMILY_LOGIN gives the host followed by /1/family/login. A malformed URL
     * surfaces as a RequestException with code 600.
     */
    public static String getAPIPath(String path) throws RequestException {
        try {
            URL url = new URL(PROTOCOL, HOST, API_PATH + path);
            return url.toString();
        } catch (MalformedURLException e) {
            throw new RequestException(600, e);
        }
    }

    /**
     * Formats the template first, so THE_MEMBER_EVENTS with id "abc" becomes /member/abc/events
     * before the prefix and host are added.
     */
    private static String getAPIPath(String path, String... params) throws RequestException{
        return getAPIPath(String.format(path, params));
    }

    /**
     * Generic GET request method
     *
     * @param url request URL
     * @param headers map of header fields
     * @param urlParams map of url parameters
     * @param cache cache the result
     * @return Response
     * @throws RequestException if HTTP error occurred
     */
    private static Response getResponse(AlertUs app, String url, Map<String, String> headers, Map<String, String> urlParams, boolean cache)
            throws RequestException {

        // The url argument is an endpoint path, not a full URL; the host and prefix are added
        // here.
        Request r = new Request(getAPIPath(url));

        // Add headers
        if (headers != null){
            for (Map.Entry<String, String> header : headers.entrySet()) {
                r.addHeader(header.getKey(), header.getValue());
            }
        }
        // Add url params
        if (urlParams != null){
            for (Map.Entry<String, String> param : urlParams.entrySet()) {
                r.addUrlParam(param.getKey(), param.getValue());
            }
        }
        // Cache if needed
        if (cache) {
            // Must run before execute, because execute checks isCachedRequest and the cache to
            // decide whether to skip the network.
            r.createCachedRequest(app);
        }
        return execute(app, r);
    }

    /**
     * Generic GET request method (not cached)
     *
     * @param url request URL
     * @param headers map of header fields
     * @param urlParams map of url parameters
     * @return Response
     * @throws RequestException if HTTP error occurred
     */
    private static Response getResponse(AlertUs app, String url, Map<String, String> headers, Map<String, String> urlParams)
            throws RequestException {

        return getResponse(app, url, headers, urlParams, false);
    }

    /**
     * Generic GET request method
     *
     * @param url request URL
     * @param headers map of header fields
     * @param urlParams map of url parameters
     * @return String response body
     * @throws RequestException if HTTP error occurred
     */
    private static String get(AlertUs app, String url, Map<String, String> headers, Map<String, String> urlParams)
            throws RequestException {
        return getResponse(app, url, headers, urlParams).getBody();
    }

    private static String get(AlertUs app, String url, Map<String, String> headers) throws RequestException {
        return get(app, url, headers, null);
    }

    private static String get(AlertUs app, String url) throws RequestException {
        return get(app, url, null, null);
    }

    /**
     * Reuses the family object already on the app when there is one and refills it from the JSON,
     * so code holding that object sees the new data. A fresh FamilyModel is built only when none
     * exists yet. Either way the family is stored on the app and FAMILY_UPDATE is broadcast; bad
     * JSON becomes a RequestException with code 600 and nothing is stored.
     */
    private static FamilyModel createFamilyModel(AlertUs app, String json) throws RequestException {
        FamilyModel f = app.getFamily();
        try{
            if (f == null){
                f = new FamilyModel(json);
            }
            else{
                f.fromJSON(new JSONObject(json));
            }

            app.setFamily(f);
            app.broadcast(Broadcaster.FAMILY_UPDATE, null);
        }
        catch (JSONException e) {
            throw new RequestException(600, e);
        }

        return f;
    }

    /**
     * Refills the given member from the reply body and, when that member is the logged-in user,
     * also stores it as the app's current member. It returns the same object it was given.
     */
    private static MemberModel updateMemberModel(AlertUs app, Response r, MemberModel model)
            throws RequestException{

        try {
            String json = r.getBody();
            model.fromJSON(new JSONObject(json));

            if (model.isCurrentUser()) {
                app.setMember(model);
            }
        }
        catch (JSONException e) {
            throw new RequestException(600, e);
        }

        return model;
    }

    /**
     * Form field names and JSON keys used in requests and replies. Several distinct constants
     * share one string value, such as "name", "type" and "text", because different endpoints use
     * the same key.
     */
    public static class P{

        public static final String LOGIN_EMAIL = "login_email";
        public static final String PASSWORD = "password";
        public static final String FAMILY_EMAIL = "login_email";
        public static final String FAMILY_NAME = "name";
        public static final String FAMILY_SUBSCRIPTION_ACTIVE = "subscription_active";
        public static final String FAMILY_SUBSCRIPTION_EXPIRY = "subscription_valid";
        public static final String FAMILY_TRIAL_ACTIVE = "trial_active";
        public static final String FAMILY_TRIAL_FREE_ALERTS = "trial_free_alerts";
        public static final String FAMILY_TRIAL_FREE_TIME = "trial_free_time";
        public static final String FAMILY_TRIAL_TOTAL_ALERTS = "trial_total_alerts";
        public static final String MEMBER_NAME = "name";
        public static final String MEMBER_TYPE = "type";
        public static final String EVENT_TYPE = "type";
        public static final String CHAT_TO = "to";
        public static final String CHAT_MESSAGE = "message";
        public static final String LATITUDE = "latitude";
        public static final String LONGITUDE = "longitude";
        public static final String PRECISION = "precision";
        public static final String BATTERY_LEVEL = "bat_level";
        public static final String BATTERY_STATUS = "bat_status";
        public static final String ACTIVE_SESSION = "active_session";
        public static final String MEMBER_EMAIL = "email";
        public static final String PHONE_PREFIX = "phone_prefix";
        public static final String PHONE_NUMBER = "phone_number";
        public static final String MEMBER_PHOTO = "photo";
        public static final String FAMILY_OID = "family_oid";
        public static final String OID = "oid";
        public static final String LOGIN_MEMBERS = "members";
        public static final String LOGIN_NAME = "name";
        public static final String STATUS = "status";
        public static final String TIMESTAMP = "timestamp";
        public static final String TEMPORARY_ID = "temporary_id";
        public static final String SUBSCRIPTION = "payment";
        public static final String SUBSCRIPTION_SIGNATURE = "signature";
        public static final String EVENTS = "events";
        public static final String PATH = "path";
        public static final String ZONES = "zones";
        public static final String ZONE_NAME = "name";
        public static final String ZONE_RADIUS = "radius";
        public static final String EVENT_TEXT = "text";
        public static final String MEMBER_USED_TRIAL = "used_trial_time";
        public static final String EVENT_FROM = "from";
        public static final String TEXT = "text";
        public static final String OLD_PASSWORD = "old_password";
        public static final String NEW_PASSWORD = "new_password";
        public static final String CONTACTS = "contacts";
        public static final String COUNTRY = "country";
        public static final String DEVICE_TYPE = "device_type";
        public static final String SECURITY_POTENTIAL = "security_potential";
        public static final String SECURITY_GROUPS = "security_groups";
        public static final String ZONE_ADDRESS = "address";
        public static final String REFERRED_OID = "referred_oid";
        public static final String PUSH_MOBILE = "push_mobile";
        public static final String PUSH_SMS = "push_sms";
        public static final String PUSH_EMAIL = "push_email";
    }

    /**
     * HTTP header names; SESSION carries the session token added by execute and deleteFamily.
     */
    public static class H{
        public static final String SESSION = "X-AU-Session";
        public static final String ACCEPT_LANGUAGE = "Accept-Language";
        public static final String USER_AGENT = "User-Agent";
    }

    // API access functions

    public static FamilyModel login(AlertUs app, String email, String password) throws RequestException {
        // Posts the credentials; the reply body is the family JSON, which becomes the app's family
        // through createFamilyModel.
        MultipartPostRequest r = new MultipartPostRequest(getAPIPath(FAMILY_LOGIN));
        r.addPostEntity(P.LOGIN_EMAIL, email);
        r.addPostEntity(P.PASSWORD, password);
        FamilyModel f = createFamilyModel(app, execute(app, r).getBody());
        // GCM registration only starts after the login reply has been parsed; a failed login
        // throws before this point and nothing is registered.
        GCMRegistrar.register(app, "YOUR_GCM_SENDER_ID");
        return f;
    }

    public static void uploadContacts(AlertUs app, String contactsJSON, String country) throws RequestException{
        MultipartPostRequest r = new MultipartPostRequest(getAPIPath(CONTACTS_UPLOAD));
        r.addPostEntity(P.CONTACTS, contactsJSON);
        r.addPostEntity(P.COUNTRY, country);
        // The reply body is read and dropped; only success or an exception matters to the caller.
        execute(app, r).getBody();
        Log.i("","");
    }

    public static FamilyModel signup(AlertUs app, FamilyModel fmodel) throws RequestException {
        MultipartPostRequest r = new MultipartPostRequest(getAPIPath(FAMILY));
        r.addPostEntity(P.FAMILY_EMAIL, fmodel.getEmail());
        r.addPostEntity(P.PASSWORD, fmodel.getPassword());
        r.addPostEntity(P.FAMILY_NAME, fmodel.getName());

        // Build members post string
        JSONArray members = new JSONArray();
        // Each member is sent as a JSON object with type, name, email and phone parts; a member
        // whose fields can't be put into JSON is logged and left out of the array instead of
        // failing the signup.
        for (MemberModel m : fmodel.getMembers()) {
            JSONObject member = new JSONObject();
            try {
                member.put(P.MEMBER_TYPE, m.getType().convertToInt());
                member.put(P.MEMBER_NAME, m.getName());
                member.put(P.MEMBER_EMAIL, m.getEmail());
                member.put(P.PHONE_PREFIX, m.getPhonePrefix());
                member.put(P.PHONE_NUMBER, m.getPhoneNumber());
                members.put(member);
            }
            catch (JSONException e){
                Log.w(TAG, e);
            }
        }

        // The whole members array is sent as one form field holding its JSON text.
        r.addPostEntity(P.LOGIN_MEMBERS, members.toString());
        return createFamilyModel(app, execute(app, r).getBody());
    }

    @Deprecated
    public static FamilyModel updateFamilyName(AlertUs app, String name) throws RequestException {
        FamilyModel f = app.getFamily();
        // Posts to the family's own path, built from the id of the family already loaded on the
        // app; the reply replaces the family data.
        MultipartPostRequest r = new MultipartPostRequest(getAPIPath(THE_FAMILY, f.getId()));
        r.addPostEntity(P.FAMILY_NAME, name);
        return createFamilyModel(app, execute(app, r).getBody());
    }

    public static FamilyModel updateFamilyEmail(AlertUs app, String email)
            throws RequestException{
        FamilyModel f = app.getFamily();
        MultipartPostRequest r = new MultipartPostRequest(getAPIPath(THE_FAMILY, f.getId()));
        r.addPostEntity(P.LOGIN_EMAIL, email);

        return createFamilyModel(app, execute(app, r).getBody());
    }

    /**
     * Gets the app from AlertUs.getInstance instead of a parameter; both the old and new password
     * go in one post, and the server's family reply is stored like any other family update.
     */
    public static FamilyModel changeFamilyPassword(String oldPassword, String newPassword)
            throws RequestException{

        AlertUs app = AlertUs.getInstance();
        FamilyModel f = app.getFamily();
        MultipartPostRequest r = new MultipartPostRequest(getAPIPath(THE_FAMILY, f.getId()));
        r.addPostEntity(P.OLD_PASSWORD, oldPassword);
        r.addPostEntity(P.NEW_PASSWORD, newPassword);

        return createFamilyModel(app, execute(app, r).getBody());
    }

    public static MemberModel createMember(AlertUs app, MemberModel m) throws RequestException{
        MultipartPostRequest r = new MultipartPostRequest(getAPIPath(MEMBER));
        member2request(m, r);

        // The server reply fills in fields such as the id on the same object that was posted.
        updateMemberModel(app, execute(app, r), m);

        // Only a picture with a local URI is marked as finished uploading, since the photo file
        // went with the create request in member2request.
        if (m.getPicture().getLocalUri() != null) {
            m.getPicture().onFinishUpload();
        }

        // The member joins the local family only after the server accepted it, so a failed request
        // leaves the family unchanged.
        app.getFamily().addMember(m);

        return m;
    }

    public static MemberModel updateMember(AlertUs app, MemberModel m)
            throws RequestException{

        MultipartPostRequest r = new MultipartPostRequest(getAPIPath(THE_MEMBER, m.getId()));
        member2request(m, r);

        return updateMemberModel(app, execute(app, r), m);
    }

    public static FamilyModel getFamily(AlertUs app, String oid) throws RequestException {
        // Fetches the family by id and stores it on the app through createFamilyModel, which
        // broadcasts FAMILY_UPDATE.
        return createFamilyModel(app, get(app, String.format(THE_FAMILY, oid)));
    }

    /**
     * Shared by createMember and updateMember to fill the same form fields; the member type is
     * sent as its enum ordinal, and the photo field is added only when the picture has a file.
     */
    private static void member2request(MemberModel m, MultipartPostRequest r) {
        r.addPostEntity(P.FAMILY_OID, m.getFamilyId());
        r.addPostEntity(P.MEMBER_NAME, m.getName());
        r.addPostEntity(P.MEMBER_TYPE, String.valueOf(m.getType().ordinal()));
        r.addPostEntity(P.MEMBER_EMAIL, m.getEmail());
        r.addPostEntity(P.PHONE_NUMBER, m.getPhoneNumber());
        r.addPostEntity(P.PHONE_PREFIX, m.getPhonePrefix());
        File imageFile = m.getPicture().getFile();
        if (imageFile != null) {
            r.addPostEntity(P.MEMBER_PHOTO, imageFile);
        }
    }

    public static JSONArray getPhoneCoutryCode(AlertUs app) throws RequestException {
        JSONArray countries = null;
        // Requested as a cached GET, so once the country list is stored, later calls are answered
        // from the cache.
        String r = getResponse(app, COUNTRIES, null, null, true).getBody();
        try {
            // An unparsable body is logged and the method returns null, so callers must handle a
            // null array.
            countries = new JSONArray(r);
        } catch (JSONException e) {
            Log.w(TAG, e);
        }

        return countries;
    }

    public static void logout(AlertUs app, String memberOID, String pass)
            throws RequestException{

        // Logs out the given member on the server, sending the password in the post; the local app
        // session is not touched here.
        MultipartPostRequest r = new MultipartPostRequest(getAPIPath(THE_MEMBER_LOGOUT, memberOID));
        r.addPostEntity(P.PASSWORD, pass);
        execute(app, r);
    }

    public static MemberModel loginMember(AlertUs app, MemberModel member)
            throws RequestException {
        boolean tokenOnServer = false;
        // The path carries the member id first and the family id second, matching
        // THE_MEMBER_LOGIN.
        MultipartPostRequest r = new MultipartPostRequest(getAPIPath(THE_MEMBER_LOGIN, member.getId(), app.getFamily().getId()));
        r.addPostEntity(P.DEVICE_TYPE, DEVICE_TYPE_ANDROID);
        final String tokenOnDevice = GCMRegistrar.getRegistrationId(app);
        // The push token is sent only when the device already has a non-empty GCM registration id;
        // otherwise login goes ahead without it.
        if (!com.wildfuse.wilda.utils.Utils.isStringEmpty(tokenOnDevice)) {
            r.addPostEntity("push_token", GCMRegistrar.getRegistrationId(app));
            tokenOnServer = true;
        }
        else{
            Log.w(TAG, "App is not yet registered for GCM");
        }

        updateMemberModel(app, execute(app, r), member);

        // Only mark the token as registered once the login request succeeded
        if (tokenOnServer){
            // Reached only if execute did not throw, so GCM is marked as registered on the server
            // only when the login carrying the token was accepted.
            GCMRegistrar.setRegisteredOnServer(app, true);
        }
        return member;
    }

    /**
     * Paging cursor shared by all getMoreFeed calls: the start of the oldest day window loaded so
     * far. Nothing in this class resets it.
     */
    private static Date mOldestFeedItemTimestamp = null;
    public static void getMoreFeed() throws RequestException{
        // On first use the cursor starts at the family's oldest feed item, or at the current time
        // if the family has no items.
        if (mOldestFeedItemTimestamp == null){
            mOldestFeedItemTimestamp = AlertUs.getInstance().getFamily().getOldestFeedItem();
        }
        if (mOldestFeedItemTimestamp == null){
            mOldestFeedItemTimestamp = Calendar.getInstance().getTime();
        }

        // Load the day before the oldest loaded item
        Calendar cal = Calendar.getInstance();
        cal.setTime(mOldestFeedItemTimestamp);
        // Each call loads one day before the cursor; with the cursor at 10:00 on the 5th, the
        // request covers 10:00 on the 4th to 10:00 on the 5th, and the next call covers the 3rd to
        // the 4th.
        cal.add(Calendar.DAY_OF_YEAR, -1);

        Date since = cal.getTime();
        API.getFamilyFeed(AlertUs.getInstance(), since, mOldestFeedItemTimestamp);
        // The cursor moves back only after getFamilyFeed returned; if it throws, the same day is
        // asked for on the next call.
        mOldestFeedItemTimestamp = since;
    }

    // Get feed from 3 hours before the newest known item (for refresh)
    public static void updateFeed() throws RequestException{
        AlertUs app = AlertUs.getInstance();
        final FamilyModel f = app.getFamily();
        // Does nothing when no family is loaded.
        if (f != null) {
            Calendar cal = Calendar.getInstance();

            if (f.getNewestFeedItem() != null) {
                cal.setTime(f.getNewestFeedItem());
            }

            // With a newest item at 14:00 the refresh asks for everything since 11:00; with no
            // items at all it starts three hours before now. Passing no end date makes
            // getFamilyFeed treat this as a refresh.
            cal.add(Calendar.HOUR_OF_DAY, -3);

            API.getFamilyFeed(app, cal.getTime(), null);
        }
    }

    public static void getFamilyFeed() throws RequestException{
        getFamilyFeed(AlertUs.getInstance(), null, null);
    }

    public static String getFamilyFeedAsString() throws RequestException{
        AlertUs app = AlertUs.getInstance();
        final FamilyModel f = app.getFamily();
        // Returns the raw feed JSON without any of the parsing or model updates that getFamilyFeed
        // does.
        String res = get(app, String.format(THE_FAMILY_FEED, f.getId()));

        return res;
    }

    /**
     * Loads feed events between optional bounds, updates member statuses and adds the events to
     * the family. When since is set and to is null, the call counts as a list refresh, and certain
     * event types then trigger a full family reload after parsing.
     */
    private static void getFamilyFeed(AlertUs app, Date since, Date to)
            throws RequestException {

        final FamilyModel f = app.getFamily();
        // Only refresh calls, as from updateFeed, can request a family reload; paging calls from
        // getMoreFeed pass both bounds and never do.
        final boolean refreshingFeedList = (since != null && to == null);
        boolean familyRefreshRequested = false;
        if (f != null) {
            Map<String, String> urlParams = new HashMap<String, String>();
            if (since != null) {
                // Move "since" one second forward
                urlParams.put("since", Utils.timeFormatFormat(new Date(since.getTime() + Utils.SECOND)));
            }
            if (to != null) {
                // Move "to" one second back
                urlParams.put("to", Utils.timeFormatFormat(new Date(to.getTime() - Utils.SECOND)));
            }

            String r = get(app, String.format(THE_FAMILY_FEED, f.getId()), null, urlParams);

            try {
                JSONObject json = new JSONObject(r);

                // Update member statuses
                JSONArray jsStatuses = json.getJSONArray("member_statuses");
                for (int i = 0; i < jsStatuses.length(); i++) {
                    JSONObject jsStatus = jsStatuses.getJSONObject(i);
                    // Statuses for ids not in the loaded family are skipped.
                    MemberModel m = f.getMember(jsStatus.getString(P.OID));
                    if (m != null) {
                        m.updateStatus(jsStatus);
                    }
                }

                // Add new feed items to the list
                JSONArray jsFeed = json.getJSONArray("events");
                for (int i = 0; i < jsFeed.length(); i++) {
                    JSONObject jsFeedItem = jsFeed.getJSONObject(i);
                    FeedModel feedItem = FeedModel.getNewInstance(jsFeedItem);
                    f.addFeedItem(feedItem);
                    //noinspection ConstantConditions
                    if (refreshingFeedList && !familyRefreshRequested) {
                        switch (feedItem.getType()) {
                            // If any of those kinds of events occur,
                            // refresh the family
                            case FeedModel.FeedEventType.PROTECTOR_ADDED:
                            case FeedModel.FeedEventType.PROTECTOR_REMOVED:
                            case FeedModel.FeedEventType.PARENT_OR_CHILD_ADDED:
                            case FeedModel.FeedEventType.NEW_PHOTO:
                            case FeedModel.FeedEventType.PROFILE_UPDATE:
                            case FeedModel.FeedEventType.MEMBER_REMOVED:
                                familyRefreshRequested = true;
                                break;
                        }
                    }
                }
            } catch (JSONException e) {
                // Statuses and feed items parsed before the bad JSON remain applied to the family.
                throw new RequestException(600, e);
            }

            if (familyRefreshRequested){
                Log.v(TAG, "Family update requested, starting new thread");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Reloads the whole family by id; a failure is only logged, so the
                            // feed update still counts as done for the caller.
                            API.getFamily(app, f.getId());
                        }
                        catch (RequestException e){
                            Log.w(TAG, e);
                        }
                    }
                }).run();
            }
        }
    }

    /**
     * Enqueue an event for sending by EventsSendingService.
     * Does nothing if no user is logged in.
     *
     * @param event    event to send, may be null
     * @param priority sending priority
     */
    public static void enqueueEvent(final AlertUs app, final BaseEventModel event, final int priority){
        // The event is turned into JSON text in the Intent extra because the service gets it as a
        // string; a null event still starts the service with only the priority.
        if (app.isUserLogged()) {
            if (event != null) {
                Log.d(TAG, "Sending event: [" + event.toString() + "]");
            }
            Intent i = new Intent(app, EventsSendingService.class);
            try {
                if(event != null){
                    i.putExtra(EventsSendingService.EXTRA_EVENT, event.toJSON().toString());
                }
                i.putExtra(EventsSendingService.EXTRA_PRIORITY, priority);

                app.startService(i);
            } catch (JSONException e) {
                // If the event can't be made into JSON, the service is not started and the event
                // is dropped.
                Log.wtf(TAG, "Unable to convert event object to JSON!", e);
            }
        }
    }

    public static String sendEvent(final AlertUs app, final BaseEventModel event) throws RequestException {
        try {
            // Wraps the single event in a one-element array so it goes through the same batching
            // path as queued events.
            String[] arrayJSON = {event.toJSON().toString()};
            return sendEvent(app, arrayJSON);
        }
        catch (JSONException e) {
            throw new RequestException(600, e);
        }
    }

    public static String sendEvent(final AlertUs app, String[] eventArrayJSON) throws RequestException {
        MultipartPostRequest r = new MultipartPostRequest(getAPIPath(THE_MEMBER_EVENTS, app.getMemberID()));
        JSONArray jsEvents = new JSONArray();

        // Entries that don't parse as JSON are logged and left out, so the server receives only
        // the valid events.
        List<JSONObject> events = new ArrayList<JSONObject>(eventArrayJSON.length);
        for (String eventJSON : eventArrayJSON){
            try{
                events.add(new JSONObject(eventJSON));
            } catch (JSONException e) {
                Log.w(TAG, e);
            }
        }

        // Send events ordered by timestamp
        Collections.sort(events, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject lhs, JSONObject rhs) {
                try {
                    return Utils
                            .timeFormatParse(lhs.getString(API.P.TIMESTAMP))
                            .compareTo(Utils.timeFormatParse(rhs.getString(API.P.TIMESTAMP)));
                }
                catch (ParseException e) {
                    Log.w(TAG, e);
                } catch (JSONException e) {
                    Log.w(TAG, e);
                }
                return 0;
            }
        });

        for (JSONObject event : events){
            jsEvents.put(event);
        }
        // All events go in one request as the JSON text of a single array, posted to the events
        // path of the app's current member.
        r.addPostEntity(P.EVENTS, jsEvents.toString());

        return execute(app, r).getBody();
    }

    public static void uploadMemberPicture(AlertUs app, String oid, Picture pic, PictureUploader.PictureUploadListener listener)
            throws RequestException{
        app.broadcast(Broadcaster.FAMILY_UPDATE);
        // The listener is handed to the request so that upload progress can be reported while the
        // photo is sent.
        MultipartPostRequest r = new MultipartPostRequest(getAPIPath(THE_MEMBER, oid), listener);
        r.addPostEntity(P.MEMBER_PHOTO, pic.getFile());

        try {
            FamilyModel f = app.getFamily();
            // The member object is looked up in the loaded family, so the server reply updates the
            // same object that other screens hold.
            MemberModel m = f.getMember(oid);
            JSONObject member = new JSONObject(execute(app, r).getBody());
            m.fromJSON(member);
        } catch (JSONException e) {
            throw new RequestException(600, e);
        }
        // FAMILY_UPDATE is broadcast both before the upload and after the member has been
        // refilled, so listeners redraw at both points; if the request fails, only the first
        // broadcast happens.
        app.broadcast(Broadcaster.FAMILY_UPDATE);
    }

    public static void getZones(AlertUs app)
            throws RequestException{

        JSONObject json = null;
        // A fresh list is built and handed to the app, replacing the old zone list instead of
        // changing it in place.
        List<ZoneModel> zones = new ArrayList<ZoneModel>();

        try{
            json = new JSONObject(get(app, String.format(THE_FAMILY_ZONES, app.getFamily().getId())));
            JSONArray jsZones = json.getJSONArray("zones");

            zones.clear();
            for (int i = 0; i < jsZones.length(); i++) {
                zones.add(new ZoneModel(jsZones.getJSONObject(i)));
            }
            app.setZoneList(zones);
        }
        catch (JSONException e) {
            throw new RequestException(600, e);
        }
    }

    public static ZoneModel saveZone(AlertUs app, ZoneModel zoneModel)
            throws RequestException{

        // A zone without an id is new and is posted to /zone; one with an id is posted to its own
        // path, which updates it.
        boolean addingNew = zoneModel.getId() == null;
        MultipartPostRequest r;

        if (addingNew){
            r = new MultipartPostRequest(getAPIPath(ZONE));
        }
        else{
            r = new MultipartPostRequest(getAPIPath(THE_ZONE, zoneModel.getId()));
        }

        // Numbers are sent as Double.toString text, for example a radius of 150.0 goes as "150.0".
        r.addPostEntity(P.LATITUDE, Double.toString(zoneModel.getLatitude()));
        r.addPostEntity(P.LONGITUDE, Double.toString(zoneModel.getLongitude()));
        r.addPostEntity(P.ZONE_NAME, zoneModel.getName());
        r.addPostEntity(P.ZONE_RADIUS, Double.toString(zoneModel.getRadius()));
        r.addPostEntity(P.ZONE_ADDRESS, zoneModel.getAddress());

        try{
            JSONObject newZone = new JSONObject(execute(app, r).getBody());
            zoneModel.fromJSON(newZone);

            // Only new zones are added to the app's list, since an existing zone object is already
            // in it and has just been refilled in place.
            if (addingNew){
                app.getZoneList().add(zoneModel);
            }

            return zoneModel;
        }
        catch (JSONException e){
            throw new RequestException(600, e);
        }
    }

    public static void deleteZone(AlertUs app, ZoneModel zoneModel)
            throws RequestException {

        Request r = new Request(getAPIPath(THE_ZONE, zoneModel.getId()));
        r.setMethod("DELETE");
        execute(app, r);
        // The zone leaves the local list only after the server delete succeeded.
        app.getZoneList().remove(zoneModel);
    }

    public static MemberModel deleteMember(MemberModel member) throws RequestException {
        AlertUs app = AlertUs.getInstance();
        Request r = new Request(getAPIPath(THE_MEMBER, member.getId()));
        r.setMethod("DELETE");
        execute(app, r);
        // The member is removed locally only after the server accepted the delete, then listeners
        // are told through FAMILY_UPDATE.
        app.getFamily().removeMember(member);
        app.broadcast(Broadcaster.FAMILY_UPDATE);
        return member;
    }

    public static void sendSubscription(String data, String sig)
            throws RequestException {

        // Sends the purchase data with its signature; the server replies with the family, which
        // then replaces the local family data and triggers FAMILY_UPDATE.
        MultipartPostRequest r = new MultipartPostRequest(getAPIPath(SUBSCRIPTION_PATH));
        r.addPostEntity(P.SUBSCRIPTION, data);
        r.addPostEntity(P.SUBSCRIPTION_SIGNATURE, sig);

        AlertUs app = AlertUs.getInstance();

        // The server answers with the updated family
        String s = execute(app, r).getBody();
        createFamilyModel(app, s);
    }

    public static String getStaticMapURL(double lat, double lon, int width, int height) {
        // Defaults to zoom level 15.
        return getStaticMapURL(lat, lon, width, height, 15);
    }

    public static String getStaticMapURL(double lat, double lon, int width, int height, int zoom) {
        // Width and height are divided by the scale from resources, and the scale is passed on to
        // the map service, so for scale 2 a 600x400 request is sent as size=300x200 with scale=2
        // and returns a 600x400 image; integer division drops any remainder.
        int scale = AlertUs.getInstance().getResources().getInteger(R.integer.static_map_scale);
        return String.format(MAP_URL_TEMPLATE, Double.toString(lat), Double.toString(lon),
                zoom, width / scale, height / scale, scale);
    }

    public static FeedModel[] getPath(String memberId, int numHours)
            throws RequestException{

        JSONObject json;
        Map<String, String> urlParams = new HashMap<String, String>();
        Calendar cal = Calendar.getInstance();

        // The start is numHours before now; for numHours 3 at 15:00 the request asks for points
        // since 12:00.
        cal.setTimeInMillis(cal.getTimeInMillis() - Utils.HOUR * numHours);
        urlParams.put("since", Utils.timeFormatFormat(cal.getTime()));
        String res = get(AlertUs.getInstance(), String.format(THE_MEMBER_PATH, memberId), null, urlParams);

        try{
            json = new JSONObject(res);
            JSONArray jsPath = json.getJSONArray(P.PATH);
            FeedModel[] path = new FeedModel[jsPath.length()];

            // Points are kept in the order the server sent them.
            for (int i=0; i < jsPath.length(); i++){
                path[i] = FeedModel.getNewInstance(jsPath.getJSONObject(i));
            }

            return path;
        }
        catch (JSONException e){
            throw new RequestException(600, e);
        }
    }

    public static void registerForGCM(MemberModel member, String regId) throws RequestException{
        Log.d(TAG, "registering for GCM");

        // Sends the GCM registration id to the member's android push path; the registered flag is
        // set only after execute returns without throwing.
        MultipartPostRequest r = new MultipartPostRequest(API.getAPIPath(THE_MEMBER_PUSH_REGISTRATION, member.getId()));
        r.addPostEntity("token", regId);
        execute(AlertUs.getInstance(), r);

        GCMRegistrar.setRegisteredOnServer(AlertUs.getInstance(), true);
    }

    public static void saveNotificationSettings() throws RequestException{
        AlertUs app = AlertUs.getInstance();

        MemberModel member = app.getMember();

        MultipartPostRequest r = new MultipartPostRequest(API.getAPIPath(
                THE_MEMBER, member.getId()));

        // Each channel's flag goes as the text form of its value, as returned by
        // getNotificationSettingsFlag.
        r.addPostEntity(P.PUSH_EMAIL, String.valueOf(member.getNotificationSettingsFlag(MemberModel.PushChannel.EMAIL)));
        r.addPostEntity(P.PUSH_MOBILE, String.valueOf(member.getNotificationSettingsFlag(MemberModel.PushChannel.MOBILE)));
        r.addPostEntity(P.PUSH_SMS, String.valueOf(member.getNotificationSettingsFlag(MemberModel.PushChannel.SMS)));

        execute(app, r);
    }

    public static void deleteFamily(FamilyModel familyModel, String security) throws RequestException{
        Request r = new Request(API.getAPIPath(API.THE_FAMILY, familyModel.getId()));
        // The given security value is sent in the session header of this delete request.
        r.addHeader(API.H.SESSION, security);
        r.setMethod("DELETE");
        execute(AlertUs.getInstance(), r);
    }

    public static int getMinimalProtectorsCount() throws RequestException {
        String res = get(AlertUs.getInstance(), API.BUSINESS_LOGIC);
        try {
            // Falls back to 2 when the business-logic reply has no minimal_protectors_count key.
            return new JSONObject(res).optInt("minimal_protectors_count", 2);
        } catch (JSONException e) {
            throw new RequestException(600, e);
        }
    }

    /**
     * Asks the business-logic endpoint for the minimal Android client version. Network, JSON and
     * number errors are only logged, and the method then returns 0. With org.json, optString gives
     * an empty string for a missing key, so an absent version also ends in the
     * NumberFormatException handler and returns 0.
     */
    public static int getReqiuredVersionCode(){
        try {
            String res = get(AlertUs.getInstance(), API.BUSINESS_LOGIC);
            String minCode = new JSONObject(res).getJSONObject("minimal_client_version").optString("android");
            if (minCode != null){
                return Integer.parseInt(minCode);
            }
        }
        catch (JSONException e){
            Log.w(TAG, e);
        }
        catch (RequestException e){
            Log.w(TAG, e);
        }
        catch (NumberFormatException e){
            Log.w(TAG, e);
        }

        return 0;
    }
}
