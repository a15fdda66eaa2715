/*
 * Relays JSON requests from a subtitle tool to paid cloud speech-recognition and translation
 * calls, and posts each answer back through Sink. Every step is checked against the current
 * account name and cloud session. accept dispatches by "op". A capabilities call must succeed
 * first to fill caps. Then quote fetches per-batch quotes in parallel and shows a confirmation
 * dialog whose approval stores a Grant, and run sends that grant's batches one by one in order.
 * Each paid run first writes a pending receipt to SharedPreferences; recover reports its server
 * status and receipt_seen deletes it. Shared state is read and written on the UI thread, network
 * and preference work runs on the IO thread, and epoch and grant discard stale results.
 */
package com.galsarex.toolkit;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

final class SubtitleCloudBridge {
    private static final String DISABLED = "云端计费暂未开放。本机识别和手动译文不受影响。";
    static final boolean RELEASE_ENABLED = true;
    /**
     * Static, so all instances share one worker; network calls and receipt-store writes run one at
     * a time, in submission order.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    /**
     * Static pool that runs up to four batch quote requests at once for any instance.
     */
    private static final ExecutorService QUOTES = Executors.newFixedThreadPool(4);
    private final MainActivity host;
    private final Api api;
    private final Sink sink;
    /**
     * Keyed "asr" and "translation"; filled only when a capabilities round trip ends for the same
     * account and session.
     */
    private final Map<String, Boolean> caps = new HashMap<>();
    private boolean capsChecked;
    /**
     * Volatile because worker threads read it through same(); once set, error and reply post
     * nothing.
     */
    private volatile boolean closed;
    /**
     * Read and written only on the UI thread; every asynchronous path clears it in its UI
     * callback, so only one cloud operation is in flight at a time.
     */
    private boolean busy;
    /**
     * Volatile because the IO thread compares it with the grant it captured to learn whether the
     * grant was cleared or replaced.
     */
    private volatile Grant grant;
    /**
     * Advanced by close, the "close" op and each new quote; quote workers and their UI callback
     * compare it with their starting value and drop their work if it moved.
     */
    private volatile int epoch;
    private AlertDialog confirmation;
    /**
     * owner and stamp are the account and session snapshot taken by capabilities; recoverableSeen
     * holds the single receipt id the client may currently acknowledge.
     */
    private String owner = "", recoverableSeen = "";
    private long stamp;

    SubtitleCloudBridge(MainActivity host,Sink sink){this.host=host;this.api=host.api;this.sink=sink;}

    /**
     * After this, same() fails, so pending callbacks drop their results, and error and reply post
     * nothing.
     */
    void close() {
        closed = true;
        grant = null;
        epoch++;
        if(confirmation!=null){confirmation.dismiss();confirmation=null;}
    }

    /**
     * Fails for an empty name, so an account that was never logged in fails every check; a session
     * value that changed since the snapshot fails too.
     */
    private boolean same(String name, long session) {
        return !closed&&!host.isFinishing()&&!host.isDestroyed()&&!name.isEmpty()&&
                name.equals(api.username())&&session==api.accountGeneration();
    }

    /**
     * Needs a finished capabilities check for the same snapshot in which this tool was reported as
     * supported.
     */
    private boolean permits(String tool){
        return RELEASE_ENABLED&&capsChecked&&Boolean.TRUE.equals(caps.get(tool))&&same(owner,stamp);
    }

