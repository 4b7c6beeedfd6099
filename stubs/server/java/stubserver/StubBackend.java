/*
 * Stands in for the app's REST server (not available here): a small working backend for tests.
 * It serves every path the app calls, on 127.0.0.1, keeps its data in memory (loaded from
 * stubs/server/seed.json), checks what the real server would (password, token + email headers,
 * one-time codes, blank/duplicate/unknown names) and changes its data on adds, patches, deletes,
 * mass assignments and approvals. Mails (one-time codes, reports) are printed to the log.
 * Test-side code: Gson 2.8.6 and the JDK's com.sun.net.httpserver only.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StubBackend {
    static final DateTimeFormatter DMY = DateTimeFormatter.ofPattern("d/M/uuuu").withResolverStyle(ResolverStyle.STRICT);
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final String SELFIE = "/client/get_selfie/";
    private static final long CODE_TTL_MS = 15 * 60_000L, PASSWORD_CHECK_MS = 2 * 60_000L;

    private enum Auth { NONE, EMAIL, TOKEN }

    private interface Handler { Reply handle(Req q) throws Exception; }

    private static final class Route {
        final Auth auth; final Handler h;
        Route(Auth auth, Handler h) { this.auth = auth; this.h = h; }
    }

    private static final class Req {
        String path; JsonObject body; Map<String, String> query; HttpExchange ex;
        String header(String name) { return ex.getRequestHeaders().getFirst(name); }
    }

    private static final class Reply {
        final int code; final String type; final byte[] bytes; String fileName;
        Reply(int code, String type, byte[] bytes) { this.code = code; this.type = type; this.bytes = bytes; }
    }

    /** Thrown by handlers; becomes {"ok":false,"message":...} with this status. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;
        Fail(int code, String message) { super(message); this.code = code; }
    }

    private static final class Otp {
        final String code; final long expires;
        Otp(String code, long expires) { this.code = code; this.expires = expires; }
    }

    private final JsonObject st;
    private final HttpServer server;
    private final ExecutorService pool;
    private final Map<String, Route> routes = new HashMap<>();
    private final Map<String, Otp> codes = new HashMap<>();
    private final Map<String, String> lastMailed = new ConcurrentHashMap<>();
    private final Map<String, Long> passwordChecked = new HashMap<>();
    private final SecureRandom rnd = new SecureRandom();
    private String pendingEmail;
    private int seq = 1000;

    public static StubBackend start() { return start(0); }

    public static StubBackend start(int port) {
        Path seed = Paths.get("stubs/server/seed.json");
        if (!Files.exists(seed) && System.getProperty("stubserver.seed") != null) seed = Paths.get(System.getProperty("stubserver.seed"));
        try {
            return new StubBackend(JsonParser.parseString(new String(Files.readAllBytes(seed), StandardCharsets.UTF_8)).getAsJsonObject(), port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void main(String[] a) {
        StubBackend b = start(a.length > 0 ? Integer.parseInt(a[0]) : 8085);
        System.out.println("Stub backend listening at " + b.baseUrl());
    }

    private StubBackend(JsonObject seed, int port) throws IOException {
        st = seed;
        JsonObject acc = account();
        if (s(acc, "token") == null) acc.addProperty("token", randomHex(16));
        if (!acc.has("fcm_tokens")) acc.add("fcm_tokens", new JsonObject());
        for (String k : new String[]{"departments", "locations", "shifts", "registered_users", "unregistered_users", "holidays",
                "manual_punches", "leave_requests", "expenses", "credit_requests", "backdate_corrections", "tasks", "reports",
                "attendance", "faq", "chat"})
            if (!st.has(k)) st.add(k, new JsonArray());
        if (!st.has("report_files")) st.add("report_files", new JsonObject());
        routes();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newFixedThreadPool(4, r -> { Thread t = new Thread(r, "stub-backend"); t.setDaemon(true); return t; });
        server.setExecutor(pool);
        server.createContext("/", this::serve);
        server.start();
    }

    public String baseUrl() { return "http://127.0.0.1:" + port() + "/"; }
    public int port() { return server.getAddress().getPort(); }
    public void stop() { server.stop(0); pool.shutdownNow(); }
    /** The last one-time code mailed to this address, or null. */
    public String lastCode(String email) { return email == null ? null : lastMailed.get(email.trim().toLowerCase()); }
    /** The live in-memory data. */
    public JsonObject state() { return st; }

    // ---------------------------------------------------------------- route table

    private void on(String method, String path, Auth auth, Handler h) { routes.put(method + " " + path, new Route(auth, h)); }

    private void routes() {
        Auth T = Auth.TOKEN, N = Auth.NONE;
        // account
        on("POST", "/client/auth2", N, this::login);
        on("POST", "/client/getmyemail", N, q -> { String e = need(q.body, "email").toLowerCase();
            if (!e.equals(s(account(), "email"))) throw new Fail(404, "No account with this email");
            mail(e, "Password reset code"); return ok("Code sent"); });
        on("POST", "/client/getmyotp", N, q -> { if (!codeOk(need(q.body, "email"), s(q.body, "otp"), false)) throw bad("Invalid code"); return ok(null); });
        on("POST", "/client/resetmypassword", N, this::resetPassword);
        on("POST", "/client/change_email1", T, this::changeEmail1);
        on("POST", "/client/change_email2", T, q -> { String to = need(q.body, "email").toLowerCase();
            if (!to.equals(pendingEmail) || !codeOk(to, s(q.body, "otp"), true)) throw bad("Invalid code");
            account().addProperty("email", to); pendingEmail = null; return ok("Email changed"); });
        on("POST", "/client/set_default_password", T, q -> { account().addProperty("def_pass", need(q.body, "def_pass"));
            return json(201, okJson("Default password set")); });
        on("POST", "/client/tz", T, q -> { String tz = need(q.body, "tz");
            try { ZoneId.of(tz); } catch (Exception e) { throw bad("Unknown time zone " + tz); }
            account().addProperty("tz", tz); return ok("Time zone set to " + tz); });
        on("POST", "/client/auto_approve_mp", T, this::autoApprove);
        on("GET", "/client2", T, q -> client());
        on("GET", "/online_status", Auth.EMAIL, q -> { JsonElement ts = account().get("last_checkin");
            if (ts == null || ts.isJsonNull()) throw new Fail(404, "The terminal has not checked in");
            JsonObject r = new JsonObject(); r.add("ts", ts); return json(200, r); });
        on("POST", "/client/fcm_token", T, q -> { account().getAsJsonObject("fcm_tokens").addProperty(need(q.body, "device_id"), need(q.body, "fcm_token"));
            return ok("Token saved"); });
        on("GET", "/client/delete_fcm", T, q -> { String d = q.query.get("device_id");
            if (d == null || account().getAsJsonObject("fcm_tokens").remove(d) == null) throw bad("Unknown device");
            return ok("Token removed"); });
        on("POST", "/client/issue_chat_notif", T, q -> { JsonObject m = new JsonObject();
            m.addProperty("message", need(q.body, "message")); m.addProperty("ts", System.currentTimeMillis() / 1000);
            arr("chat").add(m); System.out.println("[push] New Message: " + s(m, "message")); return ok(null); });
        on("GET", "/client/FAQ", T, q -> { JsonObject r = okJson(null); r.add("parent_categories", arr("faq")); return json(200, r); });
        // departments, locations
        on("GET", "/client/department", T, q -> data(arr("departments")));
        on("POST", "/client/department", T, q -> addName("departments", s(q.body, "department"), "Department"));
        on("DELETE", "/client/delete_department", T, q -> deleteName("departments", s(q.body, "dep_name"), "Department"));
        on("GET", "/client/locations", T, q -> data(arr("locations")));
        on("POST", "/client/locations", T, q -> addName("locations", s(q.body, "location"), "Location"));
        on("DELETE", "/client/delete_location", T, q -> deleteName("locations", s(q.body, "loc_name"), "Location"));
        // shifts
        on("GET", "/client/shifts", T, q -> data(arr("shifts")));
        on("POST", "/client/shifts", T, q -> saveShift(q.body, null));
        on("PATCH", "/client/shifts", T, q -> saveShift(q.body, need(q.body, "_id")));
        on("DELETE", "/client/delete_shift", T, q -> { String id = q.body.has("id") ? s(q.body, "id") : s(q.body, "_id");
            removeFrom("shifts", "_id", id, "shift"); return ok("Shift deleted"); });
        // users
        on("GET", "/client/registered_user2", T, q -> data(arr("registered_users")));
        on("POST", "/client/registered_user", T, this::registerUser);
        on("PATCH", "/client/registered_user", T, q -> { JsonObject u = user(need(q.body, "user_id"));
            setUserFields(u, q.body); return ok("User updated"); });
        on("DELETE", "/client/delete_registered", T, q -> { removeFrom("registered_users", "user_id", s(q.body, "user_id"), "registered user"); return ok("User deleted"); });
        on("GET", "/client/unreg_users", T, q -> data(arr("unregistered_users")));
        on("DELETE", "/client/delete_unregistered", T, q -> { removeFrom("unregistered_users", "user_id", s(q.body, "user_id"), "unregistered user"); return ok("User deleted"); });
        // mass assignments
        on("POST", "/massassign/shift", T, q -> { JsonObject sh = find(arr("shifts"), "_id", need(q.body, "shift"));
            if (sh == null) throw bad("Unknown shift");
            List<JsonObject> us = users(q.body);
            for (JsonObject u : us) { u.addProperty("shift", s(sh, "_id")); u.addProperty("shift_name", s(sh, "name")); }
            return ok("Shift assigned to " + us.size() + " users"); });
        on("POST", "/massassign/dep", T, q -> assignName(q.body, "dep_name", "departments"));
        on("POST", "/massassign/loc", T, q -> assignName(q.body, "loc_name", "locations"));
        on("POST", "/massassign/cph", T, q -> { double cph = number(q.body, "cph");
            List<JsonObject> us = users(q.body);
            for (JsonObject u : us) u.addProperty("cph", cph);
            return ok("Cost per hour set for " + us.size() + " users"); });
        on("POST", "/massassign/attendance", T, q -> { LocalDate d = date(q.body, "date");
            String in = time(q.body, "in_time"), out = time(q.body, "out_time");
            for (JsonObject u : users(q.body)) putAttendance(s(u, "user_id"), d, in, out);
            return ok("Done"); });
        // holidays
        on("GET", "/declaringholiday", T, q -> data(arr("holidays")));
        on("POST", "/declaringholiday", T, this::declareHoliday);
        on("POST", "/delete_holiday", T, q -> { removeFrom("holidays", "id", s(q.body, "id"), "holiday"); return ok("Holiday deleted"); });
        // requests
        on("GET", "/client/manual_punch2", T, q -> data(arr("manual_punches")));
        on("POST", "/client/manual_punch2", T, this::decidePunch);
        request("/client/leave_request", "PUT", "leave_requests");
        request("/client/expense", "POST", "expenses");
        request("/client/credit_request", "POST", "credit_requests");
        request("/client/backdate_correction", "POST", "backdate_corrections");
        // tasks
        on("GET", "/client/task", T, q -> data(arr("tasks")));
        on("POST", "/client/task", T, this::addTask);
        // reports, schedule, selfies
        on("GET", "/client/daily_mail_sched", T, q -> data(st.get("schedule")));
        on("POST", "/client/daily_mail_sched", T, this::saveSchedule);
        on("POST", "/client/daily_report", T, q -> { LocalDate d = date(q.body, "date");
            return report("Daily Report For " + s(q.body, "date"), "daily_" + d, Reports.attendance(st, d, d, tz())); });
        on("POST", "/client/ranged_report", T, q -> { LocalDate a = date(q.body, "start"), b = date(q.body, "end");
            if (b.isBefore(a) || b.isAfter(a.plusDays(366))) throw bad("Invalid date range");
            return report("Ranged Report For " + s(q.body, "start") + " - " + s(q.body, "end"), "ranged_" + a + "_" + b, Reports.attendance(st, a, b, tz())); });
        on("POST", "/client/rotational_report", T, this::rotationalReport);
        on("GET", "/client/get_report_history", T, q -> data(arr("reports")));
        on("POST", "/client/get_report_file", T, q -> { JsonObject f = st.getAsJsonObject("report_files").getAsJsonObject(need(q.body, "file_id"));
            if (f == null) throw new Fail(404, "No such file");
            Reply r = new Reply(200, "text/csv; charset=utf-8", s(f, "content").getBytes(StandardCharsets.UTF_8));
            r.fileName = s(f, "filename"); return r; });
        on("GET", SELFIE + "*", N, q -> { JsonObject p = find(arr("manual_punches"), "id", q.path.substring(SELFIE.length()));
            if (p == null) throw new Fail(404, "No such punch");
            return new Reply(200, "image/png", Reports.selfie(s(p, "user_id") + "/" + s(p, "id"))); });
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private void serve(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
        if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
        Reply rep;
        try {
            byte[] in = readAll(ex);
            synchronized (this) { rep = dispatch(method, path, ex, in); }
        } catch (Fail f) {
            rep = json(f.code, err(f.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
            rep = json(500, err("Server error: " + e));
        }
        System.out.println("[stub-backend] " + method + " " + path + " -> " + rep.code);
        ex.getResponseHeaders().set("Content-Type", rep.type);
        if (rep.fileName != null) ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + rep.fileName + "\"");
        ex.sendResponseHeaders(rep.code, rep.bytes.length == 0 ? -1 : rep.bytes.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(rep.bytes); }
    }

    private Reply dispatch(String method, String path, HttpExchange ex, byte[] in) throws Exception {
        Route r = routes.get(method + " " + (path.startsWith(SELFIE) ? SELFIE + "*" : path));
        if (r == null) throw new Fail(routes.keySet().stream().anyMatch(k -> k.endsWith(" " + path)) ? 405 : 404, "Not found");
        Req q = new Req();
        q.ex = ex;
        q.path = path;
        q.query = query(ex.getRequestURI().getRawQuery());
        q.body = new JsonObject();
        String text = new String(in, StandardCharsets.UTF_8).trim();
        if (!text.isEmpty()) {
            try {
                JsonElement e = JsonParser.parseString(text);
                if (!e.isJsonObject()) throw bad("A JSON object is expected");
                q.body = e.getAsJsonObject();
            } catch (JsonParseException e) {
                throw bad("Malformed JSON");
            }
        }
        if (r.auth != Auth.NONE) {
            JsonObject a = account();
            String email = q.header("email");
            if (email == null || !email.trim().equalsIgnoreCase(s(a, "email"))) throw new Fail(401, "Unauthorized");
            if (r.auth == Auth.TOKEN && !("Bearer " + s(a, "token")).equals(q.header("Authorization"))) throw new Fail(401, "Unauthorized");
        }
        return r.h.handle(q);
    }

    private static byte[] readAll(HttpExchange ex) throws IOException {
        try (java.io.InputStream is = ex.getRequestBody()) { return is.readAllBytes(); }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static Reply json(int code, JsonObject o) {
        return new Reply(code, "application/json; charset=utf-8", GSON.toJson(o).getBytes(StandardCharsets.UTF_8));
    }

    private static JsonObject okJson(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("ok", true);
        if (message != null) o.addProperty("message", message);
        return o;
    }

    private static JsonObject err(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("ok", false);
        o.addProperty("message", message);
        return o;
    }

    private static Reply ok(String message) { return json(200, okJson(message)); }

    private static Reply data(JsonElement d) { JsonObject o = okJson(null); o.add("data", d); return json(200, o); }

    static Fail bad(String message) { return new Fail(400, message); }

    // ---------------------------------------------------------------- data helpers

    /** The string value of o[k], or null when absent, JSON null or not a primitive. */
    static String s(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    /** A required non-blank string, trimmed. */
    private static String need(JsonObject o, String k) {
        String v = s(o, k);
        if (v == null || v.trim().isEmpty()) throw bad(k + " is required");
        return v.trim();
    }

    private static int integer(JsonObject o, String k, int min, int max) {
        JsonElement e = o.get(k);
        if (e == null || !e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber()) throw bad(k + " must be a number");
        double d = e.getAsDouble();
        if (d != Math.rint(d) || d < min || d > max) throw bad(k + " must be a whole number from " + min + " to " + max);
        return (int) d;
    }

    private static double number(JsonObject o, String k) {
        try {
            double d = Double.parseDouble(need(o, k));
            if (d < 0 || Double.isNaN(d) || Double.isInfinite(d)) throw new NumberFormatException();
            return d;
        } catch (NumberFormatException e) {
            throw bad(k + " must be a non-negative number");
        }
    }

    private static boolean bool(JsonObject o, String k, boolean dflt) {
        JsonElement e = o.get(k);
        if (e == null || e.isJsonNull()) return dflt;
        if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isBoolean()) throw bad(k + " must be true or false");
        return e.getAsBoolean();
    }

    static LocalDate parseDate(String v) {
        try { return LocalDate.parse(v.trim(), DMY); } catch (RuntimeException e) { throw bad("Invalid date " + v); }
    }

    private static LocalDate date(JsonObject o, String k) { return parseDate(need(o, k)); }

    private static String time(JsonObject o, String k) {
        try { return LocalTime.parse(need(o, k), DateTimeFormatter.ofPattern("H:mm")).toString(); }
        catch (DateTimeParseException e) { throw bad("Invalid time " + s(o, k)); }
    }

    private JsonObject account() { return st.getAsJsonObject("account"); }
    private JsonArray arr(String k) { return st.getAsJsonArray(k); }
    ZoneId tz() { String tz = s(account(), "tz"); return ZoneId.of(tz == null ? "Asia/Kolkata" : tz); }
    private synchronized String newId(String prefix) { return prefix + (++seq); }

    static JsonObject find(JsonArray a, String key, String value) {
        if (value != null) for (JsonElement e : a)
            if (e.isJsonObject() && value.equals(s(e.getAsJsonObject(), key))) return e.getAsJsonObject();
        return null;
    }

    private void removeFrom(String list, String key, String value, String what) {
        JsonObject o = find(arr(list), key, value);
        if (o == null) throw bad("No such " + what + (value == null ? "" : ": " + value));
        arr(list).remove(o);
    }

    private JsonObject user(String userId) {
        JsonObject u = find(arr("registered_users"), "user_id", userId);
        if (u == null) throw bad("No registered user " + userId);
        return u;
    }

    /** The registered users named in body.user_id (a non-empty array); all must exist. */
    private List<JsonObject> users(JsonObject body) {
        JsonElement ids = body.get("user_id");
        if (ids == null || !ids.isJsonArray() || ids.getAsJsonArray().size() == 0) throw bad("Select at least one user");
        List<JsonObject> out = new ArrayList<>();
        List<String> unknown = new ArrayList<>();
        for (JsonElement e : ids.getAsJsonArray()) {
            JsonObject u = e.isJsonPrimitive() ? find(arr("registered_users"), "user_id", e.getAsString()) : null;
            if (u == null) unknown.add(e.isJsonPrimitive() ? e.getAsString() : String.valueOf(e)); else if (!out.contains(u)) out.add(u);
        }
        if (!unknown.isEmpty()) throw bad("Unknown users: " + String.join(", ", unknown));
        return out;
    }

    private boolean hasName(String list, String name) {
        for (JsonElement e : arr(list)) if (e.getAsString().equalsIgnoreCase(name)) return true;
        return false;
    }

    private Reply addName(String list, String name, String what) {
        if (name == null || name.trim().isEmpty()) throw bad(what + " name is required");
        if (hasName(list, name.trim())) throw bad(what + " " + name.trim() + " already exists");
        arr(list).add(name.trim());
        return ok(what + " added");
    }

    private Reply deleteName(String list, String name, String what) {
        if (name == null || !arr(list).remove(new JsonPrimitive(name))) throw bad("No such " + what.toLowerCase() + (name == null ? "" : ": " + name));
        return ok(what + " deleted");
    }

    private Reply assignName(JsonObject body, String key, String list) {
        String name = need(body, key);
        JsonElement known = null;
        for (JsonElement e : arr(list)) if (e.getAsString().equals(name)) known = e;
        if (known == null) throw bad("Unknown " + list.substring(0, list.length() - 1) + " " + name);
        List<JsonObject> us = users(body);
        for (JsonObject u : us) u.addProperty(key, name);
        return ok("Assigned to " + us.size() + " users");
    }

    private void putAttendance(String userId, LocalDate d, String in, String out) {
        JsonObject rec = Reports.attendanceOf(st, userId, d);
        if (rec == null) {
            rec = new JsonObject();
            rec.addProperty("user_id", userId);
            rec.addProperty("date", DMY.format(d));
            arr("attendance").add(rec);
        }
        rec.addProperty("in_time", in);
        rec.addProperty("out_time", out);
    }

    // ---------------------------------------------------------------- account handlers

    private Reply login(Req q) {
        JsonObject a = account();
        String email = s(q.body, "email"), pass = s(q.body, "password");
        if (email == null || pass == null || !email.trim().equalsIgnoreCase(s(a, "email")) || !pass.equals(s(a, "password")))
            throw new Fail(401, "Invalid email or password");
        passwordChecked.put(s(a, "email"), System.currentTimeMillis());
        JsonObject d = new JsonObject();
        for (String k : new String[]{"email", "token", "terminal_no"}) d.add(k, a.get(k));
        JsonObject r = okJson(null);
        r.add("data", d);
        return json(200, r);
    }

    /**
     * With "otp": the forgot-password flow. Without (ChangePassFragment/Setdef, which send no auth headers): allowed once,
     * within 2 minutes after /client/auth2 accepted the current password.
     */
    private Reply resetPassword(Req q) {
        JsonObject a = account();
        String email = need(q.body, "email").toLowerCase();
        if (!email.equals(s(a, "email"))) throw new Fail(404, "No account with this email");
        String pass = need(q.body, "password");
        if (pass.length() < 6) throw bad("The password must have at least 6 characters");
        String otp = s(q.body, "otp");
        Long checked = otp == null ? passwordChecked.remove(email) : null;
        boolean allowed = otp != null ? codeOk(email, otp, true) : checked != null && System.currentTimeMillis() - checked < PASSWORD_CHECK_MS;
        if (!allowed) throw bad("Invalid code");
        a.addProperty("password", pass);
        passwordChecked.clear();
        return ok("Password changed");
    }

    private Reply changeEmail1(Req q) {
        String to = need(q.body, "email").toLowerCase();
        if (!to.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw bad("Invalid email address");
        if (to.equals(s(account(), "email"))) throw bad("This is already the account's email");
        pendingEmail = to;
        mail(to, "Confirm your new email address");
        return ok("Code sent");
    }

    private String mail(String to, String subject) {
        String code = String.format("%06d", rnd.nextInt(1_000_000));
        codes.put(to, new Otp(code, System.currentTimeMillis() + CODE_TTL_MS));
        lastMailed.put(to, code);
        System.out.println("[mail] To: " + to + " | Subject: " + subject + " | Your one-time code is " + code);
        return code;
    }

    private boolean codeOk(String email, String otp, boolean consume) {
        String to = email.trim().toLowerCase();
        Otp o = codes.get(to);
        boolean good = o != null && otp != null && o.expires > System.currentTimeMillis() && o.code.equals(otp.trim());
        if (good && consume) codes.remove(to);
        return good;
    }

    private String randomHex(int bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes; i++) sb.append(String.format("%02x", rnd.nextInt(256)));
        return sb.toString();
    }

    private int pendingPunches() {
        int n = 0;
        for (JsonElement e : arr("manual_punches")) { JsonElement s = e.getAsJsonObject().get("status"); if (s == null || s.isJsonNull()) n++; }
        return n;
    }

    private Reply autoApprove(Req q) {
        JsonElement v = q.body.get("auto_approve_mp");
        if (v == null || !v.isJsonPrimitive() || !v.getAsJsonPrimitive().isBoolean()) throw bad("auto_approve_mp must be true or false");
        if (v.getAsBoolean() && pendingPunches() > 0) throw bad("Accept or reject the pending manual punch requests first");
        account().addProperty("auto_approve_mp", v.getAsBoolean());
        return ok("Auto approve " + (v.getAsBoolean() ? "on" : "off"));
    }

    /** Client.getCounts().getPendingManualPunchRequests() must be null when there are none, so that key is left out then. */
    private Reply client() {
        JsonObject a = account(), c = new JsonObject(), r = okJson(null);
        c.addProperty("registered_users", arr("registered_users").size());
        c.addProperty("unregistered_users", arr("unregistered_users").size());
        c.addProperty("pending_manual_punch_requests", pendingPunches());
        for (String k : new String[]{"email", "terminal_no", "tz", "auto_approve_mp"}) r.add(k, a.get(k));
        r.add("counts", c);
        return json(200, r);
    }

    // ---------------------------------------------------------------- shifts, users, holidays

    private Reply saveShift(JsonObject b, String id) {
        JsonObject old = id == null ? null : find(arr("shifts"), "_id", id);
        if (id != null && old == null) throw bad("No such shift: " + id);
        JsonObject sh = new JsonObject();
        String name = need(b, "name");
        for (JsonElement e : arr("shifts"))
            if (e.getAsJsonObject() != old && name.equalsIgnoreCase(s(e.getAsJsonObject(), "name"))) throw bad("Shift " + name + " already exists");
        sh.addProperty("name", name);
        JsonElement days = b.get("days");
        if (days == null || !days.isJsonArray() || days.getAsJsonArray().size() != 7) throw bad("days must list 7 values");
        JsonArray d = new JsonArray();
        for (JsonElement e : days.getAsJsonArray()) {
            JsonObject one = new JsonObject(); one.add("v", e);
            d.add(integer(one, "v", 0, 1));
        }
        sh.add("days", d);
        sh.addProperty("start_hrs", integer(b, "start_hrs", 0, 23));
        sh.addProperty("start_mins", integer(b, "start_mins", 0, 59));
        sh.addProperty("duration_hrs", integer(b, "duration_hrs", 0, 23));
        sh.addProperty("duration_mins", integer(b, "duration_mins", 0, 59));
        sh.addProperty("grace_mins", integer(b, "grace_mins", 0, 1440));
        if (b.has("p_grace_mins")) sh.addProperty("p_grace_mins", integer(b, "p_grace_mins", 0, 1440));
        boolean ot = bool(b, "overt_allow", false), lunch = bool(b, "lunch_allow", false);
        sh.addProperty("overt_allow", ot);
        if (ot) { sh.addProperty("overt_hrs", integer(b, "overt_hrs", 0, 23)); sh.addProperty("overt_mins", integer(b, "overt_mins", 0, 59)); }
        sh.addProperty("lunch_allow", lunch);
        if (lunch) {
            sh.addProperty("lunch_start_hrs", integer(b, "lunch_start_hrs", 0, 23));
            sh.addProperty("lunch_start_mins", integer(b, "lunch_start_mins", 0, 59));
            sh.addProperty("lunch_dur_mins", integer(b, "lunch_dur_mins", 0, 1440));
        }
        sh.addProperty("paid_leaves", integer(b, "paid_leaves", 0, 366));
        sh.addProperty("_id", id != null ? id : newId("sh"));
        if (old == null) { arr("shifts").add(sh); return ok("Shift created"); }
        arr("shifts").set(indexOf(arr("shifts"), old), sh);
        for (JsonElement e : arr("registered_users"))
            if (id.equals(s(e.getAsJsonObject(), "shift"))) e.getAsJsonObject().addProperty("shift_name", name);
        return ok("Shift updated");
    }

    private static int indexOf(JsonArray a, JsonElement e) {
        for (int i = 0; i < a.size(); i++) if (a.get(i) == e) return i;
        return -1;
    }

    private Reply registerUser(Req q) {
        String id = need(q.body, "user_id");
        JsonObject un = find(arr("unregistered_users"), "user_id", id);
        if (un == null) throw bad(find(arr("registered_users"), "user_id", id) != null ? "User " + id + " is already registered" : "No unregistered user " + id);
        need(q.body, "name");
        JsonObject u = new JsonObject();
        u.addProperty("_id", newId("ru"));
        u.addProperty("user_id", id);
        u.add("user_name", un.get("user_name"));
        setUserFields(u, q.body);
        arr("registered_users").add(u);
        arr("unregistered_users").remove(un);
        return ok("User registered");
    }

    private void setUserFields(JsonObject u, JsonObject b) {
        if (b.has("name")) u.addProperty("name", need(b, "name"));
        if (b.has("cph")) u.addProperty("cph", number(b, "cph"));
        for (String k : new String[]{"user_name", "email", "mob_no", "dep_name", "loc_name", "shift", "shift_name"})
            if (b.has(k) && s(b, k) != null) u.addProperty(k, s(b, k).trim());
        JsonObject sh = find(arr("shifts"), "_id", s(u, "shift"));
        if (sh != null) u.addProperty("shift_name", s(sh, "name"));
    }

    private Reply declareHoliday(Req q) {
        List<JsonObject> us = users(q.body);
        JsonElement dates = q.body.get("date");
        if (dates == null || !dates.isJsonArray() || dates.getAsJsonArray().size() == 0) throw bad("Select at least one date");
        JsonArray ds = new JsonArray(), ids = new JsonArray(), names = new JsonArray();
        for (JsonElement e : dates.getAsJsonArray()) ds.add(DMY.format(parseDate(e.isJsonPrimitive() ? e.getAsString() : String.valueOf(e))));
        for (JsonObject u : us) { ids.add(s(u, "user_id")); names.add(s(u, "name")); }
        JsonObject h = new JsonObject();
        h.addProperty("id", newId("h"));
        h.addProperty("msg", need(q.body, "msg"));
        h.add("date", ds);
        h.add("user_id", ids);
        h.add("names", names);
        arr("holidays").add(h);
        return ok("Holiday declared");
    }

    // ---------------------------------------------------------------- requests and tasks

    /** Manual punch: {"id", "status": 1 approve | 0 reject}; only pending (status null) ones. */
    private Reply decidePunch(Req q) {
        JsonObject p = find(arr("manual_punches"), "id", s(q.body, "id"));
        if (p == null) throw bad("No such request");
        int status = integer(q.body, "status", 0, 1);
        if (p.has("status") && !p.get("status").isJsonNull()) throw bad("This request was already answered");
        p.addProperty("status", status);
        return ok(status == 1 ? "Request approved" : "Request rejected");
    }

    /** A request list: GET lists all, the update call sets a pending one's status to approved/rejected. */
    private void request(String path, String updateMethod, String list) {
        on("GET", path, Auth.TOKEN, q -> data(arr(list)));
        on(updateMethod, path, Auth.TOKEN, q -> {
            JsonObject r = find(arr(list), "_id", s(q.body, "_id"));
            if (r == null) throw bad("No such request");
            String status = s(q.body, "status");
            if (!"approved".equals(status) && !"rejected".equals(status)) throw bad("status must be approved or rejected");
            if (!"pending".equals(s(r, "status"))) throw bad("This request was already answered");
            r.addProperty("status", status);
            if (list.equals("backdate_corrections") && status.equals("approved"))
                putAttendance(s(r, "user_id"), parseDate(s(r, "date")), s(r, "in_time"), s(r, "out_time"));
            return ok("Request " + status);
        });
    }

    private Reply addTask(Req q) {
        JsonObject u = user(need(q.body, "user_id"));
        LocalDate deadline = date(q.body, "deadline");
        JsonObject t = new JsonObject();
        t.addProperty("_id", newId("t"));
        t.addProperty("user_id", s(u, "user_id"));
        t.addProperty("name", s(u, "name"));
        t.addProperty("deadline", DMY.format(deadline));
        t.addProperty("details", need(q.body, "details"));
        String on = s(q.body, "assigned_on");
        t.addProperty("assigned_on", on != null ? on : DateTimeFormatter.ofPattern("dd/MM/yyyy").format(LocalDate.now(tz())));
        arr("tasks").add(t);
        return ok("Task assigned");
    }

    // ---------------------------------------------------------------- schedule and reports

    private Reply saveSchedule(Req q) {
        JsonObject b = q.body, s = new JsonObject();
        JsonElement dm = b.get("dmail");
        if (dm == null || !dm.isJsonPrimitive() || !dm.getAsJsonPrimitive().isBoolean()) throw bad("dmail must be true or false");
        s.add("dmail", dm);
        s.addProperty("dtime", time(b, "dtime"));
        s.add("dmailarr", flags(b, "dmailarr", 7));
        s.add("dfile_select", flags(b, "dfile_select", 4));
        st.add("schedule", s);
        return ok("Schedule saved");
    }

    private static JsonArray flags(JsonObject b, String k, int n) {
        JsonElement e = b.get(k);
        if (e == null || !e.isJsonArray() || e.getAsJsonArray().size() != n) throw bad(k + " must list " + n + " values");
        JsonArray out = new JsonArray();
        for (JsonElement v : e.getAsJsonArray()) { JsonObject one = new JsonObject(); one.add(k, v); out.add(integer(one, k, 0, 1)); }
        return out;
    }

    private Reply rotationalReport(Req q) {
        List<JsonObject> us = new ArrayList<>(), shs = new ArrayList<>();
        for (JsonElement e : list(q.body, "users")) {
            String id = e.getAsString();
            JsonObject u = find(arr("registered_users"), "_id", id);
            if (u == null) u = find(arr("registered_users"), "user_id", id);
            if (u == null) throw bad("Unknown user " + id);
            us.add(u);
        }
        for (JsonElement e : list(q.body, "shifts")) {
            JsonObject sh = find(arr("shifts"), "_id", e.getAsString());
            if (sh == null) throw bad("Unknown shift " + e.getAsString());
            shs.add(sh);
        }
        JsonArray dates = list(q.body, "dates"), index = list(q.body, "index");
        if (dates.size() != index.size()) throw bad("dates and index must have the same length");
        TreeMap<LocalDate, JsonObject> plan = new TreeMap<>();
        for (int i = 0; i < dates.size(); i++) {
            JsonObject one = new JsonObject(); one.add("index", index.get(i));
            plan.put(parseDate(dates.get(i).getAsString()), shs.get(integer(one, "index", 0, shs.size() - 1)));
        }
        LocalDate first = plan.firstKey(), last = plan.lastKey();
        return report("Rotational Report For " + DMY.format(first) + " - " + DMY.format(last), "rotational_" + first + "_" + last,
                Reports.rotational(st, us, plan, tz()));
    }

    private static JsonArray list(JsonObject b, String k) {
        JsonElement e = b.get(k);
        if (e == null || !e.isJsonArray() || e.getAsJsonArray().size() == 0) throw bad(k + " must be a non-empty list");
        for (JsonElement v : e.getAsJsonArray()) if (!v.isJsonPrimitive()) throw bad(k + " must hold plain values");
        return e.getAsJsonArray();
    }

    /** Adds a Processed entry with one CSV file to the history and "mails" it. File names keep one dot (FilesActivity). */
    private Reply report(String name, String base, String csv) {
        String fileId = newId("f"), fileName = base.replace('.', '-') + ".csv";
        JsonObject f = new JsonObject(), file = new JsonObject(), r = new JsonObject();
        f.addProperty("filename", fileName);
        f.addProperty("content", csv);
        st.getAsJsonObject("report_files").add(fileId, f);
        file.addProperty("filename", fileName);
        file.addProperty("file", fileId);
        JsonArray files = new JsonArray();
        files.add(file);
        r.addProperty("_id", newId("r"));
        r.addProperty("name", name);
        r.addProperty("status", "Processed");
        r.addProperty("created", System.currentTimeMillis() / 1000);
        r.add("files", files);
        arr("reports").add(r);
        System.out.println("[mail] To: " + s(account(), "email") + " | Subject: " + name + " | Attached: " + fileName);
        return ok("Report sent to " + s(account(), "email"));
    }
}
