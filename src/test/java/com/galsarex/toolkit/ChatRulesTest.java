/*
 * Rules the chat jobs rest on where they can break: unread counts and the visible-half test, strict
 * timestamps, the local history's order and cursor, resampling to 16 kHz, which trailing texts
 * become badges, which bodies are coin transfers, and SpeechCapture's busy and refused paths.
 */
package com.galsarex.toolkit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ChatRulesTest {
    /**
     * Integer 3 and Double 3.0 both give 3, and -1 marks a refusal; 1L << 40 (1099511627776) lies
     * outside int range and is refused like the fraction, negative, string, null and NaN.
     * visiblePart passes at 3 of 5, fails at 2 of 5, and treats 0 of 0 as not visible.
     */
    @Test public void unreadCountsAreWholeNumbersAndHalfADotIsEnough() {
        assertEquals(3, ContactInboxGate.unread(3));
        assertEquals(3, ContactInboxGate.unread(3.0));
        for (Object bad : new Object[] {2.5, -1, "3", null, 1L << 40, Double.NaN}) assertEquals(-1, ContactInboxGate.unread(bad));
        assertTrue(ContactInboxGate.visiblePart(3, 5));
        assertFalse(ContactInboxGate.visiblePart(2, 5));
        assertFalse(ContactInboxGate.visiblePart(0, 0));
    }

    /**
     * 1709280000000 is 2024-03-01T08:00:00Z; 16:00 at +08:00 and 13:30 at +0530, written without a
     * colon, both land on that same instant. Month 13, a space for T, no zone and 30 February each
     * give 0.
     */
    @Test public void timestampsParseStrictly() {
        long t = ChatHistory.millis("2024-03-01T08:00:00Z");
        assertEquals(1709280000000L, t);
        assertEquals(t + 500, ChatHistory.millis("2024-03-01T08:00:00.5Z"));
        assertEquals(t + 123, ChatHistory.millis("2024-03-01T16:00:00.123456789+08:00"));
        assertEquals(t, ChatHistory.millis("2024-03-01T13:30:00+0530"));
        for (String bad : new String[] {"2024-13-01T08:00:00Z", "2024-03-01 08:00:00Z", "2024-03-01T08:00:00", "2024-02-30T08:00:00Z"})
            assertEquals(0, ChatHistory.millis(bad));
        assertEquals(t + 7, ChatHistory.millis(ChatHistory.stamp(t + 7)));
    }

    private static JSONObject row(String id, String body, String at) throws Exception {
        return new JSONObject().put("id", id).put("body", body).put("mine", false).put("created_at", at);
    }

    /**
     * base is 35 characters long, so substring(35) keeps the one digit that completes each id:
     * base + "3" prints as 3.
     */
    private static String ids(JSONArray rows) {
        ArrayList<String> out = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) out.add(rows.optJSONObject(i).optString("id").substring(35));
        return String.join(" ", out);
    }

    /**
     * Of the first batch only rows 1, 2 and 3 come back: the empty body, the non-UUID id, the 2001
     * row and the unparsable time never appear. Re-ingesting row 1 leaves its body "a", so a known
     * id is not overwritten. Pages run oldest first, a limit of 2 keeps the newest two, and a
     * cursor returns only rows before it.
     */
    @Test public void historyPagesOldestFirstStrictlyBeforeTheCursor() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ChatHistory disk = new ChatHistory(app, app.getSharedPreferences("t", 0));
        // now is the current time, so rows 1, 2 and 4 carry a fresh, well-formed stamp; row 3 is
        // dated 2030 so it sorts last.
        String base = "00000000-0000-0000-0000-00000000000", now = ChatHistory.stamp(System.currentTimeMillis());
        disk.ingest("me", "c", new JSONArray().put(row(base + "3", "c", "2030-01-01T00:00:02Z")).put(row(base + "1", "a", now))
                .put(row(base + "2", "b", now)).put(row(base + "4", "", now)).put(row("x", "bad", now))
                .put(row(base + "5", "old", "2001-01-01T00:00:00Z")).put(row(base + "6", "bad time", "yesterday")), true, false);
        disk.ingest("me", "c", new JSONArray().put(row(base + "1", "changed", now)), true, false);
        assertEquals("1 2 3", ids(disk.page("me", "c", null, 10)));
        assertEquals("a", disk.page("me", "c", null, 10).optJSONObject(0).optString("body"));
        assertEquals("2 3", ids(disk.page("me", "c", null, 2)));
        assertEquals("1", ids(disk.page("me", "c", row(base + "2", "", now), 10)));
        assertNull(disk.nextUpload("me"));
        // Rows ingested with the flags false, true are the ones nextUpload hands out; the earlier
        // true, false ingests leave nothing queued, and markSent takes row 7 off.
        disk.ingest("me", "ai:help", new JSONArray().put(row(base + "7", "q", now)), false, true);
        assertEquals(base + "7", disk.nextUpload("me").optString("id"));
        disk.markSent("me", "ai:help", base + "7");
        assertNull(disk.nextUpload("me"));
    }

    /**
     * At 48 kHz each output averages 3 samples: (3+6+9)/3 = 6 and -6, written low byte first as
     * {6, 0} and {-6, -1}. At 44.1 kHz the averages are (2+4)/2 = 3 and (10+20+30)/3 = 20, and the
     * trailing 0 is not used.
     */
    @Test public void resampleAveragesToSixteenKilohertzLittleEndian() {
        assertArrayEquals(new byte[] {6, 0, -6, -1}, SpeechCapture.resample(new short[] {3, 6, 9, -3, -6, -9}, 6, 48000));
        assertArrayEquals(new byte[] {0x34, 0x12}, SpeechCapture.resample(new short[] {0x1234}, 1, 16000));
        // At 44.1 kHz the windows take 2, then 3 samples.
        assertArrayEquals(new byte[] {3, 0, 20, 0}, SpeechCapture.resample(new short[] {2, 4, 10, 20, 30, 0}, 6, 44100));
    }

    /**
     * The counts 3 and 99+ get a background and a spoken description of the count. The chevron ›
     * gets neither, so trailing text that is not a count stays plain.
     */
    @Test public void onlyCountsBecomeBadges() {
        Context app = RuntimeEnvironment.getApplication();
        for (String count : new String[] {"3", "99+"}) {
            TextView badge = new TextView(app);
            UnreadBadge.decorateTrailing(badge, count);
            assertNotNull(badge.getBackground());
            assertEquals(count + " 条未读消息", badge.getContentDescription());
        }
        TextView chevron = new TextView(app);
        UnreadBadge.decorateTrailing(chevron, "›");
        assertNull(chevron.getBackground());
        assertNull(chevron.getContentDescription());
    }

    /**
     * Only the first two bodies must be tagged: amounts 12.5 and 10000 pass. The amounts 0.001 and
     * 10001, a body without the bracketed prefix and one with trailing words are each refused.
     */
    @Test public void onlyTransferBodiesWithAValidAmountAreTagged() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // TRANSFER_TAG is a private static int used as the view-tag key, so it is read by
        // reflection; getInt(null) works because the field is static.
        java.lang.reflect.Field key = TransferChatHooks.class.getDeclaredField("TRANSFER_TAG");
        key.setAccessible(true);
        String[] bodies = {"[转潼币] 12.5 潼币", "[转潼币] 10000 潼币", "[转潼币] 0.001 潼币", "[转潼币] 10001 潼币", "转潼币 5 潼币", "[转潼币] 5 潼币 谢谢"};
        for (int i = 0; i < bodies.length; i++) {
            LinearLayout row = new LinearLayout(app);
            TransferChatHooks.tagText(row, new JSONObject().put("body", bodies[i]).put("mine", true));
            assertEquals(bodies[i], i < 2, row.getTag(key.getInt(null)) != null);
        }
    }

    /**
     * After one start, a second start reports that a recording is already running, while the first
     * has reported nothing. The test grants no microphone, so permission() delivers the first
     * job's error, which asks the user to allow it in system settings.
     */
    @Test public void speechRefusesASecondJobAndADeniedMicrophone() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        SpeechCapture speech = new SpeechCapture(host);
        String[] first = new String[1], second = new String[1];
        speech.start(() -> {}, text -> {}, problem -> first[0] = problem);
        speech.start(() -> {}, text -> {}, problem -> second[0] = problem);
        assertEquals("已有录音在进行", second[0]);
        assertNull(first[0]);
        speech.permission();
        assertEquals("请在系统设置允许麦克风", first[0]);
    }
}