    /**
     * Input over 530000 characters, invalid JSON, or an id below 1 (a missing id defaults to -1)
     * is dropped with no reply. The close, capabilities, recover and receipt_seen ops need no
     * tool; quote and run also need a known tool, permission and an idle bridge.
     */
    void accept(String text) {
        if (closed || text == null || text.length() > 530000) return;
        final JSONObject request;
        try {
            request = new JSONObject(text);
        } catch (Exception e) {
            return;
        }
        int id = request.optInt("id", -1);
        if (id < 1) return;
        String op = request.optString("op");
        // Unlike close(), this drops any open dialog and grant but leaves the bridge usable.
        if ("close".equals(op)) {
            epoch++;
            if (confirmation != null) {
                confirmation.dismiss();
                confirmation = null;
            }
            grant = null;
            return;
        }
        if ("capabilities".equals(op)) {
            capabilities(id);
            return;
        }
        if ("recover".equals(op)) {
            recover(id);
            return;
        }
        if ("receipt_seen".equals(op)) {
            seen(id, request);
            return;
        }
        String tool = request.optString("tool");
        if (!SubtitleCloudProtocol.tool(tool)) {
            error(id, "不支持此云端字幕操作。");
            return;
        }
        if (!permits(tool)) {
            error(id, DISABLED);
            return;
        }
        if (busy) {
            error(id, "已有一项云端请求在处理。");
            return;
        }
        // Any exception here, such as a bad plan or invalid run input, becomes one generic error;
        // run sets busy only after its checks pass, so the bridge stays idle.
        try {
            if ("quote".equals(op)) quote(id, new SubtitleCloudProtocol.Plan(tool,
                    request.optString("target"), request.optJSONArray("counts")));
            else if ("run".equals(op)) run(id, tool, request);
            else error(id, "不支持此云端字幕操作。");
        } catch (Exception e) {
            error(id, "字幕数据超出本次范围。");
        }
    }

    /**
     * Keyed by account name, so each account has at most one pending receipt.
     */
    private SharedPreferences receipts() {
        return host.getSharedPreferences("subtitle_pending_receipt_v1", Context.MODE_PRIVATE);
    }

    private JSONObject pending(String owner) throws Exception {
        String raw = receipts().getString(owner, null);
        return raw == null ? null : new JSONObject(raw);
    }

    /**
     * Never overwrites an existing pending entry and returns false instead; commit() writes
     * synchronously, so the record is stored before the paid call starts.
     */
    private boolean remember(Grant grant, Batch batch, String tool) throws Exception {
        if (pending(grant.owner) != null) return false;
        return receipts().edit().putString(grant.owner, MainActivity.json(
                "job", batch.id, "tool", tool, "quote", batch.quote.token, "expires", grant.expires)
                .toString()).commit();
    }

    /**
     * Only the receipt id last exposed by recover or by a successful run can be acknowledged.
     */
    private void seen(int id, JSONObject request) {
        if (busy || !same(owner, stamp)) {
            error(id, "当前不能确认回执。");
            return;
        }
        String owner = this.owner, receiptId = request.optString("receipt_id");
        final long stamp = this.stamp;
        if (!SubtitleCloudProtocol.uuid(receiptId) || !receiptId.equals(recoverableSeen)) {
            error(id, "回执已失效，请先查询。");
            return;
        }
        busy = true;
        IO.execute(() -> {
            boolean done = false;
            try {
                JSONObject pending = pending(owner);
                // Done when nothing is pending (already removed) or when the stored job matches
                // and its removal commits; a different stored job is left in place and reported as
                // a failure.
                done = pending == null || same(owner, stamp)
                        && receiptId.equals(pending.optString("job"))
                        && receipts().edit().remove(owner).commit();
            } catch (Exception ignored) {
            }
            final boolean complete = done;
            host.runOnUiThread(() -> {
                busy = false;
                if (!same(owner, stamp)) return;
                if (complete) {
                    recoverableSeen = "";
                    reply(id, MainActivity.json("seen", true));
                } else {
                    error(id, "无法在本机确认回执，请再试。");
                }
            });
        });
    }

