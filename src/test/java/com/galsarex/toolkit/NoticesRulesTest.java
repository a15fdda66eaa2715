/*
 * The rules the notices and updates jobs rest on: which inbox events notify, how time stamps are
 * read, how per-tab checkpoints keep an event from notifying twice, which release manifests are
 * accepted, and that a package failing its digest, signer or version check is deleted with the
 * app's message.
 */
package com.galsarex.toolkit;

import static com.galsarex.toolkit.NoticesJobsTest.KEY;
import static com.galsarex.toolkit.NoticesJobsTest.press;
import static com.galsarex.toolkit.NoticesJobsTest.release;
import static com.galsarex.toolkit.NoticesJobsTest.showing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;

import com.galsarex.stubs.Chat;
import com.galsarex.stubs.Release;
import com.galsarex.stubs.Social;

import java.io.File;
import java.io.IOException;
import java.util.Set;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Checks the decision rules in AppNotices and UpdateAsset directly, then exercises checkpoints and
 * rejected packages through a signed-in MainActivity. The poll helper runs AppNotices.poll with
 * the activity's api, waits for its completion callback and counts the notifications the shadow
 * manager holds, so a count includes earlier notifications until they are cancelled. The package
 * test reuses the release, press and showing helpers of NoticesJobsTest and swaps Release.apk and
 * Release.sha256 between rounds.
 */
@RunWith(ToolkitRunner.class)
public class NoticesRulesTest {
    /**
     * Two event ids, B written in upper case; whichEventsNotify also tries a short lower-case
     * prefix of B.
     */
    private static final String A = "0f8fad5b-d9cb-469f-a165-70867728950e", B = "7C9E6679-7425-40DE-944B-E07FC1F90AE7";

    /**
     * With a checkpoint of 1000 and A already seen, an event notifies at 1000 or later with an
     * unseen id: B at 1000 and 1001 passes, A at 1000 fails as seen, and 999 fails as too early.
     * Either boolean set to false stops it, and so does the short id.
     */
    @Test public void whichEventsNotify() {
        Set<String> seen = Set.of(A);
        assertTrue(AppNotices.shouldNotify(true, 1000, seen, 1001, B, true));
        assertTrue(AppNotices.shouldNotify(true, 1000, seen, 1000, B, true));
        assertFalse(AppNotices.shouldNotify(true, 1000, seen, 1000, A, true));
        assertFalse(AppNotices.shouldNotify(true, 1000, seen, 999, B, true));
        assertFalse(AppNotices.shouldNotify(true, 1000, seen, 1001, B, false));
        assertFalse(AppNotices.shouldNotify(false, 1000, seen, 1001, B, true));
        assertFalse(AppNotices.shouldNotify(true, 1000, seen, 1001, "7c9e6679", true));
        // Only these four types map to a tab; a plain like gives the empty string.
        assertEquals("chat", AppNotices.category("dm"));
        assertEquals("contacts", AppNotices.category("follow"));
        assertEquals("moments", AppNotices.category("moment_like"));
        assertEquals("moments", AppNotices.category("mention"));
        assertEquals("", AppNotices.category("like"));
    }

    /**
     * Offsets are applied: 02:00:00.123 at +02:00 is 00:00:00.123 UTC, so 123, with digits past
     * the millisecond dropped. Each bad string gives -1: the 29th of February in 2001, a time
     * before 1970, the year 2101, an offset of +14:30, no zone, a space for T, and ten fraction
     * digits.
     */
    @Test public void timeStamps() {
        assertEquals(0, AppNotices.epochMillis("1970-01-01T00:00:00Z"));
        assertEquals(500, AppNotices.epochMillis("1970-01-01T00:00:00.5Z"));
        assertEquals(123, AppNotices.epochMillis("1970-01-01T02:00:00.123456789+02:00"));
        assertEquals(951_782_400_000L, AppNotices.epochMillis("2000-02-29T00:00:00Z"));
        for (String bad : new String[] {"2001-02-29T00:00:00Z", "1969-12-31T23:59:59Z", "2101-01-01T00:00:00Z",
                "2020-01-01T00:00:00+14:30", "2020-01-01T00:00:00", "2020-01-01 00:00:00Z", "2020-01-01T00:00:00.1234567890Z"})
            assertEquals(bad, -1, AppNotices.epochMillis(bad));
    }

