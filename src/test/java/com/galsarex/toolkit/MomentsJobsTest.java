/*
 * One short test per moments and me-page job (A8-A10, C1-C8 of the jobs list), each through
 * MainActivity against the stand-in site of stubs/server. The photo picker is the host's: a test
 * answers it with a content URI of a picture it made.
 */
package com.galsarex.toolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galsarex.stubs.FriendMedia;
import com.galsarex.stubs.Friends;
import com.galsarex.stubs.Site;
import com.galsarex.stubs.Social;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewRootImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.UUID;

/**
 * Native graphics mode makes Bitmap compress and decode real, so uploaded pictures can be read
 * back, and drawn() and the 640-pixel width check test actual decoding.
 */
@RunWith(ToolkitRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MomentsJobsTest {
    /**
     * Posts are added under the Site.class lock because the site answers requests on other threads
     * that read the same list; a random id keeps each post distinct.
     */
    static Friends.Post post(String author, String body, String time) {
        Friends.Post p = new Friends.Post();
        p.id = UUID.randomUUID().toString(); p.author = author; p.body = body; p.createdAt = time;
        synchronized (Site.class) { Friends.posts.add(p); }
        return p;
    }

    /**
     * signIn resets the site, so the mutual follow must come after it; each account then sees the
     * other's posts.
     */
    static MainActivity friends() throws Exception {
        MainActivity a = Drive.signIn("alice", "alice-pass-1");
        Social.follow("alice", "bob");
        Social.follow("bob", "alice");
        return a;
    }

    /** Signs the activity's account out from the me page and signs in as another account. */
    private static MainActivity switchTo(MainActivity a, String user, String password) {
        Drive.signOut(a);
        // signInAgain keeps the site's state, so posts, likes and events made under the first
        // account are still there for the second.
        return Drive.signInAgain(user, password);
    }

    /**
     * A solid-colour bitmap of the given size, compressed at quality 90, used for picks and for
     * served photos.
     */
    private static byte[] picture(int w, int h, Bitmap.CompressFormat format) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xff3366cc);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(format, 90, out);
        return out.toByteArray();
    }

    /** Plays the system picker: answers the last started pick with a PNG served at a content URI. */
    private static void pick(MainActivity a) {
        // The picker intent is taken first because receiveResult matches the answer to that
        // started request. A fresh URI per pick keeps an earlier registration from answering.
        Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
        byte[] png = picture(300, 200, Bitmap.CompressFormat.PNG);
        Uri uri = Uri.parse("content://pictures.test/" + UUID.randomUUID() + ".png");
        shadowOf(a.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png));
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(uri));
    }

    private static AlertDialog dialog() { return (AlertDialog) ShadowDialog.getLatestDialog(); }

    private static boolean dialogShows(String text) { return !Drive.all(dialog().getWindow().getDecorView(), text).isEmpty(); }

    private static TextView inDialog(String text) { return Drive.all(dialog().getWindow().getDecorView(), text).get(0); }

    private static void confirm() { dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); }

    /**
     * In the edit-profile menu the tests use index 0 for the avatar and 1 for the nickname.
     */
    private static void item(int index) {
        ListView items = dialog().getListView();
        items.performItemClick(items.getChildAt(index), index, index);
    }

    /**
     * Searches depth-first in child order and returns the first ImageView whose content
     * description matches.
     */
    private static ImageView image(View root, String description) {
        if (root instanceof ImageView && description.equals(root.getContentDescription())) return (ImageView) root;
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            ImageView found = image(((ViewGroup) root).getChildAt(i), description);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Only a BitmapDrawable counts as a loaded picture; no drawable, or any other kind, counts as
     * not yet shown.
     */
    private static boolean drawn(ImageView view) { return view != null && view.getDrawable() instanceof BitmapDrawable; }

    static void moments(MainActivity a) {
        Drive.tab(a, "moments");
        // The tab is treated as ready once the refresh button shows and is enabled.
        Drive.until(() -> Drive.shows(a, "刷新") && Drive.find(a, "刷新").isEnabled());
    }

    private static void pull(View box) {
        // A downward drag at x 100 from y 100 to 400 in two moves, all stamped with one time, as a
        // pull-to-refresh gesture.
        long t = SystemClock.uptimeMillis();
        int[][] steps = {{MotionEvent.ACTION_DOWN, 100}, {MotionEvent.ACTION_MOVE, 200}, {MotionEvent.ACTION_MOVE, 400}, {MotionEvent.ACTION_UP, 400}};
        for (int[] s : steps) box.dispatchTouchEvent(MotionEvent.obtain(t, t, s[0], 100, s[1], 0));
    }

    @Test public void mePageShowsProfileCountersPreviewAndSettings() throws Exception {
        MainActivity a = friends();
        post("alice", "早先的", "2025-01-01T00:00:01.000Z");
        // Two posts, with two likes on the newer one. The last wait needs exactly two views
        // reading 2 and two reading 1, so another visible label with either text would change the
        // expected counts.
        post("alice", "我的第一条", "2025-01-01T00:00:02.000Z").likes.addAll(List.of("bob", "carol"));
        Drive.click(a, "我");
        Drive.until(() -> Drive.shows(a, "我的第一条"));
        assertTrue(Drive.shows(a, "爱丽丝") && Drive.shows(a, "@alice") && Drive.shows(a, "我的朋友圈"));
        assertTrue(Drive.shows(a, "钱包") && Drive.shows(a, "修改信息") && Drive.shows(a, "退出登录"));
        Drive.until(() -> Drive.all(Drive.root(a), "2").size() == 2 && Drive.all(Drive.root(a), "1").size() == 2);
    }

    /**
     * Item 0 opens the picker, and the crop dialog with the round preview must show before
     * confirming. After the success toast, the test expects the site's account to hold an avatar
     * and the avatar image to be drawn.
     */
    @Test public void avatarIsPickedCroppedUploadedAndShown() throws Exception {
        MainActivity a = friends();
        Drive.click(a, "我");
        Drive.click(a, "修改信息");
        item(0);
        pick(a);
        Drive.until(() -> dialog() != null && dialog().isShowing() && dialogShows("圆形预览"));
        confirm();
        Drive.until(() -> "头像已更新".equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(Site.accounts.get("alice").avatar);
        Drive.until(() -> drawn(image(Drive.root(a), "爱丽丝的头像")));
    }

    @Test public void nicknameIsSavedAndShownAndEmptyIsRefused() throws Exception {
        MainActivity a = friends();
        Drive.click(a, "我");
        Drive.click(a, "修改信息");
        item(1);
        // The dialog's field is found by its prefilled current nickname. Text of two spaces is
        // refused with a toast, and the second attempt reopens the menu.
        inDialog("爱丽丝").setText("  ");
        confirm();
        Drive.until(() -> "昵称不能为空".equals(ShadowToast.getTextOfLatestToast()));
        Drive.click(a, "修改信息");
        item(1);
        inDialog("爱丽丝").setText("新名字");
        confirm();
        Drive.until(() -> Drive.shows(a, "新名字"));
        assertEquals("新名字", Site.accounts.get("alice").nickname);
    }

    @Test public void feedShowsCacheThenFetchedPullsAndLoadsOlder() throws Exception {
        MainActivity a = friends();
        // Twenty-five posts, a second apart. The first load shows 25 down to 6 but not 5, and
        // see-more reaches post 1.
        for (int i = 1; i <= 25; i++) post("bob", "动态 " + i, String.format("2025-01-01T00:00:%02d.000Z", i));
        // The cached post is dated before every fetched one, so it lies below the first page,
        // which has more behind it, and the test expects it still shown after the fetch.
        new MomentCache(a, "alice").save("", new JSONArray().put(new JSONObject().put("id", UUID.randomUUID().toString())
                .put("username", "bob").put("body", "缓存的动态").put("created_at", "2025-01-01T00:00:00.500Z")));
        moments(a);
        assertTrue(Drive.shows(a, "缓存的动态") && Drive.shows(a, "动态 25") && Drive.shows(a, "动态 6"));
        assertFalse(Drive.shows(a, "动态 5"));
        Drive.click(a, "查看更多");
        Drive.until(() -> Drive.shows(a, "动态 1"));
        post("bob", "刚发的动态", "2025-01-02T00:00:00.000Z");
        // The gesture goes to the view two levels under the content frame, so a change to the
        // page's top-level layout moves the target.
        pull(((ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0));
        Drive.until(() -> Drive.shows(a, "刚发的动态"));
    }

    @Test public void likeAndUnlikeChangeTheCount() throws Exception {
        MainActivity a = friends();
        Friends.Post p = post("bob", "点个赞吧", "2025-01-01T00:00:01.000Z");
        moments(a);
        // Button texts put two spaces between the heart and the count; the site's like list must
        // gain alice and then empty again.
        Drive.click(a, "♡  0");
        Drive.until(() -> Drive.shows(a, "♥  1"));
        assertTrue(p.likes.contains("alice"));
        Drive.click(a, "♥  1");
        Drive.until(() -> Drive.shows(a, "♡  0"));
        assertTrue(p.likes.isEmpty());
    }

    @Test public void postsWithTextAndPhotosReachTheFriendsFeed() throws Exception {
        MainActivity a = friends();
        moments(a);
        Drive.click(a, "发表");
        // Confirming an empty post keeps the dialog open with its hint to add text or a photo.
        confirm();
        assertTrue(dialogShows("请填内容或选照片"));
        inDialog("分享点什么？").setText("大家好");
        confirm();
        Drive.until(() -> Drive.shows(a, "大家好"));
        Drive.click(a, "发表");
        // The photo post reopens the dialog, and after the pick the dialog shows one photo
        // selected. bob, signed in next, must see both the text and the photo.
        inDialog("选择照片").performClick();
        pick(a);
        Drive.until(() -> dialog().isShowing() && dialogShows("已选 1 张，重新选择"));
        confirm();
        Drive.until(() -> drawn(image(Drive.root(a), "朋友圈照片 1")));
        MainActivity b = switchTo(a, "bob", "bob-pass-2");
        moments(b);
        Drive.until(() -> Drive.shows(b, "大家好") && drawn(image(Drive.root(b), "朋友圈照片 1")));
    }

    @Test public void replyThreadOpensAndTakesAReply() throws Exception {
        MainActivity a = friends();
        post("bob", "有人在吗", "2025-01-01T00:00:01.000Z");
        moments(a);
        Drive.click(a, "回复  0");
        Drive.until(() -> Drive.shows(a, "还没有回复。"));
        assertTrue(Drive.shows(a, "动态与回复") && Drive.shows(a, "有人在吗"));
        Drive.click(a, "写回复");
        inDialog("写一条回复").setText("我在");
        confirm();
        Drive.until(() -> Drive.shows(a, "我在"));
        // The reply also creates a mention event owned by bob on the site, and going back must
        // update the feed's count to 1.
        assertTrue(Site.events.stream().anyMatch(e -> "mention".equals(e.type) && "bob".equals(e.owner)));
        a.onBackPressed();
        Drive.until(() -> Drive.shows(a, "回复  1"));
    }

    @Test public void photoOpensFullSize() throws Exception {
        MainActivity a = friends();
        Friends.Post p = post("bob", "看照片", "2025-01-01T00:00:01.000Z");
        p.photos.add(UUID.randomUUID().toString());
        // The photo is served in two sizes, 640 and 160 pixels wide, and the full-size dialog must
        // hold the 640-pixel one.
        FriendMedia.photos.put(p.photos.get(0), new byte[][] {picture(640, 480, Bitmap.CompressFormat.JPEG), picture(160, 120, Bitmap.CompressFormat.JPEG)});
        moments(a);
        Drive.until(() -> drawn(image(Drive.root(a), "朋友圈照片 1")));
        image(Drive.root(a), "朋友圈照片 1").performClick();
        // The full-size view is the first child of the dialog's custom frame.
        ImageView large = (ImageView) ((ViewGroup) dialog().findViewById(android.R.id.custom)).getChildAt(0);
        Drive.until(() -> drawn(large));
        assertEquals(640, ((BitmapDrawable) large.getDrawable()).getBitmap().getWidth());
    }

    @Test public void likeNoticeBadgeOpensThePostAndIsAcknowledged() throws Exception {
        MainActivity a = friends();
        post("bob", "求点赞", "2025-01-01T00:00:01.000Z");
        moments(a);
        Drive.click(a, "♡  0");
        Drive.until(() -> Drive.shows(a, "♥  1"));
        MainActivity b = switchTo(a, "bob", "bob-pass-2");
        moments(b);
        Drive.until(() -> Drive.shows(b, "互动消息  1"));
        Drive.click(b, "互动消息  1");
        Drive.until(() -> dialogShows("爱丽丝 赞了你的内容"));
        ((ShadowViewRootImpl) Shadow.extract(dialog().getWindow().getDecorView().getViewRootImpl())).callWindowFocusChanged(true);
        // After the dialog's window gets focus, the clock advances 400 ms before the test expects
        // the badge to clear and no unread like events to remain on the site.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        Drive.until(() -> Drive.shows(b, "互动消息"));
        assertFalse(Site.events.stream().anyMatch(e -> "moment_like".equals(e.type) && e.unread));
        ((View) inDialog("爱丽丝 赞了你的内容").getParent().getParent().getParent()).performClick();
        // Clicking the notice row, the third ancestor of its text, must open the liked post's
        // thread.
        Drive.until(() -> Drive.shows(b, "动态与回复") && Drive.shows(b, "求点赞"));
    }

    @Test public void previewCardsOpenPagedTimelines() throws Exception {
        MainActivity a = friends();
        for (int i = 1; i <= 13; i++) post("alice", "第" + i + "条", String.format("2025-01-01T00:00:%02d.000Z", i));
        // The pending post is newest, so it heads the preview with its review-pending label. The
        // opened timeline's first page then holds it and posts 13 down to 3, leaving 2 and 1 for
        // see-more.
        post("alice", "待审的", "2025-01-02T00:00:00.000Z").status = "pending";
        post("bob", "波的动态", "2025-01-01T00:00:00.000Z");
        Drive.click(a, "我");
        Drive.until(() -> Drive.shows(a, "待审的"));
        assertTrue(Drive.shows(a, "2025-01-02 00:00 · 待审核"));
        ((View) Drive.find(a, "待审的").getParent().getParent()).performClick();
        Drive.until(() -> Drive.shows(a, "第3条"));
        assertFalse(Drive.shows(a, "第2条"));
        Drive.click(a, "查看更多");
        Drive.until(() -> Drive.shows(a, "第1条"));
        // bob's preview card opens his timeline. The wait needs the card gone, so the timeline has
        // replaced the profile.
        a.openPerson("bob");
        Drive.until(() -> Drive.shows(a, "TA的朋友圈"));
        ((View) Drive.find(a, "TA的朋友圈").getParent().getParent()).performClick();
        Drive.until(() -> Drive.shows(a, "波的动态") && !Drive.shows(a, "TA的朋友圈"));
    }

    @Test public void authorNameOpensTheirProfile() throws Exception {
        MainActivity a = friends();
        post("bob", "看看我是谁", "2025-01-01T00:00:01.000Z");
        moments(a);
        ((View) Drive.find(a, "小波  @bob").getParent().getParent()).performClick();
        // The author line with nickname and handle is clicked through its second ancestor; the
        // profile page must then show bob's handle.
        Drive.until(() -> Drive.shows(a, "个人主页") && Drive.shows(a, "@bob"));
    }
}
