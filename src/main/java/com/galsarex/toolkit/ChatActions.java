/*
 * Adds a plus button to the chat composer row and a collapsible tool tray below it. The tray's
 * tiles start a gallery pick, a camera capture, a coin transfer or a photo resend for the open
 * conversation. Every callback re-reads the chat's private state by reflection into a Scope
 * snapshot and goes ahead only while that snapshot still matches, so work started in one
 * conversation or account never lands in another. A repeating tick polls the relay for incoming
 * photos while auto-receive is enabled for the owner. Camera launches are tracked per activity in
 * weak maps so the activity result reaches the scope that started it, and detaching the composer
 * row cancels everything tied to that scope.
 */
package com.galsarex.toolkit;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.util.Date;
import java.util.WeakHashMap;

import org.json.JSONObject;

public final class ChatActions {
    /**
     * Identity marker for the plus button, compared by reference. install uses it to spot a button
     * it already added, so repeated install calls on the same row add nothing.
     */
    private static final Object PLUS_TAG = new Object();
    /**
     * Preferences file holding one boolean per owner handle. receiveTick reads it with a default
     * of false, so auto-receive stays off until the flag is set.
     */
    private static final String AUTO_PREFS = "chat_photo_auto_receive_v1";
    /**
     * Delay between relay polls. The tick reschedules itself with this delay even when
     * auto-receive is disabled, and keeps going until it is removed on detach or its scope goes
     * stale.
     */
    private static final long RECEIVE_INTERVAL_MS = 12_000L;
    /**
     * Weak keys let a finished activity be collected without explicit removal. Each activity holds
     * at most one pending camera session, and capture refuses to overwrite it.
     */
    private static final WeakHashMap<MainActivity, CameraSession> CAMERAS = new WeakHashMap<>();
    /**
     * Marks an activity whose camera session was cancelled on detach but whose result has not come
     * back yet. capture refuses new launches until result() clears this mark.
     */
    private static final WeakHashMap<MainActivity, Boolean> CANCELLED_CAMERAS = new WeakHashMap<>();

    private ChatActions() {}
    /**
     * Requires two different handles of 3 to 32 lowercase letters, digits or underscores, and a
     * thread id shaped like a hyphenated 8-4-4-4-12 hex string, in any case. For example, owner
     * "ann" with peer "bob" passes, but owner "ann" with peer "ann" fails.
     */
    static boolean acceptedScope(String owner, String peer, String thread) {
        return handle(owner) && handle(peer) && !owner.equals(peer)
                && thread != null && thread.matches("(?i)[0-9a-f]{8}(?:-[0-9a-f]{4}){3}-[0-9a-f]{12}");
    }
    private static boolean handle(String value) { return value != null && value.matches("[a-z0-9_]{3,32}"); }

    /**
     * Returns null instead of throwing when the chat is not in a sendable chat state or a
     * reflected field is unavailable, so callers treat null as "do nothing".
     */
    private static Scope scope(ChatUi chat) {
        try { return new Scope(chat); } catch (Exception ignored) { return null; }
    }

    /**
     * Compares a fresh snapshot with the captured one on row identity, the chat generation
     * counter, the account session value and the three ids, and requires the row to still be
     * attached. Any change, such as switching peers or logging in again, makes the captured scope
     * stale for good.
     */
    private static boolean sameScope(ChatUi chat, Scope expected) {
        Scope latest = scope(chat);
        return latest != null && latest.row == expected.row && latest.epoch == expected.epoch
                && latest.accountEpoch == expected.accountEpoch
                && latest.owner.equals(expected.owner) && latest.peer.equals(expected.peer)
                && latest.thread.equals(expected.thread) && latest.row.isAttachedToWindow();
    }

    /**
     * Stricter than sameScope: the row must also be shown, and the reflected status object must
     * allow sending to this exact peer and thread id. This gate runs before every user action and
     * inside every asynchronous callback.
     */
    private static boolean current(ChatUi chat, Scope expected) {
        if (!sameScope(chat, expected) || !expected.row.isShown()) return false;
        try {
            JSONObject status = (JSONObject) Reflected.STATUS.get(chat);
            return status != null && status.optBoolean("can_send")
                    && expected.peer.equals(status.optString("username"))
                    && expected.thread.equalsIgnoreCase(status.optString("id"));
        } catch (Exception ignored) { return false; }
    }

