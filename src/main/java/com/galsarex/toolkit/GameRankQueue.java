/*
 * Submits finished game scores to a rank endpoint and keeps unconfirmed ones in a small per-user
 * queue file for later retry. start asks the server for a ticket in the background when a round
 * begins. finish waits for that ticket on the single OUT thread, stores a Pending entry, tries one
 * submit and reports the outcome through a Notice on the main thread. resume and delayed flush
 * calls replay the queue later. All queue loads and saves run on OUT, so one user's
 * read-modify-write never overlaps.
 */
package com.galsarex.toolkit;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

final class GameRankQueue {

    /**
     * Most entries kept per user. Enqueue trims older ones and load ignores any beyond this.
     */
    private static final int LIMIT = 12;
    /**
     * Age limit of a pending score, counted from round start: 118 minutes.
     */
    private static final long TTL = 118 * 60_000L;
    private static final String ENDPOINT = "/api/game-rank";
    private static final ScheduledExecutorService OUT =
            Executors.newSingleThreadScheduledExecutor();
    /**
     * Separate pool for start requests, so a ticket request never waits behind submit work on OUT.
     */
    private static final ExecutorService START = Executors.newFixedThreadPool(2);
    private static final Handler UI = new Handler(Looper.getMainLooper());

    interface Notice { void show(String message, boolean recorded); }

    /**
     * Per-round state from start to finish. at is the start wall-clock time used for the TTL, and
     * ended makes finish run only once.
     */
    static final class Round {
        final String owner;
        final String game;
        final long at = System.currentTimeMillis();
        final boolean eligible;
        boolean ended;
        /**
         * Future of the start response. It stays null when the round is ineligible, the game
         * unknown or the user not a valid current account.
         */
        Future<JSONObject> ticket;

        Round(String owner, String game, boolean eligible) {
            this.owner = owner;
            this.game = game;
            this.eligible = eligible;
        }
    }

    /**
     * One queued submit. json writes it under the keys g, t, s and at, which load reads back.
     */
    private static final class Pending {
        final String game;
        final String ticket;
        final int score;
        final long at;

        Pending(String game, String ticket, int score, long at) {
            this.game = game;
            this.ticket = ticket;
            this.score = score;
            this.at = at;
        }

        JSONObject json() throws Exception {
            return new JSONObject()
                    .put("g", game)
                    .put("t", ticket)
                    .put("s", score)
                    .put("at", at);
        }
    }

    private final Api api;
    private final File root;
    /**
     * elapsedRealtime before which resume does nothing. Each accepted call sets it 12 seconds
     * ahead.
     */
    private long retryAfter;

    GameRankQueue(MainActivity activity) {
        api = activity.api;
        root = new File(activity.getNoBackupFilesDir(), "bowen-game-rank-access");
    }

    static boolean known(String game) {
        return "thunder".equals(game)
                || "snake".equals(game)
                || "blocks".equals(game)
                || "bricks".equals(game)
                || "merge".equals(game);
    }

    /**
     * Per-game upper bounds and steps: bricks 25 fails because it is not a multiple of 10, and
     * merge 8 passes.
     */
    static boolean validScore(String game, int score) {
        if (score <= 0) return false;
        switch (game) {
            case "thunder": return score <= 1_000_000;
            case "snake": return score <= 2860;
            case "blocks": return score <= 10_000_000;
            case "bricks": return score <= 1_000_000 && score % 10 == 0;
            case "merge": return score <= 10_000_000 && score % 4 == 0;
            default: return false;
        }
    }

    /**
     * Two non-empty segments of letters, digits, dash or underscore joined by one dot, at most 400
     * characters.
     */
    static boolean ticket(String value) {
        return value != null && value.length() <= 400
                && value.matches("[-_A-Za-z0-9]+\\.[-_A-Za-z0-9]+");
    }

    private static boolean account(String value) {
        // Also gates queue file names, so they hold only lowercase letters, digits and underscore.
        return value != null && value.matches("[a-z0-9_]{3,32}");
    }

    private static boolean fresh(Pending item, long now) {
        // Rejects missing and future times. With at 10:00, now 11:57 is fresh at 117 minutes and
        // 11:58 is not.
        return item.at > 0 && now >= item.at && now - item.at < TTL;
    }

    /**
     * Rechecked around every network call, so results are dropped after a logout or account
     * switch.
     */
    private boolean owns(String owner) {
        return account(owner) && owner.equals(api.username());
    }

    Round start(String game, boolean eligible) {
        String owner = api.username();
        Round round = new Round(owner, game, eligible);
        if (eligible && known(game) && owns(owner)) {
            round.ticket = START.submit(() -> {
                // The user may change before this runs or during the post. finish treats a null
                // result as no eligibility.
                if (!owns(owner)) return null;
                JSONObject response = api.post(ENDPOINT,
                        MainActivity.json("action", "start", "game", game));
                return owns(owner) ? response : null;
            });
        }
        return round;
    }

