/*
 * Stand-in for the notices inbox on app.example: GET /api/social-profile?network=1&view=inbox lists
 * the signed-in account's events (the messages, follows, likes and mentions that the other areas
 * record with Site.event), newest first by created_at and then id, 60 a page; a later page starts
 * after the before/prior cursor. counts holds the unread counts that the chat, contacts and
 * moments areas register in Site.counts (0 for an area that registered none). Other views of the
 * route are left to the other areas.
 */
package com.galsarex.stubs;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class Inbox {
    private static final int PAGE = 60;

    static void install() {
        Stubs.route("GET", "app.example", "/api/social-profile", Inbox::inbox);
    }

    private static void inbox(Req r) throws Exception {
        if (!"1".equals(r.query.get("network")) || !"inbox".equals(r.query.get("view"))) return;
        Site.Account a = Site.user(r);
        if (a == null) { r.error(401, "请重新登录。"); return; }
        String before = r.query.get("before"), prior = r.query.get("prior");
        List<Site.Event> mine = new ArrayList<>();
        for (Site.Event e : Site.events) {
            int c = before == null ? -1 : e.createdAt.compareTo(before);
            if (e.owner.equals(a.handle) && (c < 0 || c == 0 && e.id.compareTo(prior) < 0)) mine.add(e);
        }
        mine.sort((x, y) -> { int c = y.createdAt.compareTo(x.createdAt); return c != 0 ? c : y.id.compareTo(x.id); });
        JSONArray items = new JSONArray();
        for (Site.Event e : mine.subList(0, Math.min(PAGE, mine.size())))
            items.put(new JSONObject().put("id", e.id).put("type", e.type).put("created_at", e.createdAt).put("unread", e.unread));
        JSONObject counts = new JSONObject();
        for (String area : new String[] {"chat", "contacts", "moments"})
            counts.put(area, Site.counts.containsKey(area) ? Site.counts.get(area).apply(a.handle) : 0);
        r.reply(200, new JSONObject().put("items", items).put("has_more", mine.size() > PAGE).put("counts", counts));
    }
}
