/*
 * Stand-in for the game ranking on app.example, /api/game-rank: GET ?game= lists the board (each
 * account's best score in that game, highest first, 20 rows); POST action start gives the signed-in
 * account a round ticket bound to it and the game, with its best so far; action submit takes one
 * score per ticket: "recorded" when it beats the account's best, else "kept", with the best after it.
 * A ticket sent again with the same score gets the same answer; a ticket of another account or game,
 * a second different score, or a score out of the game's range is refused.
 */
package com.galsarex.stubs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class GameRank {
    /** Game -> {highest score, step}. */
    private static final Map<String, int[]> GAMES = Map.of("thunder", new int[] {1_000_000, 1},
        "snake", new int[] {2860, 1}, "blocks", new int[] {10_000_000, 1}, "bricks", new int[] {1_000_000, 10},
        "merge", new int[] {10_000_000, 4});
    /** Game -> handle -> best score. */
    static final Map<String, Map<String, Integer>> best = new HashMap<>();
    /** Ticket -> {handle, game, score sent, answer given}; the last two stay null until submit. */
    static final Map<String, String[]> tickets = new HashMap<>();

    static void install() {
        Stubs.route("GET", "app.example", "/api/game-rank", GameRank::board);
        Stubs.action("POST", "app.example", "/api/game-rank", "start", GameRank::start);
        Stubs.action("POST", "app.example", "/api/game-rank", "submit", GameRank::submit);
        Site.resets.add(() -> { best.clear(); tickets.clear(); });
    }

    private static Map<String, Integer> bests(String game) { return best.computeIfAbsent(game, g -> new HashMap<>()); }

    private static void board(Req r) throws Exception {
        String game = r.query.get("game");
        if (!GAMES.containsKey(game)) { r.error(400, "未知的游戏。"); return; }
        List<Map.Entry<String, Integer>> rows = new ArrayList<>(bests(game).entrySet());
        rows.sort((a, b) -> b.getValue() - a.getValue());
        JSONArray out = new JSONArray();
        for (Map.Entry<String, Integer> e : rows.subList(0, Math.min(20, rows.size())))
            out.put(new JSONObject().put("rank", out.length() + 1)
                .put("nickname", Site.accounts.get(e.getKey()).nickname).put("score", e.getValue()));
        r.reply(200, new JSONObject().put("rows", out));
    }

    private static void start(Req r) throws Exception {
        Site.Account a = Site.user(r);
        String game = r.json().optString("game");
        if (a == null) { r.error(401, "请重新登录。"); return; }
        if (!GAMES.containsKey(game)) { r.error(400, "未知的游戏。"); return; }
        String ticket = game + "." + Site.token();
        tickets.put(ticket, new String[] {a.handle, game, null, null});
        JSONObject out = new JSONObject().put("ticket", ticket);
        Integer mine = bests(game).get(a.handle);
        r.reply(200, mine == null ? out : out.put("best", mine));
    }

    private static void submit(Req r) throws Exception {
        Site.Account a = Site.user(r);
        JSONObject b = r.json();
        String game = b.optString("game"), score = String.valueOf(b.opt("score"));
        String[] t = tickets.get(b.optString("ticket"));
        int[] rule = GAMES.get(game);
        if (a == null) { r.error(401, "请重新登录。"); return; }
        if (t == null || !t[0].equals(a.handle) || !t[1].equals(game) || t[2] != null && !t[2].equals(score)) {
            r.error(403, "该局资格无效。");
            return;
        }
        int value = b.optInt("score", -1);
        if (!(b.opt("score") instanceof Integer) || value <= 0 || value > rule[0] || value % rule[1] != 0) {
            r.error(400, "成绩超出范围。");
            return;
        }
        if (t[3] == null) {
            Integer mine = bests(game).get(a.handle);
            t[3] = mine == null || value > mine ? "recorded" : "kept";
            if ("recorded".equals(t[3])) bests(game).put(a.handle, value);
            t[2] = score;
        }
        r.reply(200, new JSONObject().put("status", t[3]).put("best", bests(game).get(a.handle)));
    }
}