    void finish(Round round, int score, boolean eligible, Notice notice) {
        if (round == null || round.ended) return;
        // Set before any check, so a second finish for the same round is ignored.
        round.ended = true;
        if (!validScore(round.game, score) || !round.eligible || !eligible) {
            notify(notice, "本局只计本机纪录。", false);
            return;
        }
        if (!account(round.owner)) {
            notify(notice,
                    "本局已记在本机。登录后开始新一局即可参与排名。",
                    false);
            return;
        }
        notify(notice, "正在核对站内纪录…", false);
        OUT.execute(() -> {
            JSONObject ticketResponse;
            try {
                // Blocks OUT until the start request ends. A failed or cancelled start lands in
                // the catch.
                ticketResponse = round.ticket == null ? null : round.ticket.get();
            } catch (Exception ignored) {
                notify(notice, "开局时未取得站内资格，本局只计本机纪录。", false);
                return;
            }
            if (!owns(round.owner) || ticketResponse == null
                    || !ticket(ticketResponse.optString("ticket"))) {
                notify(notice, "本局未取得有效站内资格，只计本机纪录。", false);
                return;
            }
            int best = ticketResponse.optInt("best", -1);
            // The start response already carries the server best, and a score not above it is not
            // submitted.
            if (best >= score) {
                notify(notice, "站内最高仍是 " + best + " 分。", false);
                return;
            }
            Pending pending = new Pending(round.game,
                    ticketResponse.optString("ticket"),
                    score,
                    round.at);
            // Measured from round start, so a long round can expire before it is submitted.
            if (!fresh(pending, System.currentTimeMillis())) {
                notify(notice, "本局的排名资格已过期，只计本机纪录。", false);
                return;
            }
            ArrayList<Pending> queue = load(round.owner);
            enqueue(queue, pending);
            // The entry is saved before the submit so it outlasts a failed post. saved only picks
            // which retry message is shown.
            boolean saved = save(round.owner, queue);
            Attempt attempt = attempt(round.owner, pending, false);
            if (attempt.retry) {
                notify(notice, saved
                        ? "成绩尚未确认，恢复联网后自动重试。"
                        : "暂未确认成绩，本机纪录仍保留。", false);
                // A 409 conflict schedules a flush of up to two entries after 3 seconds. Other
                // retryable failures wait for resume.
                if (attempt.busy) {
                    OUT.schedule(() -> flush(round.owner, notice, 2),
                            3, TimeUnit.SECONDS);
                }
                return;
            }
            // Final outcome, accepted or rejected: the entry leaves the queue.
            queue.remove(pending);
            save(round.owner, queue);
            notify(notice, attempt.text, attempt.changed);
        });
    }

    void resume(Notice notice) {
        String owner = api.username();
        long now = SystemClock.elapsedRealtime();
        if (!owns(owner) || now < retryAfter) return;
        // Limits resume to once per 12 seconds. The flush may handle up to 3 queued entries.
        retryAfter = now + 12_000L;
        OUT.execute(() -> flush(owner, notice, 3));
    }

    /**
     * Tries the newest queued entry. After a final outcome it removes that entry and, while
     * attempts remain, schedules the next one 3 seconds later. A retry outcome ends the chain
     * without writing the file.
     */
    private void flush(String owner, Notice notice, int attempts) {
        if (!owns(owner)) return;
        ArrayList<Pending> queue = load(owner);
        if (queue.isEmpty()) {
            // Saving an empty list deletes the file, which clears files whose entries were all
            // stale or invalid.
            save(owner, queue);
            return;
        }
        Pending pending = queue.get(0);
        Attempt attempt = attempt(owner, pending, true);
        if (!attempt.retry) {
            queue.remove(pending);
            save(owner, queue);
            notify(notice, attempt.text, attempt.changed);
            if (attempts > 1 && !queue.isEmpty()) {
                OUT.schedule(() -> flush(owner, notice, attempts - 1),
                        3, TimeUnit.SECONDS);
            }
        }
    }

