/*
 * Per-account store of friend-circle post lists for Moments, plus the static helpers for JSON post
 * lists. Each owner gets a folder under the no-backup directory holding one file per key: feed.json
 * for the main feed ("") and <post id>.json for a thread's replies, each replaced whole through
 * AtomicFile. All disk work runs on IO, one thread in FIFO order, so a save queued before a load
 * or a clear always lands first. merge folds a fetched page into the held list without touching
 * it: posts are deduplicated by id and ordered newest first, held posts that the page shows to be
 * gone are dropped and reported, and the list is cut to the newest 120.
 */
package com.galsarex.toolkit;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MomentCache {
    static final ExecutorService IO = Executors.newSingleThreadExecutor();
    static final int LIMIT = 120;
    // Newest first: created_at descending, then id descending, the server's paging order.
    private static final Comparator<Cursor> ORDER = (a, b) -> {
        int c = b.time.compareTo(a.time); return c != 0 ? c : b.id.compareTo(a.id);
    };
    private final File dir;

    MomentCache(Context activity, String owner) {
        dir = new File(new File(activity.getNoBackupFilesDir(), "bowen_v2_moments"), owner);
    }

    /** The paging position: created_at and id of a post. */
    static final class Cursor {
        final String time, id;
        Cursor(JSONObject post) { time = post.optString("created_at"); id = id(post); }
    }

    static final class Merged {
        final JSONArray items, removed, removedMedia; final Cursor tail;
        Merged(JSONArray items, Cursor tail, JSONArray removed, JSONArray removedMedia) {
            this.items = items; this.tail = tail; this.removed = removed; this.removedMedia = removedMedia;
        }
    }

    private AtomicFile file(String parent) { return new AtomicFile(new File(dir, (parent.isEmpty() ? "feed" : parent) + ".json")); }

    // An entry that is missing or unreadable loads as an empty list.
    JSONArray load(String parent) {
        try { return new JSONArray(new String(file(parent).readFully(), StandardCharsets.UTF_8)); }
        catch (IOException | JSONException e) { return new JSONArray(); }
    }

    void save(String parent, JSONArray items) {
        dir.mkdirs(); AtomicFile store = file(parent); FileOutputStream out = null;
        try { out = store.startWrite(); out.write(items.toString().getBytes(StandardCharsets.UTF_8)); store.finishWrite(out); }
        catch (IOException e) { if (out != null) store.failWrite(out); }
    }

    void dropThread(String id) { file(id).delete(); }

    void clear() {
        File[] files = dir.listFiles();
        if (files != null) for (File f : files) f.delete();
        dir.delete();
    }

    static boolean account(String handle) { return handle != null && handle.matches("[a-z0-9_]{3,32}"); }

    static boolean id(String value) { return ChatHistory.id(value); }

    static String id(JSONObject post) { return post.optString("id").toLowerCase(Locale.ROOT); }

    /** id to post in list order, skipping non-objects, invalid ids and later duplicates. */
    static LinkedHashMap<String, JSONObject> map(JSONArray items) {
        LinkedHashMap<String, JSONObject> out = new LinkedHashMap<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject post = items.optJSONObject(i);
            if (post != null && id(id(post)) && !out.containsKey(id(post))) out.put(id(post), post);
        }
        return out;
    }

    private static boolean is(Object item, String id) { return item instanceof JSONObject && id((JSONObject) item).equals(id); }

    static JSONArray without(JSONArray items, String id) {
        JSONArray out = new JSONArray();
        for (int i = 0; i < items.length(); i++) if (!is(items.opt(i), id)) out.put(items.opt(i));
        return out;
    }

    static JSONObject lookup(JSONArray items, String id) {
        for (int i = 0; i < items.length(); i++) if (is(items.opt(i), id)) return items.optJSONObject(i);
        return null;
    }

    static JSONArray replace(JSONArray items, JSONObject post) {
        JSONArray out = new JSONArray();
        for (int i = 0; i < items.length(); i++) out.put(is(items.opt(i), id(post)) ? post : items.opt(i));
        return out;
    }

    private static HashSet<String> photos(JSONObject post) {
        HashSet<String> ids = new HashSet<>(); JSONArray list = post.optJSONArray("photos");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject photo = list.optJSONObject(i); if (photo != null) ids.add(photo.optString("id"));
        }
        return ids;
    }

    /**
     * Folds a page (newest when boundary is null, else the page before boundary) into held. The
     * page covers the range from boundary (or the top) down to its oldest post, or to the bottom
     * when !hasMore; held posts in that range but missing from the page are gone. Page copies
     * replace held ones; while the page's media is incomplete they keep the held photos, and only
     * a complete page may report photo ids that left a post. Posts past the limit are cut without
     * being reported. The tail, where the next older page starts, is the page's oldest post, so
     * held posts below the page are fetched again rather than skipped over.
     */
    static Merged merge(JSONArray held, JSONArray incoming, Cursor boundary, boolean hasMore, boolean mediaComplete) {
        LinkedHashMap<String, JSONObject> fresh = map(incoming);
        Cursor floor = null;
        for (JSONObject post : fresh.values()) { Cursor at = new Cursor(post); if (floor == null || ORDER.compare(at, floor) > 0) floor = at; }
        ArrayList<JSONObject> all = new ArrayList<>(fresh.values()); JSONArray removed = new JSONArray(), media = new JSONArray();
        for (JSONObject post : map(held).values()) {
            JSONObject copy = fresh.get(id(post)); Cursor at = new Cursor(post);
            if (copy == null) {
                boolean covered = (boundary == null || ORDER.compare(at, boundary) > 0) && (!hasMore || floor != null && ORDER.compare(at, floor) <= 0);
                if (covered) removed.put(post); else all.add(post);
            } else if (mediaComplete) {
                HashSet<String> now = photos(copy);
                for (String photo : photos(post)) if (!now.contains(photo)) media.put(photo);
            } else if (post.has("photos")) {
                try { copy.put("photos", post.get("photos")); } catch (JSONException e) { throw new IllegalStateException(e); }
            }
        }
        all.sort((a, b) -> ORDER.compare(new Cursor(a), new Cursor(b)));
        JSONArray items = new JSONArray(); int kept = Math.min(LIMIT, all.size());
        for (int i = 0; i < kept; i++) items.put(all.get(i));
        return new Merged(items, floor != null ? floor : kept == 0 ? null : new Cursor(all.get(kept - 1)), removed, media);
    }
}
