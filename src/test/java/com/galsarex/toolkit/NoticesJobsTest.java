/*
 * One test per notices and updates job (G1-G6), through MainActivity against the stand-in site:
 * the notification settings and the permission prompt, badges in the foreground, the background
 * job and a tap on its notification, the update check, and the download, verification and hand-off
 * of an update to the installer, whose signers stubs/host's HostPackages reads.
 */
package com.galsarex.toolkit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;
import android.widget.CheckBox;

import com.galsarex.stubs.Chat;
import com.galsarex.stubs.Friends;
import com.galsarex.stubs.Release;
import com.galsarex.stubs.Site;
import com.galsarex.stubs.Social;
import com.galsarex.stubs.Stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipFile;

import javax.net.ssl.HttpsURLConnection;

import jdk.security.jarsigner.JarSigner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Drives the notices and updates features end to end through a signed-in MainActivity, one test
 * per job. Shared helpers supply the setup the tests need: notices ticks tabs in the settings
 * dialog and grants the notification permission that saving requests, fromBob makes site events
 * for alice and likes her post over HTTPS as bob, and release builds and JAR-signs a package at a
 * chosen version. The showing, press and box helpers act on the latest AlertDialog, so each one
 * assumes the wanted dialog was shown last. Waits go through Drive.until, and press idles the main
 * looper so click handlers finish before the next step.
 */
@RunWith(ToolkitRunner.class)
public class NoticesJobsTest {
    /**
     * Keystore file path passed to release for packages signed with the expected key;
     * NoticesRulesTest imports it too.
     */
    static final String KEY = HostPackages.RELEASE_KEY;

    /**
     * Saving with only 新增关注 ticked must request POST_NOTIFICATIONS under the app's request code
     * and schedule the job under AppNotices.JOB_ID; reopening the dialog then shows that the
     * choice was kept and 聊天消息 stayed unticked.
     */
    @Test public void g1SettingsSavedPerTabAndPermissionAsked() throws Exception {
        MainActivity a = Drive.signIn("alice", "alice-pass-1");
        notices(a, "新增关注");
        // The notices helper has already granted this request, but the shadow still reports it as
        // the last one asked.
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertEquals(AppNotices.PERMISSION_REQUEST, asked.requestCode);
        assertEquals("android.permission.POST_NOTIFICATIONS", asked.requestedPermissions[0]);
        assertNotNull(a.getSystemService(JobScheduler.class).getPendingJob(AppNotices.JOB_ID));
        Drive.click(a, "通知设置");
        assertTrue(box("新增关注").isChecked());
        assertFalse(box("聊天消息").isChecked());
    }

    @Test public void g2BadgesFollowTheInbox() throws Exception {
        MainActivity a = Drive.signIn("alice", "alice-pass-1");
        fromBob();
        // idleFor moves the Robolectric clock by AppNotices.FOREGROUND_MS, so a poll due after
        // that delay fires; Drive.until then waits for its replies.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppNotices.FOREGROUND_MS));
        Drive.until(() -> Drive.shows(a, "聊天 1") && Drive.shows(a, "通讯录 1") && Drive.shows(a, "朋友圈 1"));
    }

