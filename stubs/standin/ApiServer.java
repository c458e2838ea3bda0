// Stand-in for the app's backend (API.HOST): in memory, run in-process on the loopback address.
// The JVM's HTTP and HTTPS proxy settings send the app's requests here; it answers by path: /1/...
// is the API (over HTTPS only, with a certificate for API.HOST made at start that the JVM is set
// to trust), /1/picture/... a member's uploaded photo (over HTTP too), /maps/api/staticmap a plain
// placeholder map image.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import us.elririo.model.FamilyModel.SecurityPotential;
import us.elririo.model.FeedModel.FeedEventType;
import us.elririo.model.MemberModel.MemberState;
import us.elririo.model.MemberModel.MemberType;
import us.elririo.model.MemberModel.PushKind;
import us.elririo.system.API;
import us.elririo.system.API.P;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class ApiServer implements HttpHandler {

    private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ssZ";
    private static final long DAY = 24 * 3600000L;
    /** What a trial offers: seconds of use and free alerts. */
    private static final long TRIAL_TIME = 7 * 24 * 3600;
    private static final int TRIAL_ALERTS = 3;
    private static final int MINIMAL_PROTECTORS = 2;
    private static final File COUNTRIES = new File("src/main/res/raw/countries.json");

    /** An answer other than 200: its status and the message the app shows. */
    public static class Fail extends Exception {
        public final int code;

        public Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static class Event {
        final long time;
        final JSONObject json;

        Event(long time, JSONObject json) {
            this.time = time / 1000 * 1000;
            this.json = json;
        }
    }

    private static class Family {
        String id, name, email, password, contacts, country;
        boolean trial;
        long trialTime = TRIAL_TIME;
        int freeAlerts = TRIAL_ALERTS, totalAlerts = TRIAL_ALERTS;
        final List<Event> events = new ArrayList<>();
    }

    private static class Member {
        String id, familyId, name, email, phone, prefix, thumbUrl, pushToken;
        int type = -1, photoVersion, batLevel = -1, batStatus;
        // Push flags: e-mail and status bar on for every kind, SMS off
        int pushEmail = allKinds(), pushMobile = allKinds(), pushSms;
        int state = MemberState.NOT_MONITORED.ordinal();
        long trialUsed, statusTime;
        byte[] photo;
        /** Latitude, longitude, precision; null before the first fix. */
        double[] loc;
        final Set<String> inZones = new HashSet<>();
        final List<Event> path = new ArrayList<>();
    }

    private static class Zone {
        String id, familyId, name, address;
        double lat, lon, radius;
    }

    private static class Session {
        final String familyId, memberId;
        /** A newer login of the same member took this session over. */
        boolean replaced;

        Session(String familyId, String memberId) {
            this.familyId = familyId;
            this.memberId = memberId;
        }
    }

    private final HttpServer mServer;
    private final HttpsServer mHttps;
    /** Where the JVM's HTTPS proxy points: it tunnels each CONNECT to mHttps. */
    private final ServerSocket mTunnel;
    private final Map<String, Family> mFamilies = new LinkedHashMap<>();
    private final Map<String, Member> mMembers = new LinkedHashMap<>();
    private final Map<String, Zone> mZones = new LinkedHashMap<>();
    private final Map<String, Session> mSessions = new HashMap<>();
    private int mNextId;
    private int mRequiredVersionCode;

    private ApiServer() throws Exception {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", this);
        mServer.start();
        SSLContext ssl = tls();
        mHttps = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mHttps.setHttpsConfigurator(new HttpsConfigurator(ssl));
        mHttps.createContext("/", this);
        mHttps.start();
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        mTunnel = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        daemon(() -> {
            while (true) {
                Socket client = mTunnel.accept();
                daemon(() -> tunnel(client));
            }
        });
    }

    /** A new key and self-signed certificate for API.HOST (made by the JDK's keytool), served and trusted. */
    private static SSLContext tls() throws Exception {
        File file = File.createTempFile("standin", ".p12");
        file.delete();
        file.deleteOnExit();
        char[] pass = "standin".toCharArray();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", file.getPath(), "-storetype", "PKCS12", "-storepass", new String(pass), "-alias", "api",
                "-keyalg", "EC", "-dname", "CN=" + API.HOST, "-ext", "SAN=dns:" + API.HOST, "-validity", "2")
                .redirectErrorStream(true).start();
        String output = new String(keytool.getInputStream().readAllBytes(), UTF_8);
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool: " + output);
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(file.toPath())) {
            keys.load(in, pass);
        }
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("api", keys.getCertificate("api"));
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pass);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return ssl;
    }

    private interface Job {
        void run() throws IOException;
    }

    private static void daemon(Job job) {
        Thread t = new Thread(() -> {
            try {
                job.run();
            } catch (IOException e) {
                // the connection or the server is gone
            }
        });
        t.setDaemon(true);
        t.start();
    }

    /** Reads the CONNECT request's head, answers it, then pipes both ways between the app and mHttps. */
    private void tunnel(Socket client) throws IOException {
        // Unlike a standard HTTP proxy, which opens a connection to the host and port named in the
        // CONNECT line, this one links every tunnel to mHttps. It reads the request head only to
        // find where the head ends, whatever host the app asked for.
        try (Socket c = client; Socket server = new Socket(InetAddress.getLoopbackAddress(), mHttps.getAddress().getPort())) {
            InputStream in = c.getInputStream();
            String end = "\r\n\r\n";
            for (int matched = 0, b; matched < end.length(); ) {
                if ((b = in.read()) < 0) {
                    return;
                }
                matched = b == end.charAt(matched) ? matched + 1 : b == '\r' ? 1 : 0;
            }
            c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(ISO_8859_1));
            daemon(() -> {
                try {
                    server.getInputStream().transferTo(c.getOutputStream());
                } finally {
                    c.close();
                }
            });
            in.transferTo(server.getOutputStream());
        }
    }

    /** Starts the server on ephemeral ports and points the JVM's HTTP and HTTPS proxies at it. */
    public static ApiServer start() {
        System.setProperty("java.awt.headless", "true");
        try {
            ApiServer s = new ApiServer();
            System.setProperty("http.proxyHost", InetAddress.getLoopbackAddress().getHostAddress());
            System.setProperty("http.proxyPort", String.valueOf(s.getPort()));
            System.setProperty("https.proxyHost", InetAddress.getLoopbackAddress().getHostAddress());
            System.setProperty("https.proxyPort", String.valueOf(s.mTunnel.getLocalPort()));
            System.setProperty("http.nonProxyHosts", "");
            return s;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    // Test and inspection helpers

    /** The family as the API sends it, plus password, contacts, zones and events; null if unknown. */
    public synchronized JSONObject getFamily(String email) {
        Family f = byEmail(email);
        try {
            if (f == null) {
                return null;
            }
            JSONArray events = new JSONArray(), zones = new JSONArray();
            for (Event e : f.events) {
                events.put(e.json);
            }
            for (Zone z : zones(f)) {
                zones.put(zoneJSON(z));
            }
            return familyJSON(f).put(P.PASSWORD, f.password).put(P.CONTACTS, f.contacts)
                    .put(P.COUNTRY, f.country).put(P.ZONES, zones).put(P.EVENTS, events);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The member's status as the feed sends it; null if unknown. */
    public synchronized JSONObject getMemberStatus(String memberId) {
        Member m = mMembers.get(memberId);
        try {
            return m == null ? null : status(m);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Only a test puts a family in trial (or takes it out); nothing in the server does. */
    public synchronized void setTrial(String familyEmail, boolean on) {
        known(byEmail(familyEmail)).trial = on;
    }

    /** The trial figures: seconds of use offered, free alerts left and offered. */
    public synchronized void setTrialUsage(String familyEmail, long freeTime, int freeAlerts, int totalAlerts) {
        Family f = known(byEmail(familyEmail));
        f.trialTime = freeTime;
        f.freeAlerts = freeAlerts;
        f.totalAlerts = totalAlerts;
    }

    /** Seconds of the trial a member has used. */
    public synchronized void setTrialUsed(String memberId, long seconds) {
        known(mMembers.get(memberId)).trialUsed = seconds;
    }

    /** Moves the start of the family's feed (its FEED_START event) to the given time. */
    public synchronized void setFeedStart(String familyEmail, long time) throws JSONException {
        List<Event> events = known(byEmail(familyEmail)).events;
        for (int i = 0; i < events.size(); i++) {
            JSONObject e = events.get(i).json;
            if (e.getInt(P.EVENT_TYPE) == FeedEventType.FEED_START) {
                events.set(i, new Event(time, e.put(P.TIMESTAMP, format(time))));
            }
        }
    }

    /** The lowest app version code the business logic asks for (0: any). */
    public synchronized void setRequiredVersionCode(int code) {
        mRequiredVersionCode = code;
    }

    /**
     * Answers one API call in-process as a request of the app would be answered.
     *
     * @param path    the part after /1, e.g. "/family/login"
     * @param session the session token (API.H.SESSION), may be null
     * @param params  the form fields, may be null
     * @return the response body
     */
    public String call(String method, String path, String session, Map<String, String> params) throws Fail {
        return answer(method, path, session, params == null ? new HashMap<String, String>() : new HashMap<>(params),
                new HashMap<String, byte[]>(), null);
    }

    private static <T> T known(T o) {
        if (o == null) {
            throw new IllegalArgumentException("unknown family or member");
        }
        return o;
    }

    // HTTP

    @Override
    public void handle(HttpExchange ex) throws IOException {
        int code = 200;
        String type = "application/json; charset=utf-8";
        byte[] body;
        try {
            URI uri = ex.getRequestURI();
            Map<String, String> p = new HashMap<>();
            Map<String, byte[]> files = new HashMap<>();
            form(uri.getRawQuery(), p);
            readBody(ex, p, files);
            String path = uri.getPath();
            String host = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host");
            if (path.equals("/maps/api/staticmap")) {
                type = "image/png";
                body = map(p);
            } else if (path.startsWith("/1/picture/")) {
                type = "image/jpeg";
                body = picture(path.substring("/1/picture/".length()).replace(".jpg", ""));
            } else if (path.startsWith("/1/")) {
                if (!(ex instanceof HttpsExchange)) {
                    throw new Fail(403, "HTTPS required");
                }
                body = answer(ex.getRequestMethod(), path.substring(2),
                        ex.getRequestHeaders().getFirst(API.H.SESSION), p, files, host).getBytes(UTF_8);
            } else {
                throw new Fail(404, "Nothing here");
            }
        } catch (Fail f) {
            code = f.code;
            type = "text/plain; charset=utf-8";
            // The app shows the parenthesised text of the body's last line
            body = (code + "\n(" + f.getMessage() + ")").getBytes(UTF_8);
        } catch (Exception e) {
            code = 500;
            type = "text/plain; charset=utf-8";
            body = (code + "\n(" + e + ")").getBytes(UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    /** URL-encoded pairs; the first value of a name is kept. */
    private static void form(String s, Map<String, String> p) {
        if (s != null) {
            for (String kv : s.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) {
                    p.putIfAbsent(URLDecoder.decode(kv.substring(0, i), UTF_8), URLDecoder.decode(kv.substring(i + 1), UTF_8));
                }
            }
        }
    }

    /** Form fields go to p, uploaded files to files (multipart/form-data or URL-encoded bodies). */
    private static void readBody(HttpExchange ex, Map<String, String> p, Map<String, byte[]> files) throws IOException {
        byte[] data = ex.getRequestBody().readAllBytes();
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        if (ct == null || data.length == 0) {
            return;
        }
        if (ct.startsWith("application/x-www-form-urlencoded")) {
            form(new String(data, UTF_8), p);
            return;
        }
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(ct);
        if (!ct.startsWith("multipart/form-data") || !b.find()) {
            return;
        }
        // ISO-8859-1 maps every byte to one char, so file bytes come back unchanged
        for (String part : new String(data, ISO_8859_1).split(Pattern.quote("--" + b.group(1)))) {
            int h = part.indexOf("\r\n\r\n");
            String name = h < 0 ? null : attribute(part.substring(0, h), "name");
            if (name == null) {
                continue;
            }
            String value = part.substring(h + 4);
            if (value.endsWith("\r\n")) {
                value = value.substring(0, value.length() - 2);
            }
            byte[] bytes = value.getBytes(ISO_8859_1);
            if (attribute(part.substring(0, h), "filename") != null) {
                files.putIfAbsent(name, bytes);
            } else {
                p.putIfAbsent(name, new String(bytes, UTF_8));
            }
        }
    }

    private static String attribute(String head, String key) {
        Matcher m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    /** A plain placeholder of the size (times the scale) the static map was asked for. */
    private static byte[] map(Map<String, String> p) throws IOException {
        // Google's Static Maps service requires size and draws the area chosen by center, zoom and
        // markers in the image type chosen by format. Here only size and scale are read, a missing
        // size is taken as 256x256, and the answer is always a PNG.
        String[] size = p.getOrDefault("size", "256x256").split("x");
        int scale = Integer.parseInt(p.getOrDefault("scale", "1"));
        int w = Math.max(1, Math.min(2048, Integer.parseInt(size[0]) * scale));
        int h = Math.max(1, Math.min(2048, Integer.parseInt(size[1]) * scale));
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int[] pixels = new int[w * h];
        Arrays.fill(pixels, 0xE5E3DF);
        img.setRGB(0, 0, w, h, pixels, 0, w);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private synchronized byte[] picture(String memberId) throws Fail {
        Member m = mMembers.get(memberId);
        if (m == null || m.photo == null) {
            throw new Fail(404, "No picture");
        }
        return m.photo;
    }

    // API

    private synchronized String answer(String method, String path, String token, Map<String, String> p,
            Map<String, byte[]> files, String host) throws Fail {
        try {
            return route(method, path, token, p, files, host).toString();
        } catch (JSONException | NumberFormatException e) {
            throw new Fail(400, "Bad request: " + e.getMessage());
        }
    }

    private Object route(String method, String path, String token, Map<String, String> p,
            Map<String, byte[]> files, String host) throws Fail, JSONException {
        String[] segments = path.substring(1).split("/");
        String id = segments.length > 1 ? segments[1] : null;
        // e.g. "POST /member/*/login/*"
        String key = method + " /" + segments[0] + (segments.length > 1 ? "/*" : "")
                + (segments.length > 2 ? "/" + segments[2] : "") + (segments.length > 3 ? "/*" : "");
        if (path.equals(API.FAMILY + "/login") && method.equals("POST")) {
            return login(p);
        }
        switch (key) {
            case "POST /family":
                return signup(p);
            case "GET /bl":
                return new JSONObject().put("minimal_protectors_count", MINIMAL_PROTECTORS).put("minimal_client_version",
                        new JSONObject().put("android", String.valueOf(mRequiredVersionCode)));
            case "GET /countries":
                try {
                    return COUNTRIES.exists() ? new String(Files.readAllBytes(COUNTRIES.toPath()), UTF_8) : "[]";
                } catch (IOException e) {
                    throw new Fail(500, e.toString());
                }
            default:
                break;
        }
        Session ses = session(token);
        Family own = mFamilies.get(ses.familyId);
        switch (key) {
            case "GET /family/*":
                return familyJSON(family(ses, id));
            case "POST /family/*":
                return updateFamily(family(ses, id), p);
            case "DELETE /family/*":
                return deleteFamily(family(ses, id));
            case "GET /family/*/feed":
                return feed(family(ses, id), p);
            case "GET /family/*/zones": {
                paid(family(ses, id), "Zones");
                JSONArray zones = new JSONArray();
                for (Zone z : zones(own)) {
                    zones.put(zoneJSON(z));
                }
                return new JSONObject().put(P.ZONES, zones);
            }
            case "POST /contacts":
                own.contacts = p.get(P.CONTACTS);
                own.country = p.get(P.COUNTRY);
                return new JSONObject();
            case "POST /member":
                return createMember(own, p, files, host);
            case "POST /member/*":
                return updateMember(member(ses, id), p, files, host);
            case "DELETE /member/*":
                return deleteMember(member(ses, id));
            case "POST /member/*/events":
                return events(ses, member(ses, id), p);
            case "GET /member/*/path":
                return path(member(ses, id), p);
            case "POST /member/*/login/*":
                return loginMember(member(ses, id), segments[3], p);
            case "POST /member/*/logout":
                return logout(member(ses, id), p);
            case "POST /member/*/android":
                member(ses, id).pushToken = p.get("token");
                return new JSONObject();
            case "POST /zone":
                return saveZone(ses, own, null, p);
            case "POST /zone/*":
                return saveZone(ses, own, zone(ses, id), p);
            case "DELETE /zone/*":
                return deleteZone(ses, own, zone(ses, id));
            case "POST /subscription/*":
                // The purchase check of the store: nothing is ever accepted here
                throw new Fail(403, "The purchase could not be verified");
            default:
                throw new Fail(404, "Unknown call " + method + " " + path);
        }
    }

    private Session session(String token) throws Fail {
        Session s = token == null ? null : mSessions.get(token);
        if (s == null) {
            throw new Fail(401, "Please log in");
        }
        if (s.replaced) {
            throw new Fail(409, "This member has logged in on another device");
        }
        return s;
    }

    private String newSession(String familyId, String memberId) {
        String token = UUID.randomUUID().toString();
        mSessions.put(token, new Session(familyId, memberId));
        return token;
    }

    private Family family(Session s, String id) throws Fail {
        Family f = mFamilies.get(id);
        if (f == null) {
            throw new Fail(404, "No such family");
        }
        if (!f.id.equals(s.familyId)) {
            throw new Fail(403, "This is not your family");
        }
        return f;
    }

    private Member member(Session s, String id) throws Fail {
        Member m = mMembers.get(id);
        if (m == null) {
            throw new Fail(404, "No such member");
        }
        if (!m.familyId.equals(s.familyId)) {
            throw new Fail(403, "This member is not in your family");
        }
        return m;
    }

    private Zone zone(Session s, String id) throws Fail {
        Zone z = mZones.get(id);
        if (z == null) {
            throw new Fail(404, "No such zone");
        }
        if (!z.familyId.equals(s.familyId)) {
            throw new Fail(403, "This zone is not your family's");
        }
        return z;
    }

    /** Zones, the path history and alerts need the trial (no subscription is ever active here). */
    private static void paid(Family f, String what) throws Fail {
        if (!f.trial) {
            throw new Fail(402, what + " need an active subscription");
        }
    }

    private Family byEmail(String email) {
        for (Family f : mFamilies.values()) {
            if (f.email.equalsIgnoreCase(email)) {
                return f;
            }
        }
        return null;
    }

    private List<Member> members(Family f) {
        List<Member> list = new ArrayList<>();
        for (Member m : mMembers.values()) {
            if (m.familyId.equals(f.id)) {
                list.add(m);
            }
        }
        return list;
    }

    private List<Zone> zones(Family f) {
        List<Zone> list = new ArrayList<>();
        for (Zone z : mZones.values()) {
            if (z.familyId.equals(f.id)) {
                list.add(z);
            }
        }
        return list;
    }

    private boolean active(Member m) {
        for (Session s : mSessions.values()) {
            if (m.id.equals(s.memberId) && !s.replaced) {
                return true;
            }
        }
        return false;
    }

    private String newId(String prefix) {
        return prefix + (++mNextId);
    }

    private static boolean empty(String s) {
        return s == null || s.trim().length() == 0;
    }

    private static int allKinds() {
        int flag = 0;
        for (PushKind kind : PushKind.values()) {
            flag |= kind.getMask();
        }
        return flag;
    }

    private static String format(long time) {
        return new SimpleDateFormat(TIME_FORMAT).format(time);
    }

    private static long parseTime(String s) throws Fail {
        try {
            return new SimpleDateFormat(TIME_FORMAT).parse(s).getTime();
        } catch (ParseException e) {
            throw new Fail(400, "Bad time: " + s);
        }
    }

    // JSON as the models read it

    private JSONObject familyJSON(Family f) throws JSONException {
        JSONArray members = new JSONArray();
        int children = 0, protectors = 0;
        for (Member m : members(f)) {
            members.put(memberJSON(m));
            children += m.type == MemberType.CHILD.ordinal() ? 1 : 0;
            protectors += m.type == MemberType.PROTECTOR.ordinal() ? 1 : 0;
        }
        // ACTIVE_SUBSCRIPTION never counts: no subscription is ever active here
        int groups = (children >= 1 ? SecurityPotential.FIRST_CHILD.getMask() : 0)
                | (zones(f).size() >= 2 ? SecurityPotential.TWO_SAFE_ZONES.getMask() : 0)
                | (protectors >= 5 ? SecurityPotential.FIVE_PROTECTORS.getMask() : 0);
        return new JSONObject().put(P.OID, f.id).put(P.FAMILY_NAME, f.name).put(P.FAMILY_EMAIL, f.email)
                .put(P.FAMILY_TRIAL_ACTIVE, f.trial).put(P.FAMILY_SUBSCRIPTION_ACTIVE, false)
                .put(P.FAMILY_TRIAL_FREE_TIME, f.trialTime).put(P.FAMILY_TRIAL_FREE_ALERTS, f.freeAlerts)
                .put(P.FAMILY_TRIAL_TOTAL_ALERTS, f.totalAlerts)
                .put(P.SECURITY_POTENTIAL, Integer.bitCount(groups) * 100 / SecurityPotential.values().length)
                .put(P.SECURITY_GROUPS, groups).put(P.LOGIN_MEMBERS, members);
    }

    private JSONObject memberJSON(Member m) throws JSONException {
        return new JSONObject().put(P.OID, m.id).put(P.MEMBER_NAME, m.name).put(P.MEMBER_TYPE, m.type)
                .put(P.MEMBER_EMAIL, m.email).put(P.PHONE_NUMBER, m.phone).put(P.PHONE_PREFIX, m.prefix)
                .put("thumb_url", m.thumbUrl).put(P.MEMBER_USED_TRIAL, m.trialUsed).put(P.ACTIVE_SESSION, active(m))
                .put(P.PUSH_EMAIL, m.pushEmail).put(P.PUSH_MOBILE, m.pushMobile).put(P.PUSH_SMS, m.pushSms);
    }

    private JSONObject status(Member m) throws JSONException {
        JSONObject o = loc(new JSONObject(), m.loc).put(P.OID, m.id).put(P.STATUS, m.state)
                .put(P.ACTIVE_SESSION, active(m)).put(P.BATTERY_LEVEL, m.batLevel).put(P.BATTERY_STATUS, m.batStatus);
        return m.statusTime == 0 ? o : o.put(P.TIMESTAMP, format(m.statusTime));
    }

    private static JSONObject zoneJSON(Zone z) throws JSONException {
        return new JSONObject().put(P.OID, z.id).put(P.ZONE_NAME, z.name).put(P.LATITUDE, z.lat)
                .put(P.LONGITUDE, z.lon).put(P.ZONE_RADIUS, z.radius).put(P.ZONE_ADDRESS, z.address);
    }

    private static JSONObject loc(JSONObject o, double[] loc) throws JSONException {
        return loc == null ? o : o.put(P.LATITUDE, loc[0]).put(P.LONGITUDE, loc[1]).put(P.PRECISION, loc[2]);
    }

    private JSONObject item(int type, String from, String text, long time) throws JSONException {
        return new JSONObject().put(P.OID, newId("e")).put(P.EVENT_TYPE, type).put(P.EVENT_FROM, from)
                .put(P.TEXT, text).put(P.TIMESTAMP, format(time));
    }

    /** A feed item; "from" is the member it is about (none for the family's own). */
    private JSONObject event(Family f, int type, String from, String text, long time) throws JSONException {
        JSONObject e = item(type, from, text, time);
        f.events.add(new Event(time, e));
        return e;
    }

    // Families

    private JSONObject login(Map<String, String> p) throws Fail, JSONException {
        Family f = byEmail(p.get(P.LOGIN_EMAIL));
        if (f == null || !f.password.equals(p.get(P.PASSWORD))) {
            throw new Fail(403, "Wrong e-mail or password");
        }
        return familyJSON(f).put("session_token", newSession(f.id, null));
    }

    private JSONObject signup(Map<String, String> p) throws Fail, JSONException {
        String email = p.get(P.FAMILY_EMAIL), password = p.get(P.PASSWORD);
        if (empty(email) || empty(password)) {
            throw new Fail(400, "An e-mail address and a password are needed");
        }
        if (byEmail(email) != null) {
            throw new Fail(400, "This e-mail address is already registered");
        }
        JSONArray jsMembers = new JSONArray(p.getOrDefault(P.LOGIN_MEMBERS, "[]"));
        List<Member> members = new ArrayList<>();
        for (int i = 0; i < jsMembers.length(); i++) {
            Map<String, String> fields = new HashMap<>();
            JSONObject jsMember = jsMembers.getJSONObject(i);
            for (String key : new String[]{P.MEMBER_TYPE, P.MEMBER_NAME, P.MEMBER_EMAIL, P.PHONE_PREFIX, P.PHONE_NUMBER}) {
                if (jsMember.has(key)) {
                    fields.put(key, jsMember.getString(key));
                }
            }
            Member m = new Member();
            profile(m, fields);
            members.add(m);
        }
        Family f = new Family();
        f.id = newId("f");
        f.email = email;
        f.password = password;
        f.name = p.get(P.FAMILY_NAME);
        mFamilies.put(f.id, f);
        event(f, FeedEventType.FEED_START, null, "", System.currentTimeMillis());
        for (Member m : members) {
            add(f, m);
        }
        return familyJSON(f).put("session_token", newSession(f.id, null));
    }

    private JSONObject updateFamily(Family f, Map<String, String> p) throws Fail, JSONException {
        String email = p.get(P.FAMILY_EMAIL), password = p.get(P.NEW_PASSWORD);
        if (email != null) {
            Family other = byEmail(email);
            if (empty(email) || (other != null && other != f)) {
                throw new Fail(400, empty(email) ? "The e-mail address is empty" : "This e-mail address is already registered");
            }
        }
        if (password != null) {
            if (!f.password.equals(p.get(P.OLD_PASSWORD))) {
                throw new Fail(403, "The old password is wrong");
            }
            if (empty(password)) {
                throw new Fail(400, "The new password is empty");
            }
            f.password = password;
        }
        if (email != null) {
            f.email = email;
        }
        if (p.containsKey(P.FAMILY_NAME)) {
            f.name = p.get(P.FAMILY_NAME);
        }
        return familyJSON(f);
    }

    private JSONObject deleteFamily(final Family f) {
        mFamilies.remove(f.id);
        mMembers.values().removeIf(m -> m.familyId.equals(f.id));
        mZones.values().removeIf(z -> z.familyId.equals(f.id));
        mSessions.values().removeIf(s -> s.familyId.equals(f.id));
        return new JSONObject();
    }

    private JSONObject feed(Family f, Map<String, String> p) throws Fail, JSONException {
        // Without "since" the last day is sent; the app asks for older days one by one
        long since = p.containsKey("since") ? parseTime(p.get("since")) : System.currentTimeMillis() - DAY;
        long to = p.containsKey("to") ? parseTime(p.get("to")) : Long.MAX_VALUE;
        JSONArray events = new JSONArray(), statuses = new JSONArray();
        for (Event e : f.events) {
            if (e.time >= since && e.time <= to) {
                events.put(e.json);
            }
        }
        for (Member m : members(f)) {
            statuses.put(status(m));
        }
        return new JSONObject().put("member_statuses", statuses).put(P.EVENTS, events);
    }

    // Members

    /** Sets the profile fields present; true if there was one. */
    private static boolean profile(Member m, Map<String, String> p) throws Fail {
        if (p.containsKey(P.MEMBER_TYPE)) {
            int type = Integer.parseInt(p.get(P.MEMBER_TYPE));
            if (type < 0 || type >= MemberType.UNKNOWN.ordinal()) {
                throw new Fail(400, "Unknown member type " + type);
            }
            m.type = type;
        }
        if (m.type < 0) {
            throw new Fail(400, "A member type is needed");
        }
        m.name = p.getOrDefault(P.MEMBER_NAME, m.name);
        m.email = p.getOrDefault(P.MEMBER_EMAIL, m.email);
        m.phone = p.getOrDefault(P.PHONE_NUMBER, m.phone);
        m.prefix = p.getOrDefault(P.PHONE_PREFIX, m.prefix);
        m.pushEmail = Integer.parseInt(p.getOrDefault(P.PUSH_EMAIL, String.valueOf(m.pushEmail)));
        m.pushMobile = Integer.parseInt(p.getOrDefault(P.PUSH_MOBILE, String.valueOf(m.pushMobile)));
        m.pushSms = Integer.parseInt(p.getOrDefault(P.PUSH_SMS, String.valueOf(m.pushSms)));
        for (String key : new String[]{P.MEMBER_TYPE, P.MEMBER_NAME, P.MEMBER_EMAIL, P.PHONE_NUMBER, P.PHONE_PREFIX}) {
            if (p.containsKey(key)) {
                return true;
            }
        }
        return false;
    }

    private void add(Family f, Member m) {
        m.id = newId("m");
        m.familyId = f.id;
        mMembers.put(m.id, m);
    }

    /** Keeps an uploaded photo and serves it at the member's thumb_url on the API host. */
    private static boolean photo(Member m, Map<String, byte[]> files, String host) {
        byte[] photo = files.get(P.MEMBER_PHOTO);
        if (photo == null) {
            return false;
        }
        m.photo = photo;
        m.thumbUrl = "http://" + host + "/1/picture/" + m.id + ".jpg?v=" + (++m.photoVersion);
        return true;
    }

    private JSONObject createMember(Family f, Map<String, String> p, Map<String, byte[]> files, String host)
            throws Fail, JSONException {
        if (p.containsKey(P.FAMILY_OID) && !f.id.equals(p.get(P.FAMILY_OID))) {
            throw new Fail(403, "This is not your family");
        }
        Member m = new Member();
        profile(m, p);
        add(f, m);
        photo(m, files, host);
        boolean protector = m.type == MemberType.PROTECTOR.ordinal();
        event(f, protector ? FeedEventType.PROTECTOR_ADDED : FeedEventType.PARENT_OR_CHILD_ADDED, m.id,
                m.name + (protector ? " is a new protector" : " joined the family"), System.currentTimeMillis());
        return memberJSON(m);
    }

    private JSONObject updateMember(Member m, Map<String, String> p, Map<String, byte[]> files, String host)
            throws Fail, JSONException {
        Family f = mFamilies.get(m.familyId);
        if (profile(m, p)) {
            event(f, FeedEventType.PROFILE_UPDATE, m.id, m.name + "'s profile was updated", System.currentTimeMillis());
        }
        if (photo(m, files, host)) {
            event(f, FeedEventType.NEW_PHOTO, m.id, m.name + " has a new photo", System.currentTimeMillis());
        }
        return memberJSON(m);
    }

    private JSONObject deleteMember(final Member m) throws JSONException {
        mMembers.remove(m.id);
        mSessions.values().removeIf(s -> m.id.equals(s.memberId));
        event(mFamilies.get(m.familyId), m.type == MemberType.PROTECTOR.ordinal() ? FeedEventType.PROTECTOR_REMOVED
                : FeedEventType.MEMBER_REMOVED, m.id, m.name + " was removed from the family", System.currentTimeMillis());
        return new JSONObject();
    }

    private JSONObject loginMember(Member m, String familyId, Map<String, String> p) throws Fail, JSONException {
        if (!m.familyId.equals(familyId)) {
            throw new Fail(404, "No such member in this family");
        }
        // A device still holding an older session of the member gets 409 from now on
        for (Session s : mSessions.values()) {
            if (m.id.equals(s.memberId)) {
                s.replaced = true;
            }
        }
        m.pushToken = p.getOrDefault("push_token", m.pushToken);
        String token = newSession(m.familyId, m.id);
        event(mFamilies.get(m.familyId), FeedEventType.MEMBER_LOGIN, m.id, m.name + " logged in", System.currentTimeMillis());
        return memberJSON(m).put("session_token", token);
    }

    private JSONObject logout(final Member m, Map<String, String> p) throws Fail, JSONException {
        Family f = mFamilies.get(m.familyId);
        if (!f.password.equals(p.get(P.PASSWORD))) {
            throw new Fail(403, "Wrong password");
        }
        mSessions.values().removeIf(s -> m.id.equals(s.memberId) && !s.replaced);
        event(f, FeedEventType.MEMBER_LOGOUT, m.id, m.name + " logged out", System.currentTimeMillis());
        return memberJSON(m);
    }

    // Events and path

    private JSONObject events(Session ses, Member m, Map<String, String> p) throws Fail, JSONException {
        if (!m.id.equals(ses.memberId)) {
            throw new Fail(403, "Only the logged-in member sends its events");
        }
        Family f = mFamilies.get(m.familyId);
        JSONArray in = new JSONArray(p.getOrDefault(P.EVENTS, "[]")), out = new JSONArray();
        int alerts = 0;
        for (int i = 0; i < in.length(); i++) {
            alerts += in.getJSONObject(i).getInt(P.EVENT_TYPE) == FeedEventType.ALERT_START ? 1 : 0;
        }
        if (alerts > 0) {
            // Each alert of the trial uses one of its free alerts
            paid(f, "Alerts");
            if (f.freeAlerts < alerts) {
                throw new Fail(402, "No free alerts are left in the trial");
            }
            f.freeAlerts -= alerts;
        }
        for (int i = 0; i < in.length(); i++) {
            JSONObject e = in.getJSONObject(i);
            int type = e.getInt(P.EVENT_TYPE);
            long time = e.has(P.TIMESTAMP) ? parseTime(e.getString(P.TIMESTAMP)) : System.currentTimeMillis();
            switch (type) {
                case FeedEventType.SILENT_LOCATION:
                case FeedEventType.ALERT_START:
                    m.batLevel = e.optInt(P.BATTERY_LEVEL, m.batLevel);
                    m.batStatus = e.optInt(P.BATTERY_STATUS, m.batStatus);
                    m.statusTime = time;
                    if (e.has(P.LATITUDE)) {
                        m.loc = new double[]{e.getDouble(P.LATITUDE), e.getDouble(P.LONGITUDE), e.optDouble(P.PRECISION, 0)};
                        m.path.add(new Event(time, loc(item(type, m.id, "", time), m.loc)));
                        crossZones(f, m, time, out);
                    }
                    if (type == FeedEventType.ALERT_START) {
                        m.state = MemberState.ALERT_ACTIVE.ordinal();
                        String address = e.optString(P.ZONE_ADDRESS);
                        out.put(loc(event(f, type, m.id, m.name + " sent an alert"
                                + (address.length() == 0 ? "" : " from " + address.replace('\n', ' ')), time), m.loc));
                    } else if (m.state != MemberState.ALERT_ACTIVE.ordinal()) {
                        m.state = MemberState.SAFE.ordinal();
                    }
                    break;
                case FeedEventType.CHAT_MESSAGE:
                    String to = e.optString(P.CHAT_TO);
                    if (to.length() > 0) {
                        member(ses, to);
                    }
                    JSONObject text = new JSONObject().put(P.CHAT_TO, to).put(P.CHAT_MESSAGE, e.optString(P.CHAT_MESSAGE))
                            .put(P.TEMPORARY_ID, e.optString(P.TEMPORARY_ID));
                    out.put(event(f, type, m.id, text.toString(), time));
                    break;
                case FeedEventType.ALERT_STOP:
                    Member child = member(ses, e.optString(P.EVENT_FROM, m.id));
                    child.state = MemberState.SAFE.ordinal();
                    child.statusTime = time;
                    String note = e.optString(P.EVENT_TEXT);
                    out.put(event(f, type, child.id, m.name + " ended the alert" + (note.length() == 0 ? "" : ": " + note), time));
                    break;
                default:
                    throw new Fail(400, "Unknown event type " + type);
            }
        }
        return new JSONObject().put(P.EVENTS, out);
    }

    /** ZONE_ENTER / ZONE_EXIT for every zone circle the member's new location crossed. */
    private void crossZones(Family f, Member m, long time, JSONArray out) throws JSONException {
        for (Zone z : zones(f)) {
            boolean inside = distance(m.loc[0], m.loc[1], z.lat, z.lon) <= z.radius;
            if (inside != m.inZones.contains(z.id)) {
                if (inside) {
                    m.inZones.add(z.id);
                } else {
                    m.inZones.remove(z.id);
                }
                out.put(loc(event(f, inside ? FeedEventType.ZONE_ENTER : FeedEventType.ZONE_EXIT, m.id,
                        m.name + (inside ? " entered " : " left ") + z.name, time), m.loc));
            }
        }
    }

    /** Metres between two points on the earth (haversine). */
    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    private JSONObject path(Member m, Map<String, String> p) throws Fail, JSONException {
        paid(mFamilies.get(m.familyId), "The path history and directions");
        long since = p.containsKey("since") ? parseTime(p.get("since")) : 0;
        JSONArray path = new JSONArray();
        for (Event e : m.path) {
            if (e.time >= since) {
                path.put(e.json);
            }
        }
        return new JSONObject().put(P.PATH, path);
    }

    // Zones

    private JSONObject saveZone(Session ses, Family f, Zone z, Map<String, String> p) throws Fail, JSONException {
        paid(f, "Zones");
        boolean adding = z == null;
        if (adding) {
            z = new Zone();
            z.id = newId("z");
            z.familyId = f.id;
        }
        z.name = p.getOrDefault(P.ZONE_NAME, z.name);
        z.address = p.getOrDefault(P.ZONE_ADDRESS, z.address);
        z.lat = Double.parseDouble(p.getOrDefault(P.LATITUDE, String.valueOf(z.lat)));
        z.lon = Double.parseDouble(p.getOrDefault(P.LONGITUDE, String.valueOf(z.lon)));
        z.radius = Double.parseDouble(p.getOrDefault(P.ZONE_RADIUS, String.valueOf(z.radius)));
        mZones.put(z.id, z);
        loc(event(f, adding ? FeedEventType.ZONE_CREATE : FeedEventType.ZONE_EDIT, ses.memberId,
                "Zone " + z.name + (adding ? " was created" : " was changed"), System.currentTimeMillis()),
                new double[]{z.lat, z.lon, 0});
        return zoneJSON(z);
    }

    private JSONObject deleteZone(Session ses, Family f, Zone z) throws Fail, JSONException {
        paid(f, "Zones");
        mZones.remove(z.id);
        for (Member m : members(f)) {
            m.inZones.remove(z.id);
        }
        event(f, FeedEventType.ZONE_DELETE, ses.memberId, "Zone " + z.name + " was deleted", System.currentTimeMillis());
        return new JSONObject();
    }
}