    /**
     * Reads the pending receipt, asks the server for its status and copies only the listed fields
     * into the reply; with no pending receipt the state is "none".
     */
    private void recover(int id) {
        if (busy || !same(owner, stamp)) {
            error(id, "请登录后再查询回执。");
            return;
        }
        String owner = this.owner;
        final long stamp = this.stamp;
        busy = true;
        IO.execute(() -> {
            JSONObject result = null;
            String failure = null;
            try {
                JSONObject pending = pending(owner);
                if (pending != null) {
                    String job = pending.getString("job"), tool = pending.getString("tool");
                    JSONObject status = SubtitleCloudApi.status(api, tool, pending.getString("quote"), job, owner, stamp);
                    String state = status.optString("settlement_state");
                    // A blank settlement_state with charge_quanta present is reported as "paid".
                    result = MainActivity.json("state", state.isEmpty() && status.has("charge_quanta") ? "paid" : state,
                            "receipt_id", job, "tool", tool);
                    for (String key : new String[]{"charge_quanta", "balance_quanta", "cues", "translations"}) {
                        if (status.has(key) && !status.isNull(key)) result.put(key, status.get(key));
                    }
                } else {
                    result = MainActivity.json("state", "none");
                }
            } catch (Exception e) {
                failure = "暂时查不到此前的云端回执，不会自动重跑。";
            }
            final JSONObject output = result;
            final String message = failure;
            host.runOnUiThread(() -> {
                busy = false;
                if (!same(owner, stamp)) return;
                if (output == null) {
                    error(id, message);
                    return;
                }
                String state = output.optString("state");
                // Only these states make the receipt eligible for receipt_seen; any other state
                // keeps it pending and not acknowledgeable.
                if ("paid".equals(state) || "paid_result_expired".equals(state) ||
                        "released".equals(state) || "not_launched".equals(state))
                    recoverableSeen = output.optString("receipt_id");
                reply(id, output);
            });
        });
    }

    /**
     * Takes a fresh owner and stamp snapshot and clears caps before probing, so permits() fails
     * until this call completes. After a login change the client must call this again.
     */
    private void capabilities(int id) {
        if (busy) {
            error(id, "已有一项云端请求在处理。");
            return;
        }
        owner = api.username();
        stamp = api.accountGeneration();
        capsChecked = false;
        caps.clear();
        if (!RELEASE_ENABLED || !same(owner, stamp)) {
            // Logged out gets a login hint; otherwise the disabled notice.
            capReply(id, false, false, RELEASE_ENABLED ? (owner.isEmpty() ?
                    "登录后可查看云端选项。本机识别无需登录。" : DISABLED) : DISABLED);
            return;
        }
        String owner = this.owner;
        long stamp = this.stamp;
        busy = true;
        IO.execute(() -> {
            boolean asr = false, translation = false;
            try {
                // Each probe fails independently, and a failed probe counts as unsupported.
                asr = SubtitleCloudProtocol.supported(SubtitleCloudApi.capabilities(
                        api, "asr", owner, stamp));
            } catch (Exception ignored) {
            }
            try {
                translation = SubtitleCloudProtocol.supported(SubtitleCloudApi.capabilities(
                        api, "translation", owner, stamp));
            } catch (Exception ignored) {
            }
            final boolean nextAsr = asr, nextTranslation = translation;
            host.runOnUiThread(() -> {
                busy = false;
                if (closed) return;
                if (!same(owner, stamp)) {
                    capReply(id, false, false, "账号已变更，请重新打开字幕工具。");
                    return;
                }
                caps.put("asr", nextAsr);
                caps.put("translation", nextTranslation);
                capsChecked = true;
                capReply(id, nextAsr, nextTranslation, nextAsr || nextTranslation ?
                        "本机识别免费；云端功能会先询价并请你确认。" : DISABLED);
            });
        });
    }