    /**
     * Waiting for the moments time key means a first poll has stored its checkpoints, so bob's
     * later events count as new. Pausing stops foreground polling, leaving the job service as the
     * only poster. Three notifications must appear, one per ticked tab, and the follow
     * notification's intent, delivered as a new intent, must open the view with the 查找帐号 button.
     */
    @Test public void g3JobNotifiesPerTabG4TapOpensThatTab() throws Exception {
        MainActivity a = Drive.signIn("alice", "alice-pass-1");
        notices(a, "聊天消息", "新增关注", "朋友圈互动");
        SharedPreferences prefs = a.getSharedPreferences("bowen_native_notice_settings", 0);
        // The key is AppNotices.scope of the handle plus the tab and ":time"; its presence means
        // the moments checkpoint has been written.
        Drive.until(() -> prefs.contains(AppNotices.scope("alice") + ":moments:time"));
        Drive.last.pause();
        // Drive.polling must be false before events are added; a foreground poll running now could
        // move the checkpoints and leave the job nothing to post.
        Drive.until(() -> !Drive.polling());
        fromBob();
        NoticeJobService job = Robolectric.setupService(NoticeJobService.class);
        // A true return means the job keeps working after onStartJob, so the test waits for the
        // shadow to report that the job has finished.
        assertTrue(job.onStartJob(null));
        Drive.until(() -> shadowOf(job).getIsJobFinished());
        List<Notification> posted = shadowOf(a.getSystemService(NotificationManager.class)).getAllNotifications();
        Map<String, Notification> byText = new HashMap<>();
        // Keyed by EXTRA_TEXT; the size check below still catches duplicates that the map would
        // collapse.
        for (Notification n : posted) byText.put(n.extras.getString(Notification.EXTRA_TEXT), n);
        assertEquals(3, posted.size());
        assertEquals(Set.of("你有新的聊天消息", "你有新的关注", "你有新的朋友圈互动"), byText.keySet());
        // getSavedIntent takes the Intent out of the PendingIntent so it can reach newIntent as a
        // tap would deliver it.
        Drive.last.resume().newIntent(shadowOf(byText.get("你有新的关注").contentIntent).getSavedIntent());
        assertTrue(Drive.shows(a, "＋ 查找帐号"));
    }

