/*
 * Shows a bitmap in a full-screen, title-less dialog with a top bar, a zoomable photo view and a
 * bottom bar of controls. show opens it for viewing with an optional delete button, and preview
 * opens it with send and cancel callbacks and returns the dialog. ZoomPhoto keeps a fit-to-view
 * scale, a user zoom from 1 to 5 and a pixel offset of the image centre from the view centre.
 * Pinch, drag and the +/− buttons all change these, and bound clamps the offset after every
 * change.
 */
package com.galsarex.toolkit;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

final class LocalPhotoViewer {

    private LocalPhotoViewer() {
    }

    /**
     * delete runs after the dialog is dismissed; no cancel callback is set.
     */
    static void show(Activity activity, Bitmap bitmap, Runnable delete) {
        display(activity, bitmap, delete, null, null);
    }

    /**
     * cancel runs on every cancellation of the dialog, including the close button and the back
     * key.
     */
    static Dialog preview(Activity activity, Bitmap bitmap, Runnable send, Runnable cancel) {
        return display(activity, bitmap, null, send, cancel);
    }

    private static Dialog display(Activity activity, Bitmap bitmap,
                                  Runnable delete, Runnable confirm, Runnable cancel) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        int chromeColor = 0xFF161221;
        root.setBackgroundColor(chromeColor);

        LinearLayout topBar = bar(activity);
        TextView title = new TextView(activity);
        // Only preview passes confirm, so confirm == null marks the plain viewing mode.
        title.setText(confirm == null ? "本机照片" : "预览发送照片");
        title.setTextColor(0xFFFFFFFF);
        title.setTextSize(17);
        topBar.addView(title, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button close = button(activity, confirm == null ? "关闭" : "取消",
                confirm == null ? "关闭照片" : "取消发送");
        // cancel() fires the cancel listener. The send and delete paths use dismiss(), which does
        // not, so cancel never runs after a send.
        close.setOnClickListener(value -> dialog.cancel());
        topBar.addView(close);
        if (cancel != null) {
            dialog.setOnCancelListener(value -> cancel.run());
        }
        root.addView(topBar, new LinearLayout.LayoutParams(-1, -2));

        ZoomPhoto view = new ZoomPhoto(activity, bitmap);
        // Zero height with weight 1 lets the photo take all the space between the two bars.
        root.addView(view, new LinearLayout.LayoutParams(-1, 0, 1));

        LinearLayout bottom = bar(activity);
        TextView hint = new TextView(activity);
        hint.setText("双指缩放");
        hint.setTextColor(0xFFFFFFFF);
        hint.setTextSize(13);
        bottom.addView(hint, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button zoomOut = button(activity, "−", "缩小照片");
        // 0.76 and 1.32 are nearly reciprocal (0.76 × 1.32 ≈ 1.003), so one press of each returns
        // close to the earlier zoom.
        zoomOut.setOnClickListener(value -> view.centerZoom(0.76f));
        bottom.addView(zoomOut);
        Button zoomIn = button(activity, "+", "放大照片");
        zoomIn.setOnClickListener(value -> view.centerZoom(1.32f));
        bottom.addView(zoomIn);
        if (delete != null) {
            Button remove = button(activity, "删除", "删除本机照片副本");
            remove.setOnClickListener(value -> {
                dialog.dismiss();
                delete.run();
            });
            bottom.addView(remove);
        }
        if (confirm != null) {
            Button send = button(activity, "确定发送", "确认并发送照片");
            send.setOnClickListener(value -> {
                // Disabled first, so a second tap cannot run confirm again.
                send.setEnabled(false);
                dialog.dismiss();
                confirm.run();
            });
            bottom.addView(send);
        }
        root.addView(bottom, new LinearLayout.LayoutParams(-1, -2));
        dialog.setContentView(root);
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setStatusBarColor(chromeColor);
            window.setNavigationBarColor(chromeColor);
            // Transparent background and a match-parent layout in both directions make the dialog
            // fill the screen without the default frame.
            window.setLayout(-1, -1);
        }
        return dialog;
    }

    private static int dp(Context context, int value) {
        // Rounds density-scaled pixels; 46 dp at density 2.75 is 126.5, which rounds to 127 px.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    private static LinearLayout bar(Context context) {
        LinearLayout output = new LinearLayout(context);
        output.setGravity(Gravity.CENTER_VERTICAL);
        output.setPadding(dp(context, 8), dp(context, 3),
                dp(context, 8), dp(context, 3));
        return output;
    }

    private static Button button(Context context, String text, String description) {
        Button output = new Button(context);
        output.setText(text);
        output.setAllCaps(false);
        output.setContentDescription(description);
        output.setTextColor(0xFF161221);
        output.setBackgroundTintList(ColorStateList.valueOf(0xFFEACFFF));
        // Clears the text view's own minimum width so the 46 dp View minimum set next is the one
        // that applies.
        output.setMinWidth(0);
        output.setMinimumWidth(dp(context, 46));
        output.setMinHeight(dp(context, 46));
        output.setPadding(dp(context, 9), 0, dp(context, 9), 0);
        return output;
    }

    /**
     * Draws the bitmap scaled about the view centre and handles two-finger pinch zoom and
     * one-finger panning.
     */
    static final class ZoomPhoto extends View {