    /**
     * Requires window focus and no open dialog. It clears any earlier grant and advances epoch, so
     * older quote workers and their callbacks give up.
     */
    private void quote(int id, SubtitleCloudProtocol.Plan plan) {
        if (!host.hasWindowFocus() || confirmation != null) {
            error(id, "请保持字幕工作台在前台，再试一次。");
            return;
        }
        grant = null;
        String owner = this.owner;
        final long stamp = this.stamp;
        final int epochAtStart = ++epoch;
        busy = true;
        IO.execute(() -> {
            ArrayList<Future<Batch>> futures = new ArrayList<>();
            Grant built = null;
            String message = null;
            try {
                // No new quote is given while a receipt is still pending for this account.
                if (pending(owner) != null) {
                    host.runOnUiThread(() -> {
                        busy = false;
                        if (same(owner, stamp))
                            error(id, "上一次云端扣币待核对，请先点「查询上次云端任务」。");
                    });
                    return;
                }
                for (int index = 0; index < plan.batches.length; index++) {
                    // Each batch gets its own random receipt id; run later sends it as the job id
                    // and stores it as the pending receipt.
                    String receipt = UUID.randomUUID().toString();
                    final int batchIndex = index;
                    futures.add(QUOTES.submit(() -> {
                        // Queued workers check again before calling out, so a close or a newer
                        // quote stops batches that have not started.
                        if (epochAtStart != epoch || !same(owner, stamp))
                            throw new InterruptedException();
                        JSONObject response = SubtitleCloudApi.quote(api, plan.tool,
                                plan.metadata(batchIndex), receipt, owner, stamp);
                        return new Batch(receipt, new SubtitleCloudProtocol.Quote(response,
                                System.currentTimeMillis()));
                    }));
                }
                Batch[] batches = new Batch[futures.size()];
                // Results are collected in batch order. get() wraps worker errors, so the cause is
                // unwrapped below to keep any Api.Failure status for failure().
                for (int index = 0; index < batches.length; index++) batches[index] = futures.get(index).get();
                built = new Grant(plan, batches, owner, stamp);
                // A grant expires at the earliest batch quote expiry; less than 5 s left counts as
                // a failed quote.
                if (built.expires - System.currentTimeMillis() < 5000)
                    throw new IllegalStateException();
            } catch (Exception e) {
                for (Future<Batch> future : futures) future.cancel(true);
                message = failure(e.getCause() instanceof Exception ? (Exception) e.getCause() : e,
                        "暂时无法获得可靠估价，没有上传任何音频或文字。");
                built = null;
            }
            final Grant result = built;
            final String output = message;
            host.runOnUiThread(() -> {
                busy = false;
                // A stale or foreign result is dropped silently; busy is still cleared above.
                if (epochAtStart != epoch || !same(owner, stamp)) return;
                if (result == null) {
                    error(id, output);
                    return;
                }
                if (!host.hasWindowFocus()) {
                    error(id, "估价已失效，请回到页面再试。");
                    return;
                }
                // The estimate is shown only when every batch had one, since Grant sets it to null
                // otherwise.
                StringBuilder summary = new StringBuilder(result.estimate == null ? "" :
                        "预计约 " + SubtitleCloudProtocol.coins(result.estimate, false) + " 潼币，");
                summary.append("本次最高不超过 ").append(SubtitleCloudProtocol.coins(result.cap, true))
                        .append(" 潼币。");
                AlertDialog dialog = new AlertDialog.Builder(host)
                        .setTitle("asr".equals(plan.tool) ? "确认收费识别" : "确认 DeepSeek 云端翻译")
                        .setMessage(plan.description() + "\n\n" + summary +
                                "站内定价：识别每分钟 0.02 潼币，翻译每千个计费字符 0.01 潼币，按实际提交量计算。" +
                                "只扣成功处理的批次；取消会停止尚未发送的批次。")
                        .setNegativeButton("不发送", (target, which) ->
                                error(id, "已取消，未上传。"))
                        .setPositiveButton("同意并发送", (target, which) -> {
                            // Checked again at click time: the account must be unchanged and at
                            // least 1 s must be left on the quote.
                            if (!same(owner, stamp) || result.expires - System.currentTimeMillis() < 1000) {
                                error(id, "估价已过期，没有上传。");
                                return;
                            }
                            grant = result;
                            reply(id, MainActivity.json("grant", grant.publicId, "count", grant.batches.length));
                        }).create();
                // While this is set, new quote requests are refused. The dismiss listener clears
                // it only if it still points to this dialog.
                confirmation = dialog;
                // Back or outside-tap cancellation gives the same reply as the negative button.
                dialog.setOnCancelListener(target -> error(id, "已取消，未上传。"));
                dialog.setOnDismissListener(target -> {
                    if (confirmation == dialog) confirmation = null;
                });
                dialog.show();
            });
        });
    }

