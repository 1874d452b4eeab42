// Replacement server for the app's own backend (test and run side only, not part of the app): the REST
// API the app calls, on com.sun.net.httpserver, bound to 127.0.0.1, plus the live channel (Live.java)
// that the io.socket stand-in talks to. State written by the app (users, sessions, points, votes,
// uploads, chat, feedback, stats) lives in memory; documents come from the data folder.
//
// Data-folder rule: GET <path> (leading/trailing "/" and the query dropped) answers the file
// <data>/<path>, else <data>/<path>.json, else, for a <path> ending in ".gz", the gzip of
// <data>/<path without .gz>; a file <data>/<path>.403 makes <path> answer 403 with the text "403".
// In .json/.xml/.html/.txt files "${BASE}" is replaced by baseUrl(). The handlers in route() serve the
// paths that need per-user state or real work.
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalServer {
    static final String COOKIE = "express.sid";
    static final int MAX_RANKED = 100;

    final File data;
    final HttpServer http;
    final ExecutorService pool;
    final String base;
    final Live live = new Live(this);
    final Map<String, JSONObject> users = new LinkedHashMap<>();      // user id -> user data
    final Map<String, String> sessions = new HashMap<>();              // cookie value -> user id
    final Map<String, Integer> points = new HashMap<>();               // user id -> points
    final Map<String, JSONArray> friends = new HashMap<>();            // user id -> posted Facebook friends
    final Map<String, List<JSONObject>> histories = new HashMap<>();   // atcode -> entries, oldest first
    final Map<String, Map<String, Integer>> votes = new HashMap<>();   // poll id -> user id -> answer index
    final Map<String, Object> contexts = new HashMap<>();              // atcode -> last change_context
    final Map<String, JSONObject> uploads = new LinkedHashMap<>();     // media id -> media document
    final Map<String, byte[]> files = new HashMap<>();                 // media id -> uploaded bytes
    final Set<String> subscribed = new HashSet<>();                    // "<user id>|<pack id>", "*|<pack id>"
    /** What the app sent: feedback (user-msg), chat messages, and other socket events (stats...). */
    public final List<JSONObject> feedback = new ArrayList<>(), chats = new ArrayList<>(), events = new ArrayList<>();
    /** Every HTTP request, as "METHOD /path?query", oldest first (outside services not rebuilt here, e.g. Twitter, answer 404). */
    public final List<String> requests = java.util.Collections.synchronizedList(new ArrayList<>());
    private static int seq;   // ids stay unique across server runs in one process, as a database's would

    public static LocalServer start(File dataDir) throws IOException {
        return start(dataDir, 0);
    }

    /** port 0 = ephemeral. */
    public static LocalServer start(File dataDir, int port) throws IOException {
        return new LocalServer(dataDir, port);
    }

    private LocalServer(File dataDir, int port) throws IOException {
        data = dataDir;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "localserver");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
        base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public String baseUrl() {
        return base;
    }

    public void stop() {
        live.close();
        http.stop(0);
        pool.shutdownNow();
    }

    /** Operator call: sends a live event to every client of the default atcode (see the 3-arg form). */
    public void broadcast(String event, String jsonArgs) {
        broadcast(defaultAtcode(), event, jsonArgs);
    }

    /**
     * Sends event with one argument (jsonArgs: an object or array text; null or "" = no argument) to the
     * atcode's clients, or only to those in the channel named by args.history.room. History events are
     * kept in the atcode's history (with a historyId given if absent), as the real server does.
     */
    public synchronized void broadcast(String atcode, String event, String jsonArgs) {
        try {
            live.broadcast(atcode, event, jsonArgs == null || jsonArgs.isEmpty() ? null
                    : new org.json.JSONTokener(jsonArgs).nextValue());
        } catch (JSONException e) {
            throw new IllegalArgumentException(jsonArgs, e);
        }
    }

    /** Tests only: subscribes a user (null = every user) to a premium pack. */
    public synchronized void subscribe(String userId, String packId) {
        subscribed.add((userId == null ? "*" : userId) + "|" + packId);
    }

    /** Tests only: points won by a user (as the games award them). */
    public synchronized void addPoints(String userId, int n) {
        points.put(userId, points.getOrDefault(userId, 0) + n);
    }

    /** Tests only: the answers recorded for a poll (user id -> answer index). */
    public synchronized Map<String, Integer> votes(String pollId) {
        return new HashMap<>(live.votes(pollId));
    }

    /** Ids of the registered users, oldest first. */
    public synchronized List<String> userIds() {
        return new ArrayList<>(users.keySet());
    }

    public synchronized JSONObject user(String userId) {
        return users.get(userId);
    }

    String defaultAtcode() {
        String[] names = new File(data, "atcode").list((d, n) -> n.endsWith(".json"));
        Arrays.sort(names);
        return names[0].substring(0, names[0].length() - 5);
    }

    static synchronized int next() {
        return ++seq;
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            requests.add(ex.getRequestMethod() + " " + ex.getRequestURI());
            String path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
            if (path.matches("(.*/)?iamat/[^/]+")) {
                live.handle(ex, path.substring(path.lastIndexOf('/') + 1));
            } else {
                synchronized (this) {
                    route(ex, path, path.split("/"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                reply(ex, 500, e.toString());
            } catch (IOException sent) {
                // headers already sent
            }
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String path, String[] s) throws Exception {
        boolean post = ex.getRequestMethod().equals("POST");
        Map<String, String> q = decode(ex.getRequestURI().getRawQuery());
        String a = s.length > 1 ? s[1] : "";
        if (new File(data, path + ".403").exists()) {
            reply(ex, 403, "403");
        } else if (s[0].equals("metadata")) {
            JSONObject doc = json(path);
            if (doc == null) {
                reply(ex, 404, "{}");
                return;
            }
            JSONArray atcodes = doc.getJSONArray("atcodes");
            for (int i = 0; i < atcodes.length(); i++) {
                JSONObject at = atcodes.getJSONObject(i);
                if (contexts.containsKey(at.getString("atcode"))) {
                    at.put("context", contexts.get(at.getString("atcode")));
                }
            }
            reply(ex, 200, doc.put("user", new JSONObject().put("data", user(ex, true))));
        } else if (path.equals("user/new")) {
            JSONObject u = user(ex, true);
            register(u, new JSONObject(body(ex)));
            reply(ex, 200, new JSONObject().put("data", u));
        } else if (path.equals("device/logout")) {
            sessions.remove(sid(ex));
            reply(ex, 200, "{}");
        } else if (s[0].equals("user") && s.length > 2 && s[1].equals("points")) {
            reply(ex, 200, points(user(ex, true).getString("id")));
        } else if (s[0].equals("user") && s.length > 2 && s[1].equals("teams") && post) {
            JSONObject u = user(ex, true);
            JSONArray teams = new JSONArray();
            for (Map.Entry<String, String> e : form(ex).entrySet()) {
                if (e.getValue().equals("true")) {
                    teams.put(e.getKey());
                }
            }
            reply(ex, 200, new JSONObject().put("data", u.put("teams", teams)));
        } else if (s[0].equals("user") && s.length > 2 && s[1].equals("friends")) {
            String id = user(ex, true).getString("id");
            if (post) {
                friends.put(id, new JSONArray(form(ex).get("facebook")));
            }
            reply(ex, 200, new JSONObject().put("friends", friends.containsKey(id) ? friends.get(id) : new JSONArray()));
        } else if (s[0].equals("atcode") && s.length == 2) {
            JSONObject doc = json(path);
            JSONArray teams = doc == null ? null : doc.optJSONArray("teams");
            for (int i = 0; teams != null && i < teams.length(); i++) {
                teams.getJSONObject(i).put("amount", fans(teams.getJSONObject(i).optString("_id")));
            }
            reply(ex, doc == null ? 404 : 200, doc == null ? "{}" : doc);
        } else if (s[0].equals("atcode") && s.length == 3 && s[2].equals("extraUserData")) {
            JSONObject u = user(ex, true);
            reply(ex, 200, new JSONObject().put("data", u.put("email", form(ex).get("email"))));
        } else if (s[0].equals("atcode") && s.length >= 4 && s[2].equals("media")) {
            String[] ids = s[3].split(",");
            JSONArray list = new JSONArray();
            for (String id : ids) {
                if (media(a, id) != null) {
                    list.put(media(a, id));
                }
            }
            Object doc = ids.length == 1 ? media(a, ids[0]) : list;
            reply(ex, doc == null ? 404 : 200, doc == null ? "{}" : doc);
        } else if (s[0].equals("atcode") && s.length == 3 && s[2].equals("medias")) {
            reply(ex, 200, medias(a, q.get("type"), q.containsKey("tags") ? q.get("tags") : q.get("tag")));
        } else if (s[0].equals("atcode") && s.length > 3 && s[2].equals("history")) {
            int t = Arrays.asList(s).indexOf("till");
            String room = String.join("/", Arrays.copyOfRange(s, 3, t)).replaceFirst("^room(/|$)", "");
            long till = s[t + 1].equals("now") ? Long.MAX_VALUE : Long.parseLong(s[t + 1]);
            int max = s.length > t + 2 ? Integer.parseInt(s[t + 2]) : 20;
            reply(ex, 200, history(a, room.isEmpty() ? null : room, till, max, q.get("type"), q.get("tag")));
        } else if (s[0].equals("atcodes") && s.length == 5 && s[2].equals("channels") && s[4].equals("history")) {
            int max = q.containsKey("max") ? Integer.parseInt(q.get("max")) : 20;
            reply(ex, 200, history(a, s[3], Long.MAX_VALUE, max, q.get("type"), q.get("tag")));
        } else if (s[0].equals("atcode") && s.length == 3 && s[2].equals("user-msg") && post) {
            Map<String, String> f = form(ex);
            feedback.add(new JSONObject().put("user", user(ex, true).getString("id")).put("atcode", a)
                    .put("question", f.get("question")).put("msg", f.get("msg")).put("time", System.currentTimeMillis()));
            reply(ex, 200, "{}");
        } else if (s[0].equals("atcode") && s.length == 3 && s[2].equals("upload") && post) {
            Map<String, String> f = form(ex);
            JSONArray tags = f.get("tags") == null ? new JSONArray() : new JSONArray(f.get("tags"));
            reply(ex, 200, upload(user(ex, true), f.get("file"), tags, f.get("title"), f.get("text")));
        } else if (s[0].equals("atcodes") && s.length == 4 && s[2].equals("photoAction") && post) {
            JSONObject u = user(ex, true);
            JSONObject m = upload(u, form(ex).get("file"), new JSONArray().put("photo_action_" + s[3]), null, null);
            photoAction(a, s[3], new JSONObject().put("base", m.get("base"))
                    .put("userData", new JSONObject().put("name", u.optString("name")).put("photo_url", u.optString("photo_url"))));
            reply(ex, 200, m);
        } else if (s[0].equals("atcodes") && s.length >= 3 && s[2].equals("subscriptions")) {
            subscriptions(ex, path, s, user(ex, true).getString("id"));
        } else if (s[0].equals("atcodes") && s.length == 4 && s[2].equals("ranking")) {
            reply(ex, 200, ranking(user(ex, true).getString("id"), s[3].equals("friends")));
        } else if (s[0].equals("atcode") && path.endsWith("/chat/messages")) {
            String id = user(ex, true).getString("id");
            JSONArray mine = new JSONArray();
            for (JSONObject m : chats) {
                if (m.optString("from").equals(id) || m.optString("to").equals(id)) {
                    mine.put(m);
                }
            }
            reply(ex, 200, mine);
        } else if (s[0].equals("atcode") && s.length == 3 && s[2].equals("attendees")) {
            JSONArray list = new JSONArray();
            for (JSONObject u : users.values()) {
                list.put(new JSONObject().put("_id", u.getString("id")).put("data", new JSONObject(u.toString())
                        .put("photo_url", u.optString("photo_url", base + "static/avatar.original.png"))));
            }
            reply(ex, 200, list);
        } else if (s[0].equals("uploads") && s.length == 2 && files.containsKey(s[1].split("\\.")[0])) {
            reply(ex, 200, files.get(s[1].split("\\.")[0]));
        } else if (s[0].equals("youtube") && s.length == 3) {
            reply(ex, 200, youtube(s[2], q, (JSONArray) jsonValue("youtube/videos")));
        } else if (path.equals("cocineros/mobile.php")) {
            reply(ex, 200, recetas(q, json("cocineros/recetas")));
        } else {
            byte[] b = file(path);
            reply(ex, b == null ? 404 : 200, b == null ? "{}" : b);
        }
    }

    void reply(HttpExchange ex, int code, Object body) throws IOException {
        byte[] b = body instanceof byte[] ? (byte[]) body : body.toString().getBytes(StandardCharsets.UTF_8);
        String path = ex.getRequestURI().getPath();
        String ext = path.substring(path.lastIndexOf('.') + 1);
        Map<String, String> types = new HashMap<>();
        types.put("xml", "text/xml; charset=utf-8");
        types.put("html", "text/html; charset=utf-8");
        types.put("png", "image/png");
        types.put("jpg", "image/jpeg");
        types.put("gz", "application/gzip");
        ex.getResponseHeaders().set("Content-Type", types.containsKey(ext) ? types.get(ext) : "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        OutputStream os = ex.getResponseBody();
        os.write(b);
        os.close();
    }

    static String body(HttpExchange ex) throws IOException {
        return new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /** Form fields of a urlencoded or JSON body (JSON values as their text). */
    static Map<String, String> form(HttpExchange ex) throws IOException, JSONException {
        String b = body(ex);
        if (!b.trim().startsWith("{")) {
            return decode(b);
        }
        JSONObject o = new JSONObject(b);
        Map<String, String> m = new LinkedHashMap<>();
        for (java.util.Iterator<String> it = o.keys(); it.hasNext(); ) {
            String k = it.next();
            m.put(k, o.get(k).toString());
        }
        return m;
    }

    static Map<String, String> decode(String raw) throws IOException {
        Map<String, String> m = new LinkedHashMap<>();
        for (String p : raw == null || raw.isEmpty() ? new String[0] : raw.split("&")) {
            int i = p.indexOf('=');
            m.put(URLDecoder.decode(i < 0 ? p : p.substring(0, i), "UTF-8"), i < 0 ? "" : URLDecoder.decode(p.substring(i + 1), "UTF-8"));
        }
        return m;
    }

    // ---- data folder ----

    byte[] file(String path) throws IOException {
        for (String name : new String[]{path, path + ".json"}) {
            File f = new File(data, name);
            if (f.isFile()) {
                byte[] b = readAll(new FileInputStream(f));
                return name.matches(".*\\.(json|xml|html|txt)") ? new String(b, StandardCharsets.UTF_8)
                        .replace("${BASE}", base).getBytes(StandardCharsets.UTF_8) : b;
            }
        }
        byte[] plain = path.endsWith(".gz") ? file(path.substring(0, path.length() - 3)) : null;
        if (plain == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gz = new GZIPOutputStream(out);
        gz.write(plain);
        gz.close();
        return out.toByteArray();
    }

    Object jsonValue(String path) throws IOException, JSONException {
        byte[] b = file(path);
        return b == null ? null : new org.json.JSONTokener(new String(b, StandardCharsets.UTF_8)).nextValue();
    }

    JSONObject json(String path) throws IOException, JSONException {
        return (JSONObject) jsonValue(path);
    }

    // ---- users ----

    String sid(HttpExchange ex) {
        String c = ex.getRequestHeaders().getFirst("Cookie");
        for (String p : c == null ? new String[0] : c.split(";")) {
            if (p.trim().startsWith(COOKIE + "=")) {
                return p.trim().substring(COOKIE.length() + 1);
            }
        }
        return c != null && !c.contains("=") ? c.trim() : null;
    }

    /** The session's user; with create, a new anonymous user and session (Set-Cookie) when there is none. */
    JSONObject user(HttpExchange ex, boolean create) throws JSONException {
        String id = sessions.get(String.valueOf(sid(ex)));
        if (id != null || !create) {
            return id == null ? null : users.get(id);
        }
        String sid = UUID.randomUUID().toString();
        id = "u" + next();
        JSONObject u = new JSONObject().put("id", id).put("anonymous", true).put("teams", new JSONArray());
        users.put(id, u);
        sessions.put(sid, id);
        ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + sid + "; Path=/");
        return u;
    }

    /** user/new: one social profile (facebook, twitter, linkedin or google) makes the user known. */
    static void register(JSONObject u, JSONObject body) throws JSONException {
        if (body.has("deviceid")) {
            u.put("deviceid", body.get("deviceid"));
        }
        for (String net : new String[]{"facebook", "twitter", "linkedin", "google"}) {
            JSONObject d = body.optJSONObject(net);
            if (d == null) {
                continue;
            }
            u.put("anonymous", false).put(net + "Id", d.optString("id", d.optString("id_str")));
            String name = d.has("first-name") ? d.optString("first-name") + " " + d.optString("last-name") : d.optString("name", d.optString("displayName"));
            u.put("name", name);
            if (d.has("email")) {
                u.put("email", d.getString("email"));
            }
            if (d.has("screen_name")) {
                u.put("twitter", d.getString("screen_name"));
            }
            String photo = d.optString("profile_image_url", d.optString("picture-url"));
            if (!photo.isEmpty()) {
                u.put("photo_url", photo);
            }
            for (String k : new String[]{"company", "position", "description"}) {
                if (d.has(k)) {
                    u.put(k.equals("description") ? "bio" : k, d.get(k).toString());
                }
            }
        }
    }

    int fans(String teamId) {
        int n = 0;
        for (JSONObject u : users.values()) {
            n += u.optJSONArray("teams") != null && u.optJSONArray("teams").toString().contains("\"" + teamId + "\"") ? 1 : 0;
        }
        return n;
    }

    /** Known (not anonymous) users with points, best first. */
    List<String> ranked() {
        List<String> r = new ArrayList<>();
        for (JSONObject u : users.values()) {
            if (!u.optBoolean("anonymous") && points.getOrDefault(u.optString("id"), 0) > 0) {
                r.add(u.optString("id"));
            }
        }
        r.sort((x, y) -> points.get(y) - points.get(x));
        return r;
    }

    String position(String id) {
        int i = ranked().indexOf(id);
        return i >= 0 && i < MAX_RANKED ? "" + (i + 1) : "-1";
    }

    JSONObject points(String id) throws JSONException {
        String p = "" + points.getOrDefault(id, 0);
        return new JSONObject().put("points", p).put("max", MAX_RANKED)
                .put("me", new JSONObject().put("points", p).put("position", position(id)));
    }

    JSONObject rankingEntry(String id) throws JSONException {
        JSONObject u = users.get(id);
        JSONObject d = new JSONObject().put("name", u.optString("name", "Anonimo"))
                .put("photo_url", u.optString("photo_url", base + "static/avatar.original.png"))
                .put("teams", u.optJSONArray("teams")).put("anonymous", u.optBoolean("anonymous"));
        return new JSONObject().put("data", d).put("points", "" + points.getOrDefault(id, 0)).put("position", position(id));
    }

    JSONObject ranking(String me, boolean social) throws JSONException {
        JSONArray list = new JSONArray();
        String fb = friends.containsKey(me) ? friends.get(me).toString() : "";
        for (String id : social ? new ArrayList<>(users.keySet()) : ranked()) {
            String fbId = users.get(id).optString("facebookId");
            if (!social ? list.length() < MAX_RANKED : id.equals(me) || !fbId.isEmpty() && fb.contains("\"" + fbId + "\"")) {
                list.put(rankingEntry(id));
            }
        }
        JSONObject r = new JSONObject().put("ranking", list);
        return social ? r : r.put("me", rankingEntry(me));
    }

    // ---- packs ----

    boolean isSubscribed(String user, String pack) {
        return subscribed.contains(user + "|" + pack) || subscribed.contains("*|" + pack);
    }

    void subscriptions(HttpExchange ex, String path, String[] s, String user) throws Exception {
        if (s.length == 6 && s[4].equals("item")) {
            JSONObject item = json(path);
            boolean ok = isSubscribed(user, s[3]) && item != null;
            reply(ex, ok ? 200 : 403, ok ? item : new JSONObject().put("error", "not subscribed"));
            return;
        }
        JSONObject doc = json("atcodes/" + s[1] + "/subscriptions");
        JSONArray packs = doc.getJSONArray("packs");
        for (int i = 0; i < packs.length(); i++) {
            JSONObject p = packs.getJSONObject(i);
            p.put("state", isSubscribed(user, p.getString("_id")) ? "subscribed" : "unsubscribed");
        }
        reply(ex, 200, doc);
    }

    // ---- media ----

    JSONObject media(String atcode, String id) throws IOException, JSONException {
        return uploads.containsKey(id) ? uploads.get(id) : json("atcode/" + atcode + "/media/" + id);
    }

    /** Stored and uploaded media (newest uploads first) of a type and/or with any of the tags. */
    JSONArray medias(String atcode, String type, String tags) throws IOException, JSONException {
        List<JSONObject> all = new ArrayList<>(uploads.values());
        java.util.Collections.reverse(all);
        String[] names = new File(data, "atcode/" + atcode + "/media").list();
        Arrays.sort(names == null ? new String[0] : names);
        for (String n : names == null ? new String[0] : names) {
            all.add(json("atcode/" + atcode + "/media/" + n));
        }
        JSONArray out = new JSONArray();
        for (JSONObject m : all) {
            boolean tagged = tags == null;
            for (String t : tags == null ? new String[0] : tags.split(",")) {
                tagged |= m.optJSONArray("tags") != null && m.getJSONArray("tags").toString().toLowerCase().contains("\"" + t.toLowerCase() + "\"");
            }
            if (tagged && (type == null || type.equals(m.optString("type")))) {
                out.put(new JSONObject(m.toString()).put("id", m.getString("_id")));
            }
        }
        return out;
    }

    /** Stores a "data:<mime>;base64,<...>" upload as an image media, served under uploads/. */
    JSONObject upload(JSONObject u, String dataUri, JSONArray tags, String title, String text) throws JSONException {
        String id = "up" + next();
        String ext = dataUri.startsWith("data:image/png") ? "png" : "jpg";
        files.put(id, Base64.getMimeDecoder().decode(dataUri.substring(dataUri.indexOf(',') + 1)));
        JSONObject m = new JSONObject().put("_id", id).put("type", "image").put("tags", tags)
                .put("title", title).put("caption", text).put("timestamp", System.currentTimeMillis()).put("preload", false)
                .put("user", u.getString("id"))
                .put("base", new JSONObject().put("basePath", base + "uploads/").put("filename", id).put("ext", ext)
                        .put("formats", new JSONArray().put("original")))
                .put("data", new JSONObject().put("src", base + "uploads/" + id + ".original." + ext));
        uploads.put(id, m);
        return m;
    }

    /** A photo for a photo action: joins the stored sh_photo_action items and goes live as an update. */
    void photoAction(String atcode, String actionId, JSONObject item) throws Exception {
        for (JSONObject e : history(atcode)) {
            JSONObject d = e.getJSONObject("data");
            if (e.getString("event").equals("sh_photo_action") && d.optString("actionId").equals(actionId)) {
                JSONArray media = new JSONArray().put(item);
                for (int i = 0; d.optJSONArray("media") != null && i < d.getJSONArray("media").length(); i++) {
                    media.put(d.getJSONArray("media").get(i));
                }
                d.put("media", media);
            }
        }
        live.broadcast(atcode, "sh_photo_action_update", new JSONObject().put("_id", actionId).put("media", new JSONArray().put(item)));
    }

    // ---- history ----

    List<JSONObject> history(String atcode) throws IOException, JSONException {
        if (!histories.containsKey(atcode)) {
            List<JSONObject> h = new ArrayList<>();
            JSONObject doc = json("atcode/" + atcode + "/history");
            for (int i = 0; doc != null && i < doc.getJSONArray("history").length(); i++) {
                h.add(doc.getJSONArray("history").getJSONObject(i));
            }
            histories.put(atcode, h);
        }
        return histories.get(atcode);
    }

    /** Keeps an entry, replacing the one with the same id. */
    void store(String atcode, JSONObject entry) throws Exception {
        List<JSONObject> h = history(atcode);
        for (int i = 0; i < h.size(); i++) {
            if (h.get(i).getString("id").equals(entry.getString("id"))) {
                h.set(i, entry);
                return;
            }
        }
        h.add(entry);
    }

    /**
     * {history: [...]} oldest first: the last max entries of room (null = entries with no room; a channel id
     * also matches "_channel_<id>_clients") up to till, of the given events and with any of the tags.
     */
    JSONObject history(String atcode, String room, long till, int max, String types, String tags) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject e : history(atcode)) {
            String r = e.optString("room");
            boolean inRoom = room == null ? r.isEmpty() : r.equals(room) || r.equals("_channel_" + room + "_clients");
            boolean tagged = tags == null;
            for (String t : tags == null ? new String[0] : tags.split(",")) {
                JSONObject d = e.getJSONObject("data");
                tagged |= ("" + e.optJSONArray("tags") + d.optJSONArray("tags")).contains("\"" + t + "\"") || d.optString("type").equals(t);
            }
            if (inRoom && tagged && e.optLong("time") <= till && (types == null || Arrays.asList(types.split(",")).contains(e.optString("event")))) {
                out.add(e);
            }
        }
        out.sort((x, y) -> Long.compare(x.optLong("time"), y.optLong("time")));
        return new JSONObject().put("history", new JSONArray(out.subList(Math.max(0, out.size() - max), out.size())));
    }

    // ---- Recipes server (RECETAS_URL, a recipes menu entry's parameters.url) over <data>/cocineros/recetas.json:
    // {"<menu>": [rows]}; ?menu=M lists menu M, narrowed by &seccion=S, &id=I or &search=T (in titulo) ----

    static JSONArray recetas(Map<String, String> q, JSONObject doc) throws JSONException {
        JSONArray rows = doc.optJSONArray(q.getOrDefault("menu", "")), out = new JSONArray();
        for (int i = 0; rows != null && i < rows.length(); i++) {
            JSONObject r = rows.getJSONObject(i);
            if ((!q.containsKey("seccion") || q.get("seccion").equals(r.optString("seccion")))
                    && (!q.containsKey("id") || q.get("id").equals(r.optString("id")))
                    && (!q.containsKey("search") || r.optString("titulo").toLowerCase().contains(q.get("search").toLowerCase()))) {
                out.put(r);
            }
        }
        return out;
    }

    // ---- YouTube Data API v3 shape over <data>/youtube/videos.json: [{id, playlists: [s], snippet}] ----

    static JSONObject youtube(String kind, Map<String, String> q, JSONArray videos) throws JSONException {
        List<JSONObject> hits = new ArrayList<>();
        for (int i = 0; i < videos.length(); i++) {
            JSONObject v = videos.getJSONObject(i), sn = v.getJSONObject("snippet");
            String text = (sn.optString("title") + " " + sn.optString("description")).toLowerCase();
            // For search, only video entries come back, matched by a case-insensitive substring of
            // title plus description and kept in file order; YouTube's own search ranks by
            // relevance and also returns channels and playlists unless the type parameter limits
            // it.
            if (kind.equals("videos") ? Arrays.asList(q.getOrDefault("id", "").split(",")).contains(v.getString("id"))
                    : kind.equals("playlistItems") ? v.optJSONArray("playlists") != null
                    && v.getJSONArray("playlists").toString().contains("\"" + q.get("playlistId") + "\"")
                    : (!q.containsKey("q") || text.contains(q.get("q").toLowerCase()))
                    && (!q.containsKey("channelId") || q.get("channelId").equals(sn.optString("channelId")))) {
                hits.add(v);
            }
        }
        // The page token here is a decimal offset into the hits, parsed as an int, so an opaque
        // token in YouTube's own format, which is not a number, makes this throw and the request
        // answer 500.
        int from = Integer.parseInt(q.getOrDefault("pageToken", "0"));
        // maxResults defaults to 10 here and has no upper bound, while YouTube defaults to 5 and
        // accepts at most 50 for search and playlist items; videos by id ignore it here and get
        // every match on one page.
        int per = kind.equals("videos") ? hits.size() : Integer.parseInt(q.getOrDefault("maxResults", "10"));
        JSONArray items = new JSONArray();
        for (JSONObject v : hits.subList(Math.min(from, hits.size()), Math.min(from + per, hits.size()))) {
            JSONObject sn = new JSONObject(v.getJSONObject("snippet").toString());
            String id = v.getString("id");
            JSONObject ref = new JSONObject().put("kind", "youtube#video").put("videoId", id);
            items.put(kind.equals("videos") ? new JSONObject().put("kind", "youtube#video").put("id", id).put("snippet", sn)
                    : kind.equals("playlistItems") ? new JSONObject().put("kind", "youtube#playlistItem").put("id", "pi_" + id)
                    .put("snippet", sn.put("resourceId", ref).put("playlistId", q.get("playlistId")))
                    : new JSONObject().put("kind", "youtube#searchResult").put("id", ref).put("snippet", sn));
        }
        // Unlike YouTube's responses, neither this list nor its items carry an etag.
        JSONObject r = new JSONObject().put("kind", "youtube#" + kind + "ListResponse").put("items", items)
                .put("pageInfo", new JSONObject().put("totalResults", hits.size()).put("resultsPerPage", per));
        return from + per < hits.size() ? r.put("nextPageToken", "" + (from + per)) : r;
    }
}
