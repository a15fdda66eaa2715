/*
 * One short test per chat and contacts job (B1-B11 of the jobs list), each through MainActivity
 * against the stand-in site of stubs/server; the other account's side is played through the
 * site's state or its own sign-in.
 */
package com.galsarex.toolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galsarex.stubs.Chat;
import com.galsarex.stubs.Site;
import com.galsarex.stubs.Social;
import com.galsarex.stubs.Stubs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.UUID;
import java.util.function.BooleanSupplier;

@RunWith(ToolkitRunner.class)
public class ChatJobsTest {
    private static final String DM = "/api/direct-messages";

    /** Like Drive.until, but the app's clock moves on too, so its polls and sync run. */
    static void until(BooleanSupplier condition) {
        Drive.until(() -> { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); return condition.getAsBoolean(); });
    }

    static String id() { return UUID.randomUUID().toString(); }

    /** Clicks the row (or button) that shows the text. */
    static void tap(MainActivity a, String text) {
        until(() -> Drive.shows(a, text));
        for (TextView t : Drive.all(Drive.root(a), text))
            for (Object v = t; v instanceof View; v = ((View) v).getParent())
                if (((View) v).hasOnClickListeners()) { ((View) v).performClick(); return; }
        throw new AssertionError("nothing to tap shows " + text);
    }

    static View described(MainActivity a, String text) {
        ArrayList<View> found = new ArrayList<>();
        Drive.root(a).findViewsWithText(found, text, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.isEmpty() ? null : found.get(0);
    }

    static AlertDialog dialog() { return (AlertDialog) ShadowDialog.getLatestDialog(); }

    static ChatHistory disk(MainActivity a) { return new ChatHistory(a, a.getSharedPreferences("alder_chat_v2", Context.MODE_PRIVATE)); }


    @Test public void chatTabListsAiRowsAndTheInboxWithBadgesCachedFirst() throws Exception {
        Stubs.reset();
        Chat.system("bob", "alice", id(), "第一句");
        String thread = Chat.system("bob", "alice", id(), "第二句");
        MainActivity a = Drive.signInAgain("alice", "alice-pass-1");
        assertTrue(Drive.shows(a, "网站客服  (AI)") && Drive.shows(a, "找工具、问用法") && Drive.shows(a, "Alder 分身  (AI)"));
        until(() -> Drive.shows(a, "小波") && Drive.shows(a, "2"));
        assertEquals("2 条未读消息", Drive.find(a, "2").getContentDescription());
        until(() -> disk(a).newest("alice", thread) != null);
        MainActivity again = Drive.start();
        assertTrue(Drive.shows(again, "小波") && Drive.shows(again, "第二句"));
    }

    @Test public void contactsTabListsEveryFriendPageNewFollowersAndRequests() throws Exception {
        Stubs.reset();
        for (int i = 0; i < 25; i++) {
            Site.Account f = new Site.Account();
            f.handle = "friend_" + (char) ('a' + i); f.nickname = "好友" + i;
            Site.accounts.put(f.handle, f);
            Social.follow(f.handle, "alice"); Social.follow("alice", f.handle);
        }
        Social.follow("bob", "alice");
        Drive.as("dave_9", "dave-pass-4", DM, MainActivity.json("action", "request", "handle", "alice"));
        MainActivity a = Drive.signInAgain("alice", "alice-pass-1");
        Drive.tab(a, "contacts");
        until(() -> Drive.shows(a, "@friend_y") && Drive.shows(a, "26") && Drive.shows(a, "收到聊天申请"));
        assertTrue(Drive.shows(a, "@friend_a") && Drive.shows(a, "聊天申请") && Drive.shows(a, "大卫"));
        assertEquals("26 条未读关注", Drive.find(a, "26").getContentDescription());
    }

    @Test public void findAccountChecksTheHandleThenOpensTheProfile() throws Exception {
        MainActivity a = Drive.signIn("alice", "alice-pass-1");
        Drive.click(a, "＋ 发起聊天");
        EditText field = (EditText) Drive.all(dialog().getWindow().getDecorView(), "输入账号 ID，例如 @alder").get(0);
        field.setText("b!");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("请输入完整账号 ID", field.getError().toString());
        assertTrue(dialog().isShowing());
        field.setText(" @Bob ");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> Drive.shows(a, "@bob") && Drive.shows(a, "申请聊天"));
        assertTrue(Drive.shows(a, "小波") && Drive.shows(a, "粉丝"));
    }

    @Test public void messagesGoBothWaysWithReadReceipts() throws Exception {
        Stubs.reset();
        Chat.system("bob", "alice", id(), "在吗");
        MainActivity a = Drive.signInAgain("alice", "alice-pass-1");
        tap(a, "小波");
        until(() -> Drive.shows(a, "在吗") && Chat.unread("alice") == 0);
        Drive.click(a, "发送");
        assertEquals("请输入消息", ((EditText) Drive.find(a, "输入消息…")).getError().toString());
        Drive.type(a, "输入消息…", "我在");
        Drive.click(a, "发送");
        until(() -> Drive.shows(a, "我在") && Chat.unread("bob") == 1);
        Chat.system("bob", "alice", id(), "好的");
        until(() -> Drive.shows(a, "好的") && Chat.unread("alice") == 0);
        Drive.signOut(a);
        MainActivity b = Drive.signInAgain("bob", "bob-pass-2");
        until(() -> Drive.shows(b, "爱丽丝") && Drive.shows(b, "1"));
        tap(b, "爱丽丝");
        until(() -> Drive.shows(b, "我在") && Chat.unread("bob") == 0);
    }

    @Test public void requestsAreAcceptedDeclinedBlockedAndUnblocked() throws Exception {
        Stubs.reset();
        Drive.as("bob", "bob-pass-2", DM, MainActivity.json("action", "request", "handle", "alice"));
        Drive.as("dave_9", "dave-pass-4", DM, MainActivity.json("action", "request", "handle", "alice"));
        MainActivity a = Drive.signInAgain("alice", "alice-pass-1");
        tap(a, "小波");
        tap(a, "同意聊天");
        until(() -> Drive.shows(a, "输入消息…"));
        Drive.click(a, "···");
        shadowOf(dialog()).clickOnItem(1);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> Drive.shows(a, "取消屏蔽") && Drive.shows(a, "已屏蔽") && !Drive.shows(a, "输入消息…"));
        Drive.click(a, "取消屏蔽");
        until(() -> Drive.shows(a, "输入消息…") && !Drive.shows(a, "取消屏蔽"));
        a.onBackPressed();
        tap(a, "大卫");
        tap(a, "拒绝");
        until(() -> Drive.shows(a, "对方未接受申请") && !Drive.shows(a, "同意聊天"));
    }

    @Test public void bothAiChatsAnswerKeepAndUploadTheirHistory() throws Exception {
        MainActivity a = Drive.signIn("alice", "alice-pass-1");
        tap(a, "网站客服  (AI)");
        Drive.type(a, "输入消息…", "字幕怎么做");
        Drive.click(a, "发送");
        until(() -> Drive.shows(a, "「字幕怎么做」可以用视频字幕：在「工具」页打开，文件只在本机处理。"));
        a.onBackPressed();
        tap(a, "Alder 分身  (AI)");
        Drive.type(a, "输入消息…", "你好");
        Drive.click(a, "发送");
        until(() -> Drive.shows(a, "你说「你好」。这是你跟我说的第 1 句，我都记着。"));
        ChatHistory disk = disk(a);
        until(() -> disk.nextUpload("alice") == null);
        a.deleteDatabase("bowen-chat.db");
        MainActivity b = Drive.start();
        tap(b, "网站客服  (AI)");
        until(() -> Drive.shows(b, "字幕怎么做"));
    }

    @Test public void followersAreAcknowledgedAndFollowedBack() throws Exception {
        Stubs.reset();
        Social.follow("bob", "alice");
        Social.follow("dave_9", "alice");
        MainActivity a = Drive.signInAgain("alice", "alice-pass-1");
        Drive.tab(a, "contacts");
        until(() -> Drive.shows(a, "2"));
        tap(a, "新关注");
        until(() -> Drive.shows(a, "小波") && Drive.shows(a, "大卫") && !Drive.shows(a, "●"));
        Drive.click(a, "回关");
        until(() -> Drive.shows(a, "已互关"));
        a.onBackPressed();
        until(() -> Drive.shows(a, "@dave_9") && !Drive.shows(a, "2"));
    }

    @Test public void profileFollowsUnfollowsAndOpensAChat() throws Exception {
        Stubs.reset();
        Social.follow("bob", "alice");
        MainActivity a = Drive.signInAgain("alice", "alice-pass-1");
        a.openPerson("bob");
        until(() -> Drive.shows(a, "对方已关注你。回关后成为好友。") && Drive.shows(a, "申请聊天"));
        tap(a, "关注");
        until(() -> Drive.shows(a, "取消关注") && Drive.shows(a, "发消息"));
        Drive.click(a, "取消关注");
        until(() -> Drive.shows(a, "关注") && Drive.shows(a, "申请聊天"));
        tap(a, "关注");
        tap(a, "发消息");
        until(() -> Drive.shows(a, "输入消息…") && Drive.shows(a, "还没有消息。"));
    }

    @Test public void voiceInputFillsTheComposer() throws Exception {
        short[] tone = new short[9600];
        for (int i = 0; i < tone.length; i++) tone[i] = (short) (Math.sin(i * 2 * Math.PI * 440 / 16000) * 9000);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int at;
            @Override public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                try { Thread.sleep(size / 16); } catch (InterruptedException e) { return 0; }
                for (int i = 0; i < size; i++, at++) buffer[offset + i] = at < tone.length ? tone[at] : 0;
                return size;
            }
        });
        MainActivity a = Drive.signIn("alice", "alice-pass-1");
        tap(a, "网站客服  (AI)");
        described(a, "语音输入").performClick();
        assertTrue(Drive.shows(a, "正在打开麦克风…"));
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        a.onRequestPermissionsResult(SpeechCapture.PERMISSION, new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {0});
        Drive.last.windowFocusChanged(true);
        Drive.until(() -> Drive.shows(a, "正在录音 · 最长 20 秒，点方块停止"));
        Thread.sleep(900);
        described(a, "停止录音").performClick();
        Drive.until(() -> Drive.shows(a, "文字已填入，确认后再发送。"));
        String expected = LocalSpeech.recognize(a.getAssets(), SpeechCapture.resample(tone, tone.length, 16000));
        assertFalse(expected.isEmpty());
        assertEquals(expected, ((TextView) Drive.find(a, "输入消息…")).getText().toString());
    }

    @Test public void syncedHistoryPagesOlderMessagesFromDiskAfterARestart() throws Exception {
        Stubs.reset();
        String thread = null;
        for (int i = 0; i < 70; i++) thread = Chat.system("bob", "alice", id(), "消息" + i);
        String channel = thread;
        MainActivity a = Drive.signInAgain("alice", "alice-pass-1");
        until(() -> disk(a).page("alice", channel, null, 100).length() == 70);
        MainActivity b = Drive.start();
        tap(b, "小波");
        assertTrue(Drive.shows(b, "消息69") && Drive.shows(b, "消息40") && !Drive.shows(b, "消息39"));
        Drive.click(b, "更早的消息");
        assertTrue(Drive.shows(b, "消息10") && !Drive.shows(b, "消息9"));
        Drive.click(b, "更早的消息");
        assertTrue(Drive.shows(b, "消息0"));
    }

    @Test public void transfersShowAsSuchAndForceRefreshesTheChat() throws Exception {
        Stubs.reset();
        Chat.system("bob", "alice", id(), "[转潼币] 12.5 潼币");
        MainActivity a = Drive.signInAgain("alice", "alice-pass-1");
        tap(a, "小波");
        until(() -> Drive.shows(a, "潼币转账\n收到 12.5 潼币"));
        Drive.last.pause();
        Chat.system("alice", "bob", id(), "[转潼币] 3 潼币");
        java.lang.reflect.Field chat = MainActivity.class.getDeclaredField("chat");
        chat.setAccessible(true);
        TransferChatHooks.force((ChatUi) chat.get(a));
        until(() -> Drive.shows(a, "潼币转账\n转出 3 潼币"));
    }
}
