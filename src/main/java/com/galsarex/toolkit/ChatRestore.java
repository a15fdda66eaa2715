/*
 * Loads a user's full friend list page by page, stores it in shared preferences, and merges live
 * and cached inbox rows by id. friends starts or joins one in-flight Friends load per Api, and
 * each page response chains to the next request through page and next until has_more is false.
 * finish then passes the result to every queued reply. warm starts a load with no reply unless
 * this chat generation already finished or a failure backoff is still running. A load stops
 * quietly when the username or chat generation changes partway through.
 */
package com.galsarex.toolkit;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ChatRestore {
    private static final String FRIENDS = "/api/social-profile?network=1&view=friends";
    private static final String ERROR = "好友暂时未同步，联网后会重试。";
    /**
     * One pending load per Api. Later callers add their reply to it instead of starting a second
     * request chain.
     */
    private static final WeakHashMap<Api, Friends> flights = new WeakHashMap<>();
    /**
     * Chat generation whose friend list was last stored complete. warm does nothing while it still
     * matches.
     */
    private static final WeakHashMap<Api, Long> warmed = new WeakHashMap<>();
    /**
     * nanoTime deadline before which warm will not retry after a failed load. finish sets it 10
     * seconds ahead.
     */
    private static final WeakHashMap<Api, Long> retryAt = new WeakHashMap<>();

    static void warm(Api api, SharedPreferences local) {
        Long done = warmed.get(api);
        Long retry = retryAt.get(api);
        // Both checks must pass: this generation is not yet warmed, and any failure backoff has
        // expired or was never set. Direct friends calls ignore the backoff.
        if (done == null || done != api.accountGeneration())
            if (retry == null || retry <= System.nanoTime())
                friends(api, local, null);
    }

    static void friends(Api api, SharedPreferences local, Api.Reply reply) {
        String owner = api.username();
        // With no username nothing is loaded, and the reply is never called.
        if (owner.isEmpty())
            return;
        Friends flight = flights.get(api);
        // A stale flight from an older generation or another user is replaced rather than joined,
        // so its result cannot reach the new caller.
        if (flight != null && flight.valid(api)) {
            if (reply != null)
                flight.callbacks.add(reply);
            return;
        }
        flight = new Friends(owner, api.accountGeneration(), local);
        if (reply != null)
            flight.callbacks.add(reply);
        flights.put(api, flight);
        flight.next(api, "");
    }

    /**
     * Merges by id string. With cached [a,b] and live [b,c], bothPartial gives a,b,c with live b
     * in cached's slot; trustCachedOrder alone gives b,c,a, with cached-only rows after the live
     * ones.
     */
    static JSONArray mergeInbox(JSONArray live,
                                JSONArray cached,
                                boolean bothPartial,
                                boolean trustCachedOrder) {
        // With neither flag, live is returned unchanged, including rows without an id; the merged
        // paths drop such rows.
        if (!bothPartial && !trustCachedOrder)
            return live;
        LinkedHashMap<String, JSONObject> merged = new LinkedHashMap<>();
        if (bothPartial)
            add(merged, cached);
        // put on an existing key keeps the earlier position but stores the live object.
        add(merged, live);
        if (!bothPartial) {
            for (int i = 0; i < cached.length(); i++) {
                JSONObject item = cached.optJSONObject(i);
                if (item == null || item.optString("id").isEmpty())
                    continue;
                String id = item.optString("id");
                if (!merged.containsKey(id))
                    merged.put(id, item);
            }
        }
        return new JSONArray(merged.values());
    }

    /**
     * A later row with the same id overwrites the earlier one in place. Missing rows and rows with
     * an empty id are skipped.
     */
    private static void add(LinkedHashMap<String, JSONObject> map, JSONArray rows) {
        for (int i = 0; i < rows.length(); i++) {
            JSONObject item = rows.optJSONObject(i);
            if (item != null && !item.optString("id").isEmpty())
                map.put(item.optString("id"), item);
        }
    }

    /**
     * State of one paged load: owner and generation fixed at start, rows gathered so far in all,
     * and a page counter that caps the chain.
     */
    private static final class Friends {
        final String owner;
        final long generation;
        final SharedPreferences local;
        final ArrayList<Api.Reply> callbacks = new ArrayList<>();
        final JSONArray all = new JSONArray();
        int pages;

        Friends(String owner, long generation, SharedPreferences local) {
            this.owner = owner;
            this.generation = generation;
            this.local = local;
        }

        boolean valid(Api api) {
            return generation == api.accountGeneration() && owner.equals(api.username());
        }

        void next(Api api, String after) {
            if (!valid(api)) {
                finish(api, null, null);
                return;
            }
            // At most 64 requests per load; beyond that the chain ends with the generic error
            // instead of paging forever.
            if (++pages > 64) {
                finish(api, null, ERROR);
                return;
            }
            // The first page has no cursor. Later pages pass the last username seen.
            String path = after.isEmpty() ? FRIENDS
                    : FRIENDS + "&after=" + after;
            api.get(path, (response, error) ->
                    page(api, after, response, error));
        }

        void page(Api api, String after, JSONObject response, String error) {
            if (!valid(api)) {
                finish(api, null, null);
                return;
            }
            JSONArray items = response == null
                    ? null : response.optJSONArray("items");
            if (items == null) {
                finish(api, null, error == null ? ERROR : error);
                return;
            }
            String cursor = after;
            for (int i = 0; i < items.length(); i++) {
                JSONObject row = items.optJSONObject(i);
                String name = row == null ? "" : row.optString("username");
                // Usernames must be well formed and strictly ascending past the previous cursor.
                // One bad or out-of-order row fails the whole load, so all stays sorted and free
                // of duplicates.
                if (!name.matches("[a-z0-9_]{3,32}")
                        || name.compareTo(cursor) <= 0) {
                    finish(api, null, ERROR);
                    return;
                }
                all.put(row);
                cursor = name;
            }
            if (response.optBoolean("has_more")) {
                // has_more on an empty page would request the same cursor again, so it fails
                // instead.
                if (cursor.equals(after))
                    finish(api, null, ERROR);
                else
                    next(api, cursor);
                return;
            }
            try {
                JSONObject complete = new JSONObject()
                        .put("items", all)
                        .put("has_more", false);
                // Only a complete list is written, under the owner-prefixed contacts key.
                local.edit()
                        .putString(owner + ":list:contacts", all.toString())
                        .apply();
                warmed.put(api, generation);
                finish(api, complete, null);
            } catch (JSONException ignored) {
                finish(api, null, ERROR);
            }
        }

        void finish(Api api, JSONObject response, String error) {
            // The slot is cleared only if it still holds this flight, because a newer flight may
            // have replaced it.
            if (flights.get(api) == this)
                flights.remove(api);
            // If the user or generation changed, replies are dropped and no backoff is set.
            if (!valid(api))
                return;
            if (error != null)
                retryAt.put(api, System.nanoTime() + 10_000_000_000L);
            for (Api.Reply reply : callbacks)
                reply.done(response, error);
        }
    }
}
