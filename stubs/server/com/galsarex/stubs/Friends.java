/*
 * Stand-in for the friend circle on app.example: /api/friends (feed and reply pages with a
 * created_at/id cursor, like/unlike, post and reply) and the interaction notices of
 * /api/social-profile?network=1&view=moment_notices (list, unread_count, ack). Posts, likes and
 * notices live in memory. A post shows to its author and to the author's friends (accounts that
 * follow each other); a reply shows to whoever sees its post. A like on another's post, a reply to
 * another's post and an @handle in a body each give that account a notice and an inbox event.
 * FriendMedia adds photo posts to the same store.
 */
package com.galsarex.stubs;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Friends {
    public static final class Post {
        /** parent is "" for a post, the post's id for a reply; status is "" once public ("pending", "rejected", "hidden"). */
        public String id, author, parent = "", body = "", createdAt, status = "";
        public final List<String> photos = new ArrayList<>();
        public final Set<String> likes = new LinkedHashSet<>();
    }

    /** A moment notice: its inbox event (id, owner, type, actor, time, unread) and the post it is about. */
    static final class Notice { Site.Event event; Post post; }

    public static final List<Post> posts = new ArrayList<>();
    static final List<Notice> notices = new ArrayList<>();
    static final String GONE = "这条内容已不可见。";
    private static final int PAGE = 20;
    private static final Comparator<Post> NEWEST = (a, b) -> {
        int c = b.createdAt.compareTo(a.createdAt); return c != 0 ? c : b.id.compareTo(a.id);
    };

    static void install() {
        Stubs.route("GET", "app.example", "/api/friends", Friends::feed);
        Stubs.action("POST", "app.example", "/api/friends", "like", Friends::like);
        Stubs.action("POST", "app.example", "/api/friends", "post", r -> {
            Site.Account a = Site.user(r);
            if (a == null) { r.error(401, "请重新登录。"); return; }
            String parent = r.json().optString("parent").toLowerCase(Locale.ROOT);
            Post root = find(parent);
            if (!parent.isEmpty() && (root == null || !root.parent.isEmpty() || !sees(a.handle, root))) { r.error(404, GONE); return; }
            Post p = create(r, a, parent, List.of());
            if (p != null) r.reply(200, json(p, a.handle));
        });
        Stubs.route("GET", "app.example", "/api/social-profile", Friends::notices);
        Stubs.action("POST", "app.example", "/api/social-profile", "ack", Friends::ack);
        Site.counts.put("moments", Friends::unread);
        Site.resets.add(() -> { posts.clear(); notices.clear(); });
    }

    /** Friends are accounts that follow each other. */
    static boolean friends(String a, String b) { return Social.friends(a, b); }

    /** Own posts always; others' public posts of friends; replies when their post is seen. */
    static boolean sees(String viewer, Post p) {
        if (!p.parent.isEmpty()) { Post root = find(p.parent); return root != null && sees(viewer, root); }
        return p.author.equals(viewer) || p.status.isEmpty() && friends(viewer, p.author);
    }

    static Post find(String id) {
        for (Post p : posts) if (p.id.equalsIgnoreCase(id)) return p;
        return null;
    }

    static JSONObject json(Post p, String viewer) throws Exception {
        JSONArray photos = new JSONArray();
        for (String id : p.photos) photos.put(new JSONObject().put("id", id));
        int replies = 0;
        for (Post r : posts) if (r.parent.equals(p.id)) replies++;
        JSONObject o = new JSONObject().put("id", p.id).put("username", p.author).put("nickname", Site.accounts.get(p.author).nickname)
            .put("created_at", p.createdAt).put("body", p.body).put("photos", photos)
            .put("liked", p.likes.contains(viewer)).put("likes", p.likes.size()).put("replies", replies);
        return p.status.isEmpty() ? o : o.put("status", p.status);
    }

    /** The newest limit posts that keep passes, older than the request's before/prior cursor when it has one. */
    static JSONObject page(Req r, Predicate<Post> keep, int limit, String viewer) throws Exception {
        String before = r.query.get("before"), prior = r.query.getOrDefault("prior", "");
        List<Post> list = new ArrayList<>();
        for (Post p : posts) if (keep.test(p) && (before == null || older(p.createdAt, p.id, before, prior))) list.add(p);
        list.sort(NEWEST);
        JSONArray items = new JSONArray();
        for (int i = 0; i < Math.min(limit, list.size()); i++) items.put(json(list.get(i), viewer));
        return new JSONObject().put("signed_in", true).put("items", items).put("has_more", list.size() > limit).put("media_complete", true);
    }

    private static boolean older(String time, String id, String before, String prior) {
        int c = time.compareTo(before);
        return c < 0 || c == 0 && id.compareTo(prior) < 0;
    }

    private static void feed(Req r) throws Exception {
        Site.Account a = Site.user(r);
        if (a == null) { r.reply(200, new JSONObject().put("signed_in", false)); return; }
        String parent = r.query.getOrDefault("parent", "").toLowerCase(Locale.ROOT);
        Post root = find(parent);
        if (!parent.isEmpty() && (root == null || !sees(a.handle, root))) { r.error(404, GONE); return; }
        r.reply(200, page(r, p -> p.parent.equals(parent) && sees(a.handle, p), PAGE, a.handle));
    }

    private static void like(Req r) throws Exception {
        Site.Account a = Site.user(r);
        if (a == null) { r.error(401, "请重新登录。"); return; }
        Post p = find(r.json().optString("id"));
        if (p == null || !sees(a.handle, p)) { r.error(404, GONE); return; }
        boolean on = r.json().optBoolean("on");
        if (!on) p.likes.remove(a.handle);
        else if (p.likes.add(a.handle) && !p.author.equals(a.handle)) notice(p.author, "moment_like", a.handle, p);
        r.reply(200, new JSONObject().put("liked", on).put("likes", p.likes.size()));
    }

    /** Checks and stores a new post or reply with its photo ids; null once an error is answered. */
    static Post create(Req r, Site.Account a, String parent, List<String> photos) throws Exception {
        JSONObject in = r.json();
        String id = in.optString("id").toLowerCase(Locale.ROOT), body = in.optString("body").trim();
        if (!id.matches("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}")) { r.error(400, "内容编号无效。"); return null; }
        if (find(id) != null) { r.error(409, "这条内容已经发表。"); return null; }
        if (body.isEmpty() && photos.isEmpty()) { r.error(400, "请填内容或选照片"); return null; }
        if (body.length() > 1000) { r.error(400, "内容不能超过 1000 字。"); return null; }
        Post p = new Post();
        p.id = id; p.author = a.handle; p.parent = parent; p.body = body; p.createdAt = Site.now(); p.photos.addAll(photos);
        posts.add(p);
        Set<String> told = new HashSet<>(Set.of(a.handle));
        if (!parent.isEmpty() && told.add(find(parent).author)) notice(find(parent).author, "mention", a.handle, p);
        Matcher m = Pattern.compile("@([a-z0-9_]{3,32})").matcher(body);
        while (m.find()) if (Site.accounts.containsKey(m.group(1)) && told.add(m.group(1))) notice(m.group(1), "mention", a.handle, p);
        return p;
    }

    private static void notice(String owner, String type, String actor, Post p) {
        Notice n = new Notice();
        n.event = Site.event(owner, type, actor); n.post = p;
        notices.add(n);
    }

    static int unread(String handle) {
        int n = 0;
        for (Notice x : notices) if (x.event.owner.equals(handle) && x.event.unread) n++;
        return n;
    }

    /** Counters of the plain profile: public posts, and likes on all of one's posts and replies. */
    static int posts(String handle) {
        int n = 0;
        for (Post p : posts) if (p.author.equals(handle) && p.parent.isEmpty() && p.status.isEmpty()) n++;
        return n;
    }

    static int likes(String handle) {
        int n = 0;
        for (Post p : posts) if (p.author.equals(handle)) n += p.likes.size();
        return n;
    }

    /** GET view=moment_notices: one's notices newest first, paged like posts; other views are left to other areas. */
    private static void notices(Req r) throws Exception {
        if (!"moment_notices".equals(r.query.get("view"))) return;
        Site.Account a = Site.user(r);
        if (a == null) { r.error(401, "请重新登录。"); return; }
        String before = r.query.get("before"), prior = r.query.getOrDefault("prior", "");
        List<Notice> list = new ArrayList<>();
        for (Notice n : notices)
            if (n.event.owner.equals(a.handle) && (before == null || older(n.event.createdAt, n.event.id, before, prior))) list.add(0, n);
        JSONArray items = new JSONArray();
        for (Notice n : list.subList(0, Math.min(PAGE, list.size()))) {
            Post root = n.post.parent.isEmpty() ? n.post : find(n.post.parent);
            items.put(new JSONObject().put("id", n.event.id).put("type", n.event.type).put("username", n.event.actor)
                .put("nickname", Site.accounts.get(n.event.actor).nickname).put("created_at", n.event.createdAt)
                .put("root_id", root.id).put("post_id", n.post.id).put("unread", n.event.unread));
        }
        r.reply(200, new JSONObject().put("items", items).put("unread_count", unread(a.handle)).put("has_more", list.size() > PAGE));
    }

    /** POST {action:"ack", view:"moment_notices", ids}: marks those of one's notices read. */
    private static void ack(Req r) throws Exception {
        if (!"moment_notices".equals(r.json().optString("view"))) return;
        Site.Account a = Site.user(r);
        if (a == null) { r.error(401, "请重新登录。"); return; }
        JSONArray ids = r.json().optJSONArray("ids");
        for (int i = 0; ids != null && i < ids.length(); i++)
            for (Notice n : notices) if (n.event.owner.equals(a.handle) && n.event.id.equals(ids.optString(i))) n.event.unread = false;
        r.reply(200, new JSONObject().put("unread_count", unread(a.handle)));
    }
}