    /**
     * Picks the surface colour for the tray and the button contrast. Any background that is not a
     * plain colour falls back to 0xfffffdff, whose luminance is about 254, so dark() treats it as
     * light.
     */
    private static int color(LinearLayout row) {
        return row.getBackground() instanceof ColorDrawable
                ? ((ColorDrawable) row.getBackground()).getColor() : 0xfffffdff;
    }

    /**
     * Snapshot of one conversation on one composer row, with mutable per-scope flags. checking
     * blocks a second preflight, selecting blocks new picks while one is in flight, and
     * draftPreview/draftId track the open draft so detach can dismiss and discard it.
     */
    private static final class Scope {
        final MainActivity activity;
        final LinearLayout row;
        final long epoch;
        final String owner;
        final long accountEpoch;
        final String peer;
        final String thread;
        final String nickname;
        boolean checking;
        boolean selecting;
        Dialog draftPreview;
        String draftId;
        ChatPhotoRelay relay;

        /**
         * Throws unless the chat is in chat mode, the activity is alive and logged in, and the ids
         * are valid. The throw is the only signal scope() uses to reject a state.
         */
        Scope(ChatUi chat) throws Exception {
            activity = (MainActivity) Reflected.activityField.get(chat);
            row = (LinearLayout) Reflected.COMPOSER.get(chat);
            epoch = Reflected.GEN.getLong(chat);
            owner = activity.api.username();
            accountEpoch = activity.api.accountGeneration();
            peer = (String) Reflected.PEER.get(chat);
            thread = (String) Reflected.activeThreadField.get(chat);
            String name = (String) Reflected.NAME.get(chat);
            // A blank or missing display name falls back to the peer handle, which the transfer
            // tile passes on.
            nickname = name == null || name.trim().isEmpty() ? peer : name;
            if (!("chat".equals(Reflected.MODE.get(chat)) && row != null && !activity.isFinishing() && !activity.isDestroyed()
                    && activity.loggedIn() && acceptedScope(owner, peer, thread))) {
                throw new IllegalStateException();
            }
        }
    }
    // Reflective access to ChatUi's private state.
    private static final class Reflected {
        static final Field activityField = field("a");
        static final Field COMPOSER = field("composer");
        static final Field GEN = field("generation");
        static final Field MODE = field("detailMode");
        static final Field PEER = field("activePeer");
        static final Field NAME = field("activeName");
        /**
         * STATUS reads the field named "thread", a JSON status object, which is separate from
         * activeThread, the id string.
         */
        static final Field STATUS = field("thread");
        static final Field activeThreadField = field("activeThread");
        /**
         * A missing field yields null here. The later get on null then throws inside the Scope
         * constructor, and scope() turns that into a null scope.
         */
        private static Field field(String name) {
            try { Field field = ChatUi.class.getDeclaredField(name); field.setAccessible(true); return field; }
            catch (Exception ignored) { return null; }
        }
    }

