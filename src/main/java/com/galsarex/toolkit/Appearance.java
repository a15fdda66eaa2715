/*
 * Optional light/dark appearance support: a stored choice of system, light or dark is read and
 * turned into a base Context whose night-mode bits are forced, and the rest of the class checks
 * that resulting configuration to swap light colors for dark ones. Views, system bars, the
 * gradient and the built header all route their light colors through color(), so nothing changes
 * unless the configuration is night. Every entry point that touches preferences, resources or the
 * window catches runtime failures, logs them and falls back to the unchanged context or default
 * colors. wrap must run before the activity's theme and views are created, and a changed setting
 * takes effect through recreate().
 */
package com.galsarex.toolkit;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsetsController;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Failure-tolerant optional light/dark appearance helpers. */
final class Appearance {
    private static final String PREF = "bowen.appearance";
    private static final String KEY = "mode";

    /**
     * Maps the stored string to an index that also lines up with the settings dialog entries:
     * "light" gives 1, "dark" gives 2, and "system", null or any unknown value gives 0.
     */
    static int selection(String mode) {
        return "light".equals(mode) ? 1 : "dark".equals(mode) ? 2 : 0;
    }

    /**
     * Reads the private preference with "system" as the default, so a missing key yields 0; any
     * runtime failure also yields 0, meaning follow the system.
     */
    static int mode(Context context) {
        try {
            return selection(context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                .getString(KEY, "system"));
        } catch (RuntimeException e) {
            Log.w("TongChatStartup", "Cannot read the optional appearance preference", e);
            return 0;
        }
    }

    static Context wrap(Context base) {
        try {
            int mode = mode(base);
            // Mode 0 returns the base untouched so the system night setting stays in force.
            if (mode == 0) return base;
            Configuration configuration = new Configuration(base.getResources().getConfiguration());
            // Clears only the night bits before OR-ing in the forced value, keeping the type bits
            // of uiMode; for mode 2 the result holds UI_MODE_NIGHT_YES, for mode 1
            // UI_MODE_NIGHT_NO.
            configuration.uiMode = (configuration.uiMode & ~Configuration.UI_MODE_NIGHT_MASK)
                | (mode == 2 ? Configuration.UI_MODE_NIGHT_YES : Configuration.UI_MODE_NIGHT_NO);
            return base.createConfigurationContext(configuration);
        } catch (RuntimeException e) {
            Log.w("TongChatStartup", "Cannot apply the optional appearance configuration", e);
            return base;
        }
    }

    /**
     * Reads the night bits from the context's current configuration, so after wrap it reflects the
     * forced choice rather than the system one.
     */
    static boolean dark(Context context) {
        try {
            return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
        } catch (RuntimeException e) {
            Log.w("TongChatStartup", "Cannot query optional theme; retaining default colors", e);
            return false;
        }
    }

    /**
     * In light mode the input is returned as is; in dark mode only the exact ARGB values listed
     * are replaced, several light shades sharing one dark counterpart, and any other value passes
     * through unchanged.
     */
    static int color(Context context, int light) {
        if (!dark(context)) return light;
        switch (light) {
            case 0xFF241935: return 0xFFF1EAFB;
            case 0xFF5330B7: case 0xFF5330B8: return 0xFFC5AAFF;
            case 0xFF655777: return 0xFFC4B7D3;
            case 0xFFCABAE5: case 0xFFE2D6EE: return 0xFF544565;
            case 0xFFD7F4DA: return 0xFF344B41;
            case 0xFFDCE7FF: case 0xFFDFEBFF: case 0xFFE4EAFF: return 0xFF364365;
            case 0xFFE5DDFF: case 0xFFEDDDFF: case 0xFFEDE2FF:
            case 0xFFEEDCFF: case 0xFFF7EDFF: return 0xFF48335D;
            case 0xFFF7F2FC: return 0xFF21182D;
            case 0xFFFFE6E7: return 0xFF583647;
            case 0xFFFFE9B7: case 0xFFFFE9AB: case 0xFFFFEFB7: return 0xFF514329;
            case 0xFFFFFDFF: return 0xFF30243C;
            default: return light;
        }
    }

    static void initialize(MainActivity activity) {
        try {
            // The dark platform theme is applied only when the configuration is night, so light
            // mode keeps whatever theme the activity already has.
            if (dark(activity)) activity.setTheme(android.R.style.Theme_Material_NoActionBar);
        } catch (RuntimeException e) {
            Log.w("TongChatStartup", "Cannot set the optional dark theme", e);
        }
    }

    static void chrome(MainActivity activity) {
        try {
            // peekDecorView returns null while no decor view exists yet, and in that case nothing
            // is scheduled at all.
            View decor = activity.getWindow().peekDecorView();
            if (decor != null) decor.post(() -> {
                // The posted work runs later, so it bails out if the activity has begun finishing
                // or was destroyed in between.
                if (activity.isFinishing() || activity.isDestroyed()) return;
                try { applyChrome(activity); }
                catch (RuntimeException | LinkageError e) {
                    Log.w("TongChatStartup", "Cannot apply optional system-bar colors", e);
                }
            });
        } catch (RuntimeException | LinkageError e) {
            Log.w("TongChatStartup", "Cannot schedule optional system-bar colors", e);
        }
    }