    /**
     * Sorts one submit into an outcome. recorded or kept with a non-negative best is final. 408,
     * 429, 401, 5xx, unexpected replies and other exceptions keep the entry. 409 keeps it as busy.
     * Any other HTTP failure is a final rejection that drops it.
     */
    private Attempt attempt(String owner, Pending pending, boolean afterFailure) {
        if (!owns(owner)) return Attempt.keep(false);
        try {
            JSONObject response = api.post(ENDPOINT,
                    MainActivity.json("action", "submit",
                            "game", pending.game,
                            "score", pending.score,
                            "ticket", pending.ticket));
            String status = response.optString("status");
            int best = response.optInt("best", -1);
            if (!owns(owner)) return Attempt.keep(false);
            if (best < 0 || !("recorded".equals(status) || "kept".equals(status))) {
                return Attempt.keep(false);
            }
            boolean recorded = "recorded".equals(status);
            String text = recorded
                    ? "新纪录！已更新站内榜：" + best + " 分。"
                    : "站内最高仍是 " + best + " 分。";
            return new Attempt(text, recorded, false, false);
        } catch (Api.Failure error) {
            if (error.status == 409) {
                // On a replay, a 409 is settled by asking start for the current best. If that
                // already reaches this score, the entry counts as recorded and is dropped.
                if (afterFailure && owns(owner)) {
                    try {
                        JSONObject state = api.post(ENDPOINT,
                                MainActivity.json("action", "start", "game", pending.game));
                        int best = state.optInt("best", -1);
                        if (owns(owner) && best >= pending.score) {
                            return new Attempt("站内榜已确认最高分：" + best + " 分。",
                                    true, false, false);
                        }
                    } catch (Exception ignored) {
                        // Keep the pending item.
                    }
                }
                return Attempt.keep(true);
            }
            if (error.status == 408
                    || error.status == 429
                    || error.status >= 500
                    || error.status == 401) {
                return Attempt.keep(false);
            }
            return new Attempt("该成绩未计入站内榜，本机纪录仍保留。", false, false, false);
        } catch (Exception ignored) {
            return Attempt.keep(false);
        }
    }

    /**
     * Outcome of one submit. text and changed go to the Notice, retry keeps the entry queued, and
     * busy marks a 409 conflict.
     */
    private static final class Attempt {
        final String text;
        final boolean changed;
        final boolean retry;
        final boolean busy;

        private Attempt(String text, boolean changed, boolean retry, boolean busy) {
            this.text = text;
            this.changed = changed;
            this.retry = retry;
            this.busy = busy;
        }

        static Attempt keep(boolean busy) {
            return new Attempt("", false, true, busy);
        }
    }

    private static void notify(Notice notice, String message, boolean recorded) {
        // Notices always run on the main thread, and a null notice is skipped.
        if (notice != null) UI.post(() -> notice.show(message, recorded));
    }

    private File file(String owner) {
        if (!account(owner)) throw new IllegalArgumentException();
        return new File(root, owner + ".json");
    }

    private ArrayList<Pending> load(String owner) {
        ArrayList<Pending> result = new ArrayList<>();
        File file = file(owner);
        // A missing file or one over 16 KiB reads as an empty queue.
        if (!file.isFile() || file.length() > 16 * 1024L) return result;
        try {
            String text = new String(new AtomicFile(file).readFully(),
                    StandardCharsets.UTF_8);
            JSONArray array = new JSONArray(text);
            long now = System.currentTimeMillis();
            // Keeps at most LIMIT entries and skips unknown games, malformed tickets, out-of-range
            // scores and expired items. A parse failure leaves the list empty.
            for (int i = 0; i < array.length() && result.size() < LIMIT; i++) {
                JSONObject item = array.optJSONObject(i);
                if (item == null) continue;
                Pending pending = new Pending(item.optString("g"),
                        item.optString("t"),
                        item.optInt("s"),
                        item.optLong("at"));
                if (known(pending.game) && ticket(pending.ticket)
                        && validScore(pending.game, pending.score)
                        && fresh(pending, now)) {
                    result.add(pending);
                }
            }
        } catch (Exception ignored) {
        }
        return result;
    }

    private static void enqueue(ArrayList<Pending> queue, Pending pending) {
        // An entry with the same ticket is replaced. The newest goes first, and anything past
        // LIMIT is cut from the end.
        queue.removeIf(item -> item.ticket.equals(pending.ticket));
        queue.add(0, pending);
        while (queue.size() > LIMIT) queue.remove(queue.size() - 1);
    }

    private boolean save(String owner, ArrayList<Pending> queue) {
        File target = file(owner);
        AtomicFile atomic = new AtomicFile(target);
        if (queue.isEmpty()) {
            atomic.delete();
            return true;
        }
        if (!root.isDirectory() && !root.mkdirs()) return false;
        FileOutputStream out = null;
        try {
            JSONArray array = new JSONArray();
            for (Pending item : queue) array.put(item.json());
            // failWrite in the catch throws away a partial write, so the previous file contents
            // remain.
            out = atomic.startWrite();
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
            atomic.finishWrite(out);
            return true;
        } catch (Exception ignored) {
            if (out != null) atomic.failWrite(out);
            return false;
        }
    }
}
