/*
 * Shows coin-transfer messages in a chat as transfers. The server writes each sent transfer into
 * the chat thread as an ordinary message whose id is the transfer's request_id and whose body is
 * "[转潼币] <amount> 潼币", the amount written as WalletTransfer sends it (CoinText.amount, e.g.
 * "[转潼币] 12.5 潼币"); mine is true on the sender's side. tagText tags the row of such a message,
 * and rendered restyles the tagged bubbles once ChatUi has filled them. force re-fetches the open
 * thread at once. ChatUi's fields and methods are reached by reflection, as ChatPhotoRender does.
 */
package com.galsarex.toolkit;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class TransferChatHooks {
    private static final int TRANSFER_TAG = 2113995959;
    private static final Pattern BODY = Pattern.compile("\\[转潼币\\] (\\S+) 潼币");

    private TransferChatHooks() {}

    /**
     * Per-row state kept as a view tag: the message body, its amount text and side; shown once the
     * bubble has been restyled.
     */
    private static final class Tag {
        final String body, amount; final boolean mine; boolean shown;
        Tag(String body, String amount, boolean mine) { this.body = body; this.amount = amount; this.mine = mine; }
    }

    private static final class Reflected {
        static final Field HOST = field("messages");
        static final Method GET_THREAD = method("getThread");
        private static Field field(String name) {
            try { Field f = ChatUi.class.getDeclaredField(name); f.setAccessible(true); return f; }
            catch (Exception ignored) { return null; }
        }
        private static Method method(String name) {
            try { Method m = ChatUi.class.getDeclaredMethod(name, boolean.class); m.setAccessible(true); return m; }
            catch (Exception ignored) { return null; }
        }
    }

    /**
     * Transfers arrive with the thread's own messages, so a thread poll needs nothing more here.
     */
    static void poll(ChatUi ui) {}

    /**
     * Tags the row only when the body has the transfer form and its amount is one WalletTransfer
     * accepts (0.01 to 10000 coins, at most two decimals).
     */
    static void tagText(View row, JSONObject item) {
        String body = item.optString("body");
        Matcher m = BODY.matcher(body);
        if (m.matches() && WalletTransfer.cents(m.group(1)) != null)
            row.setTag(TRANSFER_TAG, new Tag(body, m.group(1), item.optBoolean("mine")));
    }

    static void rendered(ChatUi ui) {
        LinearLayout host;
        try { host = (LinearLayout) Reflected.HOST.get(ui); } catch (Exception ignored) { return; }
        if (host == null) return;
        for (int i = 0; i < host.getChildCount(); i++) {
            View row = host.getChildAt(i);
            if (!(row.getTag(TRANSFER_TAG) instanceof Tag) || !(row instanceof LinearLayout)) continue;
            Tag tag = (Tag) row.getTag(TRANSFER_TAG);
            if (tag.shown) continue;
            LinearLayout bubble = (LinearLayout) row;
            for (int j = 0; j < bubble.getChildCount(); j++) {
                View child = bubble.getChildAt(j);
                if (child instanceof TextView && tag.body.contentEquals(((TextView) child).getText())) {
                    show((TextView) child, tag); break;
                }
            }
        }
    }

    /**
     * Re-fetches the open DM thread now and scrolls to the newest message, as a send does; ChatUi's
     * getThread itself ignores AI chats, a missing thread and a detached screen.
     */
    static void force(ChatUi ui) {
        try { Reflected.GET_THREAD.invoke(ui, true); } catch (Exception ignored) {}
    }

    private static void show(TextView message, Tag tag) {
        float density = message.getResources().getDisplayMetrics().density;
        GradientDrawable card = new GradientDrawable();
        card.setColor(0xFFFFE7B0); card.setCornerRadius(11 * density); card.setStroke(Math.round(density), 0xFFE2A93B);
        String text = (tag.mine ? "转出 " : "收到 ") + tag.amount + " 潼币";
        message.setText("潼币转账\n" + text);
        message.setTextColor(0xFF5B3A00); message.setBackground(card);
        message.setContentDescription("潼币转账，" + text);
        tag.shown = true;
    }
}