    /**
     * A chat message sent before notices are turned on is old, so the first poll posts nothing. A
     * follow posts nothing with only the chat tab on, and a new message posts one. After cancelAll
     * the next poll posts none, so the stored checkpoint, not the shown notification, keeps the
     * message from notifying twice.
     */
    @Test public void checkpointsNotifyOnceForNewEventsOfEnabledTabs() throws Exception {
        MainActivity a = Drive.signIn("alice", "alice-pass-1");
        Chat.system("bob", "alice", UUID.randomUUID().toString(), "早");
        NoticesJobsTest.notices(a, "聊天消息");
        assertEquals(0, poll(a));
        Social.follow("bob", "alice");
        assertEquals(0, poll(a));
        Chat.system("bob", "alice", UUID.randomUUID().toString(), "在吗");
        assertEquals(1, poll(a));
        a.getSystemService(NotificationManager.class).cancelAll();
        assertEquals(0, poll(a));
    }

    @Test public void releaseManifestRules() throws Exception {
        String sha = "0123456789abcdef".repeat(4), url = "https://release-b.example/android-release/BowenToolkit-2.10.3.apk";
        // Version code 3, version name, download URL, lower-case SHA-256 hex and size; 268,435,456
        // bytes is 256 MiB, and the last bad row is one byte over it. newer is strict, so 3 is not
        // newer than 3.
        UpdateAsset asset = new UpdateAsset(3, "2.10.3", url, sha, 268_435_456);
        assertTrue(asset.newer(2));
        assertFalse(asset.newer(3));
        // Each row breaks one rule and must throw IOException: code 0, a two-part name, a query on
        // the URL, a different host, upper-case hex, size 0, and the oversize.
        Object[][] bad = {{0L, "2.10.3", url, sha, 1L}, {3L, "2.10", url, sha, 1L}, {3L, "2.10.3", url + "?v", sha, 1L},
            {3L, "2.10.3", url.replace("release-b", "release-c"), sha, 1L}, {3L, "2.10.3", url, sha.toUpperCase(), 1L},
            {3L, "2.10.3", url, sha, 0L}, {3L, "2.10.3", url, sha, 268_435_457L}};
        for (Object[] b : bad)
            assertThrows(IOException.class, () -> new UpdateAsset((long) b[0], (String) b[1], (String) b[2], (String) b[3], (long) b[4]));
    }

    /**
     * Each round offers version 1.0.1 with one fault: a wrong digest with the right key, the right
     * version signed by a fresh EC key, or a package built as version code 3 against the offered
     * 2. Each must end in 更新未下载完成 with the updates folder empty.
     */
    @Test public void packagesFailingTheirChecksAreDeleted() throws Exception {
        MainActivity a = Drive.signIn("alice", "alice-pass-1");
        File other = new File("target/other-key.p12");
        // Deleted first, since keytool refuses an alias that already exists in the store.
        other.delete();
        assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", other.getPath(),
            "-storetype", "PKCS12", "-storepass", "changeit", "-alias", "other", "-dname", "CN=other", "-keyalg", "EC").start().waitFor());
        // Null bytes here; each round below sets the package and digest itself.
        Release.publish(null, 2, "1.0.1");
        Object[][] cases = {{release(2, "1.0.1", KEY), "0".repeat(64)}, {release(2, "1.0.1", other.getPath()), null}, {release(3, "1.0.1", KEY), null}};
        Drive.click(a, "我");
        for (Object[] c : cases) {
            Release.apk = (byte[]) c[0];
            Release.sha256 = (String) c[1];
            Drive.click(a, "检查更新");
            Drive.until(() -> showing("发现新版本 1.0.1"));
            press(AlertDialog.BUTTON_POSITIVE);
            Drive.until(() -> showing("更新未下载完成"));
            // The updates folder under the cache directory must be empty after each rejection.
            assertEquals(0, new File(a.getCacheDir(), "tongchat-updates").list().length);
            press(AlertDialog.BUTTON_NEGATIVE);
        }
    }

    /** Runs one notices poll, as the job does, and counts the notifications shown after it. */
    private static int poll(MainActivity a) {
        // A one-element array lets the callback lambda set a flag that the waiting lambda reads.
        boolean[] done = {false};
        AppNotices.poll(a, a.api, () -> done[0] = true);
        Drive.until(() -> done[0]);
        return shadowOf(a.getSystemService(NotificationManager.class)).getAllNotifications().size();
    }
}
