// A small working replacement of the app's REST server, for local runs and tests (JDK HttpServer + Gson).
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class TrexaServer {
    public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    private static final Charset UTF8 = StandardCharsets.UTF_8;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final int requestedPort;
    private final File dataDir;
    private final Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new DateAdapter()).create();
    private final Map<Long, User> baseUsers = new LinkedHashMap<>();
    private final Map<Long, Tpl> templates = new TreeMap<>();
    private Properties client;
    private State state;
    private HttpServer http;

    public TrexaServer(int port, File dataDir) {
        this.requestedPort = port;
        this.dataDir = dataDir;
    }

    public static void main(String[] args) throws Exception {
        TrexaServer server = new TrexaServer(Integer.parseInt(args[0]), new File(args[1]));
        server.start();
        System.out.println("Trexa server listening on " + server.getBaseUrl());
    }

    public void start() throws IOException {
        load();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public void stop() {
        if (http != null) http.stop(0);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    // ---- data ----

    static class User {
        long id;
        String userName, password, firstName, middleName = "", lastName, email, role, language = "", avatarId = "";
    }

    static class Tpl {
        long id, approvalFlowId, approverId;
        String name;
        Date updatedDate;
        Set<Long> assignedTo = new LinkedHashSet<>();
        transient File dir;
    }

    static class Token {
        String access, refresh, deviceId;
        long userId;
        Date created;
    }

    static class Doc {
        long id, templateId, ownerId, timeSpent, approverId, previousApproverId;
        String uniqueId, name, status = "NOT_SUBMITTED", previousStatus, detail;
        boolean inTrash, submitted, valid;
        Date createdDate, updatedDate, lastContentUpdatedDate, submittedDate, approverDate, previousApproverDate;
        JsonElement otherData;
        Set<Long> users = new LinkedHashSet<>();
    }

    static class Share {
        long id, documentId;
        String email, systemUserId, shareType, permission, url;
    }

    static class ShareList {
        long documentId;
        List<Share> shareDetails = new ArrayList<>();
        List<Share> removedItems = new ArrayList<>();
    }

    static class Deleted {
        long id;
        Date date;
        Set<Long> users;
    }

    static class ForgotRequest {
        String email, credentialType;
        long userId;
        Date date;
    }

    static class State {
        long nextId = 1;
        List<Token> tokens = new ArrayList<>();
        List<Doc> documents = new ArrayList<>();
        List<Share> shares = new ArrayList<>();
        List<Deleted> deleted = new ArrayList<>();
        List<ForgotRequest> forgotRequests = new ArrayList<>();
        Map<Long, String> deviceTokens = new HashMap<>();
        Map<Long, User> profiles = new HashMap<>();
    }

    private void load() throws IOException {
        client = properties(new File(dataDir, "client.properties"));
        for (String line : Files.readAllLines(new File(dataDir, "users.txt").toPath(), UTF8)) {
            String[] f = line.split("\\|");
            if (f.length < 7) continue;
            User u = new User();
            u.id = Long.parseLong(f[0].trim());
            u.userName = f[1];
            u.password = f[2];
            u.firstName = f[3];
            u.lastName = f[4];
            u.email = f[5];
            u.role = f[6].trim();
            baseUsers.put(u.id, u);
        }
        File[] dirs = new File(dataDir, "templates").listFiles(File::isDirectory);
        if (dirs != null) for (File dir : dirs) {
            Properties p = properties(new File(dir, "template.properties"));
            Tpl t = new Tpl();
            t.id = Long.parseLong(dir.getName());
            t.dir = dir;
            t.name = p.getProperty("name");
            t.approvalFlowId = Long.parseLong(p.getProperty("approvalFlowId", "0").trim());
            t.approverId = Long.parseLong(p.getProperty("approverId", "0").trim());
            t.updatedDate = parseDate(p.getProperty("updatedDate"));
            if (t.updatedDate == null) t.updatedDate = new Date(dir.lastModified());
            for (String id : p.getProperty("assignedTo", "").split(","))
                if (!id.trim().isEmpty()) t.assignedTo.add(Long.parseLong(id.trim()));
            templates.put(t.id, t);
        }
        File file = new File(dataDir, "state.json");
        state = file.exists() ? gson.fromJson(new String(Files.readAllBytes(file.toPath()), UTF8), State.class) : new State();
    }

    private void save() throws IOException {
        Files.write(new File(dataDir, "state.json").toPath(), gson.toJson(state).getBytes(UTF8));
    }

    private static Properties properties(File file) throws IOException {
        Properties p = new Properties();
        try (Reader in = new InputStreamReader(new FileInputStream(file), UTF8)) {
            p.load(in);
        }
        return p;
    }

    private User user(long id) {
        User u = state.profiles.get(id);
        return u != null ? u : baseUsers.get(id);
    }

    private List<User> users() {
        List<User> list = new ArrayList<>();
        for (long id : baseUsers.keySet()) list.add(user(id));
        return list;
    }

    private User editableUser(long id) {
        User u = state.profiles.get(id);
        if (u == null) {
            u = gson.fromJson(gson.toJson(baseUsers.get(id)), User.class);
            state.profiles.put(id, u);
        }
        return u;
    }

    private User userByEmail(String email) {
        for (User u : users()) if (u.email.equalsIgnoreCase(email)) return u;
        return null;
    }

    private Doc doc(long id) {
        for (Doc d : state.documents) if (d.id == id) return d;
        return null;
    }

    private Share share(long id) {
        for (Share s : state.shares) if (s.id == id) return s;
        return null;
    }

    private Share privateShare(long documentId, long userId) {
        for (Share s : state.shares)
            if (s.documentId == documentId && "PRIVATE_DOCUMENT".equals(s.shareType) && String.valueOf(userId).equals(s.systemUserId))
                return s;
        return null;
    }

    private File docDir(long id) {
        return new File(dataDir, "documents/" + id);
    }

    // ---- http plumbing ----

    private class Req {
        final String method, path, contentType;
        final Map<String, String> query = new HashMap<>();
        final Map<String, String> form = new HashMap<>();
        final byte[] body;
        final Token token;

        Req(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
            contentType = ex.getRequestHeaders().getFirst("Content-Type");
            pairs(ex.getRequestURI().getRawQuery(), query);
            body = readAll(ex.getRequestBody());
            if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) pairs(new String(body, UTF8), form);
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            token = auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7) ? tokenByAccess(auth.substring(7).trim()) : null;
        }

        String q(String name) {
            return query.get(name);
        }

        /** A field of a form-encoded body. */
        String f(String name) {
            return form.get(name);
        }

        private void pairs(String raw, Map<String, String> into) throws IOException {
            if (raw != null) for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) into.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
            }
        }

        long qLong(String name, long def) {
            String v = query.get(name);
            return v == null || v.isEmpty() ? def : Long.parseLong(v);
        }

        JsonObject json() {
            return new JsonParser().parse(new String(body, UTF8)).getAsJsonObject();
        }
    }

    private Token tokenByAccess(String access) {
        for (Token t : state.tokens) if (t.access.equals(access)) return t;
        return null;
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            route(ex, new Req(ex));
        } catch (Exception e) {
            e.printStackTrace();
            json(ex, 500, error(String.valueOf(e.getMessage())));
        } finally {
            ex.close();
        }
    }

    private void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        if (data.length > 0) ex.getResponseBody().write(data);
    }

    private void json(HttpExchange ex, int code, Object body) throws IOException {
        send(ex, code, "application/json; charset=utf-8", gson.toJson(body).getBytes(UTF8));
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static Map<String, Object> error(String message) {
        List<Object> errors = new ArrayList<>();
        errors.add(map("message", message));
        return map("errors", errors);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[16 * 1024];
        for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static String random() {
        byte[] b = new byte[24];
        RANDOM.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    static String formatDate(Date date) {
        SimpleDateFormat f = new SimpleDateFormat(DATE_FORMAT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(date);
    }

    static Date parseDate(String text) {
        if (text == null || text.trim().isEmpty()) return null;
        SimpleDateFormat f = new SimpleDateFormat(DATE_FORMAT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return f.parse(text.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    static class DateAdapter extends TypeAdapter<Date> {
        @Override
        public void write(JsonWriter out, Date value) throws IOException {
            if (value == null) out.nullValue();
            else out.value(formatDate(value));
        }

        @Override
        public Date read(JsonReader in) throws IOException {
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            return parseDate(in.nextString());
        }
    }

    private static String str(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static Map<String, byte[]> multipart(Req r) {
        Map<String, byte[]> parts = new HashMap<>();
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(r.contentType == null ? "" : r.contentType);
        if (!bm.find()) return parts;
        byte[] delimiter = ("\r\n--" + bm.group(1)).getBytes(UTF8);
        byte[] body = r.body;
        int pos = indexOf(body, ("--" + bm.group(1)).getBytes(UTF8), 0);
        while (pos >= 0) {
            int start = pos + delimiter.length - 2;
            if (start + 1 >= body.length || (body[start] == '-' && body[start + 1] == '-')) break;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(UTF8), start);
            int end = indexOf(body, delimiter, headerEnd + 4);
            if (headerEnd < 0 || end < 0) break;
            String headers = new String(body, start, headerEnd - start, UTF8);
            Matcher nm = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (nm.find()) {
                byte[] content = new byte[end - headerEnd - 4];
                System.arraycopy(body, headerEnd + 4, content, 0, content.length);
                parts.put(nm.group(1), content);
            }
            pos = end + 2;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---- routes ----

    private void route(HttpExchange ex, Req r) throws Exception {
        String p = r.path, m = r.method;
        Matcher mt;
        if (p.equals("oauth/token") && m.equals("POST")) {
            token(ex, r);
        } else if (p.equals("public/client/status")) {
            json(ex, 200, map("status", "UP"));
        } else if (p.equals("public/forgot-password") && m.equals("POST")) {
            forgotPassword(ex, r);
        } else if (p.equals("public/client/document-zip") && m.equals("GET")) {
            documentZip(ex, r);
        } else if ((mt = Pattern.compile("public/user/(\\d+)/thumb").matcher(p)).matches()) {
            File pic = new File(dataDir, "avatars/" + mt.group(1) + ".jpg");
            if (r.q("token") == null || tokenByAccess(r.q("token")) == null) json(ex, 401, error("Unauthorized"));
            else if (!pic.exists()) json(ex, 404, error("No picture"));
            else send(ex, 200, "image/jpeg", Files.readAllBytes(pic.toPath()));
        } else if (!p.startsWith("api/")) {
            json(ex, 404, error("Not found: " + p));
        } else if (r.token == null) {
            json(ex, 401, error("Unauthorized"));
        } else {
            api(ex, r, user(r.token.userId));
        }
    }

    private void api(HttpExchange ex, Req r, User u) throws Exception {
        String p = r.path, m = r.method;
        Matcher mt;
        if (p.equals("api/oauth/logout") && m.equals("POST")) {
            state.tokens.remove(r.token);
            save();
            json(ex, 200, "OK");
        } else if (p.equals("api/user-account") && m.equals("GET")) {
            json(ex, 200, userJson(u));
        } else if ((mt = Pattern.compile("api/(\\d+)/profile").matcher(p)).matches() && m.equals("PATCH")) {
            profile(ex, r, u, Long.parseLong(mt.group(1)));
        } else if (p.equals("api/change-password") && m.equals("PATCH")) {
            changePassword(ex, r, u);
        } else if (p.equals("api/users/autoComplete") && m.equals("GET")) {
            autoComplete(ex, r, u);
        } else if (p.equals("api/client/sync") && m.equals("GET")) {
            sync(ex, r, u);
        } else if (p.equals("api/client/document-save") && m.equals("POST")) {
            documentSave(ex, r, u);
        } else if (p.equals("api/client/get-my-documents") && m.equals("GET")) {
            searchDocuments(ex, r, u);
        } else if ((mt = Pattern.compile("api/document/current-document-status/(\\d+)").matcher(p)).matches() && m.equals("GET")) {
            documentStatus(ex, u, Long.parseLong(mt.group(1)));
        } else if ((mt = Pattern.compile("api/document-share/(\\d+)").matcher(p)).matches() && m.equals("GET")) {
            Doc d = doc(Long.parseLong(mt.group(1)));
            if (d == null || d.ownerId != u.id) {
                json(ex, 404, error("Document not found"));
                return;
            }
            json(ex, 200, shareList(d));
        } else if (p.equals("api/document-share") && m.equals("PUT")) {
            saveShares(ex, r, u);
        } else if ((mt = Pattern.compile("api/document-share/generate-public-link/(\\d+)").matcher(p)).matches() && m.equals("POST")) {
            publicLink(ex, u, Long.parseLong(mt.group(1)));
        } else if (p.equals("api/client/notification/register-device") && m.equals("POST")) {
            state.deviceTokens.put(u.id, r.q("fcmToken"));
            save();
            json(ex, 200, map());
        } else {
            json(ex, 404, error("Not found: " + p));
        }
    }

    // ---- accounts ----

    private void token(HttpExchange ex, Req r) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String expected = client.getProperty("client_id") + ":" + client.getProperty("client_secret");
        String given = null;
        if (auth != null && auth.regionMatches(true, 0, "Basic ", 0, 6)) {
            try {
                given = new String(Base64.getDecoder().decode(auth.substring(6).trim()), UTF8);
            } catch (IllegalArgumentException ignored) {
            }
        }
        if (!expected.equals(given)) {
            json(ex, 401, map("error", "invalid_client", "error_description", "Bad client credentials"));
            return;
        }
        User u = null;
        String deviceId = null;
        if ("password".equals(r.q("grant_type"))) {
            for (User c : users())
                if (c.userName.equalsIgnoreCase(String.valueOf(r.f("username"))) && c.password.equals(r.f("password"))) u = c;
            deviceId = r.f("device_id");
        } else if ("refresh_token".equals(r.q("grant_type"))) {
            for (Token t : state.tokens)
                if (t.refresh.equals(r.f("refresh_token"))) {
                    u = user(t.userId);
                    deviceId = t.deviceId;
                    state.tokens.remove(t);
                    break;
                }
        }
        if (u == null) {
            json(ex, 400, map("error", "invalid_grant", "error_description", "Bad credentials"));
            return;
        }
        Token t = new Token();
        t.access = random();
        t.refresh = random();
        t.userId = u.id;
        t.deviceId = deviceId;
        t.created = new Date();
        state.tokens.add(t);
        save();
        json(ex, 200, map("access_token", t.access, "refresh_token", t.refresh, "token_type", "bearer"));
    }

    private Map<String, Object> userJson(User u) {
        return map("id", u.id, "userName", u.userName, "firstName", u.firstName, "middleName", u.middleName,
                "lastName", u.lastName, "email", u.email, "language", u.language, "avatarId", u.avatarId, "authorityName", u.role);
    }

    private static String fullName(User u) {
        return u == null ? null : u.firstName + " " + u.lastName;
    }

    private void forgotPassword(HttpExchange ex, Req r) throws IOException {
        User u = userByEmail(String.valueOf(r.q("email")));
        ForgotRequest f = new ForgotRequest();
        f.email = r.q("email");
        f.credentialType = r.q("credentialType");
        f.userId = u == null ? 0 : u.id;
        f.date = new Date();
        state.forgotRequests.add(f);
        save();
        if (u == null) json(ex, 404, error("No account uses this e-mail address"));
        else json(ex, 200, map());
    }

    private void profile(HttpExchange ex, Req r, User u, long userId) throws IOException {
        if (userId != u.id) {
            json(ex, 403, error("You can only edit your own profile"));
            return;
        }
        Map<String, byte[]> parts = multipart(r);
        JsonObject j = parts.containsKey("user") ? new JsonParser().parse(new String(parts.get("user"), UTF8)).getAsJsonObject() : new JsonObject();
        User e = editableUser(u.id);
        if (str(j, "firstName") != null) e.firstName = str(j, "firstName");
        if (str(j, "middleName") != null) e.middleName = str(j, "middleName");
        if (str(j, "lastName") != null) e.lastName = str(j, "lastName");
        if (str(j, "email") != null) e.email = str(j, "email");
        if (str(j, "language") != null) e.language = str(j, "language");
        File pic = new File(dataDir, "avatars/" + u.id + ".jpg");
        if (parts.containsKey("file")) {
            pic.getParentFile().mkdirs();
            Files.write(pic.toPath(), parts.get("file"));
            e.avatarId = random();
        } else if ("true".equals(str(j, "isProfilePictureDeleted"))) {
            pic.delete();
            e.avatarId = "";
        }
        save();
        json(ex, 200, userJson(e));
    }

    private void changePassword(HttpExchange ex, Req r, User u) throws IOException {
        JsonObject j = r.json();
        String next = str(j, "newPassword");
        if (!u.password.equals(str(j, "currentPassword"))) {
            json(ex, 400, error("The current password is not correct"));
        } else if (next == null || next.isEmpty()) {
            json(ex, 400, error("A new password is required"));
        } else {
            editableUser(u.id).password = next;
            save();
            json(ex, 200, map());
        }
    }

    private void autoComplete(HttpExchange ex, Req r, User me) throws IOException {
        String q = String.valueOf(r.q("search")).toLowerCase();
        boolean excludeMe = !"false".equals(r.q("exclude_me"));
        List<Object> found = new ArrayList<>();
        for (User u : users()) {
            if (excludeMe && u.id == me.id) continue;
            String text = (u.userName + " " + u.email + " " + u.firstName + " " + u.lastName).toLowerCase();
            if (text.contains(q))
                found.add(map("id", u.id, "firstName", u.firstName, "middleName", u.middleName, "lastName", u.lastName, "email", u.email, "userName", u.userName));
        }
        json(ex, 200, found);
    }

    // ---- templates and documents ----

    private Map<String, Object> header(Doc d, long userId) {
        Tpl t = templates.get(d.templateId);
        Share s = privateShare(d.id, userId);
        boolean byMe = false;
        for (Share x : state.shares) if (x.documentId == d.id && d.ownerId == userId) byMe = true;
        String permission = d.ownerId == userId ? "MODIFY" : s != null ? s.permission : "READ_ONLY";
        return map("id", d.id, "uniqueId", d.uniqueId, "name", d.name, "templateId", d.templateId, "templateName", t == null ? "" : t.name,
                "updatedDate", d.updatedDate, "lastContentUpdatedDate", d.lastContentUpdatedDate != null ? d.lastContentUpdatedDate : d.createdDate,
                "createdDate", d.createdDate, "submittedDate", d.submittedDate, "isDeleted", false, "isInTrash", d.inTrash,
                "isSharedByMe", byMe, "isSharedWithMe", s != null, "isReceived", byMe, "isSubmitted", d.submitted,
                "isForApproval", "PENDING_APPROVAL".equals(d.status) && d.approverId == userId, "isValid", d.valid,
                "timeSpent", d.timeSpent, "status", d.status, "approvalFlowId", t == null ? 0 : t.approvalFlowId,
                "ownerId", d.ownerId, "sharePermission", permission);
    }

    private void sync(HttpExchange ex, Req r, User u) throws IOException {
        Date now = new Date();
        Date since = parseDate(r.q("syncDate"));
        if (since == null) since = new Date(0);
        List<Object> tpls = new ArrayList<>();
        for (Tpl t : templates.values())
            if (t.assignedTo.contains(u.id) && !t.updatedDate.before(since))
                tpls.add(map("id", t.id, "name", t.name, "updatedDate", t.updatedDate, "isDeleted", false, "approvalFlowId", t.approvalFlowId));
        List<Object> docs = new ArrayList<>();
        for (Doc d : state.documents)
            if (d.users.contains(u.id) && !d.updatedDate.before(since)) docs.add(header(d, u.id));
        List<Long> deleted = new ArrayList<>();
        for (Deleted x : state.deleted)
            if (x.users.contains(u.id) && !x.date.before(since)) deleted.add(x.id);
        json(ex, 200, map("templates", tpls, "documents", docs, "permanentlyDeletedDocuments", deleted, "syncDate", formatDate(now)));
    }

    private void documentZip(HttpExchange ex, Req r) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            if (r.q("template_id") != null) {
                Tpl t = templates.get(r.qLong("template_id", 0));
                if (t == null) {
                    json(ex, 404, error("Template not found"));
                    return;
                }
                addTemplate(zip, t, !"false".equals(r.q("include_pdf")));
            } else {
                Doc d = doc(r.qLong("document_id", 0));
                if (d == null) {
                    json(ex, 404, error("Document not found"));
                    return;
                }
                File dir = docDir(d.id);
                File data = new File(dir, "document_data.json");
                if (data.exists()) addFile(zip, "document_data.json", data);
                zip.putNextEntry(new ZipEntry("attachments/"));
                zip.closeEntry();
                File[] files = new File(dir, "attachments").listFiles(File::isFile);
                if (files != null) for (File f : files) addFile(zip, "attachments/" + f.getName(), f);
                if ("true".equals(r.q("include_template")) && templates.containsKey(d.templateId))
                    addTemplate(zip, templates.get(d.templateId), true);
            }
        }
        send(ex, 200, "application/zip", bytes.toByteArray());
    }

    private static void addTemplate(ZipOutputStream zip, Tpl t, boolean withPdf) throws IOException {
        addFile(zip, "document_format.json", new File(t.dir, "document_format.json"));
        File[] pdfs = t.dir.listFiles((dir, name) -> name.toLowerCase().endsWith(".pdf"));
        if (withPdf && pdfs != null && pdfs.length > 0) addFile(zip, pdfs[0].getName(), pdfs[0]);
        File[] sources = new File(t.dir, "dataSources").listFiles(File::isFile);
        if (sources != null) {
            zip.putNextEntry(new ZipEntry("dataSources/"));
            zip.closeEntry();
            for (File f : sources) addFile(zip, "dataSources/" + f.getName(), f);
        }
    }

    private static void addFile(ZipOutputStream zip, String name, File file) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        Files.copy(file.toPath(), zip);
        zip.closeEntry();
    }

    private void storeZip(long id, byte[] data) throws IOException {
        File dir = docDir(id);
        deleteRecursive(dir);
        dir.mkdirs();
        try (ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(data))) {
            for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                File f = new File(dir, e.getName().equals("form_contant.json") ? "document_data.json" : e.getName());
                if (!f.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) continue;
                if (e.isDirectory()) {
                    f.mkdirs();
                } else {
                    f.getParentFile().mkdirs();
                    Files.copy(zin, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    private static void deleteRecursive(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) deleteRecursive(c);
        f.delete();
    }

    private void documentSave(HttpExchange ex, Req r, User u) throws IOException {
        Map<String, byte[]> parts = multipart(r);
        if (!parts.containsKey("document")) {
            json(ex, 400, error("The document part is missing"));
            return;
        }
        JsonObject request = new JsonParser().parse(new String(parts.get("document"), UTF8)).getAsJsonObject();
        JsonObject jd = request.getAsJsonObject("document");
        Date now = new Date();
        long id = jd.has("id") ? jd.get("id").getAsLong() : 0;
        Doc d = id > 0 ? doc(id) : null;
        if (id <= 0) {
            for (Doc x : state.documents) if (x.uniqueId.equals(str(jd, "uniqueId")) && x.ownerId == u.id) d = x;
            if (d == null) {
                d = new Doc();
                d.id = state.nextId++;
                d.uniqueId = str(jd, "uniqueId");
                d.name = str(jd, "name");
                d.templateId = jd.get("templateId").getAsLong();
                d.ownerId = u.id;
                d.createdDate = parseDate(str(jd, "createdDate")) != null ? parseDate(str(jd, "createdDate")) : now;
                d.updatedDate = now;
                d.users.add(u.id);
                state.documents.add(d);
            }
        }
        JsonArray results = new JsonArray();
        for (JsonElement e : request.getAsJsonArray("operations")) {
            JsonObject op = e.getAsJsonObject();
            String type = str(op, "type");
            JsonObject other = op.has("otherData") && op.get("otherData").isJsonObject() ? op.getAsJsonObject("otherData") : new JsonObject();
            String failure = d == null ? "Document not found" : apply(d, u, String.valueOf(type), other, jd, parts.get("file"), now);
            results.add(gson.toJsonTree(map("operationId", op.get("operationId").getAsLong(), "type", type, "date", now,
                    "operationStatus", map("status", failure == null ? "SUCCESSFUL" : "FAILED", "response", failure == null ? "" : failure))));
        }
        save();
        Map<String, Object> document = d == null ? map("id", id) : map("id", d.id, "status", d.status, "lastContentUpdatedDate", d.lastContentUpdatedDate);
        json(ex, 200, map("document", document, "operations", results));
    }

    /** Applies one operation; answers null on success or the reason it was refused. */
    private String apply(Doc d, User u, String type, JsonObject other, JsonObject jd, byte[] zip, Date now) throws IOException {
        boolean owner = d.ownerId == u.id;
        Share s = privateShare(d.id, u.id);
        switch (type) {
            case "SAVE":
                if (!owner && (s == null || "READ_ONLY".equals(s.permission))) return "You may not edit this document";
                if (str(jd, "name") != null) d.name = str(jd, "name");
                if (jd.has("isValid")) d.valid = jd.get("isValid").getAsBoolean();
                if (jd.has("timeSpent")) d.timeSpent = jd.get("timeSpent").getAsLong();
                if (jd.has("jsonOtherData")) d.otherData = jd.get("jsonOtherData");
                if (zip != null) storeZip(d.id, zip);
                d.lastContentUpdatedDate = now;
                break;
            case "RENAME":
                if (!owner && (s == null || !"MODIFY".equals(s.permission))) return "You may not rename this document";
                String title = str(other, "title");
                if (title == null || title.trim().isEmpty()) return "A name is required";
                d.name = title;
                break;
            case "TRASH":
                if (owner) d.inTrash = true;
                else if (s != null) state.shares.remove(s);
                else return "You may not delete this document";
                break;
            case "RESTORE":
                if (!owner) return "Only the owner can restore this document";
                d.inTrash = false;
                break;
            case "DELETE":
                if (!owner) {
                    if (s == null) return "You may not delete this document";
                    state.shares.remove(s);
                    break;
                }
                Deleted x = new Deleted();
                x.id = d.id;
                x.date = now;
                x.users = new LinkedHashSet<>(d.users);
                state.deleted.add(x);
                state.documents.remove(d);
                state.shares.removeIf(sh -> sh.documentId == d.id);
                deleteRecursive(docDir(d.id));
                return null;
            case "SUBMIT":
                if (!owner) return "Only the owner can submit this document";
                if (!"NOT_SUBMITTED".equals(d.status) && !"REJECTED".equals(d.status)) return "The document is already submitted";
                Tpl t = templates.get(d.templateId);
                d.submitted = true;
                d.submittedDate = now;
                d.detail = str(other, "detail");
                d.previousStatus = "SUBMITTED";
                if (t != null && t.approvalFlowId > 0) {
                    d.status = "PENDING_APPROVAL";
                    d.approverId = t.approverId;
                    d.approverDate = now;
                    d.users.add(t.approverId);
                } else {
                    d.status = "SUBMITTED";
                }
                break;
            case "APPROVE":
            case "REJECT":
                if (!"PENDING_APPROVAL".equals(d.status) || d.approverId != u.id) return "This document is not waiting for your approval";
                d.previousStatus = d.status;
                d.status = type.equals("APPROVE") ? "APPROVED" : "REJECTED";
                d.submitted = type.equals("APPROVE");
                d.previousApproverId = u.id;
                d.previousApproverDate = now;
                d.approverId = 0;
                d.approverDate = null;
                d.detail = str(other, "detail");
                break;
            default:
                return "Unknown operation " + type;
        }
        d.updatedDate = now;
        return null;
    }

    private void searchDocuments(HttpExchange ex, Req r, User u) throws IOException {
        String q = r.q("search") == null ? "" : r.q("search").toLowerCase();
        long templateId = r.qLong("templateId", 0);
        int page = (int) r.qLong("page", 0), size = (int) r.qLong("size", 100);
        List<Doc> mine = new ArrayList<>(), found = new ArrayList<>();
        for (Doc d : state.documents)
            if (!d.inTrash && (d.ownerId == u.id || privateShare(d.id, u.id) != null)) {
                mine.add(d);
                if (d.name.toLowerCase().contains(q) && (templateId <= 0 || d.templateId == templateId)) found.add(d);
            }
        boolean asc = String.valueOf(r.q("sort")).endsWith(",asc");
        found.sort((a, b) -> asc ? a.updatedDate.compareTo(b.updatedDate) : b.updatedDate.compareTo(a.updatedDate));
        List<Object> data = new ArrayList<>();
        for (int i = page * size; i < Math.min(found.size(), (page + 1) * size); i++) data.add(header(found.get(i), u.id));
        json(ex, 200, map("meta", map("totalRecords", mine.size(), "totalFoundRecords", found.size(), "pageIndex", page, "pageSize", size),
                "data", data));
    }

    private void documentStatus(HttpExchange ex, User u, long id) throws IOException {
        Doc d = doc(id);
        if (d == null || !d.users.contains(u.id)) {
            json(ex, 404, error("Document not found"));
            return;
        }
        User owner = user(d.ownerId), approver = user(d.approverId), previous = user(d.previousApproverId);
        json(ex, 200, map("name", d.name, "status", d.status, "previousStatus", d.previousStatus, "approverType", "USER",
                "approverBy", fullName(approver), "approverEmail", approver == null ? null : approver.email,
                "approverById", approver == null ? null : approver.id, "approverDate", approver == null ? null : d.approverDate,
                "previousApproverBy", fullName(previous), "previousApproverEmail", previous == null ? null : previous.email,
                "previousApproverById", previous == null ? null : previous.id, "previousApproverDate", d.previousApproverDate,
                "ownerBy", fullName(owner), "ownerEmail", owner.email, "ownerById", owner.id, "detail", d.detail));
    }

    // ---- sharing ----

    private ShareList shareList(Doc d) {
        ShareList list = new ShareList();
        list.documentId = d.id;
        for (Share s : state.shares) if (s.documentId == d.id) list.shareDetails.add(s);
        return list;
    }

    private void saveShares(HttpExchange ex, Req r, User u) throws IOException {
        ShareList body = gson.fromJson(new String(r.body, UTF8), ShareList.class);
        Doc d = doc(body.documentId);
        if (d == null || d.ownerId != u.id) {
            json(ex, 404, error("Document not found"));
            return;
        }
        if (body.removedItems != null)
            for (Share s : body.removedItems) if (s != null) state.shares.removeIf(x -> x.id == s.id && x.documentId == d.id);
        if (body.shareDetails != null) for (Share s : body.shareDetails) {
            if (s == null) continue;
            String permission = s.permission == null ? "READ_ONLY" : s.permission;
            Share known = share(s.id);
            if (known != null && known.documentId == d.id) {
                known.permission = permission;
                continue;
            }
            if (!"PRIVATE_DOCUMENT".equals(s.shareType) || s.email == null || s.email.trim().isEmpty()) continue;
            boolean listed = false;
            for (Share x : state.shares) if (x.documentId == d.id && s.email.equalsIgnoreCase(x.email)) listed = true;
            User to = userByEmail(s.email.trim());
            if (listed || (to != null && to.id == u.id)) continue;
            Share n = new Share();
            n.id = state.nextId++;
            n.documentId = d.id;
            n.email = s.email.trim();
            n.shareType = "PRIVATE_DOCUMENT";
            n.permission = permission;
            n.systemUserId = to == null ? null : String.valueOf(to.id);
            state.shares.add(n);
            if (to != null) d.users.add(to.id);
        }
        d.updatedDate = new Date();
        save();
        json(ex, 200, shareList(d));
    }

    private void publicLink(HttpExchange ex, User u, long id) throws IOException {
        Doc d = doc(id);
        if (d == null || d.ownerId != u.id) {
            json(ex, 404, error("Document not found"));
            return;
        }
        for (Share s : state.shares)
            if (s.documentId == d.id && "PUBLIC_DOCUMENT".equals(s.shareType)) {
                json(ex, 200, s);
                return;
            }
        Share s = new Share();
        s.id = state.nextId++;
        s.documentId = d.id;
        s.shareType = "PUBLIC_DOCUMENT";
        s.permission = "READ_ONLY";
        s.url = getBaseUrl() + "public/document/link/" + random();
        state.shares.add(s);
        d.updatedDate = new Date();
        save();
        json(ex, 200, s);
    }
}
