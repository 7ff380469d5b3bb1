/*
 * Stand-in for the app's backend (the service behind R.string.server_base_url): provisioning,
 * login, sync, track and media upload, searches, OTP/MPIN and the report pages, for one company
 * loaded from company.json beside this class. It keeps what the app uploads and answers from that
 * state. Plain JDK HTTP server on 127.0.0.1; port from -Dstub.server.port (default 8765). The sync
 * data file (a zipped SQLite database) is written with sqlite-jdbc.
 */
package in.dorsanex.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import in.dorsanex.effortplus.chat.ChatBroker;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.sqlite.SQLiteDataSource;

public class StubServer {
    public static final String PORT_PROPERTY = "stub.server.port";
    private static final String[] IDENTITY = {"employeeId", "employeeName", "employeeRank", "employeeNumber", "effortToken"};
    private static final Set<String> SECRET = new HashSet<>(Arrays.asList("password", "activationCode", "deviceCode", "effortToken", "mPin"));

    private final JSONObject db;
    private final HttpServer http;
    private final Map<Object, Long> changedAt = new IdentityHashMap<>();
    private final Map<String, JSONObject> lastTrack = new HashMap<>();
    private final Map<String, List<Object>> received = new HashMap<>();
    private final Map<Long, Object[]> media = new HashMap<>();
    /** A slow link: this many of the next file answers go out in 16 KB pieces 100 ms apart. */
    private int slowFiles;
    private final Map<String, JSONObject> otps = new HashMap<>();
    private final Map<String, String> switching = new HashMap<>();
    /** Uploaded rows: the employee whose device sent them, the only one they go back to. */
    private final Map<Object, String> owner = new IdentityHashMap<>();
    /** During one sync: stored rows of this request with the client ids to answer them with. */
    private final Map<Object, JSONObject> echo = new IdentityHashMap<>();
    /** Uploaded rows: the client id they first came with, which every answer to their device names. */
    private final Map<Object, JSONObject> clientIds = new IdentityHashMap<>();
    /** The exact time of each syncTime answered (sent in whole seconds), by employee and syncTime. */
    private final Map<String, Long> answeredAt = new HashMap<>();
    private final List<String[]> outbox = new ArrayList<>();
    /** The chat broker, which starts and stops with the server. */
    private final ChatBroker broker = new ChatBroker();
    /** Device codes that were sent the sync database. */
    private final Random random = new Random();
    private long nextId = 100000;

    public StubServer(int port) throws Exception {
        InputStream in = StubServer.class.getResourceAsStream("company.json");
        db = new JSONObject(in != null ? new String(in.readAllBytes(), StandardCharsets.UTF_8)
                : new String(Files.readAllBytes(Paths.get("stubs/server/in/dorsanex/server/company.json")), StandardCharsets.UTF_8));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
    }

    public static int configuredPort() {
        return Integer.getInteger(PORT_PROPERTY, 8765);
    }

    public StubServer start() throws IOException {
        http.start();
        broker.start();
        return this;
    }

