/*
 * Pull-to-refresh for a page whose list sits in a ScrollView. wrap puts the page in a FrameLayout
 * that watches touches through interception (the page's ScrollView keeps its own scroll listener
 * free): a downward drag that starts while the ScrollView is at its top is taken over, slides the
 * page down under a "下拉刷新"/"松开刷新" hint, and on release past the threshold clicks the
 * page's refresh button if that button is enabled.
 */
package com.galsarex.toolkit;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

final class MomentsPullRefresh {
    private MomentsPullRefresh() {}

    static View wrap(LinearLayout page, LinearLayout list, TextView refresh) {
        Context context = page.getContext();
        int slop = ViewConfiguration.get(context).getScaledTouchSlop();
        int trigger = Math.round(64 * context.getResources().getDisplayMetrics().density);
        TextView hint = new TextView(context); hint.setGravity(Gravity.CENTER); hint.setTextSize(13);
        hint.setTextColor(0xff655777); hint.setVisibility(View.GONE);
        FrameLayout box = new FrameLayout(context) {
            float startX, startY; boolean top, pulling;

            // Records where a gesture starts and whether the list is scrolled to its top, then
            // reports whether the gesture has become a downward pull.
            private boolean track(MotionEvent e) {
                if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    startX = e.getX(); startY = e.getY(); pulling = false;
                    top = !((View) list.getParent()).canScrollVertically(-1);
                } else if (e.getActionMasked() == MotionEvent.ACTION_MOVE && top && !pulling) {
                    float dy = e.getY() - startY; pulling = dy > slop && dy > Math.abs(e.getX() - startX);
                }
                return pulling;
            }

            @Override public boolean onInterceptTouchEvent(MotionEvent e) { return track(e); }

            @Override public boolean onTouchEvent(MotionEvent e) {
                int action = e.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN) return top;
                if (!track(e)) return true;
                float pull = Math.max(0, e.getY() - startY) / 2;
                if (action == MotionEvent.ACTION_MOVE) {
                    page.setTranslationY(Math.min(pull, trigger * 1.5f));
                    hint.setText(pull >= trigger ? "松开刷新" : "下拉刷新"); hint.setVisibility(VISIBLE);
                } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    page.setTranslationY(0); hint.setVisibility(GONE); pulling = false;
                    if (action == MotionEvent.ACTION_UP && pull >= trigger && refresh.isEnabled()) refresh.performClick();
                }
                return true;
            }
        };
        box.addView(hint, new FrameLayout.LayoutParams(-1, trigger));
        box.addView(page, new FrameLayout.LayoutParams(-1, -1));
        return box;
    }
}