        private final Bitmap image;
        private final RectF destination = new RectF();
        private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG
                | Paint.DITHER_FLAG);
        private final ScaleGestureDetector scale;
        /**
         * Scale that fits the whole bitmap inside the view; set in onSizeChanged.
         */
        private float base = 1;
        /**
         * User zoom on top of base, kept within 1 to 5.
         */
        private float value = 1;
        /**
         * x and y are the pixel offset of the image centre from the view centre.
         */
        private float x;
        private float y;
        /**
         * Last position of the dragging pointer; each move pans by the distance from here.
         */
        private float startX;
        private float startY;
        /**
         * Id of the finger that pans, or invalid while a second finger is down.
         */
        private int pointer = MotionEvent.INVALID_POINTER_ID;

        ZoomPhoto(Context context, Bitmap image) {
            super(context);
            this.image = image;
            setBackgroundColor(0xFF100D17);
            setContentDescription("本机照片，可双指缩放，也可使用下方按钮");
            setClickable(true);
            scale = new ScaleGestureDetector(context,
                    new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                        @Override
                        public boolean onScale(ScaleGestureDetector detector) {
                            applyZoom(detector.getScaleFactor(),
                                    detector.getFocusX(), detector.getFocusY());
                            return true;
                        }
                    });
            // With quick scale off, a double-tap-and-drag does not zoom; only a two-finger pinch
            // does.
            scale.setQuickScaleEnabled(false);
        }

        @Override
        protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            if (width > 0 && height > 0) {
                // Fits the longer side. A 2000 by 1000 image in a 1000 by 1000 view gives min(0.5,
                // 1) = 0.5, which draws it 1000 by 500.
                base = Math.min(width / (float) image.getWidth(),
                        height / (float) image.getHeight());
                bound();
            }
        }

        /**
         * The image may pan only as far as it overhangs the view. A 1500 px wide image in a 1000
         * px view allows x from -250 to 250, and an image narrower than the view is held at x = 0,
         * centred.
         */
        private void bound() {
            float width = image.getWidth() * base * value;
            float height = image.getHeight() * base * value;
            float allowedX = Math.max(0, (width - getWidth()) / 2f);
            float allowedY = Math.max(0, (height - getHeight()) / 2f);
            x = Math.max(-allowedX, Math.min(allowedX, x));
            y = Math.max(-allowedY, Math.min(allowedY, y));
        }

        void centerZoom(float factor) {
            applyZoom(factor, getWidth() / 2f, getHeight() / 2f);
        }

        final void applyZoom(float factor, float x, float y) {
            // NaN, infinite or non-positive factors would corrupt value, so they are ignored.
            if (!Float.isFinite(factor) || factor <= 0) {
                return;
            }
            float previous = value;
            value = Math.max(1, Math.min(5, value * factor));
            // The ratio is taken after clamping, so at the 5× limit the ratio is 1 and the offset
            // does not move.
            float ratio = value / previous;
            float focusX = x - getWidth() / 2f;
            float focusY = y - getHeight() / 2f;
            // Keeps the point under the focus fixed. With a 1000 px wide view, x = 0, focus at 750
            // and zoom from 1 to 2: focusX = 250, ratio = 2, and the new x = 250 − 250 × 2 = −250.
            this.x = focusX - (focusX - this.x) * ratio;
            this.y = focusY - (focusY - this.y) * ratio;
            bound();
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Half the drawn width and height, used to lay the destination rectangle around the
            // shifted centre.
            float width = image.getWidth() * base * value / 2f;
            float height = image.getHeight() * base * value / 2f;
            float centerX = getWidth() / 2f + x;
            float centerY = getHeight() / 2f + y;
            destination.set(centerX - width, centerY - height,
                    centerX + width, centerY + height);
            // A null source rectangle draws the whole bitmap stretched into destination.
            canvas.drawBitmap(image, null, destination, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // The detector sees every event first, including the ones that start and end a pinch.
            scale.onTouchEvent(event);
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    pointer = event.getPointerId(0);
                    startX = event.getX();
                    startY = event.getY();
                    return true;
                case MotionEvent.ACTION_POINTER_DOWN:
                    // A second finger stops panning, so a pinch does not also drag the image.
                    pointer = MotionEvent.INVALID_POINTER_ID;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (event.getPointerCount() == 1
                            && pointer != MotionEvent.INVALID_POINTER_ID
                            && !scale.isInProgress()) {
                        int index = event.findPointerIndex(pointer);
                        if (index >= 0) {
                            float nextX = event.getX(index);
                            float nextY = event.getY(index);
                            // Pans by the change since the last event and then moves the start
                            // point, so the deltas add up step by step.
                            x += nextX - startX;
                            y += nextY - startY;
                            startX = nextX;
                            startY = nextY;
                            bound();
                            invalidate();
                        }
                    }
                    return true;
                case MotionEvent.ACTION_POINTER_UP:
                    // The count still includes the lifting finger, so 2 means one finger stays.
                    // That finger takes over panning from where it is now, so the image does not
                    // jump.
                    if (event.getPointerCount() == 2) {
                        int released = event.getActionIndex();
                        int index = released == 0 ? 1 : 0;
                        pointer = event.getPointerId(index);
                        startX = event.getX(index);
                        startY = event.getY(index);
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    pointer = MotionEvent.INVALID_POINTER_ID;
                    // Reports a click on finger up, for accessibility services.
                    performClick();
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    pointer = MotionEvent.INVALID_POINTER_ID;
                    return true;
                default:
                    // Every event is consumed so the view keeps getting the rest of the gesture.
                    return true;
            }
        }

        @Override
        public boolean performClick() {
            return super.performClick();
        }
    }
}
