// Live channel of the replacement server (test and run side only): the server end of the io.socket
// stand-in's transport (stubs/java/io/socket/SocketIO.java). GET .../iamat/<atcode> opens a client of that
// atcode's namespace (user from the Cookie) and streams one JSON line per event {"name", "args": [..]},
// the first line being {"sid"}, an empty line every 15 s; POST .../iamat/<atcode>?sid=<sid> carries one
// event from the client. It answers what the app emits and sends the operator's events.
package localserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Live {
    /** Events kept as history items (Utilities.isHistoryEvent, less sh_photo_action_update, which is a merge). */
    static final List<String> HISTORY_EVENTS = Arrays.asList("sh_img", "sh_html", "sh_featured_item", "poll_ended",
            "sh_tweet_action", "sh_poll", "sh_poll2", "poll_answered_response", "poll_answered_response2",
            "poll_final_response2", "sh_ranking", "sh_winners", "sh_media", "sh_card_player", "sh_card_substitution",
            "sh_card_fans", "sh_card_team", "sh_card", "sh_card_match", "poll_sh_results", "sh_text_command",
            "sh_photo_action", "sh_post");
    static final String CLOSE = new String("close");

    final LocalServer srv;
    final List<Client> clients = new CopyOnWriteArrayList<>();

    static class Client {
        final String sid = UUID.randomUUID().toString();
        String atcode, user;
        final Set<String> rooms = new HashSet<>();
        final BlockingQueue<String> out = new LinkedBlockingQueue<>();
    }

    Live(LocalServer srv) {
        this.srv = srv;
    }

    void close() {
        for (Client c : clients) {
            c.out.add(CLOSE);
        }
    }

    void handle(HttpExchange ex, String atcode) throws Exception {
        if (ex.getRequestMethod().equals("POST")) {
            String sid = LocalServer.decode(ex.getRequestURI().getRawQuery()).get("sid");
            JSONObject packet = new JSONObject(LocalServer.body(ex));
            Client from = null;
            for (Client c : clients) {
                from = c.sid.equals(sid) ? c : from;
            }
            synchronized (srv) {
                if (from != null) {
                    on(from, packet.getString("name"), packet.optJSONArray("args"));
                }
                srv.reply(ex, from == null ? 404 : 200, "{}");
            }
            return;
        }
        Client c = new Client();
        c.atcode = atcode;
        synchronized (srv) {
            JSONObject u = srv.user(ex, false);
            c.user = u == null ? "guest-" + c.sid : u.getString("id");
        }
        ex.getResponseHeaders().set("Content-Type", "application/x-ndjson");
        ex.sendResponseHeaders(200, 0);
        OutputStream os = ex.getResponseBody();
        clients.add(c);
        try {
            for (String line = new JSONObject().put("sid", c.sid).toString(); line != CLOSE; ) {
                os.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                os.flush();
                line = c.out.poll(15, TimeUnit.SECONDS);
                line = line == null ? "" : line;
            }
        } catch (Exception e) {
            // client gone or server stopping
        } finally {
            clients.remove(c);
        }
    }

    static void send(Client c, String event, Object arg) throws JSONException {
        JSONArray args = arg == null ? new JSONArray() : new JSONArray().put(arg);
        c.out.add(new JSONObject().put("name", event).put("args", args).toString());
    }

    /** One event from a client. */
    void on(Client c, String name, JSONArray args) throws Exception {
        JSONObject a = args == null || args.optJSONObject(0) == null ? new JSONObject() : args.getJSONObject(0);
        if (name.equals("sync_time")) {
            send(c, "sync_time_response", System.currentTimeMillis());
        } else if (name.equals("channel_join")) {
            if (a.optBoolean("leaveOthers")) {
                c.rooms.clear();
            }
            c.rooms.add(a.optString("id"));
            c.rooms.add("_channel_" + a.optString("id") + "_clients");
        } else if (name.equals("channel_leave_all")) {
            c.rooms.clear();
        } else if (name.equals("chat_message")) {
            JSONObject m = new JSONObject().put("from", c.user).put("to", a.optString("to"))
                    .put("message", a.optString("message")).put("time", System.currentTimeMillis());
            if (a.has("_localId")) {
                m.put("_localId", a.get("_localId"));
            }
            srv.chats.add(m);
            for (Client o : clients) {   // to the addressee, and back to the sender's clients as the ack of its pending row
                if (o.atcode.equals(c.atcode) && (o.user.equals(m.getString("to")) || o.user.equals(c.user))) {
                    send(o, "chat_message", m);
                }
            }
        } else if ((name.equals("poll_answered") || name.equals("poll_answered2")) && a.optJSONArray("result") == null) {
            // (a multiple-choice answer, result: [indexes], is kept in events below)
            Map<String, Integer> v = votes(a.optString("id"));
            int answer = Integer.parseInt(a.optString("result", "-1"));
            if (answer >= 0 && !v.containsKey(c.user)) {
                v.put(c.user, answer);
            }
            JSONObject poll = poll(c.atcode, a.optString("id"));
            if (name.equals("poll_answered2") && poll != null) {
                JSONObject d = new JSONObject(poll.getJSONObject("data").toString()).put("historyId", poll.getString("id"));
                send(c, "poll_answered_response2", results(d, c.user));
            }
        } else {
            srv.events.add(new JSONObject().put("event", name).put("user", c.user).put("args", a));
        }
    }

    Map<String, Integer> votes(String pollId) {
        if (!srv.votes.containsKey(pollId)) {
            srv.votes.put(pollId, new HashMap<String, Integer>());
        }
        return srv.votes.get(pollId);
    }

    /** The history entry (sh_poll, sh_poll2 or a later outcome on its page) of this poll id. */
    JSONObject poll(String atcode, String pollId) throws Exception {
        JSONObject found = null;
        for (JSONObject e : srv.history(atcode)) {
            if (e.getString("event").contains("poll") && e.getJSONObject("data").optString("id").equals(pollId)) {
                found = e;
            }
        }
        return found;
    }

    /** poll2 answers with the vote percentages so far and the user's own answer selected. */
    JSONObject results(JSONObject poll, String user) throws JSONException {
        Map<String, Integer> v = votes(poll.optString("id"));
        JSONArray answers = poll.getJSONArray("answers");
        int[] n = new int[answers.length()];
        for (int i : v.values()) {
            n[i < n.length ? i : 0] += i < n.length ? 1 : 0;
        }
        for (int i = 0; i < n.length; i++) {
            JSONObject ans = answers.getJSONObject(i);
            ans.put("percentage", v.isEmpty() ? 0 : Math.round(100f * n[i] / v.size()));
            ans.remove("selected");
            if (v.containsKey(user) && v.get(user) == i) {
                ans.put("selected", true);
            }
        }
        return poll;
    }

    /** Operator event: kept in history when it is a history event, then sent to the atcode's clients. */
    void broadcast(String atcode, String event, Object args) {
        try {
            JSONObject o = args instanceof JSONObject ? (JSONObject) args : null;
            String room = o == null || o.optJSONObject("history") == null ? "" : o.getJSONObject("history").optString("room");
            if (o != null && HISTORY_EVENTS.contains(event)) {
                // results and responses of a poll take the poll's page and fill in what they leave out
                JSONObject poll = event.startsWith("poll") ? poll(atcode, o.optString("id")) : null;
                if (poll != null) {
                    JSONObject pd = poll.getJSONObject("data");
                    for (java.util.Iterator<String> it = pd.keys(); it.hasNext(); ) {
                        String k = it.next();
                        if (!o.has(k)) {
                            o.put(k, pd.get(k));
                        }
                    }
                    o.put("historyId", o.optString("historyId", poll.getString("id")));
                }
                if (!o.has("historyId")) {
                    o.put("historyId", "live" + srv.next());
                }
                JSONObject entry = new JSONObject().put("id", o.getString("historyId")).put("event", event)
                        .put("time", System.currentTimeMillis()).put("data", o);
                srv.store(atcode, room.isEmpty() ? entry : entry.put("room", room));
            }
            if (event.equals("change_context")) {
                srv.contexts.put(atcode, args);
            }
            if (event.equals("poll_final_response2") && o != null) {
                for (Map.Entry<String, Integer> v : votes(o.optString("id")).entrySet()) {
                    if (correct(o, v.getValue())) {
                        srv.points.put(v.getKey(), srv.points.getOrDefault(v.getKey(), 0) + Integer.parseInt(o.optString("points", "0")));
                    }
                }
            }
            for (Client c : clients) {
                if (c.atcode.equals(atcode) && (room.isEmpty() || c.rooms.contains(room))) {
                    send(c, event, o == null ? args : personal(event, new JSONObject(o.toString()), c.user));
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static boolean correct(JSONObject poll, int answer) {
        JSONArray answers = poll.optJSONArray("answers");
        return answers != null && answer < answers.length() && answers.optJSONObject(answer).optBoolean("correct");
    }

    /** What one user gets of a poll outcome: own answer, result, points won and ranking. */
    JSONObject personal(String event, JSONObject o, String user) throws JSONException {
        Integer mine = votes(o.optString("id")).get(user);
        if (event.equals("poll_final_response2")) {
            boolean won = mine != null && correct(o, mine);
            results(o, user).put("result", mine == null ? "notparticipated" : won ? "won" : "loser")
                    .put("points", won ? o.optString("points", "0") : "0")
                    .put("ranking", srv.points(user));
        } else if ((event.equals("poll_ended") || event.equals("poll_sh_results")) && o.has("responses")) {
            if (!o.has("results")) {
                int[] n = new int[o.getJSONArray("responses").length()];
                for (int i : votes(o.optString("id")).values()) {
                    n[i < n.length ? i : 0] += i < n.length ? 1 : 0;
                }
                o.put("results", new JSONArray(n));
            }
            if (mine != null) {
                o.put("answered", "" + mine);
            }
        }
        return o;
    }
}