    public void stop() {
        http.stop(0);
        broker.stop();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** Text messages the backend would have sent (activation codes, OTPs, MPINs): {to, text}. */
    public synchronized List<String[]> outbox() {
        return new ArrayList<>(outbox);
    }

    /** An SMS reaching the server's short code; "TRACK REGISTER 5 <code>" from an employee's phone provisions that device. */
    public synchronized boolean receiveSms(String from, String text) throws Exception {
        String[] w = text.trim().split("\\s+");
        JSONObject e = find(db.getJSONArray("employees"), "phone", from);
        if (w.length != 4 || !"TRACK REGISTER".equalsIgnoreCase(w[0] + " " + w[1]) || e == null) return false;
        bind(e, w[3]);
        return true;
    }

    /** The company's employee (live: a change here is the company changing it). */
    public synchronized JSONObject employee(String employeeId) throws Exception {
        return find(db.getJSONArray("employees"), "employeeId", employeeId);
    }

    /** The company's records at a data path ("customers", "forms/data/added"), uploads included. */
    public synchronized JSONArray records(String path) throws Exception {
        return arr(path);
    }

    /** The company changing a record at a data path (a manager approving a month plan): it goes out again with the next sync. */
    public synchronized JSONObject change(String path, String key, String value) throws Exception {
        return touch(find(arr(path), key, value));
    }

    /** What the app sent that nothing reads back (tracks, device events ...), by request key. */
    public synchronized List<Object> received(String key) {
        return new ArrayList<>(received.getOrDefault(key, new ArrayList<>()));
    }

    /** The next answers (this many) to file requests come over a slow link. */
    public synchronized void slowFiles(int answers) {
        slowFiles = answers;
    }

    /** The server holds that file under the media id, as an upload leaves it. */
    public synchronized void holdMedia(long id, byte[] body, String type, String fileName) {
        media.put(id, new Object[]{body, type, fileName});
    }

    public static void main(String[] args) throws Exception {
        StubServer server = new StubServer(configuredPort()).start();
        System.out.println("Stand-in server listening on " + server.baseUrl());
    }

    // ---- HTTP plumbing ---------------------------------------------------------------------

    private static class Req {
        String method, path, rawPath, rawQuery, body;
        byte[] bytes;
        Map<String, String> q = new HashMap<>();

        String q(String name) {
            String v = q.get(name);
            return v == null || v.isEmpty() ? null : v;
        }

        JSONObject json() throws Exception {
            return body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
        }
    }

    private static class Reply {
        int status = 200;
        String type = "application/json; charset=utf-8", fileName, dataType;
        byte[] body;
        boolean slow;
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            Req q = new Req();
            q.method = ex.getRequestMethod();
            q.rawPath = ex.getRequestURI().getRawPath();
            q.path = q.rawPath.replaceAll("^/+|/+$", "");
            q.rawQuery = ex.getRequestURI().getRawQuery();
            q.bytes = ex.getRequestBody().readAllBytes();
            q.body = new String(q.bytes, StandardCharsets.UTF_8);
            if (q.rawQuery != null) {
                for (String p : q.rawQuery.split("&")) {
                    int eq = p.indexOf('=');
                    q.q.put(URLDecoder.decode(eq < 0 ? p : p.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(p.substring(eq + 1), "UTF-8"));
                }
            }
            r = signatureOk(q) ? route(q) : json(403, err("4001", "URL signature does not match"));
        } catch (Exception e) {
            r = reply(500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        ex.getResponseHeaders().set("Content-Type", r.type);
        if (r.fileName != null) ex.getResponseHeaders().set("Content-FileName", r.fileName);
        if (r.dataType != null) ex.getResponseHeaders().set("type", r.dataType);
        ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
        try (OutputStream os = ex.getResponseBody()) {
            if (!r.slow) os.write(r.body);
            for (int i = 0; r.slow && i < r.body.length; i += 16384) {
                os.write(r.body, i, Math.min(16384, r.body.length - i));
                os.flush();
                java.util.concurrent.locks.LockSupport.parkNanos(100_000_000L);
            }
        }
    }

    private static Reply reply(int status, String type, byte[] body) {
        Reply r = new Reply();
        r.status = status;
        r.type = type;
        r.body = body;
        return r;
    }

    private static Reply json(int status, Object json) {
        return reply(status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Wildcard values of the path if method and pattern ("a/&#42;/b") match, else null. */
    private static String[] match(Req q, String method, String pattern) {
        String[] pp = pattern.split("/"), ps = q.path.split("/");
        if (!q.method.equals(method) || pp.length != ps.length) return null;
        List<String> args = new ArrayList<>();
        for (int i = 0; i < pp.length; i++) {
            if (pp[i].equals("*")) args.add(ps[i]);
            else if (!pp[i].equals(ps[i])) return null;
        }
        return args.toArray(new String[0]);
    }

    /**
     * The app's signer (UrlSigner): HMAC-SHA1 over path + query + nonce + key, URL-safe Base64,
     * appended as the "signature" parameter; the nonce is the request body or "". Parameters added
     * after signing are not covered. Calls the app sends unsigned pass.
     */
    private boolean signatureOk(Req q) throws Exception {
        String raw = q.rawQuery;
        int at = raw == null ? -1 : raw.startsWith("signature=") ? 0 : raw.indexOf("&signature=");
        if (at < 0) return true;
        int start = at == 0 ? 0 : at + 1, end = raw.indexOf('&', start);
        String sig = URLDecoder.decode(raw.substring(start + 10, end < 0 ? raw.length() : end), "UTF-8").replaceAll("[=\\s]", "");
        String query = at == 0 ? null : raw.substring(0, at);
        return sig.equals(sign(q.rawPath, query, q.body)) || sig.equals(sign(q.rawPath, query, ""));
    }

    private String sign(String path, String query, String nonce) throws Exception {
        String key = db.getJSONObject("company").getString("signingKey");
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(Base64.getDecoder().decode(key.replace('-', '+').replace('_', '/')), "HmacSHA1"));
        byte[] raw = mac.doFinal((path + query + nonce + key).getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(raw).replace('+', '-').replace('/', '_').replace("=", "");
    }

    // ---- routes ------------------------------------------------------------------------------

    private Reply route(Req q) throws Exception {
        String[] a;
        if (match(q, "POST", "service/init") != null) return json(200, provision(q, null));
        if (match(q, "POST", "service/init/login") != null) return json(200, provision(q, "login"));
        if (match(q, "POST", "service/init/otp") != null) return json(200, provision(q, "otp"));
        if (match(q, "POST", "service/provision/by/authentication") != null) return json(200, provision(q, "md5"));
        if (match(q, "GET", "service/getServerCurrentTime") != null) return json(200, new JSONObject().put("serverCurrentTime", iso(System.currentTimeMillis())));
        if (match(q, "GET", "service/signup/submit") != null) return json(200, signUp(q));
        if (match(q, "GET", "service/resend/activition/code") != null) {
            JSONObject e = find(db.getJSONArray("employees"), "phone", q.q("empPhone"));
            if (e != null) sms(e, "Your activation code is " + e.optString("activationCode"));
            return json(200, new JSONObject().put("response", e != null ? "success" : "failure"));
        }
        if ((a = match(q, "POST", "service/sync/compress/*")) != null) return sync(q, a[0]);
        if (q.method.equals("GET") && q.path.isEmpty())
            return reply(200, "text/html; charset=utf-8", ("<html><body><p>" + esc(db.getJSONObject("company").optString("name")) + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
        if (match(q, "GET", "maps") != null)
            return reply(200, "text/html; charset=utf-8", ("<html><body><p>Location " + esc(q.q.getOrDefault("q", "")) + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
        if (db.has("appVersion") && match(q, "GET", db.getJSONObject("appVersion").getString("url")) != null)
            return reply(200, "application/vnd.android.package-archive", db.getJSONObject("appVersion").getString("apk").getBytes(StandardCharsets.UTF_8));
        JSONObject me = caller(q);
        String emp = me == null ? null : me.optString("employeeId");
        if (me == null) return json(401, err("4090", "Authentication required"));
        if ((a = match(q, "GET", "media/get/*/*")) != null) {
            Object[] m = media.get(Long.valueOf(a[0]));
            received.computeIfAbsent("mediaGets", x -> new ArrayList<>()).add(Long.valueOf(a[0]));
            if (m == null) return json(404, err("4004", "No such media"));
            Reply r = reply(200, (String) m[1], (byte[]) m[0]);
            r.fileName = (String) m[2];
            r.slow = slowFiles-- > 0;
            return r;
        }
        if ((a = match(q, "GET", "service/onlineForm/commit/*")) != null) {
            JSONObject form = find(arr("forms/data/added"), "formId", a[0]);
            if (form != null) touch(form.put("commited", "1".equals(q.q("commitOrRollback"))));
            return json(200, new JSONObject().put("commited", form != null && form.getBoolean("commited")));
        }
        if (match(q, "POST", "service/track/*") != null) return json(200, tracks(q, emp));
        if (match(q, "POST", "media/upload/part/*") != null || match(q, "POST", "media/file/upload/part/*") != null) {
            if (q.q("partChecksum") != null && !q.q("partChecksum").equalsIgnoreCase(md5(q.bytes))) return json(400, err("4010", "Checksum mismatch"));
            long id = nextId++;
            // a content type that is no type/subtype (the app sends "null" for a file whose type it did not keep) is not kept
            String type = q.q("contentType");
            media.put(id, new Object[]{q.bytes, type != null && type.contains("/") ? type : "application/octet-stream", q.q("fileName")});
            if (q.path.startsWith("media/file/")) received.computeIfAbsent("debugInfo", x -> new ArrayList<>()).add(new JSONObject()
                    .put("employeeId", emp).put("mediaId", id).put("fileName", q.q("fileName")).put("comment", q.q("debugInfoComment")));
            return json(200, new JSONObject().put("mediaId", id));
        }
        if ((a = match(q, "GET", "service/reset/mpin/sms/*")) != null) {
            me.put("mPin", String.format(Locale.US, "%04d", random.nextInt(10000)));
            sms(me, "Your new MPIN is " + me.getString("mPin"));
            return json(200, new JSONObject().put("response", me.getString("mPin")));
        }
        if ((a = match(q, "GET", "service/reset/mpin/*")) != null) {
            boolean ok = !me.has("mPin") || me.getString("mPin").equals(q.q("oldMpin"));
            if (ok) me.put("mPin", q.q("newMpin"));
            return json(200, new JSONObject().put("response", ok ? "success" : "Old MPIN does not match"));
        }
        if ((a = match(q, "POST", "service/mobile/generate/otp/*")) != null) {
            JSONObject o = q.json();
            String id = UUID.randomUUID().toString();
            o.put("otp", String.format(Locale.US, "%04d", random.nextInt(10000))).put("expires", System.currentTimeMillis()
                    + 1000L * db.getJSONObject("settings").optLong("otpExpiryTimeInSeconds", 300));
            otps.put(id, o);
            outbox.add(new String[]{o.optString("phoneNo"), "Your OTP is " + o.getString("otp")});
            return json(200, new JSONObject().put("id", id));
        }
        if ((a = match(q, "POST", "service/mobile/verify/otp/*")) != null) {
            JSONObject sent = otps.get(q.json().optString("id"));
            int status = sent == null || !sent.getString("otp").equals(q.json().optString("otp")) ? -3
                    : System.currentTimeMillis() > sent.getLong("expires") ? -2 : 1;
            if (status == 1) otps.remove(q.json().optString("id"));
            return json(200, new JSONObject().put("status", status));
        }
        if ((a = match(q, "POST", "service/form/details/*/*")) != null) {
            JSONObject forms = formsWhere("formId", a[1], null, null, null);
            return json(200, forms.getJSONObject("data").getJSONArray("added").length() == 0 ? new JSONObject().put("code", 7000) : new JSONObject().put("forms", forms));
        }
        if ((a = match(q, "POST", "service/form/advance/search/*/*")) != null) return json(200, new JSONObject().put("forms", formsWhere("formSpecId", a[1], q.json().optJSONArray("fields"), null, null)));
        if ((a = match(q, "GET", "service/form/before/all/*/*")) != null)
            return json(200, new JSONObject().put("forms", formsWhere("formSpecId", a[1], null, q.q("from"), q.q("to"))));
        if ((a = match(q, "POST", "service/customer/search/nearest/*")) != null) return json(200, nearest(q));
        if ((a = match(q, "GET", "service/customer/get/*/*")) != null) return json(200, withRelated(where(list(arr("customers")), "id", a[1])));
        if ((a = match(q, "GET", "service/customerHistory/*/*")) != null) {
            // entries older than the device's oldest of their type (1 visit, 2 form, 3 route, 4 work)
            String[] oldest = {null, q.q("empVisitId"), q.q("formId"), q.q("assignRouteId"), q.q("workId")};
            List<JSONObject> older = new ArrayList<>();
            for (JSONObject h : mine(where(list(arr("customerHistories")), "customerId", a[1]), emp)) {
                String before = oldest[Math.max(0, Math.min(4, h.optInt("historyType")))];
                if (before == null || h.optLong("historyId") < Long.parseLong(before)) older.add(h);
            }
            return json(200, new JSONArray(page(older, 0, 10)));
        }
        if ((a = match(q, "POST", "service/customer/history/*/*")) != null)
            return json(200, withCustomers(page(before(where(list(arr("jobs")), "customerId", a[0]), "visitFromTime", q.q("before")), 0, num(q, "pageSize", 10))));
        if ((a = match(q, "POST", "service/visit/search/*")) != null) {
            List<JSONObject> jobs = mine(list(arr("jobs")), emp);
            for (String k : new String[]{"customerId", "visitTypeId", "priority"}) if (q.q(k) != null) jobs = where(jobs, k, q.q(k));
            jobs = contains(range(jobs, "visitFromTime", q.q("visitFromTime"), q.q("visitToTime")), "empVisitTitle", q.q("empVisitTitle"));
            return json(200, withCustomers(page(jobs, num(q, "offset", 0), num(q, "pageSize", 10))));
        }
        if ((a = match(q, "POST", "service/custRoute/detail/*/*")) != null)
            return json(200, new JSONObject().put("completedActivities", new JSONArray(page(before(mine(where(list(arr("completedActivities")), "customerId", a[0]), emp), "completedTime", q.q("before")), 0, num(q, "pageSize", 10)))));
        if ((a = match(q, "GET", "service/assignedRoute/before/*")) != null) {
            List<JSONObject> routes = page(before(mine(list(arr("assignedRoutes")), emp), "startDate", q.q("before")), 0, num(q, "pageSize", 10));
            Set<String> ids = ids(routes, "assignedRouteId");
            List<JSONObject> done = new ArrayList<>();
            for (JSONObject c : list(arr("completedAssignedActivities"))) if (ids.contains(c.optString("assignedRouteId"))) done.add(c);
            return json(200, new JSONObject().put("assignedRoutes", new JSONArray(routes)).put("completedAssignedActivities", new JSONArray(done)));
        }
        if ((a = match(q, "GET", "service/work/search/*/*")) != null) return json(200, works(q, a[1], contains(list(arr("works")), null, q.q("query"))));
        if (match(q, "POST", "service/work/search/*") != null || match(q, "POST", "service/work/search/*/*") != null
                || match(q, "POST", "service/work/advance/search/*/*") != null) {
            List<JSONObject> works = contains(range(list(arr("works")), "startTime", q.q("startTime"), q.q("endTime")), "workName", q.q("workName"));
            for (String k : new String[]{"customerId", "priority"}) if (q.q(k) != null) works = where(works, k, q.q(k));
            for (JSONObject c : list(q.json().optJSONArray("fields"))) {
                List<JSONObject> keep = new ArrayList<>();
                for (JSONObject w : works) if (holds(w.optString("formId"), c, c.optString("remoteValue"))) keep.add(w);
                works = keep;
            }
            String spec = q.path.split("/").length == 5 ? q.path.replaceAll(".*/", "") : null;
            return json(200, works(q, spec, works));
        }
        if ((a = match(q, "GET", "service/employee/lastKnownLocation/*")) != null) {
            JSONArray out = new JSONArray();
            for (JSONObject e : list(db.getJSONArray("employees")))
                if (e.optString("managerId").equals(emp) && lastTrack.containsKey(e.optString("employeeId"))) out.put(lastTrack.get(e.optString("employeeId")));
            return json(200, out);
        }
        if (q.method.equals("GET") && q.path.matches("service/(mobile|ltf|report)/.*")) return html(q, me);
        return json(404, err("4004", "No such service: " + q.path));
    }

    // ---- provisioning and login ----------------------------------------------------------------

    /** service/init (by device code alone), init/login, init/otp and provision/by/authentication. */
    private JSONObject provision(Req q, String by) throws Exception {
        JSONObject body = q.json();
        String code = body.optString("code");
        JSONArray employees = db.getJSONArray("employees");
        JSONObject e;
        if (by == null) {
            e = find(employees, "deviceCode", code);
            if (e == null && "1".equals(q.q("override")) && switching.containsKey(code)) e = bind(find(employees, "employeeId", switching.remove(code)), code);
            if (e == null) return err("4018", "This device is not registered");
            if (e.optBoolean("loginRequired")) return err("5020", "Please log in again");
        } else {
            e = by.equals("otp") ? find(employees, "phone", body.optString("empPhone")) : find(employees, "email", body.optString("username"));
            String secret = by.equals("otp") ? body.optString("activationcode") : body.optString("password");
            String expected = e == null ? null : e.optString(by.equals("otp") ? "activationCode" : "password");
            if (e == null || !(by.equals("md5") ? md5(expected.getBytes(StandardCharsets.UTF_8)).equalsIgnoreCase(secret) : expected.equals(secret)))
                return err("4018", by.equals("otp") ? "Incorrect phone number or activation code" : "Incorrect email or password");
        }
        if (!e.optBoolean("active", true)) return err("4028", "Your account has expired or has been suspended");
        if (by != null && !e.optString("deviceCode").isEmpty() && !e.optString("deviceCode").equals(code) && !"1".equals(q.q("override"))) {
            switching.put(code, e.optString("employeeId"));
            return err("4019", "You are registered on another device");
        }
        bind(e, code).remove("loginRequired");
        if (!e.has("effortToken")) e.put("effortToken", UUID.randomUUID().toString());
        return new JSONObject(e, IDENTITY);
    }

    private JSONObject bind(JSONObject e, String code) throws Exception {
        for (JSONObject other : list(db.getJSONArray("employees"))) if (other != e && code.equals(other.optString("deviceCode"))) other.remove("deviceCode");
        return touch(e.put("deviceCode", code));
    }

    /** The employee the request's device code belongs to, if the token (when sent) is its own. */
    private JSONObject caller(Req q) throws Exception {
        JSONObject e = find(db.getJSONArray("employees"), "deviceCode", q.q("code"));
        return e != null && (q.q("effortToken") == null || q.q("effortToken").equals(e.optString("effortToken"))) ? e : null;
    }

    private JSONObject signUp(Req q) throws Exception {
        for (String k : new String[]{"primaryContactFirstName", "primaryContactEmail", "primaryContactPhone", "companyName", "imei"})
            if (q.q(k) == null) return new JSONObject().put("code", 4037).put("description", "Missing " + k);
        JSONArray employees = db.getJSONArray("employees");
        if (find(employees, "email", q.q("primaryContactEmail")) != null) return new JSONObject().put("code", 4037).put("description", "Email is already registered");
        JSONObject e = new JSONObject().put("employeeId", nextId++).put("employeeNumber", "TRIAL-" + nextId)
                .put("employeeName", (q.q("primaryContactFirstName") + " " + q.q.getOrDefault("primaryContactLastName", "")).trim())
                .put("firstName", q.q("primaryContactFirstName")).put("lastName", q.q.getOrDefault("primaryContactLastName", ""))
                .put("employeeRank", "Admin").put("email", q.q("primaryContactEmail")).put("phone", q.q("primaryContactPhone"))
                .put("password", UUID.randomUUID().toString().substring(0, 8)).put("activationCode", String.format(Locale.US, "%06d", random.nextInt(1000000)))
                .put("companyName", q.q("companyName")).put("trial", "true".equals(q.q("trial"))).put("licences", q.q("numEmp"));
        employees.put(bind(e, q.q("imei")));
        sms(e, "Welcome to " + q.q("companyName") + ". Password " + e.getString("password") + ", activation code " + e.getString("activationCode"));
        return new JSONObject().put("code", 2000).put("description", "Success");
    }

    // ---- sync and uploads ------------------------------------------------------------------------

    /**
     * Stores what the request carries, then answers with everything changed after syncTime; a
     * request with fetchFromCloud (the app's settings screen asks for it) gets the sync database
     * instead.
     */
    private Reply sync(Req q, String emp) throws Exception {
        JSONObject e = find(db.getJSONArray("employees"), "employeeId", emp);
        if (e == null) return json(200, err("4018", "This device is not registered"));
        if (!e.optBoolean("active", true)) return json(200, err("4028", "Your account has expired or has been suspended"));
        if (e.optBoolean("loginRequired")) return json(200, err("5020", "Please log in again"));
        if (!e.optString("deviceCode").equals(q.q.get("code"))) return json(200, err("4020", "This device is no longer authorized for " + e.optString("employeeName")));
        JSONObject body = q.json();
        String token = body.has("effortToken") ? body.optString("effortToken") : q.q("effortToken");
        if (token != null && !token.equals(e.optString("effortToken"))) return json(200, err("4090", "Authentication required"));
        long now = System.currentTimeMillis();
        if (body.optBoolean("fetchFromCloud")) return syncDatabase(now);
        long since = q.q("syncTime") == null ? Long.MIN_VALUE : answeredAt.getOrDefault(emp + " " + parse(q.q("syncTime")), parse(q.q("syncTime")));
        JSONObject out = new JSONObject();
        echo.clear();
        store(body, emp, out);
        // what changed after the request's sync time; this answer's time follows what it stored
        now = System.currentTimeMillis();
        out.put("syncTime", iso(now));
        answeredAt.put(emp + " " + now / 1000 * 1000, now);
        JSONObject settings = db.getJSONObject("settings");
        if (stamp(settings) > since) out.put("settings", new JSONObject(settings.toString()).put("employeeUnderId", underIds(emp)).put("mPin", e.optString("mPin"))
                .put("employeeCanChatWith", e.optString("employeeCanChatWith")).put("mappedChatGroupIds", e.optString("mappedChatGroupIds")))
                .put("supportMultiLanguage", settings.optString("supportMultiLanguage", "false"));
        JSONArray staff = new JSONArray();
        for (JSONObject o : list(db.getJSONArray("employees"))) {
            if (stamp(o) <= since) continue;
            JSONObject pub = new JSONObject(o.toString());
            for (String s : SECRET) pub.remove(s);
            staff.put(pub);
        }
        out.put("employees", staff);
        if (db.has("appVersion")) out.put("appVersion", new JSONObject(db.getJSONObject("appVersion"), new String[]{"version", "versionCode", "changeLog", "url"})
                .put("checksum", md5(db.getJSONObject("appVersion").getString("apk").getBytes(StandardCharsets.UTF_8))));
        changes(db.getJSONObject("data"), out, since, emp);
        // tags and anniversary events of another employee's customer stay with that employee
        Set<String> others = ids(list(arr("customers")), "id");
        others.removeAll(ids(mine(list(arr("customers")), emp), "id"));
        for (String k : new String[]{"customerTags", "anniversaryEvents"}) {
            JSONArray kept = new JSONArray();
            for (JSONObject o : list(out.optJSONArray(k))) if (!others.contains(o.optString("customerId"))) kept.put(o);
            if (out.has(k)) out.put(k, kept);
        }
        // a customer goes out with all its tags and anniversary events, which the app puts in place of those it holds;
        // so does one whose tags or anniversary events changed (another employee's went above)
        Set<String> renewed = ids(list(out.optJSONArray("customerTags")), "customerId");
        renewed.addAll(ids(list(out.optJSONArray("anniversaryEvents")), "customerId"));
        renewed.removeAll(ids(list(out.optJSONArray("customers")), "id"));
        for (JSONObject c : in(arr("customers"), "id", renewed)) out.append("customers", c);
        List<JSONObject> customers = list(out.optJSONArray("customers"));
        JSONObject related = withRelated(customers);
        for (String k : customers.isEmpty() ? new String[0] : new String[]{"customerTags", "tags", "anniversaryEvents"})
            for (JSONObject o : list(related.getJSONArray(k))) if (stamp(o) <= since) out.append(k, o);
        echo.clear();
        return json(200, out);
    }

    /**
     * The data file's "syncDatabase" tables (each a list of rows, columns named as the app's) and a
     * sync_info (key, value) table, as a SQLite database zipped as sync_data.db, header type: SQLITE.
     */
    private Reply syncDatabase(long now) throws Exception {
        JSONObject tables = new JSONObject(db.getJSONObject("syncDatabase").toString()).put("sync_info", new JSONArray()
                .put(new JSONObject().put("key", "syncTime").put("value", iso(now)))
                .put(new JSONObject().put("key", "supportMultiLanguage").put("value", db.getJSONObject("settings").optString("supportMultiLanguage", "false"))));
        File file = File.createTempFile("sync_data", ".db");
        SQLiteDataSource source = new SQLiteDataSource();
        source.setUrl("jdbc:sqlite:" + file);
        try (Connection c = source.getConnection()) {
            for (String table : tables.keySet()) {
                List<JSONObject> rows = list(tables.getJSONArray(table));
                Set<String> columns = new LinkedHashSet<>();
                for (JSONObject row : rows) columns.addAll(row.keySet());
                if (columns.isEmpty()) continue;
                String names = "\"" + String.join("\", \"", columns) + "\"";
                c.createStatement().execute("CREATE TABLE \"" + table + "\" (" + names + ")");
                try (PreparedStatement insert = c.prepareStatement("INSERT INTO \"" + table + "\" (" + names + ") VALUES ("
                        + String.join(", ", Collections.nCopies(columns.size(), "?")) + ")")) {
                    for (JSONObject row : rows) {
                        int i = 0;
                        for (String column : columns) insert.setObject(++i, row.isNull(column) ? null : row.get(column));
                        insert.executeUpdate();
                    }
                }
            }
        }
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(zipped)) {
            zip.putNextEntry(new ZipEntry("sync_data.db"));
            zip.write(Files.readAllBytes(file.toPath()));
        }
        file.delete();
        Reply r = reply(200, "application/zip", zipped.toByteArray());
        r.dataType = "SQLITE";
        return r;
    }

    /** The employee and everyone reporting to them, directly or not, comma separated ("employeeUnderId"). */
    private String underIds(String emp) throws Exception {
        List<String> ids = new ArrayList<>(Arrays.asList(emp));
        for (int i = 0; i < ids.size(); i++)
            for (JSONObject o : where(list(db.getJSONArray("employees")), "managerId", ids.get(i))) ids.add(o.optString("employeeId"));
        return String.join(",", ids);
    }

    private void changes(JSONObject from, JSONObject into, long since, String emp) throws Exception {
        for (String k : from.keySet()) {
            Object v = from.get(k);
            if (v instanceof JSONObject) changes((JSONObject) v, put(into, k), since, emp);
            if (!(v instanceof JSONArray)) continue;
            JSONArray out = new JSONArray();
            // leaves go to their employee and to those the employee reports to, who approve them
            boolean team = k.equals("leaves");
            for (JSONObject o : team ? in((JSONArray) v, "employeeId", new HashSet<>(Arrays.asList(underIds(emp).split(",")))) : mine(list((JSONArray) v), emp)) {
                if (stamp(o) <= since || (!team && owner.containsKey(o) && !owner.get(o).equals(emp))) continue;
                JSONObject back = echo.containsKey(o) ? new JSONObject(o.toString()) : o;
                for (String k2 : echo.containsKey(o) ? echo.get(o).keySet() : new HashSet<String>()) back.put(k2, echo.get(o).get(k2));
                out.put(back);
            }
            into.put(k, out);
        }
    }

    /**
     * Request arrays named in the data file's "uploads" (request key: [data path, or "" for what is
     * only acknowledged; id key; client id key]). A record without its id gets a new one, which
     * records elsewhere in the request naming the same client id (e.g. clientWorkId) take over;
     * a new customer's id goes as customerId to those naming its clientSideId as clientCustomerId,
     * and so does the id of a customer this device sent earlier under that clientSideId.
     * A kept record is stored without what only the device knows (its client id, dirty, local*)
     * and goes back to this device with the client id it first came with; an acknowledged one comes back as sent.
     * Anything else the request carries is kept as received; deletedLeaveIds mark leaves deleted.
     * An entry's fourth name is the key naming the record's form (a form's values): it takes the
     * form's new id under it, and the values sent for a form replace those stored for it. Forms
     * the employee uploads are theirs (filledBy, filledByName) unless they name who filled them,
     * and kept (deleted false).
     */
    private void store(JSONObject req, String emp, JSONObject out) throws Exception {
        JSONObject uploads = db.getJSONObject("uploads");
        for (String k : uploads.keySet()) {
            String idKey = uploads.getJSONArray(k).getString(1), clientKey = uploads.getJSONArray(k).getString(2);
            for (JSONObject o : list(req.optJSONArray(k))) {
                if (!o.isNull(idKey)) continue;
                o.put(idKey, nextId++);
                String ref = k.equals("customers") ? "clientCustomerId" : clientKey;
                if (ref.equals("clientSideId") || o.isNull(clientKey)) continue;
                for (String sib : req.keySet()) {
                    String link = k.equals("customers") ? "customerId" : uploads.has(sib) ? uploads.getJSONArray(sib).optString(3, idKey) : idKey;
                    for (JSONObject other : list(req.optJSONArray(sib)))
                        if (other != o && other.isNull(link) && o.optString(clientKey).equals(other.optString(ref))) other.put(link, o.get(idKey));
                }
            }
        }
        for (JSONObject c : list(arr("customers")))
            for (String sib : req.keySet())
                for (JSONObject other : list(req.optJSONArray(sib)))
                    if (emp.equals(owner.get(c)) && other.isNull("customerId") && !other.isNull("clientCustomerId")
                            && other.optString("clientCustomerId").equals(clientIds.getOrDefault(c, new JSONObject()).optString("clientSideId")))
                        other.put("customerId", c.get("id"));
        // a start or stop location sent with a start/stop-work record gets its id here
        for (JSONObject o : list(req.optJSONArray("startWorkStopWorkLocations"))) {
            if (o.has("startWorkLocation") && o.isNull("startWorkLocationId")) o.put("startWorkLocationId", nextId++);
            if (o.has("stopWorkLocaton") && o.isNull("stopWorkLocationId")) o.put("stopWorkLocationId", nextId++);
        }
        for (String k : req.keySet()) {
            JSONArray u = uploads.optJSONArray(k);
            if (u == null) {
                received.computeIfAbsent(k, x -> new ArrayList<>()).add(req.get(k));
                continue;
            }
            String path = u.getString(0), idKey = u.getString(1), clientKey = u.getString(2), link = u.optString(3, null);
            if (path.isEmpty()) {
                received.computeIfAbsent(k, x -> new ArrayList<>()).add(req.get(k));
                out.put(k, req.get(k));
                continue;
            }
            Set<String> forms = link == null ? new HashSet<>() : ids(list(req.getJSONArray(k)), link);
            for (int i = arr(path).length() - 1; i >= 0; i--)
                if (forms.contains(arr(path).getJSONObject(i).optString(link))) arr(path).remove(i);
            for (JSONObject o : list(req.getJSONArray(k))) {
                JSONObject row = find(arr(path), idKey, o.optString(idKey));
                if (row == null) arr(path).put(row = new JSONObject());
                for (String f : o.keySet()) if (!f.equals(clientKey) && !f.equals("dirty") && !f.startsWith("local")) row.put(f, o.get(f));
                // a work invitation the employee answers is closed: accepted, it becomes their work; rejected, it leaves their works
                if (k.equals("works") && row.optInt("invitationState") == 1 && row.optInt("invitationAccept") == 1)
                    row.put("invitationState", 2).put("assignTo", Long.parseLong(emp));
                else if (k.equals("works") && row.optInt("invitationState") == 1 && row.optInt("invitationAccept") == -1)
                    row.put("invitationState", 2).put("deleted", true);
                if (k.equals("forms") && !row.has("filledBy"))
                    row.put("filledBy", Long.parseLong(emp)).put("filledByName", employee(emp).optString("employeeName"));
                if (k.equals("forms") && !row.has("deleted")) row.put("deleted", false);
                touch(row.put("serverModifiedTime", dbTime(System.currentTimeMillis())));
                owner.put(row, emp);
                if (!o.isNull(clientKey)) clientIds.put(row, new JSONObject().put(clientKey, o.get(clientKey)));
                echo.put(row, clientIds.getOrDefault(row, new JSONObject()));
            }
        }
        JSONArray deleted = req.optJSONArray("deletedLeaveIds");
        for (int i = 0; deleted != null && i < deleted.length(); i++) {
            JSONObject leave = find(arr("leaves"), "id", deleted.optString(i));
            if (leave != null) touch(leave.put("deleted", true));
        }
    }

    private JSONObject tracks(Req q, String emp) throws Exception {
        List<JSONObject> tracks = list(q.json().getJSONArray("tracks"));
        for (JSONObject t : tracks) received.computeIfAbsent("tracks", x -> new ArrayList<>()).add(t.put("employeeId", emp));
        if (!tracks.isEmpty()) lastTrack.put(emp, tracks.get(tracks.size() - 1));
        return new JSONObject().put("updateAfter", db.getJSONObject("settings").optString("trackFrequency"));
    }

    // ---- searches --------------------------------------------------------------------------------

    /**
     * The forms container cut to the forms whose key is value, created between from and to, whose
     * fields hold the given values, with the records beside them that name those forms.
     */
    private JSONObject formsWhere(String key, String value, JSONArray fields, String from, String to) throws Exception {
        List<JSONObject> forms = range(where(list(arr("forms/data/added")), key, value), "createdTime", from, to);
        for (JSONObject c : fields == null ? new ArrayList<JSONObject>() : list(fields)) {
            List<JSONObject> keep = new ArrayList<>();
            for (JSONObject f : forms) if (holds(f.optString("formId"), c, c.optString("value"))) keep.add(f);
            forms = keep;
        }
        return formsOf(ids(forms, "formId"));
    }

    /** Whether the form's value of the criterion's field spec contains text. */
    private boolean holds(String formId, JSONObject criterion, String text) throws Exception {
        for (JSONObject v : where(where(list(arr("forms/data/fields")), "remoteFormId", formId), "fieldSpecId", criterion.optString("fieldSpecId")))
            if (v.optString("value").toLowerCase(Locale.ROOT).contains(text.toLowerCase(Locale.ROOT))) return true;
        return false;
    }

    /** The forms container cut to the forms with these ids and the records that name them. */
    private JSONObject formsOf(Set<String> ids) throws Exception {
        JSONObject all = put(put(db.getJSONObject("data"), "forms"), "data"), out = new JSONObject();
        for (String k : all.keySet()) {
            JSONArray rows = new JSONArray();
            for (JSONObject o : list(all.getJSONArray(k))) if (ids.contains(o.optString(o.has("remoteFormId") ? "remoteFormId" : "formId"))) rows.put(o);
            out.put(k, rows);
        }
        return new JSONObject().put("data", out);
    }

    private JSONObject nearest(Req q) throws Exception {
        double lat = Double.parseDouble(q.q("lat")), lng = Double.parseDouble(q.q("lng"));
        double radius = Double.parseDouble(q.q.getOrDefault("radius", "10"));
        Set<String> known = new HashSet<>(Arrays.asList(q.q.getOrDefault("customerIds", "").split(",")));
        List<Object[]> hits = new ArrayList<>();
        for (JSONObject c : list(arr("customers"))) {
            if (c.isNull("latitude") || known.contains(c.optString("customerId"))) continue;
            double dLat = Math.toRadians(c.getDouble("latitude") - lat), dLng = Math.toRadians(c.getDouble("longitude") - lng);
            double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(c.getDouble("latitude"))) * Math.pow(Math.sin(dLng / 2), 2);
            double km = 12742 * Math.asin(Math.sqrt(h));
            if (km <= radius) hits.add(new Object[]{km, c});
        }
        hits.sort((x, y) -> Double.compare((Double) x[0], (Double) y[0]));
        List<JSONObject> found = new ArrayList<>();
        for (Object[] h : hits.subList(0, Math.min(hits.size(), num(q, "limit", 10)))) found.add((JSONObject) h[1]);
        return withRelated(found);
    }

    /** Customers with their tags and anniversary events, as the app imports them. */
    private JSONObject withRelated(List<JSONObject> customers) throws Exception {
        Set<String> ids = ids(customers, "id");
        return new JSONObject().put("customers", new JSONArray(customers)).put("customerTags", new JSONArray(in(arr("customerTags"), "customerId", ids)))
                .put("tags", arr("tags")).put("anniversaryEvents", new JSONArray(in(arr("anniversaryEvents"), "customerId", ids)));
    }

    private JSONObject works(Req q, String workSpecId, List<JSONObject> works) throws Exception {
        if (workSpecId != null && !workSpecId.equals("null")) works = where(works, "workSpecId", workSpecId);
        works = page(works, num(q, "offset", 0), num(q, "pageSize", 10));
        Set<String> ids = ids(works, "workId"), customers = ids(works, "customerId");
        return new JSONObject().put("works", new JSONArray(works)).put("forms", formsOf(ids(works, "formId"))).put("workStatus", new JSONArray(in(arr("workStatus"), "workId", ids)))
                .put("customers", new JSONArray(in(arr("customers"), "customerId", customers))).put("territories", arr("territories"))
                .put("anniversaryEvents", new JSONArray(in(arr("anniversaryEvents"), "customerId", customers)))
                .put("workSharingMappings", new JSONArray(in(arr("workSharingMappings"), "workId", ids)));
    }

    private JSONArray withCustomers(List<JSONObject> jobs) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject j : jobs) {
            JSONObject c = find(arr("customers"), "customerId", j.optString("customerId"));
            out.put(c == null ? j : new JSONObject(j.toString()).put("customer", c));
        }
        return out;
    }

    /** A page naming the caller and counting what the company holds and what was uploaded. */
    private Reply html(Req q, JSONObject me) throws Exception {
        String title = q.path.replaceAll("/\\d+", "").replaceAll("^service/", "").replace('/', ' ');
        StringBuilder h = new StringBuilder("<html><head><title>").append(esc(title)).append("</title></head><body><h1>").append(esc(title))
                .append("</h1><p>").append(esc(db.getJSONObject("company").optString("name"))).append(" &ndash; ").append(esc(me.optString("employeeName")))
                .append("</p><table>");
        rows(h, "", db.getJSONObject("data"), me.optString("employeeId"));
        for (Map.Entry<String, List<Object>> r : received.entrySet()) h.append("<tr><td>").append(esc(r.getKey())).append("</td><td>").append(r.getValue().size()).append("</td></tr>");
        h.append("<tr><td>media</td><td>").append(media.size()).append("</td></tr></table></body></html>");
        return reply(200, "text/html; charset=utf-8", h.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** One row per data array, named by its path ("forms data added"), counting the caller's records. */
    private static void rows(StringBuilder h, String name, Object v, String emp) throws Exception {
        if (v instanceof JSONObject) {
            for (String k : ((JSONObject) v).keySet()) rows(h, name.isEmpty() ? k : name + " " + k, ((JSONObject) v).get(k), emp);
            return;
        }
        h.append("<tr><td>").append(esc(name)).append("</td><td>").append(mine(list((JSONArray) v), emp).size()).append("</td></tr>");
    }

    // ---- helpers ---------------------------------------------------------------------------------

    private JSONObject err(String code, String description) throws Exception {
        JSONObject e = new JSONObject().put("code", code).put("description", description);
        return code.equals("4018") ? e.put("smsc", db.getJSONObject("company").optString("smsc")) : e;
    }

    private void sms(JSONObject employee, String text) {
        outbox.add(new String[]{employee.optString("phone"), text});
    }

    private JSONObject touch(JSONObject o) {
        changedAt.put(o, System.currentTimeMillis());
        return o;
    }

    /** When a record last changed here; what came with the data file counts as always there. */
    private long stamp(Object o) {
        Long t = changedAt.get(o);
        return t == null ? Long.MIN_VALUE + 1 : t;
    }

    private static JSONObject put(JSONObject o, String key) throws Exception {
        if (!(o.opt(key) instanceof JSONObject)) o.put(key, new JSONObject());
        return o.getJSONObject(key);
    }

    /** The data array at "a" or "a/b", made when missing. */
    private JSONArray arr(String path) throws Exception {
        JSONObject o = db.getJSONObject("data");
        String[] p = path.split("/");
        for (int i = 0; i < p.length - 1; i++) o = put(o, p[i]);
        if (!(o.opt(p[p.length - 1]) instanceof JSONArray)) o.put(p[p.length - 1], new JSONArray());
        return o.getJSONArray(p[p.length - 1]);
    }

    private static List<JSONObject> list(JSONArray a) {
        List<JSONObject> l = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) if (a.optJSONObject(i) != null) l.add(a.optJSONObject(i));
        return l;
    }

    private static JSONObject find(JSONArray a, String key, String value) {
        for (JSONObject o : list(a)) if (value != null && (key.equals("email") ? value.equalsIgnoreCase(o.optString(key)) : value.equals(o.optString(key)))) return o;
        return null;
    }

    private static List<JSONObject> where(List<JSONObject> l, String key, String value) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : l) if (o.optString(key).equals(value)) out.add(o);
        return out;
    }

    /** Without the records of other employees. */
    private static List<JSONObject> mine(List<JSONObject> l, String emp) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : l) if (!o.has("employeeId") || o.optString("employeeId").equals(emp)) out.add(o);
        return out;
    }

    private static List<JSONObject> in(JSONArray a, String key, Set<String> values) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : list(a)) if (values.contains(o.optString(key))) out.add(o);
        return out;
    }