    /**
     * Checked on the UI thread: the grant id the client sent back, the account, the tool and
     * expiry. Batches must be sent strictly in order through active.next.
     */
    private void run(int id, String tool, JSONObject request) throws Exception {
        Grant active = grant;
        if (active == null || !active.publicId.equals(request.optString("grant")) ||
                !same(active.owner, active.stamp) || !tool.equals(active.plan.tool) ||
                active.expires <= System.currentTimeMillis()) {
            error(id, "本次同意已失效。请重新询价确认。");
            return;
        }
        int batchIndex = SubtitleCloudProtocol.integer(request.opt("index"), 0, active.batches.length - 1);
        if (batchIndex != active.next) {
            error(id, "批次状态不一致，没有发送。");
            return;
        }
        Batch batch = active.batches[batchIndex];
        final byte[] body;
        if ("asr".equals(tool)) {
            String pcm = request.optString("pcm");
            // For ASR, the first count of the batch row is the expected PCM byte count. The Base64
            // length must match it exactly: 10 bytes gives ((10+2)/3)*4 = 16 characters.
            int byteCount = active.plan.batches[batchIndex][0];
            if (pcm.length() != ((byteCount + 2) / 3) * 4 || !pcm.matches("[A-Za-z0-9+/]+={0,2}"))
                throw new IllegalArgumentException();
            body = Base64.decode(pcm, Base64.NO_WRAP);
            if (body.length != byteCount) throw new IllegalArgumentException();
        } else {
            // For translation, the encoded batch text may be at most 30000 UTF-8 bytes.
            body = active.plan.text(batchIndex, request.optJSONArray("texts"))
                    .toString().getBytes(StandardCharsets.UTF_8);
            if (body.length > 30000)
                throw new IllegalArgumentException();
        }
        busy = true;
        IO.execute(() -> {
            // The grant may have been cleared or replaced between scheduling and running.
            if (grant != active || !same(active.owner, active.stamp)) {
                host.runOnUiThread(() -> busy = false);
                return;
            }
            JSONObject output = null;
            String message = null;
            try {
                // The receipt is stored before sending, so if the outcome is lost, recover can
                // still query the job.
                if (!remember(active, batch, tool)) {
                    host.runOnUiThread(() -> {
                        busy = false;
                        if (same(active.owner, active.stamp))
                            error(id, "本机尚有待核对回执，或无法记录本次请求；没有发送。");
                    });
                    return;
                }
                JSONObject response;
                try {
                    response = SubtitleCloudApi.run(api, tool, body, batch.quote.token,
                            batch.id, active.owner, active.stamp);
                } catch (IOException e) {
                    // A transport failure is retried once with the same receipt while the grant is still valid.
                    if (e instanceof Api.Failure || grant != active ||
                            !same(active.owner, active.stamp) ||
                            active.expires <= System.currentTimeMillis()) throw e;
                    response = SubtitleCloudApi.run(api, tool, body, batch.quote.token,
                            batch.id, active.owner, active.stamp);
                }
                // Both fields must be these exact strings; opt returns numbers unchanged, so a
                // numeric units_per_coin fails equals and is rejected.
                if (response == null || !SubtitleCloudProtocol.UNITS.equals(response.opt("units_per_coin")) ||
                        !"site_fixed_v1".equals(response.opt("basis")))
                    throw new IllegalStateException();
                BigInteger charge = SubtitleCloudProtocol.amount(response.opt("charge_quanta"));
                // A charge may not exceed its batch cap or push the running total over the grant
                // cap. For example, cap 100, used 70 and charge 40 gives 110, which is rejected.
                if (charge.compareTo(batch.quote.cap) > 0 ||
                        active.used.add(charge).compareTo(active.cap) > 0)
                    throw new IllegalStateException();
                String key = "asr".equals(tool) ? "cues" : "translations";
                JSONArray result = response.optJSONArray(key);
                // Translation must return one entry per count in the batch's plan row.
                if (result == null || "translation".equals(tool) &&
                        result.length() != active.plan.batches[batchIndex].length)
                    throw new IllegalStateException();
                // Updated only after every check passes, so a rejected response leaves the total
                // unchanged.
                active.used = active.used.add(charge);
                Object rawBalance = response.opt("balance_quanta");
                // Balance is forwarded only as a decimal string of up to 24 digits with no leading
                // zero.
                String balance = rawBalance instanceof String &&
                        ((String) rawBalance).matches("0|[1-9][0-9]{0,23}") ?
                        (String) rawBalance : null;
                output = MainActivity.json(key, result, "charged_units", charge.toString(),
                        "total_charged_units", active.used.toString());
                if (balance != null) output.put("balance_units", balance);
                output.put("receipt_id", batch.id);
            } catch (Exception e) {
                // Any failure leaves the pending receipt in place for recover; the UI callback
                // drops the grant, so later batches cannot be sent.
                message = failure(e, "云端处理或扣币状态暂未确认。后续批次没有发送，请先查看账户记录。");
                output = null;
            }
            final JSONObject result = output;
            final String notice = message;
            host.runOnUiThread(() -> {
                busy = false;
                if (!same(active.owner, active.stamp) || grant != active) return;
                if (result == null) {
                    grant = null;
                    error(id, notice);
                    return;
                }
                // After the last batch, the grant is used up and cleared.
                active.next++;
                if (active.next == active.batches.length) grant = null;
                // The pending receipt stays stored. Because remember refuses while one exists, the
                // client must acknowledge this receipt with receipt_seen before the next batch can
                // run.
                recoverableSeen = batch.id;
                reply(id, result);
            });
        });
    }