    /**
     * Needs the composer row to sit inside a vertical LinearLayout. It builds the button inside
     * the row and the tray as the row's next sibling, then wires the poll, the lifecycle listeners
     * and the tiles around the single Scope captured here.
     */
    public static void install(ChatUi chat) {
        Scope s = scope(chat);
        if (s == null || !(s.row.getParent() instanceof LinearLayout)) return;
        for (int i = 0; i < s.row.getChildCount(); i++) if (s.row.getChildAt(i).getTag() == PLUS_TAG) return;
        LinearLayout parent = (LinearLayout) s.row.getParent();
        if (parent.getOrientation() != LinearLayout.VERTICAL) return;
        int surface = color(s.row);
        // The palette follows surface luminance. For example, a surface of 0xff202020 scores 32,
        // below 120, so the dark colours are used.
        boolean dark = dark(surface);
        final int iconColor = dark ? 0xfff5eaff : 0xff4d2e91;
        final int buttonFill = dark ? 0xff443258 : 0xfff1e7ff;
        final int buttonStroke = dark ? 0xff65517d : 0xffdfc9f2;
        FrameLayout action = new FrameLayout(s.activity);
        action.setTag(PLUS_TAG);
        action.setContentDescription("展开聊天工具");
        action.setFocusable(true);
        action.setBackground(surface(s, buttonFill, buttonStroke, 11, dark));
        final Glyph plus = new Glyph(s, 0, iconColor);
        action.addView(plus, new FrameLayout.LayoutParams(s.activity.dp(23), s.activity.dp(23), Gravity.CENTER));
        LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(s.activity.dp(43), s.activity.dp(45));
        actionParams.leftMargin = s.activity.dp(5);
        s.row.addView(action, actionParams);

        LinearLayout tray = new LinearLayout(s.activity);
        tray.setOrientation(LinearLayout.HORIZONTAL);
        tray.setGravity(Gravity.START|Gravity.TOP);
        tray.setPadding(s.activity.dp(11), s.activity.dp(11), s.activity.dp(11), s.activity.dp(10));
        tray.setBackgroundColor(surface);
        tray.setVisibility(View.GONE);
        // Inserting at the row's index plus one places the tray directly beneath the composer.
        // The tray scrolls sideways, so tiles past the screen's width stay reachable.
        HorizontalScrollView trayScroll = new HorizontalScrollView(s.activity);
        trayScroll.setFillViewport(true);
        trayScroll.addView(tray);
        parent.addView(trayScroll, parent.indexOfChild(s.row) + 1, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        final Runnable close = () -> setExpanded(tray, action, plus, false);
        // The one-element array lets the detach listener, declared later, refer to this Runnable
        // so it can remove the pending callback.
        final Runnable[] receiveTick = new Runnable[1];
        receiveTick[0] = new Runnable() {
            @Override public void run() {
                // A stale scope ends the loop because nothing is rescheduled. A scope that is only
                // temporarily not current (hidden, unfocused or not sendable) skips this poll but
                // still reschedules.
                if (!sameScope(chat, s)) return;
                if (current(chat, s) && s.activity.hasWindowFocus()) {
                    boolean enabled = s.activity.getSharedPreferences(AUTO_PREFS, Context.MODE_PRIVATE)
                            .getBoolean(s.owner, false);
                    if (enabled) {
                        // The relay is created once per scope. Its callback refreshes the chat
                        // only for the two saved states and only if the scope is still current.
                        relay(chat, s).receiveNext((uri, state, mime) -> {
                            if (!current(chat, s)) return;
                            if ("saved".equals(state) || "saved_pending_ack".equals(state)) {
                                ChatPhotoRender.refresh(chat);
                                TransferChatHooks.force(chat);
                            }
                        });
                    }
                }
                s.row.postDelayed(this, RECEIVE_INTERVAL_MS);
            }
        };
        // The poll starts only when the build allows relay. Otherwise no tick is ever scheduled.
        if (ChatPhotoRelayApi.buildAllowsRelay()) s.row.postDelayed(receiveTick[0], RECEIVE_INTERVAL_MS);
        // Any layout pass of the row while the scope is not current collapses the tray.
        View.OnLayoutChangeListener layoutChangeListener = (v, l, t, r, b, ol, ot, or, ob) -> {
            if (!current(chat, s)) close.run();
        };
        s.row.addOnLayoutChangeListener(layoutChangeListener);
        // Catches layout changes anywhere in the tree, and closes the tray only when it is open
        // and the scope has stopped being current.
        ViewTreeObserver.OnGlobalLayoutListener layoutListener = () -> {
            if (tray.getVisibility() == View.VISIBLE && !current(chat, s)) close.run();
        };
        s.row.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        s.row.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View v) {}
            // Detach tears down everything bound to this scope: it collapses the tray, stops
            // polling, dismisses and discards any draft, and removes both listeners. It also
            // cancels a pending camera started from this exact scope, and the cancelled mark keeps
            // capture blocked until result() sees the returning activity result.
            @Override public void onViewDetachedFromWindow(View v) {
                close.run();
                s.row.removeCallbacks(receiveTick[0]);
                if (s.draftPreview != null) s.draftPreview.dismiss();
                if (s.draftId != null) ChatPhotoLocal.discardDraft(s.activity, s.owner, s.thread, s.draftId);
                s.draftPreview = null; s.draftId = null;
                if (v.getViewTreeObserver().isAlive()) v.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
                v.removeOnLayoutChangeListener(layoutChangeListener);
                CameraSession pending = CAMERAS.get(s.activity);
                if (pending != null && pending.scope == s) {
                    CAMERAS.remove(s.activity);
                    CANCELLED_CAMERAS.put(s.activity, true);
                    pending.camera.cancel();
                }
            }
        });

        // Each tile re-checks current and collapses the tray. The photo tiles then run preflight,
        // which starts the chooser or camera only when the check succeeds.
        tray.addView(tile(s, 1, "相册", iconColor, buttonFill, buttonStroke, dark, () -> { if (!current(chat, s)) return; close.run(); preflight(chat, s, () -> chooseGallery(chat, s)); }), tileSize(s));
        tray.addView(tile(s, 2, "拍摄", iconColor, buttonFill, buttonStroke, dark, () -> { if (!current(chat, s)) return; close.run(); preflight(chat, s, () -> capture(chat, s)); }), tileSize(s));
        // The transfer screen gets a liveness check plus a completion callback, which forces the
        // chat refresh only if this scope is still current.
        tray.addView(tile(s, 3, "转潼币", iconColor, buttonFill, buttonStroke, dark, () -> { if (!current(chat,s)) return; close.run(); s.activity.hideKeyboard(); WalletTransfer.openPeer(s.activity, s.peer, s.nickname, () -> current(chat,s), () -> { if (current(chat,s)) TransferChatHooks.force(chat); }); }), tileSize(s));
        // The resend tile reuses icon style 1. It skips preflight, sets selecting itself and
        // passes null image bytes, and finishPhoto clears selecting afterwards.
        tray.addView(tile(s, 1, "重试发图", iconColor, buttonFill, buttonStroke, dark, () -> {
            if (!current(chat, s) || s.selecting) return;
            close.run();
            s.selecting = true;
            ChatPhotoV2.send(s.activity, s.owner, s.accountEpoch, s.thread, null, () -> current(chat, s), (mid, err) -> finishPhoto(chat, s, mid, err));
        }), tileSize(s));
        // Turns on encrypted photo receiving on this phone: auto-receive for the owner, then the
        // device key registration, whose outcome is shown.
        tray.addView(tile(s, 1, "本机收图", iconColor, buttonFill, buttonStroke, dark, () -> {
            if (!current(chat, s)) return;
            close.run();
            s.activity.getSharedPreferences(AUTO_PREFS, Context.MODE_PRIVATE).edit().putBoolean(s.owner, true).commit();
            relay(chat, s).enableOnThisPhone((none, state, err) -> s.activity.toast(err != null ? err : "enabled".equals(state) ? "本机收图已开启" : "加密收图暂未开放。"));
        }), tileSize(s));
        // Lists this conversation's local photo copies, newest first; a tap opens one in the viewer, which can delete it.
        tray.addView(tile(s, 1, "本机照片", iconColor, buttonFill, buttonStroke, dark, () -> {
            if (!current(chat, s)) return;
            close.run();
            ChatPhotoLocal.list(s.activity, s.owner, s.thread, () -> current(chat, s), (photos, err) -> {
                if (err != null || photos.isEmpty()) { s.activity.toast(err != null ? err : "本会话没有本机照片。"); return; }
                String[] names = new String[photos.size()];
                for (int i = 0; i < names.length; i++) names[i] = DateFormat.getDateTimeInstance().format(new Date(photos.get(i).savedAt));
                new AlertDialog.Builder(s.activity).setTitle("本机照片").setItems(names, (d, i) -> ChatPhotoLocal.show(s.activity, s.owner, s.thread, photos.get(i).id, () -> current(chat, s))).show();
            });
        }), tileSize(s));
        // When the scope is not current, the button collapses any open tray and shows a toast
        // instead of opening. Otherwise it toggles the tray and hides the keyboard when opening.
        action.setOnClickListener(view -> {
            if (!current(chat,s)) { close.run(); s.activity.toast("当前会话还不能发送消息"); return; }
            boolean open = tray.getVisibility()!=View.VISIBLE;
            if (open) s.activity.hideKeyboard();
            setExpanded(tray, action, plus, open);
        });
    }

    /**
     * Rotating the plus by 45 degrees turns it into a cross while open. The selected state and the
     * content description follow the same flag.
     */
    private static void setExpanded(View tray, View action, Glyph plus, boolean open) {
        tray.setVisibility(open ? View.VISIBLE : View.GONE);
        action.setContentDescription(open ? "收起聊天工具" : "展开聊天工具");
        action.setSelected(open);
        plus.setRotation(open ? 45f : 0f);
    }

    private static LinearLayout.LayoutParams tileSize(Scope s) {
        return new LinearLayout.LayoutParams(s.activity.dp(76), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private static View tile(Scope s, int badge, String text, int textColor, int fill, int stroke, boolean dark, Runnable click) {
        LinearLayout tile = new LinearLayout(s.activity);
        tile.setOrientation(LinearLayout.VERTICAL); tile.setGravity(Gravity.CENTER_HORIZONTAL);
        tile.setPadding(s.activity.dp(5), s.activity.dp(4), s.activity.dp(5), s.activity.dp(4));
        tile.setFocusable(true); tile.setContentDescription(text);
        tile.setBackground(surface(s, Color.TRANSPARENT, Color.TRANSPARENT, 12, dark));
        FrameLayout icon = new FrameLayout(s.activity);
        icon.setBackground(surface(s, fill, stroke, 13, dark));
        icon.addView(new Glyph(s, badge, textColor), new FrameLayout.LayoutParams(s.activity.dp(26), s.activity.dp(26), Gravity.CENTER));
        tile.addView(icon, new LinearLayout.LayoutParams(s.activity.dp(51), s.activity.dp(51)));
        TextView label = new TextView(s.activity);
        label.setText(text); label.setTextColor(textColor); label.setGravity(Gravity.CENTER); label.setTextSize(12f);
        label.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        labelParams.topMargin = s.activity.dp(6);
        tile.addView(label, labelParams);
        tile.setOnClickListener(view -> click.run());
        return tile;
    }

    /**
     * The GradientDrawable is the ripple's visible content layer, with the 1dp stroke left out
     * when the stroke is transparent. The ripple tint depends on the dark flag.
     */
    private static RippleDrawable surface(Scope s, int fill, int stroke, int radius, boolean dark) {
        GradientDrawable shape = new GradientDrawable(); shape.setColor(fill); shape.setCornerRadius(s.activity.dp(radius));
        if (stroke != Color.TRANSPARENT) shape.setStroke(s.activity.dp(1), stroke);
        return new RippleDrawable(ColorStateList.valueOf(dark?0x40e6ccff:0x22613ca4), shape, null);
    }

    /**
     * checking and selecting prevent re-entry. checking is cleared before the staleness test so a
     * stale reply cannot leave it stuck. An error is shown as a toast, and success runs next.
     */
    private static void preflight(ChatUi chat, Scope expected, Runnable next) {
        if (!current(chat, expected) || expected.checking || expected.selecting) return;
        expected.checking = true; expected.activity.hideKeyboard();
        ChatPhotoV2.preflight(expected.activity, expected.owner, expected.accountEpoch, () -> current(chat, expected), (none, err) -> {
            expected.checking = false;
            if (!current(chat, expected)) return;
            if (err != null) expected.activity.toast(err); else next.run();
        });
    }

    /**
     * selecting stays true until previewLocal or its cleanup clears it. The retry passed along
     * reopens this chooser after a draft is dropped.
     */
    private static void chooseGallery(ChatUi chat, Scope expected) {
        expected.selecting = true;
        ChatPhotoLocal.choose(expected.activity, expected.owner, expected.thread, () -> current(chat, expected), (id, err) -> previewLocal(chat, expected, id, err, () -> chooseGallery(chat, expected)));
    }

    /**
     * Pairs the camera with the chat and scope that launched it, so result() can recover both when
     * the activity comes back.
     */
    private static final class CameraSession {
        final ChatUi chat; final Scope scope; final ChatPhotoCamera camera;
        CameraSession(ChatUi chat, Scope scope) {
            this.chat = chat; this.scope = scope;
            this.camera = new ChatPhotoCamera(scope.activity);
        }
    }

    /**
     * Allows one capture per activity at a time, including one still waiting after a cancel. If
     * launch returns false, the map entry and selecting are rolled back.
     */
    private static void capture(ChatUi chat, Scope expected) {
        if (CAMERAS.containsKey(expected.activity) || CANCELLED_CAMERAS.containsKey(expected.activity)) {
            expected.activity.toast("上一次拍摄还没有结束"); return;
        }
        CameraSession session = new CameraSession(chat, expected);
        CAMERAS.put(expected.activity, session);
        expected.selecting = true;
        if (!session.camera.launch(true)) {
            CAMERAS.remove(expected.activity);
            expected.selecting = false;
            expected.activity.toast("暂时无法打开系统相机");
        }
    }

    /**
     * A stale scope discards any draft, an error shows a toast, and a null id is treated as
     * nothing chosen. Otherwise the draft preview opens. Its first callback exports and sends the
     * draft. Its last, cleanup, discards the draft and, if still current, runs retry to pick
     * again.
     */
    private static void previewLocal(ChatUi chat, Scope expected, String id, String error, Runnable retry) {
        if (!current(chat, expected)) { expected.selecting = false; if (id != null) ChatPhotoLocal.discardDraft(expected.activity, expected.owner, expected.thread, id); return; }
        if (error != null) { expected.selecting=false; expected.activity.toast(error); return; }
        if (id == null) { expected.selecting = false; return; }
        expected.draftId = id;
        final Runnable cleanup = () -> { expected.draftPreview=null; expected.draftId=null; expected.selecting=false; ChatPhotoLocal.discardDraft(expected.activity, expected.owner, expected.thread, id); if (current(chat, expected)) retry.run(); };
        ChatPhotoLocal.showDraftPreview(expected.activity, expected.owner, expected.thread, id, () -> current(chat, expected), preview -> expected.draftPreview = preview, () -> {
            expected.draftPreview = null;
            if (!current(chat, expected)) { expected.selecting=false; ChatPhotoLocal.discardDraft(expected.activity, expected.owner, expected.thread, id); expected.draftId=null; return; }
            // The draft is discarded after export whatever the outcome, so no local draft outlives
            // the send attempt. Null bytes with no error become a generic failure message.
            ChatPhotoLocal.exportForRelay(expected.activity, expected.owner, expected.thread, id, () -> current(chat, expected), (bytes, exportError) -> {
                expected.draftId = null;
                ChatPhotoLocal.discardDraft(expected.activity, expected.owner, expected.thread, id);
                if (exportError != null || bytes == null) finishPhoto(chat, expected, null, exportError != null ? exportError : "未能读取照片。");
                else ChatPhotoV2.send(expected.activity, expected.owner, expected.accountEpoch, expected.thread, bytes, () -> current(chat, expected), (mid, err) -> finishPhoto(chat, expected, mid, err));
            });
        },
            cleanup);
    }

    /**
     * selecting is cleared before the staleness check so a send that finishes late cannot leave
     * the scope blocked. A non-null mid refreshes the chat before the toast.
     */
    private static void finishPhoto(ChatUi chat, Scope expected, String mid, String error) {
        expected.selecting = false;
        if (!current(chat, expected)) return;
        if (mid != null) { ChatPhotoRender.refresh(chat); TransferChatHooks.force(chat); }
        expected.activity.toast(error == null ? "照片已发送" : error);
    }

    /**
     * One relay per scope, created lazily. A new conversation yields a new Scope and therefore a
     * fresh relay.
     */
    private static ChatPhotoRelay relay(ChatUi chat, Scope expected) {
        if (expected.relay == null) expected.relay = new ChatPhotoRelay(expected.activity, expected.owner, expected.thread, () -> current(chat, expected));
        return expected.relay;
    }

    /**
     * The camera request code is handled here and always returns true, even when no session
     * exists. All other codes go to ChatPhotoLocal. The cancelled mark is cleared first so the
     * next capture can launch.
     */
    public static boolean result(MainActivity activity, int req, int code, Intent data) {
        if (req == ChatPhotoCamera.REQUEST) {
            CANCELLED_CAMERAS.remove(activity);
            CameraSession session = CAMERAS.remove(activity);
            if (session == null) return true;
            Scope scope = session.scope;
            ChatUi chat = session.chat;
            boolean[] handled = new boolean[1];
            session.camera.handleActivityResult(req, code, data, (uri, permit) -> {
                handled[0] = true;
                // For a stale scope, permit runs at once with no import. Otherwise permit is
                // handed to importUri along with the liveness check.
                if (!current(chat, scope)) { scope.selecting = false; permit.run(); return; }
                ChatPhotoLocal.importUri(activity, scope.owner, scope.thread, uri,
                    () -> current(chat, scope), permit,
                    (id, error) -> previewLocal(chat, scope, id, error, () -> capture(chat, scope)));
            });
            // If the camera never reached the callback, selecting is released here. A RESULT_OK
            // with nothing usable gets a toast only while the scope is current.
            if (!handled[0]) {
                scope.selecting = false;
                if (code == android.app.Activity.RESULT_OK && current(chat, scope)) scope.activity.toast("这次拍摄没有可发送的照片");
            }
            return true;
        }
        return ChatPhotoLocal.onActivityResult(activity, req, code, data);
    }
    /**
     * Weighted RGB luminance using 0.299, 0.587 and 0.114, ignoring alpha. For example, 0xff808080
     * gives 128, which is not below 120, so it counts as light.
     */
    private static boolean dark(int c) { return ((c >> 16 & 255) * .299 + (c >> 8 & 255) * .587 + (c & 255) * .114) < 120; }

    /**
     * Draws stroked line icons on a 24-unit grid. Style 0 is the plus, 1 a picture frame, 2 a
     * camera, and any other value two opposing arrows in a circle, which the transfer tile's style
     * 3 reaches.
     */
    private static final class Glyph extends View {
        private final int style; private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        Glyph(Scope s, int style, int color) { super(s.activity); this.style=style; paint.setColor(color); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.65f); paint.setStrokeJoin(Paint.Join.ROUND); paint.setStrokeCap(Paint.Cap.ROUND); setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); }
        @Override protected void onDraw(Canvas canvas) {
            // Scaling maps the 0 to 24 drawing units onto the view's size, so the same paths fit
            // both the 23dp plus and the 26dp tile icons.
            super.onDraw(canvas); canvas.save(); canvas.scale(getWidth()/24f, getHeight()/24f);
            if (style == 0) { canvas.drawLine(12,5,12,19,paint); canvas.drawLine(5,12,19,12,paint); }
            else if (style == 1) {
                canvas.drawRoundRect(3,4,21,20,3,3,paint); canvas.drawCircle(8.3f,9.1f,1.3f,paint);
                path.reset(); path.moveTo(4,17); path.lineTo(10,12.5f); path.lineTo(13.3f,15.3f); path.lineTo(17,11.6f); path.lineTo(20.5f,14.8f); canvas.drawPath(path,paint);
            } else if (style == 2) {
                path.reset(); path.moveTo(8,7); path.lineTo(9.4f,4.5f); path.lineTo(14.6f,4.5f); path.lineTo(16,7); path.lineTo(20,7); path.quadTo(21,7,21,8); path.lineTo(21,18); path.quadTo(21,19,20,19); path.lineTo(4,19); path.quadTo(3,19,3,18); path.lineTo(3,8); path.quadTo(3,7,4,7); path.close(); canvas.drawPath(path,paint); canvas.drawCircle(12,12.75f,3.1f,paint);
            } else {
                canvas.drawCircle(12,12,8.8f,paint); path.reset(); path.moveTo(7.7f,10); path.lineTo(16.3f,10); path.lineTo(13.9f,7.6f); path.moveTo(16.3f,14); path.lineTo(7.7f,14); path.lineTo(10.1f,16.4f); canvas.drawPath(path,paint);
            }
            canvas.restore();
        }
    }
}
