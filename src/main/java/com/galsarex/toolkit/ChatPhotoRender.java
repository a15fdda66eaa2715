/*
 * Replaces the photo placeholder text in chat message bubbles with locally stored thumbnails.
 * tagText attaches a Tag holding the photo candidate to a bubble. refresh and rendered then scan
 * the chat's message host for tagged bubbles that still show the placeholder and request a
 * thumbnail for each one. A Scope snapshot, read by reflection from ChatUi, records which chat,
 * account and host a request belongs to, and every asynchronous callback checks it again before
 * touching views. When no local thumbnail exists, a cloud fetch runs and the local lookup is
 * retried. A bitmap that is found is swapped in for the placeholder.
 */
package com.galsarex.toolkit;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.json.JSONObject;

public final class ChatPhotoRender {
    private static final int PHOTO_TAG = 2113995958;

    private ChatPhotoRender() {}

    /**
     * Per-bubble state kept as a view tag. busy is set while a lookup is in flight, shown once the
     * photo has replaced the placeholder, and dirty when a refresh arrived during a lookup.
     * nextAttempt is the elapsedRealtime before which passive scans skip the bubble.
     */
    private static final class Tag {
        final PhotoBubbleIdentity candidate;
        boolean busy, shown, dirty;
        long nextAttempt;
        Tag(PhotoBubbleIdentity candidate) { this.candidate = candidate; }
    }

    public static void tagText(View view, JSONObject data) {
        if (view == null || data == null) return;
        PhotoBubbleIdentity candidate = PhotoBubbleIdentity.candidate(
                data.opt("id"), data.opt("body"), data.opt("mine"));
        // Bubbles with no candidate get no Tag, so scans ignore them.
        if (candidate != null) view.setTag(PHOTO_TAG, new Tag(candidate));
    }

    /**
     * refresh forces a pass that ignores the nextAttempt backoff, while rendered respects it.
     */
    public static void refresh(ChatUi ui) { scan(ui, true); }
    public static void rendered(ChatUi ui) { scan(ui, false); }

    /**
     * Rebuilds a Scope from ChatUi's current fields and compares it with the captured one. The
     * request counts as stale if the host, generation, account epoch, account, thread (compared
     * case-insensitively) or peer changed, if the host is detached, or if building the new Scope
     * fails.
     */
    private static boolean current(ChatUi ui, Scope expected) {
        try {
            Scope now = new Scope(ui);
            return expected.host == now.host
                    && expected.generation == now.generation
                    && expected.accountEpoch == now.accountEpoch
                    && expected.account.equals(now.account)
                    && expected.thread.equalsIgnoreCase(now.thread)
                    && expected.peer.equals(now.peer)
                    && expected.host.isAttachedToWindow();
        } catch (Exception ignored) {
            return false;
        }
    }

    private static void scan(ChatUi ui, boolean retry) {
        Scope scope;
        try { scope = new Scope(ui); }
        catch (Exception ignored) { return; }
        // A detached rendered() pass posts one refresh pass to the host's queue. A detached
        // refresh pass simply returns, so the posting cannot repeat itself.
        if (!scope.host.isAttachedToWindow()) {
            if (!retry) scope.host.post(() -> scan(ui, true));
            return;
        }
        long now = SystemClock.elapsedRealtime();
        for (int i = 0; i < scope.host.getChildCount(); i++) {
            View bubble = scope.host.getChildAt(i);
            if (!(bubble instanceof LinearLayout) || !(bubble.getTag(PHOTO_TAG) instanceof Tag)) continue;
            LinearLayout container = (LinearLayout) bubble;
            Tag tag = (Tag) container.getTag(PHOTO_TAG);
            // A refresh during an in-flight lookup is recorded in dirty instead of starting a
            // second request.
            if (tag.busy) { if (retry) tag.dirty = true; continue; }
            // Example: a request at elapsed 10000 sets nextAttempt to 13500. A rendered() scan at
            // 12000 skips the bubble, but a refresh() scan does not.
            if (tag.shown || (!retry && tag.nextAttempt > now)) continue;
            TextView placeholder = placeholder(container);
            if (placeholder != null) requestOne(ui, scope, container, tag, placeholder);
        }
    }

    private static void requestOne(ChatUi ui, Scope scope, LinearLayout bubble,
                                   Tag tag, TextView placeholder) {
        if (!current(ui, scope)) return;
        tag.busy = true;
        tag.nextAttempt = SystemClock.elapsedRealtime() + 3500L;
        String remoteAttachment = tag.candidate.attachment;
        ChatPhotoLocal.thumbnail(scope.activity, scope.account, scope.thread,
                remoteAttachment, tag.candidate.mine,
                () -> current(ui, scope), local -> {
            tag.busy = false;
            // Drops the result if the bubble was detached, re-tagged for another message, lost its
            // placeholder, or the scope changed. The unused bitmap is recycled because no view
            // holds it.
            if (tag.shown || !current(ui, scope) || bubble.getParent() != scope.host
                    || bubble.getTag(PHOTO_TAG) != tag || placeholder.getParent() != bubble) {
                if (local != null) local.recycle();
                return;
            }
            boolean retry = tag.dirty;
            tag.dirty = false;
            if (local == null) {
                // When a refresh is pending, the local lookup is repeated directly instead of
                // going to the cloud.
                if (retry) { requestOne(ui, scope, bubble, tag, placeholder); return; }
                // No local thumbnail: try the cloud copy, then retry the local lookup.
                ChatPhotoV2.fetch(scope.activity, scope.account, scope.accountEpoch, scope.thread, remoteAttachment,
                        () -> current(ui, scope) && bubble.getParent() == scope.host
                                && bubble.getTag(PHOTO_TAG) == tag,
                        () -> requestOne(ui, scope, bubble, tag, placeholder));
                return;
            }
            render(ui, scope, bubble, placeholder, tag, local);
        });
    }