    /**
     * Maps these HTTP statuses to fixed messages; any other error or status uses the fallback.
     */
    private static String failure(Exception error, String fallback) {
        if (error instanceof Api.Failure) {
            int status = ((Api.Failure) error).status;
            if (status == 401) return "请登录后再使用云端功能。";
            if (status == 402) return "潼币余额不足。没有继续发送后续批次。";
            if (status == 429) return "云端处理较忙。没有继续发送后续批次。";
            if (status == 410) return "本次估价已过期。没有继续发送后续批次。";
        }
        return fallback;
    }

    /**
     * receipt_lookup tells the client whether recover can work for the current snapshot.
     */
    private void capReply(int id, boolean asr, boolean translation, String notice) {
        reply(id, MainActivity.json("asr", asr, "translation", translation,
                "receipt_lookup", same(owner, stamp), "notice", notice));
    }

    /**
     * Every reply carries the request id and an ok flag, with either error or data.
     */
    private void error(int id, String message) {
        if (!closed) sink.post(MainActivity.json("id", id, "ok", false, "error", message));
    }

    private void reply(int id, JSONObject data) {
        if (!closed) sink.post(MainActivity.json("id", id, "ok", true, "data", data));
    }

    static final class Batch {
        final String id;
        final SubtitleCloudProtocol.Quote quote;
        Batch(String id, SubtitleCloudProtocol.Quote quote) {this.id = id;this.quote = quote;}
    }

    /**
     * Combines the per-batch quotes. cap is the sum of caps, estimate is the sum or null if any
     * batch lacks one, and expires is the earliest expiry. For example, caps 30 and 50 give 80;
     * estimates 20 and null give null; expiries at +60 s and +40 s give +40 s.
     */
    private static final class Grant {
        /**
         * Random id the client must send back as "grant" on each run.
         */
        final String publicId = UUID.randomUUID().toString();
        final SubtitleCloudProtocol.Plan plan;
        final Batch[] batches;
        final String owner;
        final long stamp, expires;
        final BigInteger cap, estimate;
        /**
         * used grows on the IO thread after validation; next grows on the UI thread after each
         * successful batch.
         */
        BigInteger used = BigInteger.ZERO;
        int next;
        Grant(SubtitleCloudProtocol.Plan plan, Batch[] batches, String owner, long stamp) {
            this.plan = plan;
            this.batches = batches;
            this.owner = owner;
            this.stamp = stamp;
            BigInteger limit = BigInteger.ZERO, total = BigInteger.ZERO;
            long earliest = Long.MAX_VALUE;
            for (Batch batch : batches) {
                limit = limit.add(batch.quote.cap);
                if (total != null && batch.quote.estimate != null) total = total.add(batch.quote.estimate);
                else total = null;
                earliest = Math.min(earliest, batch.quote.expires);
            }
            cap = limit;
            estimate = total;
            expires = earliest;
        }
    }

    /**
     * Receives every reply and error object the bridge posts.
     */
    interface Sink {
        void post(JSONObject payload);
    }
}