    /**
     * Stubs.reset and signInAgain give a fresh site that already offers version code 2, so the
     * check made on resume shows the offer. After that is dismissed, clearing Release.apk must
     * make the manual check from 我 end in the 目前已是最新版 toast.
     */
    @Test public void g5CheckOnResumeAndFromSettings() throws Exception {
        Stubs.reset();
        Release.publish(release(2, "1.0.1", KEY), 2, "1.0.1");
        MainActivity a = Drive.signInAgain("alice", "alice-pass-1");
        Drive.until(() -> showing("发现新版本 1.0.1"));
        press(AlertDialog.BUTTON_NEGATIVE);
        Release.apk = null;
        Drive.click(a, "我");
        Drive.click(a, "检查更新");
        Drive.until(() -> "目前已是最新版".equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * The offer is accepted, the download dialog gives way to 更新已下载, and the install prompt sends
     * the user to the unknown-sources settings while installs are not allowed. Once the shadow
     * allows installs, a pause and resume brings the activity back, and the install intent must
     * serve exactly the published bytes.
     */
    @Test public void g6DownloadVerifyAndHandToInstaller() throws Exception {
        MainActivity a = Drive.signIn("alice", "alice-pass-1");
        byte[] apk = release(2, "1.0.1", KEY);
        Release.publish(apk, 2, "1.0.1");
        Drive.click(a, "我");
        Drive.click(a, "检查更新");
        Drive.until(() -> showing("发现新版本 1.0.1"));
        press(AlertDialog.BUTTON_POSITIVE);
        Drive.until(() -> showing("更新已下载"));
        // The progress dialog is no longer the latest, so it is looked for among every dialog
        // shown.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> "正在下载更新".equals(title(d))));
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(showing("允许安装更新"));
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(a).getNextStartedActivity().getAction());
        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
        Drive.last.pause().resume();
        Drive.until(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent install = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Reading through the returned descriptor checks that the app's provider serves the
        // downloaded file unchanged.
        ParcelFileDescriptor served = a.getContentResolver().openFileDescriptor(install.getData(), "r");
        try (InputStream in = new FileInputStream(served.getFileDescriptor())) { assertArrayEquals(apk, in.readAllBytes()); }
    }

    /** Ticks the tabs in 通知设置, saves, and grants the system permission the app then asks for. */
    static void notices(MainActivity a, String... tabs) {
        Drive.click(a, "我");
        Drive.click(a, "通知设置");
        for (String tab : tabs) box(tab).performClick();
        // The positive button saves, and saving is what prompts the permission request read below.
        press(AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        // The permission is granted both in the shadow application, so later checks pass, and
        // through the activity callback, so the app acts on the answer; idling then runs what the
        // callback posted.
        shadowOf(a.getApplication()).grantPermissions(asked.requestedPermissions);
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** bob sends alice a message, follows her and likes her moment, through those areas of the site. */
    static void fromBob() throws Exception {
        Friends.Post post = new Friends.Post();
        // The writes to the site's shared collections happen inside one block synchronized on
        // Site.class, so code holding that monitor sees them together.
        synchronized (Site.class) {
            Chat.system("bob", "alice", UUID.randomUUID().toString(), "你好");
            Social.follow("bob", "alice");
            // Follows go both ways, so alice and bob follow each other.
            Social.follow("alice", "bob");
            post.id = UUID.randomUUID().toString();
            post.author = "alice";
            post.createdAt = Instant.now().toString();
            Friends.posts.add(post);
            Site.Session bob = new Site.Session();
            // A session for bob with no expiry is put straight into the site, so the like needs no
            // sign-in; the request below sends its key as the cookie.
            bob.handle = "bob"; bob.until = Long.MAX_VALUE; bob.refresh = "";
            Site.sessions.put("bob-session", bob);
        }
        HttpsURLConnection like = (HttpsURLConnection) new URL("https://app.example/api/friends").openConnection();
        like.setDoOutput(true);
        like.setRequestProperty("Cookie", "__Host-bowen-cloud=bob-session");
        like.getOutputStream().write(("{\"action\":\"like\",\"on\":true,\"id\":\"" + post.id + "\"}").getBytes(StandardCharsets.UTF_8));
        // A 200 confirms the site accepted the like before any poll runs.
        assertEquals(200, like.getResponseCode());
    }

    static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

    /**
     * The title is read from the shadow; String.valueOf turns a null title into "null", which
     * matches no title the tests look for.
     */
    static String title(Dialog d) { return String.valueOf(((ShadowAlertDialog) Shadow.extract(d)).getTitle()); }

    /**
     * True only while the latest alert dialog is showing, so a dismissed dialog with the same
     * title does not count.
     */
    static boolean showing(String title) { return dialog() != null && dialog().isShowing() && title.equals(title(dialog())); }

    /** Taps a button of the dialog shown last, the way a person does. */
    static void press(int button) {
        dialog().getButton(button).performClick();
        // Idling lets the click's handlers, and anything they post, run before the caller
        // continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Takes the first view in the latest dialog that matches label; the cast fails if that view is
     * not a CheckBox.
     */
    static CheckBox box(String label) { return (CheckBox) Drive.all(dialog().getWindow().getDecorView(), label).get(0); }

    static KeyStore keys(String file) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        // The same password opens the store and, in release, the private key.
        try (InputStream in = new FileInputStream(file)) { keys.load(in, "changeit".toCharArray()); }
        return keys;
    }

    /**
     * This app at another version: aapt packs the project's manifest and resources with that
     * version, and the key in the keystore signs the package (JAR signature).
     */
    static byte[] release(long code, String name, String keystore) throws Exception {
        // aapt writes the unsigned package under target, named by version code, replacing the
        // manifest's version with the given code and name; a non-zero exit fails the test.
        File apk = new File("target/update-" + code + ".apk");
        assertEquals(0, new ProcessBuilder("aapt", "package", "-f", "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res",
            "-I", "/usr/share/android-framework-res/framework-res.apk", "--replace-version", "--version-code", "" + code,
            "--version-name", name, "-F", apk.getPath()).inheritIO().start().waitFor());
        // Only the first alias is used, and its one certificate forms the signer's certificate
        // path.
        KeyStore keys = keys(keystore);
        String alias = keys.aliases().nextElement();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JarSigner reads the zip and writes the signed package to memory; those bytes are
        // returned, while the unsigned file stays on disk.
        try (ZipFile zip = new ZipFile(apk)) {
            new JarSigner.Builder((PrivateKey) keys.getKey(alias, "changeit".toCharArray()), CertificateFactory.getInstance("X.509")
                .generateCertPath(List.of(keys.getCertificate(alias)))).build().sign(zip, out);
        }
        return out.toByteArray();
    }
}