    private static void applyChrome(MainActivity activity) {
        boolean light = !dark(activity);
        // Both bar colors go through color(), so in light mode they stay the given values and in
        // dark mode they become the mapped dark shades.
        int background = color(activity, 0xFFF7F2FC);
        int status = color(activity, 0xFFFFFDFF);
        activity.getWindow().setStatusBarColor(status);
        activity.getWindow().setNavigationBarColor(background);
        if (Build.VERSION.SDK_INT >= 30) {
            WindowInsetsController c = activity.getWindow().getInsetsController();
            // The mask names both light-bar flags, so passing 0 as the appearance in dark mode
            // clears them and leaves light icons on the dark bars.
            if (c != null) c.setSystemBarsAppearance(light ? WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                    | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS : 0,
                    WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                    | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
        } else {
            View decor = activity.getWindow().getDecorView();
            // The light navigation-bar flag only exists from API 26, so below that just the
            // status-bar flag is toggled.
            int flags = Build.VERSION.SDK_INT >= 26 ? (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR) : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            // Clears the chosen flags first and then sets them only in light mode, keeping all
            // other system-UI visibility bits.
            decor.setSystemUiVisibility((decor.getSystemUiVisibility() & ~flags)
                    | (light ? flags : 0));
        }
    }

    static void paintText(TextView view, int light) { view.setTextColor(color(view.getContext(), light)); }
    static void paintHint(TextView view, int light) { view.setHintTextColor(color(view.getContext(), light)); }
    static void paint(View view, int light) { view.setBackgroundColor(color(view.getContext(), light)); }

    static void hero(MainActivity activity, GradientDrawable drawable) {
        // In light mode the drawable keeps its existing colors; only the dark case replaces the
        // gradient and adds a one-dp stroke.
        if (dark(activity)) {
            drawable.setColors(new int[] { 0xFF4A3A2E, 0xFF382748, 0xFF322445 });
            drawable.setStroke(activity.dp(1), 0xFF554466);
        }
    }

    static TextView label(MainActivity activity, String value, int size, int color, boolean bold) {
        TextView label = new TextView(activity);
        label.setText(value);
        label.setTextSize(size);
        label.setTextColor(color);
        if (bold) label.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return label;
    }

    static View header(MainActivity activity, String title) {
        return header(activity, title, false, null, null);
    }

    /**
     * Builds a row of three slots: a 47x40 dp leading frame, a title that takes the leftover width
     * through weight 1, and a 47x40 dp right slot that is always added, even when empty, so the
     * title stays centered between equal sides.
     */
    static View header(MainActivity activity, String title, boolean backButton, String actionLabel, Runnable action) {
        LinearLayout header = activity.row();
        header.setPadding(activity.dp(12), activity.dp(7), activity.dp(12), activity.dp(7));
        header.setMinimumHeight(activity.dp(56));
        paint(header, 0xFFFFFDFF);
        // The back glyph's color passes through color(), while the decorative glyph keeps its
        // fixed color on a fixed card background.
        TextView leadingView = label(activity, backButton ? "‹" : "✦", 24,
            backButton ? color(activity, 0xFF5330B8) : 0xFF241935, true);
        leadingView.setGravity(Gravity.CENTER);
        if (backButton) {
            leadingView.setContentDescription("返回");
            leadingView.setOnClickListener(v -> activity.onBackPressed());
            leadingView.setBackground(activity.actionBg(0xFFFFFDFF, 12, 0));
        } else {
            leadingView.setBackground(activity.card(0xFFFFEC97, 12, 0xFF241935));
        }
        LinearLayout leadingFrame = activity.row();
        leadingFrame.addView(leadingView, new LinearLayout.LayoutParams(activity.dp(40), activity.dp(40)));
        header.addView(leadingFrame, new LinearLayout.LayoutParams(activity.dp(47), activity.dp(40)));
        TextView titleView = label(activity, title, 19, color(activity, 0xFF241935), true);
        titleView.setGravity(Gravity.CENTER);
        titleView.setSingleLine();
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        header.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // A null action label becomes an empty string, and the slot is made focusable and
        // clickable only when an action is given.
        TextView right = label(activity, actionLabel == null ? "" : actionLabel, 14,
            color(activity, 0xFF5330B8), true);
        right.setGravity(Gravity.CENTER);
        if (action != null) {
            right.setFocusable(true);
            right.setOnClickListener(v -> action.run());
            right.setBackground(activity.actionBg(0xFFFFFDFF, 12, 0));
        }
        header.addView(right, new LinearLayout.LayoutParams(activity.dp(47), activity.dp(40)));
        return header;
    }

    static View tabHeader(MainActivity activity, boolean firstTab, String firstTitle, String secondTitle) {
        String title = firstTab ? firstTitle : secondTitle;
        return header(activity, title);
    }

    static void fixButton(TextView view, int background) {
        // Only these two background values are matched; for them in dark mode the text is forced
        // to a fixed color, and every other button is left alone.
        if (dark(view.getContext()) && (background == 0xFFFFEC97 || background == 0xFFFFE588)) {
            view.setTextColor(0xFF241935);
        }
    }

    static void addSetting(MainActivity activity, LinearLayout layout) {
        String[] items = { "跟随系统", "浅色", "深色" };
        String[] values = { "system", "light", "dark" };
        // items[mode(activity)] is safe because selection only returns 0 to 2, the indices of the
        // three labels.
        activity.add(layout, activity.button("外观 · " + items[mode(activity)], 0xFFFFFDFF,
            () -> new AlertDialog.Builder(activity).setTitle("外观").setSingleChoiceItems(items, mode(activity), (dialog, i) -> {
            // Ignores any index outside the three choices before touching the preference.
            if (i < 0 || i >= values.length) return;
            dialog.dismiss();
            // Choosing the current mode just closes the dialog without writing or recreating.
            if (i != mode(activity)) {
                // commit is synchronous and reports success, so a failed save shows a message and
                // skips recreate; on success recreate rebuilds the activity so wrap picks up the
                // new mode.
                if (!activity.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
                    .putString(KEY, values[i]).commit()) { activity.toast("暂时无法保存外观设置"); return; }
                activity.recreate();
            }
        }).setNegativeButton("取消", null).show()), 8);
    }
}
