/*
 * One short test per chat photo job (D1-D7 of the jobs list), through MainActivity against the
 * stand-in relays, the test playing the host's picker and camera; the encrypted relay's send and
 * retry, which no screen makes, through ChatPhotoRelay's calls.
 */
package com.galsarex.toolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import com.galsarex.stubs.Chat;
import com.galsarex.stubs.PhotoRelay;
import com.galsarex.stubs.SealedRelay;
import com.galsarex.stubs.Stubs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Exercises chat photos in a conversation opened in MainActivity, with the test returning the
 * picker's and camera's results itself. Each test starts with talk, which resets the site and
 * sends one message so the conversation exists; open then signs in and climbs from the peer's name
 * to its clickable row. The helpers find views by content description or text, and until advances
 * the main looper 40 ms a round as well as sleeping, so the app's timed polls and delays fire
 * within 20 real seconds. Setting PhotoRelay.lose or SealedRelay.lose to 1 before a send makes it
 * end in the app's unconfirmed message, which the retry tests use.
 */
@RunWith(ToolkitRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoJobsTest {
    /**
     * Content description of a photo shown in the conversation; tests wait for it to know a photo
     * is on screen.
     */
    static final String PHOTO = "聊天照片，点开查看";

    /** A JPEG made here, as the picker or the camera hands one over. */
    static byte[] jpeg(int width, int height) {
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // An opaque single-colour bitmap, compressed at quality 90, gives real JPEG bytes that the
        // app can decode.
        b.eraseColor(0xff3366cc);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** A fresh site where from has written to to, so their conversation exists. */
    static void talk(String from, String to) throws Exception {
        Stubs.reset();
        Chat.system(from, to, UUID.randomUUID().toString(), "你好");
    }

    /** Signs in and opens the conversation with the peer of that nickname. */
    static MainActivity open(String user, String password, String peerName) {
        MainActivity a = Drive.signInAgain(user, password);
        // The name's own view may take no clicks, so the loop walks up the parents until one has a
        // listener.
        until(() -> Drive.shows(a, peerName));
        View row = Drive.find(a, peerName);
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        row.performClick();
        // The conversation counts as open once the tray's expand button exists.
        until(() -> described(a, "展开聊天工具") != null);
        return a;
    }

    static View described(MainActivity a, String text) {
        ArrayList<View> found = new ArrayList<>();
        // Matches content descriptions, not visible text, anywhere under the activity's root.
        Drive.root(a).findViewsWithText(found, text, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.isEmpty() ? null : found.get(0);
    }

    static void tray(MainActivity a, String tile) {
        described(a, "展开聊天工具").performClick();
        described(a, tile).performClick();
    }

    /** Like Drive.until, but the app's clock moves on with the wait, so its polls and delays run. */
    static void until(BooleanSupplier condition) {
        // The limit is real time; the 20 ms sleep gives worker threads time to deliver results
        // between looper advances.
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting; last toast: " + ShadowToast.getTextOfLatestToast(), System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    static void toast(String text) { until(() -> text.equals(ShadowToast.getTextOfLatestToast())); }

    static void inDialog(String text) {
        // Waits until the latest dialog contains the text, then clicks the first matching view.
        until(() -> ShadowDialog.getLatestDialog() != null && !Drive.all(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text).isEmpty());
        Drive.all(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text).get(0).performClick();
    }

    /** A content URI the host's picker would hand over for the image. */
    static Uri picked(Activity a, byte[] image) {
        // A random suffix keeps each URI distinct, so each registered stream belongs to one pick.
        Uri uri = Uri.parse("content://media/picker/0/" + UUID.randomUUID());
        shadowOf(a.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(image));
        return uri;
    }

    /** Waits for the app to start the host's picker or camera and returns its intent. */
    static Intent started(MainActivity a) {
        until(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        // get removes the intent, so a later call sees the next one started.
        return shadowOf(a).getNextStartedActivityForResult().intent;
    }

    static void galleryPhoto(MainActivity a) {
        tray(a, "相册");
        // Returning OK with the picked URI as data plays the picker's reply; the app then asks for
        // confirmation with 确定发送.
        shadowOf(a).receiveResult(started(a), Activity.RESULT_OK, new Intent().setData(picked(a, jpeg(240, 180))));
        inDialog("确定发送");
    }

    static String thread(MainActivity a) throws Exception {
        // Reads MainActivity's private chat field and its activeThread by reflection; that thread
        // id is what ChatPhotoLocal and ChatPhotoRelay take.
        Field chat = MainActivity.class.getDeclaredField("chat"), id = ChatUi.class.getDeclaredField("activeThread");
        chat.setAccessible(true); id.setAccessible(true);
        return (String) id.get(chat.get(a));
    }

    /** A local photo copy of the open conversation, imported as a pick is. */
    static String localPhoto(MainActivity a) throws Exception {
        String[] key = {null};
        // importUri reports the new copy's key through its callback; if no key arrives, the wait
        // below times out.
        ChatPhotoLocal.importUri(a, "alice", thread(a), picked(a, jpeg(240, 180)), () -> true, null, (id, error) -> key[0] = id);
        until(() -> key[0] != null);
        return key[0];
    }

    /**
     * Choosing the second item of the ··· menu and confirming leaves the conversation unable to
     * send: the tray button hides, and clicking the held reference only shows the 当前会话还不能发送消息
     * toast.
     */
    @Test public void d1TrayOpensOnlyWhileTheConversationCanSend() throws Exception {
        talk("bob", "alice");
        MainActivity a = open("alice", "alice-pass-1", "小波");
        View plus = described(a, "展开聊天工具");
        plus.performClick();
        assertNotNull(described(a, "相册"));
        Drive.click(a, "···");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> !plus.isShown());
        plus.performClick();
        assertEquals("当前会话还不能发送消息", ShadowToast.getTextOfLatestToast());
    }

    /**
     * After the send the relay holds exactly one photo, and tapping it opens a viewer closed with
     * 关闭.
     */
    @Test public void d2GalleryPhotoIsSentShownAndOpened() throws Exception {
        talk("bob", "alice");
        MainActivity a = open("alice", "alice-pass-1", "小波");
        galleryPhoto(a);
        toast("照片已发送");
        assertEquals(1, PhotoRelay.photos.size());
        until(() -> described(a, PHOTO) != null);
        described(a, PHOTO).performClick();
        inDialog("关闭");
    }

    @Test public void d3CameraPhotoIsSent() throws Exception {
        talk("bob", "alice");
        MainActivity a = open("alice", "alice-pass-1", "小波");
        tray(a, "拍摄");
        Intent capture = started(a);
        // captureFile gives the file behind the output URI the app put in the camera intent;
        // writing the JPEG there plays the camera before the OK result.
        Files.write(ChatPhotoCamera.captureFile(a, capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).toPath(), jpeg(240, 180));
        shadowOf(a).receiveResult(capture, Activity.RESULT_OK, new Intent());
        inDialog("确定发送");
        toast("照片已发送");
    }

    /**
     * With nothing staged, retry says so. Then a lost first send must be finished by retry,
     * leaving one photo in the relay, not two.
     */
    @Test public void d4RetryResendsTheStagedPhoto() throws Exception {
        talk("bob", "alice");
        MainActivity a = open("alice", "alice-pass-1", "小波");
        tray(a, "重试发图");
        toast("本会话没有待重试的照片。");
        PhotoRelay.lose = 1;
        galleryPhoto(a);
        toast("未能确认发送，不要重复选图，可点「＋ → 重试发图」。");
        tray(a, "重试发图");
        toast("照片已发送");
        assertEquals(1, PhotoRelay.photos.size());
    }

    /**
     * The message carries the same id the photo is stored under in the relay, and bob's side must
     * fetch and show it.
     */
    @Test public void d5PhotoFromTheOtherSideIsFetchedAndShown() throws Exception {
        talk("alice", "bob");
        String id = UUID.randomUUID().toString();
        PhotoRelay.photos.put(id, jpeg(240, 180));
        Chat.system("alice", "bob", id, "[照片]");
        MainActivity b = open("bob", "bob-pass-2", "爱丽丝");
        until(() -> described(b, PHOTO) != null);
    }

    /**
     * Bob turns on 本机收图 and signs out, then alice sends through ChatPhotoRelay directly. The lost
     * first send reports the retry message; retry must report already_anchored, with an envelope
     * stored under the returned attachment id. When bob opens the conversation, the photo must
     * show and the envelope store must empty.
     */
    @Test public void d6EncryptedPhotoIsSentRetriedAndReceived() throws Exception {
        talk("alice", "bob");
        MainActivity b = open("bob", "bob-pass-2", "爱丽丝");
        tray(b, "本机收图");
        toast("本机收图已开启");
        Drive.signOut(b);
        MainActivity a = open("alice", "alice-pass-1", "小波");
        ChatPhotoRelay relay = new ChatPhotoRelay(a, "alice", thread(a), () -> true);
        String[] out = new String[3];
        ChatPhotoRelay.Result result = (attachment, status, message) -> { out[0] = attachment; out[1] = status; out[2] = message; };
        SealedRelay.lose = 1;
        relay.send(localPhoto(a), result);
        until(() -> out[2] != null);
        assertEquals("还没确认是否发送成功，可按原请求重试。", out[2]);
        out[2] = null;
        relay.retry(result);
        until(() -> out[1] != null);
        assertEquals("already_anchored", out[1]);
        assertTrue(SealedRelay.envelopes.containsKey(out[0]));
        Drive.signOut(a);
        MainActivity bob = open("bob", "bob-pass-2", "爱丽丝");
        // The window is given focus and the clock is moved 13 s before waiting for the photo and
        // the empty store.
        bob.getWindow().getDecorView().getViewRootImpl().windowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13));
        until(() -> described(bob, PHOTO) != null && SealedRelay.envelopes.isEmpty());
    }

    /**
     * The first item of the 本机照片 list opens the copy, 删除 asks for confirmation, and after that is
     * confirmed the tray reports no local photos.
     */
    @Test public void d7LocalCopiesAreListedViewedAndDeleted() throws Exception {
        talk("bob", "alice");
        MainActivity a = open("alice", "alice-pass-1", "小波");
        localPhoto(a);
        tray(a, "本机照片");
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        inDialog("删除");
        // Waits for the confirmation alert to be showing before pressing its positive button.
        until(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        toast("本机副本已删除。");
        tray(a, "本机照片");
        toast("本会话没有本机照片。");
    }
}
