/*
 * Stand-in for the site's direct messages on app.example, /api/direct-messages, the way ChatUi uses
 * it: the inbox (newest activity first, with each thread's unread count) and its list pages, a
 * thread with its messages pages (newest first; cursor before=<time>&prior=<id>), send (idempotent
 * per message id), read receipts, presence, accept/decline/block/unblock, friend_open and request,
 * and the AI chat history (list and upload). A thread joins two accounts; a message one of them
 * sends shows in the other's inbox and thread and gives the other a "dm" inbox event.
 * /api/site-help and /api/deepseek-avatar stand in for the site's two AI models: no model runs,
 * each answer is computed from the question (help names the tool pages its words point to, the
 * avatar answers the last user turn and counts the turns).
 */
package com.galsarex.stubs;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Chat {
    private static final int PAGE = 20, MESSAGES = 30;
    private static final String DM = "/api/direct-messages", UUID = "[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}";

    /** One message; for AI history, from is the account (mine) or the AI peer. */
    static final class Message { String id, from, body, at; }

    /** A thread between a and b; from asked for it; status pending, accepted or declined. */
    static final class Thread {
        String id, a, b, from, status, updatedAt;
        final Set<String> blocked = new HashSet<>();
        /** Handle -> created_at of the newest message it has read. */
        final Map<String, String> read = new HashMap<>();
        final List<Message> messages = new ArrayList<>();
        String peer(String me) { return a.equals(me) ? b : a; }
    }

    static final Map<String, Thread> threads = new LinkedHashMap<>();
    /** Handle -> time of its last presence ping. */
    static final Map<String, Long> seen = new HashMap<>();
    /** "handle:help" or "handle:avatar" -> that AI chat's saved messages, oldest first. */
    static final Map<String, List<Message>> ai = new HashMap<>();

    static void install() {
        Stubs.route("GET", "app.example", DM, Chat::get);
        Stubs.route("POST", "app.example", DM, Chat::upload);
        for (String action : new String[] {"presence", "send", "read", "accept", "decline", "block", "unblock", "friend_open", "request"})
            Stubs.action("POST", "app.example", DM, action, Chat::act);
        Stubs.route("POST", "app.example", "/api/site-help", Chat::help);
        Stubs.route("POST", "app.example", "/api/deepseek-avatar", Chat::avatar);
        Site.counts.put("chat", Chat::unread);
        Site.resets.add(() -> { threads.clear(); seen.clear(); ai.clear(); });
    }

    /**
     * Appends a message from one account to another in their thread, opening an accepted one if
     * there is none; a known id is skipped. Returns the thread's id.
     */
    public static String system(String from, String to, String id, String body) {
        synchronized (Site.class) {
            Thread t = between(from, to);
            if (t == null) t = open(from, to, "accepted");
            if (find(t.messages, id) == null) add(t, from, id.toLowerCase(Locale.ROOT), body);
            return t.id;
        }
    }

    /** Unread messages of all the account's threads. */
    public static int unread(String me) {
        synchronized (Site.class) {
            int n = 0;
            for (Thread t : threads.values()) if (t.a.equals(me) || t.b.equals(me)) n += unread(t, me);
            return n;
        }
    }

    /** The thread of two accounts, or null. */
    static Thread between(String x, String y) {
        for (Thread t : threads.values()) if (t.a.equals(x) && t.b.equals(y) || t.a.equals(y) && t.b.equals(x)) return t;
        return null;
    }

    private static Thread open(String from, String to, String status) {
        Thread t = new Thread();
        t.id = Site.uuid(); t.a = from; t.b = to; t.from = from; t.status = status; t.updatedAt = Site.now();
        threads.put(t.id, t);
        return t;
    }

    private static void add(Thread t, String from, String id, String body) {
        Message m = new Message();
        m.id = id; m.from = from; m.body = body; m.at = Site.now();
        t.messages.add(m);
        t.updatedAt = m.at;
        Site.event(t.peer(from), "dm", from);
    }

    private static Message find(List<Message> list, String id) {
        for (Message m : list) if (m.id.equalsIgnoreCase(id)) return m;
        return null;
    }

    private static int unread(Thread t, String me) {
        String mark = t.read.getOrDefault(me, "");
        int n = 0;
        for (Message m : t.messages) if (!m.from.equals(me) && m.at.compareTo(mark) > 0) n++;
        return n;
    }

    private static JSONObject view(Thread t, String me) throws Exception {
        String peer = t.peer(me);
        Long last = seen.get(peer);
        return new JSONObject().put("id", t.id).put("username", peer).put("nickname", Site.accounts.get(peer).nickname)
            .put("status", t.status).put("direction", t.from.equals(me) ? "outgoing" : "incoming")
            .put("blocked_by_me", t.blocked.contains(me)).put("online", last != null && System.currentTimeMillis() - last < 60_000)
            .put("unread", unread(t, me)).put("updated_at", t.updatedAt)
            .put("can_send", "accepted".equals(t.status) && t.blocked.isEmpty());
    }

    /** True when the item lies strictly before the cursor (time, then id) of the query, or there is none. */
    private static boolean before(Req r, String at, String id) {
        String time = r.query.get("before"), prior = r.query.getOrDefault("prior", "");
        if (time == null) return true;
        int c = at.compareTo(time);
        return c < 0 || c == 0 && id.compareTo(prior) < 0;
    }

    private static void get(Req r) throws Exception {
        boolean inbox = r.query.isEmpty() || r.query.containsKey("list");
        if (!inbox && !r.query.containsKey("thread") && !r.query.containsKey("ai_sessions")) return;
        Site.Account me = Site.user(r);
        if (me == null) { r.error(401, "请重新登录。"); return; }
        if (inbox) {
            List<Thread> mine = new ArrayList<>();
            for (Thread t : threads.values())
                if ((t.a.equals(me.handle) || t.b.equals(me.handle)) && before(r, t.updatedAt, t.id)) mine.add(t);
            mine.sort(Comparator.comparing((Thread t) -> t.updatedAt).thenComparing(t -> t.id).reversed());
            JSONArray items = new JSONArray();
            for (Thread t : mine.subList(0, Math.min(PAGE, mine.size()))) items.put(view(t, me.handle));
            r.reply(200, new JSONObject().put("items", items).put("has_more", mine.size() > PAGE));
        } else if (r.query.containsKey("thread")) {
            Thread t = threads.get(r.query.get("thread").toLowerCase(Locale.ROOT));
            if (t == null || !t.a.equals(me.handle) && !t.b.equals(me.handle)) { r.error(404, "找不到这个会话。"); return; }
            r.reply(200, page(r, t.messages, me.handle).put("thread", view(t, me.handle)));
        } else {
            String peer = r.query.get("peer");
            if (!"help".equals(peer) && !"avatar".equals(peer)) { r.error(400, "没有这个 AI 会话。"); return; }
            r.reply(200, page(r, ai.getOrDefault(me.handle + ":" + peer, List.of()), me.handle));
        }
    }

    /** One page of messages, newest first, before the query's cursor. */
    private static JSONObject page(Req r, List<Message> all, String me) throws Exception {
        JSONArray items = new JSONArray();
        boolean more = false;
        for (int i = all.size() - 1; i >= 0; i--) {
            Message m = all.get(i);
            if (!before(r, m.at, m.id)) continue;
            if (items.length() == MESSAGES) { more = true; break; }
            items.put(new JSONObject().put("id", m.id).put("body", m.body).put("mine", m.from.equals(me)).put("created_at", m.at));
        }
        return new JSONObject().put("messages", items).put("has_more", more);
    }

    /** POST ?ai_sessions=1 {peer, id, body, mine}: keeps one AI chat message, stamped now. */
    private static void upload(Req r) throws Exception {
        if (!"1".equals(r.query.get("ai_sessions"))) return;
        Site.Account me = Site.user(r);
        if (me == null) { r.error(401, "请重新登录。"); return; }
        JSONObject in = r.json();
        String peer = in.optString("peer"), id = in.optString("id").toLowerCase(Locale.ROOT), body = in.optString("body");
        if (!"help".equals(peer) && !"avatar".equals(peer) || !id.matches(UUID) || body.isEmpty()) { r.error(400, "消息无效。"); return; }
        List<Message> list = ai.computeIfAbsent(me.handle + ":" + peer, k -> new ArrayList<>());
        if (find(list, id) == null) {
            Message m = new Message();
            m.id = id; m.from = in.optBoolean("mine") ? me.handle : peer; m.body = body; m.at = Site.now();
            list.add(m);
        }
        r.reply(200, new JSONObject().put("id", id));
    }

    private static void act(Req r) throws Exception {
        Site.Account me = Site.user(r);
        if (me == null) { r.error(401, "请重新登录。"); return; }
        JSONObject in = r.json();
        String action = in.optString("action");
        if ("presence".equals(action)) { seen.put(me.handle, System.currentTimeMillis()); r.reply(200, new JSONObject()); return; }
        if ("friend_open".equals(action) || "request".equals(action)) { start(r, me.handle, in.optString("handle").toLowerCase(Locale.ROOT), action); return; }
        Thread t = threads.get(in.optString("id").toLowerCase(Locale.ROOT));
        if (t == null || !t.a.equals(me.handle) && !t.b.equals(me.handle)) { r.error(404, "找不到这个会话。"); return; }
        if ("send".equals(action)) {
            String body = in.optString("body").trim(), id = in.optString("message").toLowerCase(Locale.ROOT);
            Message known = find(t.messages, id);
            if (!id.matches(UUID)) { r.error(400, "消息编号无效。"); return; }
            if (body.isEmpty()) { r.error(400, "请输入消息"); return; }
            if (body.length() > 1000) { r.error(400, "消息最多 1000 字。"); return; }
            if (known == null && !t.blocked.isEmpty()) { r.error(403, "会话已屏蔽，不能发消息。"); return; }
            if (known == null && !"accepted".equals(t.status)) { r.error(403, "对方接受聊天申请后才能发消息。"); return; }
            if (known == null) add(t, me.handle, id, body);
            Message m = find(t.messages, id);
            r.reply(200, new JSONObject().put("id", m.id).put("created_at", m.at));
            return;
        }
        if ("read".equals(action)) {
            Message m = find(t.messages, in.optString("message"));
            if (m == null) { r.error(404, "找不到这条消息。"); return; }
            if (m.at.compareTo(t.read.getOrDefault(me.handle, "")) > 0) t.read.put(me.handle, m.at);
            for (Site.Event e : Site.events)
                if (e.owner.equals(me.handle) && "dm".equals(e.type) && e.actor.equals(t.peer(me.handle)) && e.createdAt.compareTo(m.at) <= 0) e.unread = false;
        } else if ("accept".equals(action) || "decline".equals(action)) {
            if (!"pending".equals(t.status) || t.from.equals(me.handle)) { r.error(409, "没有待处理的聊天申请。"); return; }
            t.status = "accept".equals(action) ? "accepted" : "declined";
            t.updatedAt = Site.now();
        } else {
            if ("block".equals(action)) t.blocked.add(me.handle); else t.blocked.remove(me.handle);
            t.updatedAt = Site.now();
        }
        r.reply(200, view(t, me.handle));
    }

    /** friend_open (mutual followers: an accepted thread) or request (a pending one); replies the thread id. */
    private static void start(Req r, String me, String peer, String action) throws Exception {
        if (!Site.accounts.containsKey(peer)) { r.error(404, "找不到这个帐号。"); return; }
        if (peer.equals(me)) { r.error(400, "不能和自己聊天。"); return; }
        boolean friend = "friend_open".equals(action);
        if (friend && !Social.friends(me, peer)) { r.error(403, "互相关注后才能直接发消息。"); return; }
        Thread t = between(me, peer);
        if (t != null && !t.blocked.isEmpty()) { r.error(403, "当前不能发起聊天。"); return; }
        if (t == null) t = open(me, peer, friend ? "accepted" : "pending");
        else if (friend && !"accepted".equals(t.status) || "declined".equals(t.status)) {
            t.status = friend ? "accepted" : "pending"; t.from = me; t.updatedAt = Site.now();
        }
        r.reply(200, new JSONObject().put("id", t.id));
    }

    /** Whether either side has blocked the thread of two accounts. */
    static boolean blocked(String x, String y) {
        Thread t = between(x, y);
        return t != null && !t.blocked.isEmpty();
    }

    private static final String[][] TOOLS = {{"扫描", "文档扫描"}, {"扫码", "文档扫描"}, {"字幕", "视频字幕"}, {"视频", "视频字幕"},
        {"图片", "图片工具"}, {"照片", "图片工具"}, {"pdf", "PDF 工具"}, {"游戏", "小游戏"}};

    /** {question, history}: {answer} naming the tool pages the question's words point to. */
    private static void help(Req r) throws Exception {
        String q = r.json().optString("question").trim();
        if (q.isEmpty()) { r.error(400, "请输入问题。"); return; }
        List<String> names = new ArrayList<>();
        for (String[] tool : TOOLS) if (q.toLowerCase(Locale.ROOT).contains(tool[0]) && !names.contains(tool[1])) names.add(tool[1]);
        r.reply(200, new JSONObject().put("answer", names.isEmpty()
            ? "没有找到和「" + q + "」直接相关的工具。「工具」页有文档扫描、视频字幕、图片工具、PDF 工具和小游戏。"
            : "「" + q + "」可以用" + String.join("、", names) + "：在「工具」页打开，文件只在本机处理。"));
    }

    /** {messages:[{role, content}…]}: {reply} answering the last user turn. */
    private static void avatar(Req r) throws Exception {
        JSONArray turns = r.json().optJSONArray("messages");
        String last = "";
        int count = 0;
        for (int i = 0; turns != null && i < turns.length(); i++) {
            JSONObject turn = turns.optJSONObject(i);
            if (turn != null && "user".equals(turn.optString("role"))) { last = turn.optString("content").trim(); count++; }
        }
        if (last.isEmpty()) { r.error(400, "请输入消息。"); return; }
        r.reply(200, new JSONObject().put("reply", "你说「" + last + "」。这是你跟我说的第 " + count + " 句，我都记着。"));
    }
}
