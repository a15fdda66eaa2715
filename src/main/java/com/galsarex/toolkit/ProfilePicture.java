/*
 * Lets a logged-in user choose an image, decodes it on a background thread at a bounded size, and
 * shows a square crop dialog with drag and zoom. On confirm it renders the crop as a 384×384 JPEG,
 * Base64-encodes it and posts it. open() launches a picker with request code PICK, and result()
 * must be handed the activity's results; it returns true whenever it consumes that code. The
 * username captured when the result arrives is checked again after decoding and again on confirm,
 * so the picture is never uploaded to an account that has since changed.
 */
package com.galsarex.toolkit;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Objects;

final class ProfilePicture {
    static final int PICK = 619; private final MainActivity a;
    ProfilePicture(MainActivity x) { a = x; }
    void open() {
        if (!a.loggedIn()) return;
        // On API 33 and above the system photo picker is tried first; if launching it throws, the
        // code falls through to the ACTION_GET_CONTENT picker.
        if (Build.VERSION.SDK_INT >= 33) try { a.startActivityForResult(new Intent(MediaStore.ACTION_PICK_IMAGES).setType("image/*"), PICK); return; } catch (RuntimeException ignored) {}
        try { a.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*"), PICK); }
        catch (RuntimeException e) { a.toast("找不到照片选择器"); }
    }
    /**
     * Returns false only for other request codes. Cancelled results, empty results and non-content
     * results are still consumed with true and show no message.
     */
    boolean result(int code, int result, Intent data) {
        if (code != PICK) return false;
        if (result == Activity.RESULT_OK && data != null && data.getData() != null && a.loggedIn()) {
            Uri uri = data.getData(); String user = a.api.username();
            if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) return true;
            // Decode off the UI thread, keeping the longest side at about 2200 px.
            new Thread(() -> {
                Bitmap b = null;
                try {
                    BitmapFactory.Options o;
                    if (Build.VERSION.SDK_INT >= 28) {
                        b = ImageDecoder.decodeBitmap(ImageDecoder.createSource(a.getContentResolver(), uri), (decoder, info, source) -> {
                            int w = info.getSize().getWidth();
                            int h = info.getSize().getHeight();
                            if (Math.max(w, h) > 2200) {
                                long max = Math.max(w, h);
                                // For a 4400×3300 image the longest side is 4400, so the target is
                                // 2200×1650. The math runs in long, and Math.max(1, …) keeps a
                                // very thin image from scaling to zero.
                                decoder.setTargetSize(Math.max(1, (int) (w * 2200L / max)), Math.max(1, (int) (h * 2200L / max)));
                            }
                            // The software allocator lets the bitmap be drawn later into the
                            // software Canvas built on confirm.
                            decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
                        });
                    } else {
                        // This first pass reads only the bounds. The stream is opened a second
                        // time because this pass consumes it.
                        o = new BitmapFactory.Options(); o.inJustDecodeBounds = true;
                        try (InputStream in = a.getContentResolver().openInputStream(uri)) { BitmapFactory.decodeStream(in, null, o); }
                        // The sample size doubles until the longest side divided by it is at most
                        // 2200. A 5000 px side goes 1 → 2 (2500) → 4 (1250), so the result can
                        // fall well below 2200.
                        o.inSampleSize = 1; while (Math.max(o.outWidth, o.outHeight) / o.inSampleSize > 2200) o.inSampleSize *= 2; o.inJustDecodeBounds = false;
                        try (InputStream in = a.getContentResolver().openInputStream(uri)) { b = BitmapFactory.decodeStream(in, null, o); }
                    }
                } catch (Exception | OutOfMemoryError ignored) {
                    // an unreadable picture is reported on the UI thread
                }
                Bitmap decoded = b;
                a.runOnUiThread(() -> {
                    // If the activity is closing or the account changed, no dialog will take
                    // ownership, so the bitmap is recycled here.
                    if (a.isFinishing() || a.isDestroyed() || !a.loggedIn() || !Objects.equals(user, a.api.username())) { if (decoded != null) decoded.recycle(); return; }
                    if (decoded == null) { a.toast("没能读取这张照片，请换一张"); return; }
                    crop(decoded, user);
                });
            }, "bowen-avatar-image").start();
        }
        return true;
    }
    /**
     * (cx, cy) is the centre of the visible square in bitmap pixels. (x, y) holds the last touch
     * position.
     */
    private final class Crop extends View {
        final Bitmap b; final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        float cx, cy, zoom = 1f, x, y; boolean round = true;
        Crop(Bitmap bitmap) { super(a); b = bitmap; cx = b.getWidth() / 2f; cy = b.getHeight() / 2f; setContentDescription("头像裁剪预览，拖动调整位置"); }
        /**
         * The side of the visible square in source pixels. It is the shorter side at zoom 1 and
         * shrinks as zoom grows; a 1200×800 image at zoom 2 gives 400.
         */
        float edge() { return Math.min(b.getWidth(), b.getHeight()) / zoom; }
        /**
         * Clamps a centre coordinate so the square stays inside the bitmap. With width 1200 and
         * edge 400, cx is kept within [200, 1000].
         */
        private float keep(float v, float size) { float e = edge() / 2f; return Math.max(e, Math.min(size - e, v)); }
        // Draws the visible square of the source, centred on (cx, cy), into an out x out area.
        void render(Canvas canvas, int out) {
            // The clamped values are written back, so a zoom change or an over-drag corrects the
            // stored position as well as the drawing.
            float e = edge() / 2f; cx = keep(cx, b.getWidth()); cy = keep(cy, b.getHeight());
            // s maps edge source pixels onto out pixels, and the translation moves the square's
            // top-left corner (cx−e, cy−e) to the origin. With e = 200 and out = 384, s = 0.96.
            Matrix m = new Matrix(); float s = out / (2f * e); m.setScale(s, s); m.postTranslate((e - cx) * s, (e - cy) * s); canvas.drawBitmap(b, m, p);
        }
        @Override protected void onDraw(Canvas canvas) {
            if (b.isRecycled()) return; float d = getWidth(); canvas.save();
            if (round) { Path path = new Path(); path.addCircle(d / 2f, d / 2f, d / 2f, Path.Direction.CW); canvas.clipPath(path); }
            render(canvas, getWidth()); canvas.restore();
        }
        @Override public boolean onTouchEvent(MotionEvent e) {
            // Stops the parent from intercepting, so the dialog's layout does not take over the
            // drag.
            if (e.getAction() == MotionEvent.ACTION_DOWN) { getParent().requestDisallowInterceptTouchEvent(true); x = e.getX(); y = e.getY(); return true; }
            // Finger movement in view pixels is converted to source pixels by edge/width and
            // subtracted, so the image follows the finger. Math.max(1, …) avoids dividing by zero
            // before layout.
            if (e.getAction() == MotionEvent.ACTION_MOVE) { float scale = edge() / Math.max(1, getWidth()); cx -= (e.getX() - x) * scale; cy -= (e.getY() - y) * scale; x = e.getX(); y = e.getY(); invalidate(); return true; }
            if (e.getAction() == MotionEvent.ACTION_UP) { performClick(); return true; } return e.getAction() == MotionEvent.ACTION_CANCEL;
        }
        /**
         * Overridden to claim every click, which keeps the ACTION_UP branch returning
         * consistently.
         */
        @Override public boolean performClick() { super.performClick(); return true; }
    }
    private void crop(Bitmap b, String user) {
        Crop preview = new Crop(b); LinearLayout box = a.column(); box.setPadding(a.dp(16), a.dp(8), a.dp(16), 0);
        // The preview is 268dp, or the screen width minus 70dp on narrower screens.
        int size = Math.min(a.dp(268), a.getResources().getDisplayMetrics().widthPixels - a.dp(70));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size); lp.gravity = Gravity.CENTER_HORIZONTAL; box.addView(preview, lp);
        box.addView(a.label("拖动调整位置，滑动下方滑杆缩放。", 13, Color.rgb(101, 87, 119), false));
        SeekBar zoom = new SeekBar(a); zoom.setMax(300); zoom.setContentDescription("缩放头像"); box.addView(zoom);
        // Progress 0..300 maps to zoom 1..4.
        zoom.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() { public void onProgressChanged(SeekBar s, int p, boolean u) { preview.zoom = 1f + p / 100f; preview.invalidate(); } public void onStartTrackingTouch(SeekBar s) {} public void onStopTrackingTouch(SeekBar s) {} });
        Switch round = new Switch(a); round.setText("圆形预览"); round.setChecked(true); round.setOnCheckedChangeListener((v, checked) -> { preview.round = checked; preview.invalidate(); }); box.addView(round);
        AlertDialog dialog = new AlertDialog.Builder(a).setTitle("裁剪头像").setView(box).setNegativeButton("取消", null).setPositiveButton("确定更换", (d, which) -> {
                // Confirming after a logout or an account switch does nothing.
                if (!a.loggedIn() || !Objects.equals(user, a.api.username())) return;
                try {
                    // JPEG has no alpha, so the white fill stands behind any transparent source
                    // pixels.
                    Bitmap out = Bitmap.createBitmap(384, 384, Bitmap.Config.ARGB_8888); Canvas canvas = new Canvas(out); canvas.drawColor(Color.WHITE); preview.render(canvas, 384);
                    // The output bitmap is recycled as soon as it is compressed. Only the encoded
                    // bytes are kept for the upload.
                    ByteArrayOutputStream o = new ByteArrayOutputStream(); out.compress(Bitmap.CompressFormat.JPEG, 87, o); out.recycle();
                    a.api.post("/api/user-avatar", MainActivity.json("image", Base64.encodeToString(o.toByteArray(), Base64.NO_WRAP)), (payload, error) -> {
                        if (error != null) a.toast(error); else { a.avatarChanged(); a.toast("头像已更新"); }
                    });
                } catch (RuntimeException | OutOfMemoryError e) { a.toast("这张照片暂时无法保存"); }
            }).create();
        // The source bitmap is recycled whenever the dialog goes away, on cancel or on confirm.
        // onDraw checks isRecycled for any draw that comes after this.
        dialog.setOnDismissListener(d -> b.recycle());
        dialog.show();
    }
}