    private static Set<String> ids(List<JSONObject> l, String key) {
        Set<String> s = new HashSet<>();
        for (JSONObject o : l) if (o.has(key)) s.add(o.optString(key));
        return s;
    }

    private static List<JSONObject> contains(List<JSONObject> l, String key, String text) {
        if (text == null) return l;
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : l) if ((key == null ? o.toString() : o.optString(key)).toLowerCase(Locale.ROOT).contains(text.toLowerCase(Locale.ROOT))) out.add(o);
        return out;
    }

    private static List<JSONObject> range(List<JSONObject> l, String key, String from, String to) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : l) {
            long t = o.has(key) ? parse(o.optString(key)) : 0;
            if ((from == null || t >= parse(from)) && (to == null || t <= parse(to))) out.add(o);
        }
        return out;
    }

    /** Newest first by the time under key; with before, only older ones. */
    private static List<JSONObject> before(List<JSONObject> l, String key, String before) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : l) if (before == null || parse(o.optString(key)) < parse(before)) out.add(o);
        out.sort((x, y) -> Long.compare(parse(y.optString(key)), parse(x.optString(key))));
        return out;
    }

    private static List<JSONObject> page(List<JSONObject> l, int offset, int size) {
        return new ArrayList<>(l.subList(Math.min(offset, l.size()), Math.min(offset + size, l.size())));
    }

    private static int num(Req q, String name, int otherwise) {
        return q.q(name) == null ? otherwise : Integer.parseInt(q.q(name));
    }

    private static String md5(byte[] bytes) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) sb.append(String.format(Locale.US, "%02x", b));
        return sb.toString();
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static SimpleDateFormat utc(String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    /** The server's own times (syncTime, serverCurrentTime), as the app's DateFormatter reads them. */
    private static String iso(long millis) {
        return utc("yyyy-MM-dd'T'HH:mm:ss'Z'").format(new Date(millis));
    }

    /** Record times, in the form the app's AppUtils.getDate reads ("yyyy-MM-dd HH:mm:ss", UTC). */
    private static String dbTime(long millis) {
        return utc("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }

    /** Server times ("yyyy-MM-dd'T'HH:mm:ss", optional fraction and Z, or a date alone); anything else is 0. */
    private static long parse(String s) {
        try {
            String t = s.replaceAll("Z$", "").replaceAll("\\.\\d+$", "");
            return utc(t.length() == 10 ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss").parse(t.replace('T', ' ')).getTime();
        } catch (Exception e) {
            return 0;
        }
    }
}
