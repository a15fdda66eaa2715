/*
 * Stand-in for the site's follow network and profiles on app.example, /api/social-profile, the way
 * ChatUi, ChatRestore and ProfileMoments use it: friends pages (mutual follows, by username, cursor
 * after=<username>), followers pages (newest first, cursor before=<followed_at>&prior=<username>,
 * with unread dots and their count) and their acknowledgement, follow/unfollow, a user's network
 * profile (?network=1&user=), the plain profile (?user=) and the nickname change. A follow gives the
 * followed account a "follow" inbox event, whose unread flag is the follower's dot. view=inbox and
 * view=moment_notices belong to other areas and are left to them.
 */
package com.galsarex.stubs;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Social {
    private static final int PAGE = 20;

    /** actor follows target; event is target's inbox event for it (its time and unread dot). */
    static final class Follow { String actor, target; Site.Event event; }

    static final List<Follow> follows = new ArrayList<>();

    static void install() {
        String path = "/api/social-profile";
        Stubs.route("GET", "app.example", path, Social::get);
        Stubs.route("POST", "app.example", path, Social::follow);
        Stubs.action("POST", "app.example", path, "ack", Social::ack);
        Stubs.action("POST", "app.example", path, "nickname", r -> {
            Site.Account me = Site.user(r);
            if (me == null) { r.error(401, "请重新登录。"); return; }
            String name = r.json().optString("nickname").trim();
            if (name.isEmpty()) { r.error(400, "昵称不能为空"); return; }
            me.nickname = name;
            r.reply(200, new JSONObject().put("nickname", name));
        });
        Site.counts.put("contacts", Social::unread);
        Site.resets.add(follows::clear);
    }

    /** actor starts following target (once), which gives target an unread follow event. */
    public static void follow(String actor, String target) {
        synchronized (Site.class) {
            if (find(actor, target) != null) return;
            Follow f = new Follow();
            f.actor = actor; f.target = target; f.event = Site.event(target, "follow", actor);
            follows.add(f);
        }
    }

    static boolean friends(String x, String y) { return find(x, y) != null && find(y, x) != null; }

    private static Follow find(String actor, String target) {
        for (Follow f : follows) if (f.actor.equals(actor) && f.target.equals(target)) return f;
        return null;
    }

    /** Unread new followers of the account. */
    static int unread(String me) {
        int n = 0;
        for (Follow f : follows) if (f.target.equals(me) && f.event.unread) n++;
        return n;
    }

    private static void get(Req r) throws Exception {
        boolean network = "1".equals(r.query.get("network"));
        String view = r.query.get("view"), user = r.query.get("user");
        if (network ? !"friends".equals(view) && !"followers".equals(view) && (view != null || user == null) : user == null) return;
        Site.Account me = Site.user(r);
        if (me == null) { r.error(401, "请重新登录。"); return; }
        if ("friends".equals(view)) {
            List<String> names = new ArrayList<>();
            String after = r.query.getOrDefault("after", "");
            for (Follow f : follows) if (f.actor.equals(me.handle) && friends(me.handle, f.target) && f.target.compareTo(after) > 0) names.add(f.target);
            names.sort(null);
            JSONArray items = new JSONArray();
            for (String name : names.subList(0, Math.min(PAGE, names.size()))) {
                Chat.Thread t = Chat.between(me.handle, name);
                items.put(new JSONObject().put("username", name).put("nickname", Site.accounts.get(name).nickname).put("thread_id", t == null ? null : t.id));
            }
            r.reply(200, new JSONObject().put("items", items).put("has_more", names.size() > PAGE));
        } else if ("followers".equals(view)) {
            String time = r.query.get("before"), prior = r.query.getOrDefault("prior", "");
            JSONArray items = new JSONArray();
            boolean more = false;
            for (int i = follows.size() - 1; i >= 0; i--) {
                Follow f = follows.get(i);
                int c = time == null ? -1 : f.event.createdAt.compareTo(time);
                if (!f.target.equals(me.handle) || c > 0 || c == 0 && f.actor.compareTo(prior) >= 0) continue;
                if (items.length() == PAGE) { more = true; break; }
                items.put(new JSONObject().put("username", f.actor).put("nickname", Site.accounts.get(f.actor).nickname)
                    .put("followed_at", f.event.createdAt).put("event_id", f.event.id).put("unread", f.event.unread)
                    .put("following", find(me.handle, f.actor) != null).put("friend", friends(me.handle, f.actor)));
            }
            r.reply(200, new JSONObject().put("items", items).put("unread_count", unread(me.handle)).put("has_more", more));
        } else {
            Site.Account other = Site.accounts.get(user.toLowerCase(Locale.ROOT));
            if (other == null) { r.error(404, "找不到这个帐号。"); return; }
            r.reply(200, network ? network(me.handle, other.handle) : new JSONObject().put("username", other.handle)
                .put("nickname", other.nickname).put("is_member", false).put("posts", Friends.posts(other.handle)).put("likes", Friends.likes(other.handle)));
        }
    }

    /** The follow state between the account and another, with the other's counts. */
    private static JSONObject network(String me, String other) throws Exception {
        int following = 0, followers = 0;
        for (Follow f : follows) { if (f.actor.equals(other)) following++; if (f.target.equals(other)) followers++; }
        Chat.Thread t = Chat.between(me, other);
        return new JSONObject().put("username", other).put("following_count", following).put("follower_count", followers)
            .put("following", find(me, other) != null).put("follows_you", find(other, me) != null)
            .put("friend", friends(me, other)).put("blocked", Chat.blocked(me, other)).put("thread_id", t == null ? null : t.id);
    }

    /** POST ?network=1 {user, follow}: follows or unfollows and answers the new network state. */
    private static void follow(Req r) throws Exception {
        JSONObject in = r.json();
        if (!"1".equals(r.query.get("network")) || !in.has("user") || in.has("action")) return;
        Site.Account me = Site.user(r);
        if (me == null) { r.error(401, "请重新登录。"); return; }
        String other = in.optString("user").toLowerCase(Locale.ROOT);
        if (!Site.accounts.containsKey(other)) { r.error(404, "找不到这个帐号。"); return; }
        if (other.equals(me.handle)) { r.error(400, "不能关注自己。"); return; }
        if (Chat.blocked(me.handle, other)) { r.error(403, "当前不能关注对方。"); return; }
        if (in.optBoolean("follow")) follow(me.handle, other);
        else follows.remove(find(me.handle, other));
        r.reply(200, network(me.handle, other));
    }

    /** POST ?network=1 {action:"ack", view:"followers", ids}: clears those follow dots. */
    private static void ack(Req r) throws Exception {
        JSONObject in = r.json();
        if (!"followers".equals(in.optString("view"))) return;
        Site.Account me = Site.user(r);
        if (me == null) { r.error(401, "请重新登录。"); return; }
        JSONArray ids = in.optJSONArray("ids");
        for (int i = 0; ids != null && i < ids.length(); i++)
            for (Follow f : follows) if (f.target.equals(me.handle) && f.event.id.equalsIgnoreCase(ids.optString(i))) f.event.unread = false;
        r.reply(200, new JSONObject().put("unread_count", unread(me.handle)));
    }
}
