/*
 * Unread badges for the chat lists. decorateTrailing turns a row's trailing count ("3", "99+")
 * into a red unread pill and leaves other trailing text such as "›" plain. accept keeps each
 * account's chat and contacts unread counts from the inbox's counts object (counts.chat and
 * counts.contacts) for the in-app badges; count reads them back.
 */
package com.galsarex.toolkit;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;

import org.json.JSONObject;

final class UnreadBadge {
    /**
     * Owner scope to {chat, contacts} counts; -1 means the inbox gave no usable value.
     */
    private static final HashMap<String, int[]> COUNTS = new HashMap<>();

    private UnreadBadge() {}

    static void decorateTrailing(TextView view, String badge) {
        if (!badge.matches("[0-9]+\\+?")) return;
        float density = view.getResources().getDisplayMetrics().density;
        GradientDrawable pill = new GradientDrawable();
        pill.setColor(0xFFB7264D); pill.setCornerRadius(13 * density);
        view.setBackground(pill); view.setTextColor(Color.WHITE); view.setGravity(Gravity.CENTER);
        view.setMinWidth(Math.round(23 * density));
        view.setPadding(Math.round(6 * density), Math.round(2 * density), Math.round(6 * density), Math.round(2 * density));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
        params.leftMargin = Math.round(7 * density); view.setLayoutParams(params);
        view.setContentDescription(badge + " 条未读消息");
    }

    /**
     * owner is AppNotices' scope of the account; data is the first inbox page. A page without a
     * counts object leaves the kept counts as they were.
     */
    static void accept(String owner, JSONObject data) {
        JSONObject counts = data.optJSONObject("counts");
        if (counts == null) return;
        COUNTS.put(owner, new int[] {ContactInboxGate.unread(counts.opt("chat")), ContactInboxGate.unread(counts.opt("contacts"))});
    }

    /**
     * tab is "chat" or "contacts"; -1 when no count is known for the owner.
     */
    static int count(String owner, String tab) {
        int[] kept = COUNTS.get(owner);
        return kept == null ? -1 : kept["chat".equals(tab) ? 0 : 1];
    }
}
