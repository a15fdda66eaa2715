/*
 * MomentCache: the merge rules the friend-circle feed relies on (order, dedupe, gone posts, the
 * 120 cap, media gating) and the per-owner store shared by separate instances.
 */
package com.galsarex.toolkit;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MomentCacheTest {
    /**
     * Ids are n zero-padded to twelve digits in UUID form. time counts seconds and is written as
     * minutes and seconds with no zone, so time 121 reads 00:02:01.
     */
    private static JSONObject post(int n, int time, String... photos) throws Exception {
        JSONArray list = new JSONArray();
        for (String photo : photos) list.put(new JSONObject().put("id", photo));
        return new JSONObject().put("id", String.format("00000000-0000-0000-0000-%012d", n))
                .put("created_at", String.format("2025-01-01T00:%02d:%02d", time / 60, time % 60)).put("photos", list);
    }

    /**
     * substring(24) keeps the last 12-digit group and parseInt strips its zeros, so
     * ...000000000006 prints as 6.
     */
    private static String ids(JSONArray items) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < items.length(); i++) out.append(Integer.parseInt(MomentCache.id(items.optJSONObject(i)).substring(24))).append(' ');
        return out.toString().trim();
    }

    @Test public void mergeOrdersDedupesAndDropsGonePosts() throws Exception {
        JSONArray held = new JSONArray().put(post(5, 5)).put(post(3, 3)).put(post(2, 2)).put(post(1, 1));
        // Newest page with more behind it: it covers down to its oldest post (3), so 5 is gone
        // while 2 and 1 lie below the page and stay, the next older page starting at 3. Equal times
        // fall back to id order.
        JSONArray page = new JSONArray().put(post(4, 6)).put(post(6, 6)).put(post(3, 3).put("likes", 9))
                .put(post(3, 3)).put(new JSONObject().put("id", "bad").put("created_at", "2025"));
        // Posts 4 and 6 share time 6 and come out with 6 first. The first page copy of 3, with
        // likes 9, wins over the held copy and the later duplicate. The entry with id bad and a
        // bare year is dropped. The tail is the page's oldest post, and held still has 4 entries,
        // so merge leaves its input unchanged.
        MomentCache.Merged merged = MomentCache.merge(held, page, null, true, true);
        assertEquals("6 4 3 2 1", ids(merged.items));
        assertEquals(9, merged.items.optJSONObject(2).optInt("likes"));
        assertEquals("5", ids(merged.removed));
        assertEquals(MomentCache.id(post(3, 3)), merged.tail.id);
        assertEquals(4, held.length());
        // Last older page before 2: everything older than 2 that it lacks is gone.
        merged = MomentCache.merge(merged.items, new JSONArray().put(post(7, 0)), new MomentCache.Cursor(post(2, 2)), false, true);
        assertEquals("6 4 3 2 7", ids(merged.items));
        assertEquals("1", ids(merged.removed));
    }

    @Test public void mergeCapsWithoutRemovalAndGatesMedia() throws Exception {
        JSONArray held = new JSONArray(), page = new JSONArray();
        for (int i = 120; i >= 1; i--) held.put(post(i, i));
        for (int i = 125; i > 120; i--) page.put(post(i, i));
        // The 125 distinct posts are cut to 120, yet nothing is reported removed: posts lost to
        // the cap are not gone posts. The tail is still the page's oldest, 121.
        MomentCache.Merged merged = MomentCache.merge(held, page, null, true, true);
        assertEquals(120, merged.items.length());
        assertEquals(MomentCache.id(post(121, 121)), merged.tail.id);
        assertEquals(0, merged.removed.length());
        held = new JSONArray().put(post(1, 1, "a", "b"));
        // With the last flag false the held post keeps both photos and no media is reported. With
        // it true, photo b, which the page copy lacks, is reported while the post itself stays.
        // held is reused because merge does not change it.
        merged = MomentCache.merge(held, new JSONArray().put(post(1, 1, "a")), null, false, false);
        assertEquals(0, merged.removedMedia.length());
        assertEquals(2, merged.items.optJSONObject(0).optJSONArray("photos").length());
        merged = MomentCache.merge(held, new JSONArray().put(post(1, 1, "a")), null, false, true);
        assertEquals("[\"b\"]", merged.removedMedia.toString());
        assertEquals(0, merged.removed.length());
    }

    @Test public void storeIsSharedPerOwner() throws Exception {
        MomentCache first = new MomentCache(RuntimeEnvironment.getApplication(), "alice");
        MomentCache second = new MomentCache(RuntimeEnvironment.getApplication(), "alice");
        String thread = MomentCache.id(post(1, 1));
        // The empty key holds the feed and a post id keys that post's thread. A second instance
        // for the same owner sees the first's writes, and bob's store starts empty. dropThread
        // leaves the feed in place, and clear then empties it.
        first.save("", new JSONArray().put(post(1, 1))); first.save(thread, new JSONArray().put(post(2, 2)));
        assertEquals("1", ids(second.load("")));
        assertEquals(0, new MomentCache(RuntimeEnvironment.getApplication(), "bob").load("").length());
        second.dropThread(thread);
        assertEquals(0, first.load(thread).length());
        assertEquals("1", ids(first.load("")));
        second.clear();
        assertEquals(0, first.load("").length());
    }
}