    /**
     * Reflective handles to ChatUi's fields, resolved once. A name that cannot be found yields
     * null, which makes Scope construction throw, so every caller treats the chat as not current.
     */
    private static final class Reflected {
        static final Field activityField = field("a");
        static final Field GEN = field("generation");
        static final Field MODE = field("detailMode");
        static final Field THREAD = field("activeThread");
        static final Field STATUS = field("thread");
        static final Field PEER = field("activePeer");
        static final Field HOST = field("messages");
        static final Field PAUSED = field("paused");
        private static Field field(String name) {
            try { Field f = ChatUi.class.getDeclaredField(name); f.setAccessible(true); return f; }
            catch (Exception ignored) { return null; }
        }
    }

    /**
     * Snapshot of the chat a request belongs to. The constructor throws unless all of these hold:
     * the UI is in chat mode and not paused; the host exists; the user is logged in and the
     * activity is alive; LocalPhotoScope accepts the account and thread; the peer is a user key
     * different from the account; and the thread status JSON matches the active thread id and peer
     * username.
     */
    private static final class Scope {
        final MainActivity activity;
        final LinearLayout host;
        final long generation, accountEpoch;
        final String account, thread, peer;
        Scope(ChatUi ui) throws Exception {
            activity = (MainActivity) Reflected.activityField.get(ui);
            host = (LinearLayout) Reflected.HOST.get(ui);
            generation = Reflected.GEN.getLong(ui);
            account = activity.api.username();
            accountEpoch = activity.api.accountGeneration();
            thread = (String) Reflected.THREAD.get(ui);
            peer = (String) Reflected.PEER.get(ui);
            JSONObject status = (JSONObject) Reflected.STATUS.get(ui);
            if (!"chat".equals(Reflected.MODE.get(ui))
                    || Reflected.PAUSED.getBoolean(ui)
                    || host == null || !activity.loggedIn() || activity.isFinishing() || activity.isDestroyed()
                    || !LocalPhotoScope.valid(account, thread) || !LocalPhotoScope.userKey(peer)
                    || account.equals(peer) || status == null
                    || !thread.equalsIgnoreCase(status.optString("id"))
                    || !peer.equals(status.optString("username")))
                throw new IllegalStateException();
        }
    }

    /**
     * Returns the first TextView whose text exactly equals the placeholder string, or null when
     * the bubble no longer has one.
     */
    private static TextView placeholder(LinearLayout bubble) {
        for (int i = 0; i < bubble.getChildCount(); i++) {
            View child = bubble.getChildAt(i);
            if (child instanceof TextView && "[照片]".contentEquals(((TextView) child).getText()))
                return (TextView) child;
        }
        return null;
    }

    private static void render(ChatUi ui, Scope scope, LinearLayout bubble, TextView placeholder,
                               Tag tag, Bitmap bitmap) {
        int index = bubble.indexOfChild(placeholder);
        if (index < 0) { bitmap.recycle(); return; }
        ViewGroup.LayoutParams source = placeholder.getLayoutParams();
        // Copying the placeholder's LinearLayout params keeps its margins, gravity and weight on
        // the photo. Any other param type falls back to wrap_content.
        LinearLayout.LayoutParams layout = source instanceof LinearLayout.LayoutParams
                ? new LinearLayout.LayoutParams((LinearLayout.LayoutParams) source)
                : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Fits the bitmap inside a 178 by 174 dp box, keeping its aspect ratio, then raises each
        // side to at least 48 dp. Example with dp(n)=n: a 400x200 bitmap gives scale min(0.445,
        // 0.87)=0.445, so 178x89. A 1000x20 strip gives scale 0.178, so 178x4, raised to 178x48.
        // Small images are scaled up.
        float scale = Math.min((float) scope.activity.dp(178) / bitmap.getWidth(),
                (float) scope.activity.dp(174) / bitmap.getHeight());
        int width = Math.max(scope.activity.dp(48), Math.round(bitmap.getWidth() * scale));
        int height = Math.max(scope.activity.dp(48), Math.round(bitmap.getHeight() * scale));
        FrameLayout photo = new FrameLayout(scope.activity);
        Drawable incomingBackground = placeholder.getBackground();
        // Copy the placeholder's background without sharing its drawable state.
        Drawable.ConstantState incomingState = incomingBackground == null
                ? null : incomingBackground.getConstantState();
        if (incomingState != null) {
            photo.setBackground(incomingState.newDrawable().mutate());
        }
        // Clips the image to the outline of the copied background.
        photo.setClipToOutline(true);
        photo.setFocusable(true);
        photo.setContentDescription("聊天照片，点开查看");
        ImageView image = new ImageView(scope.activity);
        image.setImageBitmap(bitmap);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        photo.addView(image, new FrameLayout.LayoutParams(width, height));
        photo.setOnClickListener(opened -> {
            // The listener can outlive a chat switch or bubble reuse, so the scope and tag are
            // checked again before the attachment is opened.
            if (!current(ui, scope) || bubble.getParent() != scope.host
                    || bubble.getTag(PHOTO_TAG) != tag) return;
            ChatPhotoLocal.showAttachment(scope.activity, scope.account,
                    scope.thread, tag.candidate.attachment, tag.candidate.mine,
                    () -> current(ui, scope));
        });
        // Removing the placeholder and inserting the photo at the same index keeps its position
        // among the bubble's children. Setting shown afterwards makes later scans skip this
        // bubble.
        bubble.removeViewAt(index);
        bubble.addView(photo, index, layout);
        tag.shown = true;
    }
}
