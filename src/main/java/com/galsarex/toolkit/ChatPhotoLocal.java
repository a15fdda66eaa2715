/*
 * Stores chat photos as JPEG files under the activity's no-backup files directory and moves them
 * between the system picker, the UI and one background worker. Every entry point runs on the main
 * thread, which main() enforces, checks the account, thread and id, and hands file work to the
 * single-thread IO executor. Results come back through runOnUiThread and are delivered only while
 * current() still holds. Picked images are bounded, EXIF-rotated, scaled to at most SIDE pixels
 * and written through a synced temp file that is then renamed. Outgoing photos are bound to a
 * message key by prepareOutgoing (a .pending file) and then confirmOutgoing (an .ok file), which
 * must be called in that order.
 */
package com.galsarex.toolkit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.system.Os;
import android.system.OsConstants;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/** This device's canonical, application-private chat-photo storage boundary. */
final class ChatPhotoLocal {
    /**
     * Request code passed to startActivityForResult and matched in onActivityResult; results with
     * any other code are left to the caller.
     */
    static final int REQUEST = 21473;

    /**
     * Receives either an id with a null error, or a null id with a user-facing message; both null
     * means the picker was cancelled.
     */
    interface Listener { void onPhoto(String id, String error); }
    interface ListListener { void onPhotos(List<Photo> photos, String error); }
    interface ThumbListener { void onThumb(Bitmap thumb); }
    interface PayloadListener { void onPayload(byte[] payload, String error); }
    /**
     * Checked before work starts, again from the worker through activeFromWorker, and again before
     * each UI callback; a guard that throws counts as inactive.
     */
    interface Guard { boolean active(); }
    /**
     * A listed local photo: its 32-hex key and the file's modification time in milliseconds, which
     * list uses for newest-first ordering.
     */
    static final class Photo {
        public final String id;
        public final long savedAt;
        Photo(String id, long savedAt) { this.id = id; this.savedAt = savedAt; }
    }

    /**
     * One worker thread, so saves, deletions, listings and binding updates from this class never
     * overlap. The usage check and the rename that follows it in save and storeReceived therefore
     * see no interleaved write from another call.
     */
    private static final ExecutorService IO =
            Executors.newSingleThreadExecutor();
    /**
     * Longest allowed side in pixels. normalized scales down to it, and decodeJpeg and show refuse
     * anything wider or taller.
     */
    private static final int SIDE = 1_600;
    /**
     * Cap on raw bytes read from the picked URI into memory, checked chunk by chunk in read.
     */
    private static final int INPUT_MAX = 15 * 1_024 * 1_024;
    /**
     * Cap on a stored local JPEG file; fileBytes and show refuse larger files.
     */
    private static final int EXPORT_MAX = 3 * 1_024 * 1_024;
    /**
     * Largest payload relayEncode will return; also the read limit when received files are hashed.
     */
    private static final int RELAY_MAX = 786_400;
    /**
     * Count and total-byte caps over all stored and received photos, measured by usage before each
     * new write.
     */
    private static final long COUNT_MAX = 160;
    private static final long TOTAL_MAX = 100L * 1_024 * 1_024;

    private ChatPhotoLocal() {}

    /**
     * True only while the activity exists and is neither destroyed nor finishing.
     */
    private static boolean ready(Activity activity) {
        return activity != null && !activity.isDestroyed()
                && !activity.isFinishing();
    }

    /**
     * Throws on any thread but the main looper's; entry points call it first, so pending and the
     * guards are only touched from the UI thread.
     */
    private static void main() {
        if (Looper.myLooper() != Looper.getMainLooper())
            throw new IllegalStateException("Use main UI thread");
    }

    /**
     * Combines ready with the guard; a null guard or a guard that throws gives false.
     */
    private static boolean current(Activity activity, Guard guard) {
        if (!ready(activity)) return false;
        try { return guard != null && guard.active(); }
        catch (RuntimeException e) { return false; }
    }

    static void choose(Activity activity, String account, String thread,
            Guard guard, Listener listener) {
        // Only one picker request can be open; its state lives in the static pending slot until
        // onActivityResult or the owner's destruction clears it.
        main();
        if (!current(activity, guard)
                || !LocalPhotoScope.valid(account, thread)) {
            listener.onPhoto(null, "当前会话不能保存本机照片。");
            return;
        }
        // A pending request whose owner was garbage-collected or is finishing is treated as stale
        // and is replaced rather than blocking the new pick.
        if (pending != null && ready(pending.owner.get())) {
            listener.onPhoto(null, "请先关闭当前照片选择。");
            return;
        }
        // The constructor registers lifecycle callbacks at once, so every failure path below must
        // detach the request again.
        Pending request = new Pending(activity, account, thread, guard, listener);
        pending = request;
        // On API 33 and later the system photo picker is tried first; if launching it throws,
        // control falls through to the document picker with the same pending request.
        if (Build.VERSION.SDK_INT >= 33) {
            Intent system = new Intent(MediaStore.ACTION_PICK_IMAGES)
                    .setType("image/*").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                activity.startActivityForResult(system, REQUEST);
                return;
            } catch (RuntimeException ignored) { }
        }
        Intent document = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("image/*").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // If neither picker can launch, the request is undone and the listener gets an error
        // synchronously, before choose returns.
        try { activity.startActivityForResult(document, REQUEST); }
        catch (RuntimeException e) {
            request.detach(activity);
            pending = null;
            listener.onPhoto(null, "没有找到系统照片选择器。");
        }
    }

    static boolean onActivityResult(Activity activity, int request, int result,
            Intent data) {
        // Returns true whenever the request code is ours, even when the result is ignored, so the
        // caller stops dispatching it. A result arriving at a different activity instance is
        // swallowed without clearing pending.
        main();
        if (request != REQUEST) return false;
        Pending held = pending;
        if (held == null || held.owner.get() != activity) return true;
        // Detaches and clears the slot before checking activity, so an owner that is no longer
        // active still frees it for the next choose.
        held.detach(activity);
        pending = null;
        if (!held.active(activity)) return true;
        Uri uri = result == Activity.RESULT_OK && data != null
                ? data.getData() : null;
        if (uri == null) { held.callback.onPhoto(null, null); return true; }
        // Only content URIs are imported; file and other schemes get an error without touching
        // disk.
        if (!"content".equals(uri.getScheme())) {
            held.callback.onPhoto(null, "请选择相册中的图片。");
            return true;
        }
        // No consume action is needed here, so null is passed.
        importUri(activity, held.account, held.thread, uri,
                () -> held.active(activity), null, held.callback);
        return true;
    }

    /** Import a content URI; the consume callback runs once on every path. */
    static void importUri(Activity activity, String account, String thread,
            Uri uri, Guard guard, Runnable consume, Listener listener) {
        // When the screen is no longer current, nothing is reported to the listener and only
        // consume runs. Invalid scope or a non-content URI reports an error after consume.
        main();
        if (!current(activity, guard)) { clean(consume); return; }
        if (!LocalPhotoScope.valid(account, thread)
                || uri == null || !"content".equals(uri.getScheme())) {
            clean(consume);
            listener.onPhoto(null, "请选择本机会话中的图片。");
            return;
        }
        // consume runs in finally on the worker, after save has posted its result, so it runs
        // exactly once even when save throws.
        IO.execute(() -> {
            try { save(activity, account, thread, guard, listener, uri); }
            finally { clean(consume); }
        });
    }

    /**
     * Runtime exceptions from consume are swallowed so they cannot break the worker or the caller.
     */
    private static void clean(Runnable consume) {
        if (consume != null) try { consume.run(); } catch (RuntimeException ignored) { }
    }

    /**
     * Holds one picker request. The weak reference keeps the static slot from pinning a destroyed
     * activity, and as a lifecycle callback it clears itself when its owner is destroyed.
     */
    private static final class Pending
            implements Application.ActivityLifecycleCallbacks {
        final WeakReference<Activity> owner;
        final String account, thread;
        final Guard guard;
        final Listener callback;

        Pending(Activity activity, String account, String thread, Guard guard,
                Listener callback) {
            owner = new WeakReference<>(activity);
            this.account = account; this.thread = thread;
            this.guard = guard; this.callback = callback;
            activity.getApplication().registerActivityLifecycleCallbacks(this);
        }

        /**
         * Only the same activity instance that launched the picker counts as active; an exception
         * from the guard gives false.
         */
        boolean active(Activity activity) {
            if (owner.get() != activity || !ready(activity)) return false;
            try { return guard.active(); } catch (RuntimeException e) { return false; }
        }

        void detach(Activity activity) {
            activity.getApplication()
                    .unregisterActivityLifecycleCallbacks(this);
        }

        public void onActivityCreated(Activity a, Bundle b) { }
        public void onActivityStarted(Activity a) { }
        public void onActivityResumed(Activity a) { }
        public void onActivityPaused(Activity a) { }
        public void onActivityStopped(Activity a) { }
        public void onActivitySaveInstanceState(Activity a, Bundle b) { }
        /**
         * Events for other activities are ignored; the static slot is cleared only if it still
         * holds this request, so a newer request is not dropped.
         */
        public void onActivityDestroyed(Activity a) {
            if (owner.get() != a) return;
            detach(a);
            if (pending == this) pending = null;
        }
    }

    /**
     * Read and written only on the main thread: entry points call main(), and Android delivers
     * lifecycle callbacks on the main thread.
     */
    private static Pending pending;

    /** Return every readable photo in the active conversation, newest first. */
    static void list(Activity activity, String account, String thread,
            ListListener listener) { list(activity, account, thread,
                    () -> true, listener); }

    /**
     * Lists on the worker and reports nothing if the screen is not current when called. The result
     * is delivered only if it is still current when the list is ready; the other overload passes a
     * guard that is always true.
     */
    static void list(Activity activity, String account, String thread,
            Guard guard, ListListener listener) {
        main();
        if (!current(activity, guard)) return;
        IO.execute(() -> {
            ArrayList<Photo> loaded = new ArrayList<>();
            String failure = null;
            try {
                // Any IOException or runtime failure while listing clears partial results and
                // reports a single error with an empty list.
                File directory = LocalPhotoScope.path(
                        root(activity), account, thread);
                File[] files = directory.listFiles();
                if (files != null) for (File file : files) {
                    // The id is the name without its four-character .jpg suffix; other names get
                    // an empty id. Every id is then filtered by photoKey, and the file is
                    // re-resolved through child before the isFile check.
                    String name = file.getName();
                    String id = name.endsWith(".jpg")
                            ? name.substring(0, name.length() - 4) : "";
                    if (!LocalPhotoScope.photoKey(id)) continue;
                    File image = LocalPhotoScope.child(directory, name);
                    if (image.isFile()) loaded.add(new Photo(
                            id, file.lastModified()));
                }
                // Newest first by modification time; equal times are ordered by id ascending, so
                // the order is stable between calls.
                loaded.sort(Comparator.comparingLong(
                        (Photo p) -> p.savedAt).reversed().thenComparing(
                        p -> p.id));
            } catch (IOException | RuntimeException e) {
                loaded.clear();
                failure = "无法读取本机照片。";
            }
            // Wrapped read-only before crossing to the UI thread; the worker does not touch loaded
            // again.
            List<Photo> photos =
                    Collections.unmodifiableList(loaded);
            String error = failure;
            activity.runOnUiThread(() -> {
                if (current(activity, guard)) listener.onPhotos(photos, error);
            });
        });
    }

    static void show(Activity activity, String account, String thread,
            String id) { show(activity, account, thread, id, () -> true); }

    static void show(Activity activity, String account, String thread,
            String id, Guard guard) {
        // Accepts both plain local keys and rx- received ids; for rx ids, findPhoto also checks
        // the file's bytes against the hash in its name.
        main();
        if (!current(activity, guard) || !LocalPhotoScope.valid(account, thread)
                || !(LocalPhotoScope.photoKey(id) || isReceivedId(id))) return;
        IO.execute(() -> {
            Bitmap photo = null;
            try {
                File file = findPhoto(
                        root(activity), account, thread, id);
                // The file size is checked before any decoding, so files above EXPORT_MAX are
                // never read.
                if (file != null && file.isFile() && file.length() > 0
                        && file.length() <= EXPORT_MAX) {
                    // Decoding bounds only reads the dimensions without allocating pixels. The
                    // full decode runs only when both sides fit: 1600×1200 is decoded, 1601×10 is
                    // not.
                    BitmapFactory.Options bounds = new BitmapFactory.Options();
                    bounds.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(file.getPath(), bounds);
                    if (bounds.outWidth > 0 && bounds.outHeight > 0
                            && bounds.outWidth <= SIDE
                            && bounds.outHeight <= SIDE)
                        photo = BitmapFactory.decodeFile(file.getPath());
                }
            } catch (Exception | OutOfMemoryError ignored) { }
            Bitmap display = photo;
            activity.runOnUiThread(() -> {
                // If the screen went away meanwhile, the bitmap is recycled here because no viewer
                // will take it.
                if (!current(activity, guard)) {
                    if (display != null) display.recycle();
                    return;
                }
                if (display == null) {
                    Toast.makeText(activity, "这张本机照片打不开。",
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                // The callback is the viewer's delete action; it re-checks the guard because the
                // viewer can outlive the state the guard tracks.
                LocalPhotoViewer.show(activity, display, () -> {
                    if (!current(activity, guard)) return;
                    new AlertDialog.Builder(activity)
                            .setTitle("删除这张本机照片？")
                            .setMessage("只删除潼Chat中的本机副本，"
                                    + "不会删除手机相册里的原图。")
                            .setNegativeButton("取消", null)
                            .setPositiveButton("删除", (dialog, which) -> {
                                if (!current(activity, guard)) return;
                                // The file is looked up again on the worker. For received ids this
                                // repeats the hash check, so a file that no longer matches its
                                // name is not deleted and the failure toast shows.
                                IO.execute(() -> {
                                    boolean removed = false;
                                    try {
                                        File photoFile = findPhoto(root(activity), account, thread, id);
                                        removed = photoFile != null && photoFile.delete();
                                    } catch (Exception ignored) { }
                                    final boolean done = removed;
                                    activity.runOnUiThread(() -> {
                                        if (current(activity, guard))
                                            Toast.makeText(activity,
                                                    done ? "本机副本已删除。"
                                                    : "未能删除本机副本。",
                                                    Toast.LENGTH_SHORT).show();
                                    });
                                });
                            }).show();
                });
            });
        });
    }

    static void showDraftPreview(Activity activity, String account,
            String thread, String id, Guard guard,
            Consumer<Dialog> showDialog,
            Runnable confirm, Runnable discard) {
        main();
        // Decodes a freshly saved draft and passes the preview dialog to showDialog, with confirm
        // and discard wired into the viewer.
        if (!current(activity, guard) || !LocalPhotoScope.valid(account, thread)
                || !LocalPhotoScope.photoKey(id)) return;
        IO.execute(() -> {
            Bitmap photo = null;
            try {
                // If the guard is no longer active here, the worker returns without posting
                // anything and the draft file stays on disk.
                if (!activeFromWorker(activity, () -> current(activity, guard))) return;
                // decodeJpeg applies the same marker, type and size checks that attachment display
                // uses.
                photo = decodeJpeg(fileBytes(
                        LocalPhotoScope.child(LocalPhotoScope.path(root(activity), account, thread), id + ".jpg"), EXPORT_MAX), EXPORT_MAX);
            } catch (Exception | OutOfMemoryError ignored) { }
            Bitmap display = photo;
            activity.runOnUiThread(() -> {
                // The screen went away while decoding, so the bitmap is recycled and the draft
                // file is deleted instead of being previewed.
                if (!current(activity, guard)) {
                    if (display != null) display.recycle();
                    discardDraft(activity, account, thread, id);
                    return;
                }
                // A draft that cannot be decoded is reported and handed to discard, so the caller
                // can drop it.
                if (display == null) {
                    Toast.makeText(activity, "没能打开这张照片，未发送。",
                            Toast.LENGTH_SHORT).show();
                    discard.run();
                    return;
                }
                showDialog.accept(LocalPhotoViewer.preview(activity, display,
                        confirm, discard));
            });
        });
    }

    static void discardDraft(Activity activity, String account,
            String thread, String id) {
        // Does not call main() and checks no guard. The delete is queued on the worker, so it runs
        // after any earlier queued save; its result is ignored.
        if (!LocalPhotoScope.valid(account, thread)
                || !LocalPhotoScope.photoKey(id)) return;
        IO.execute(() -> { try {
            LocalPhotoScope.child(LocalPhotoScope.path(
                    root(activity), account, thread), id + ".jpg").delete();
        } catch (IOException ignored) { } });
    }

    /**
     * A fixed subfolder of the no-backup files directory, which Android's automatic backup
     * excludes.
     */
    private static File root(Activity activity) throws IOException {
        return LocalPhotoScope.child(activity.getNoBackupFilesDir(),
                "chat-photo-local-v1");
    }

    /**
     * Marks exceptions whose message is meant for the user; catch blocks pass its message through,
     * while other exceptions get generic text.
     */
    private static final class PhotoError extends IOException {
        private static final long serialVersionUID = 1L;
        PhotoError(String message) { super(message); }
    }

    /**
     * Exposes the internal buffer so the same bytes can be read three times (bounds, EXIF, decode)
     * without copying them.
     */
    private static final class SourceBytes extends ByteArrayOutputStream {
        SourceBytes() { super(64 * 1_024); }
        ByteArrayInputStream open() {
            return new ByteArrayInputStream(buf, 0, count);
        }
    }

    /**
     * Streams the provider's bytes into memory and throws at the first chunk that would pass
     * INPUT_MAX. With 10 KB of room left, a 16 KB chunk fails even if the stream would have ended
     * there.
     */
    private static SourceBytes read(ContentResolver resolver, Uri uri)
            throws IOException {
        SourceBytes bytes = new SourceBytes();
        try (InputStream raw = resolver.openInputStream(uri)) {
            if (raw == null)
                throw new PhotoError("没能读取手机相册里的照片。");
            byte[] block = new byte[16 * 1_024];
            while (true) {
                int read = raw.read(block);
                if (read == -1) break;
                // A zero-byte read from a full buffer is treated as a failure instead of looping.
                if (read == 0)
                    throw new PhotoError("没能完整读取照片。");
                if (read > INPUT_MAX - bytes.size())
                    throw new PhotoError("请选择不超过 15 MB 的照片。");
                bytes.write(block, 0, read);
            }
        }
        if (bytes.size() == 0)
            throw new PhotoError("这张照片是空的。");
        return bytes;
    }

    private static Bitmap normalized(SourceBytes source) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(source.open(), null, bounds);
        int width = bounds.outWidth, height = bounds.outHeight;
        // Rejects failed bounds decodes (no positive size) and very large images; the product is
        // computed as a long because 65535 × 65535 overflows an int. 12000×10000 passes,
        // 12000×10001 fails.
        if (width < 1 || height < 1
                || width > 65_535 || height > 65_535
                || (long) width * height > 120_000_000L)
            throw new PhotoError("这张图片格式不支持或尺寸太大，请换一张。");
        // Unreadable or missing EXIF data falls back to normal orientation instead of failing the
        // import.
        int orientation;
        try { orientation = new ExifInterface(source.open()).getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException | RuntimeException ignored) {
            orientation = ExifInterface.ORIENTATION_NORMAL;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // Doubles the sample size while the halved longest side would still be at least SIDE. For
        // 6000px: 6000/2 = 3000 ≥ 1600 gives 2, then 6000/4 = 1500 stops, so the decode is 3000px.
        // For 3199px: 3199/2 = 1599 keeps 1.
        while (Math.max(width, height) / (options.inSampleSize * 2) >= SIDE)
            options.inSampleSize *= 2;
        Bitmap decoded = BitmapFactory.decodeStream(source.open(), null, options);
        if (decoded == null)
            throw new PhotoError("这张图片打不开，请换一张。");
        try {
            // Maps each EXIF orientation to a matrix; transpose and transverse are a 90° or 270°
            // rotation followed by a horizontal mirror.
            Matrix matrix = new Matrix();
            switch (orientation) {
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    matrix.setScale(-1, 1); break;
                case ExifInterface.ORIENTATION_ROTATE_180: matrix.setRotate(180); break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    matrix.setScale(1, -1); break;
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    matrix.setRotate(90); matrix.postScale(-1, 1); break;
                case ExifInterface.ORIENTATION_ROTATE_90: matrix.setRotate(90); break;
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    matrix.setRotate(270); matrix.postScale(-1, 1); break;
                case ExifInterface.ORIENTATION_ROTATE_270: matrix.setRotate(270); break;
                default: break;
            }
            // Mapping the bitmap's rectangle through the matrix gives the rotated bounds, whose
            // origin can be negative. Rotating 3000×2000 by 90° puts the left edge at -2000, which
            // the translation below moves back to zero.
            RectF rotated = new RectF(0, 0, decoded.getWidth(), decoded.getHeight());
            matrix.mapRect(rotated);
            // The scale never exceeds 1, so small photos are not enlarged. For rotated bounds of
            // 2000×3000: 1600/3000 ≈ 0.533 gives a 1067×1600 result.
            float scale = Math.min(1,
                    SIDE / Math.max(rotated.width(), rotated.height()));
            matrix.postTranslate(-rotated.left, -rotated.top);
            matrix.postScale(scale, scale);
            Bitmap result = Bitmap.createBitmap(
                    Math.max(1, Math.round(rotated.width() * scale)),
                    Math.max(1, Math.round(rotated.height() * scale)),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);
            // A white background fills any transparent pixels, since the result is later saved as
            // JPEG, which has no alpha.
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(decoded, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
            return result;
        } finally { decoded.recycle(); }
    }

    /**
     * Walks root/<64-hex>/<64-hex>/ and returns {count, bytes} for top-level 32-hex .jpg files
     * plus received-v1 files that match rxName. It also deletes leftover 32-hex .tmp files it
     * meets. It only runs on the worker, and save and storeReceived call it before creating their
     * own temp files.
     */
    private static long[] usage(File root) throws IOException {
        long count = 0, bytes = 0;
        File[] scopes = root.listFiles();
        if (scopes == null) return new long[] { 0, 0 };
        for (File scope : scopes) {
            // Entries whose names are not 64 lowercase hex characters are skipped, and each name
            // is re-resolved through child before it is listed.
            if (!scope.getName().matches("[0-9a-f]{64}")) continue;
            File scopeFile = LocalPhotoScope.child(root, scope.getName());
            File[] identities = scopeFile.listFiles();
            if (identities == null) continue;
            for (File identity : identities) {
                if (!identity.getName().matches("[0-9a-f]{64}")) continue;
                File identityDir = LocalPhotoScope.child(scopeFile, identity.getName());
                File[] entries = identityDir.listFiles();
                if (entries == null) continue;
                for (File entry : entries) {
                    String name = entry.getName();
                    File path = LocalPhotoScope.child(identityDir, name);
                    // Temp files found here are leftovers from earlier interrupted writes and are
                    // removed during the scan.
                    if (name.matches("[0-9a-f]{32}\\.tmp")) { path.delete(); continue; }
                    if (name.matches("[0-9a-f]{32}\\.jpg") && path.isFile()) {
                        count++; bytes += path.length();
                    }
                    // Only received-v1 is descended into; sent-v1 binding files do not count
                    // toward the photo limits.
                    if (!RX.equals(name)) continue;
                    File[] received = path.listFiles();
                    if (received == null) continue;
                    for (File photo : received) {
                        String photoName = photo.getName();
                        if (!rxName(photoName) && !photoName.matches("[0-9a-f]{32}\\.tmp")) continue;
                        photo = LocalPhotoScope.child(path, photoName);
                        if (photoName.endsWith(".tmp")) { photo.delete(); continue; }
                        if (photo.isFile()) { count++; bytes += photo.length(); }
                    }
                }
            }
        }
        return new long[] { count, bytes };
    }

    /**
     * Gives "rx-" plus the lowercased id without dashes. If threadKey accepts
     * "123E4567-E89B-12D3-A456-426614174000", the result is "rx-123e4567e89b12d3a456426614174000";
     * a rejected id gives null.
     */
    static String receivedId(String messageID) {
        if (!LocalPhotoScope.threadKey(messageID)) return null;
        return "rx-" + messageID.toLowerCase(Locale.ROOT).replace("-", "");
    }

    /**
     * True for an "rx-" prefix followed by a part photoKey accepts.
     */
    private static boolean isReceivedId(String id) {
        return id != null && id.startsWith("rx-")
                && LocalPhotoScope.photoKey(id.substring(3));
    }

    /**
     * Received names are key-originalHash-storedHash.jpg: 32 + 1 + 64 + 1 + 64 characters before
     * .jpg. So characters 33 to 97 hold the payload's hash and characters 98 to 162 the stored
     * file's hash.
     */
    private static boolean rxName(String name) {
        return name.matches("[0-9a-f]{32}-[0-9a-f]{64}-[0-9a-f]{64}\\.jpg");
    }

    /**
     * Returns the one received file for a key, or null when none exists or the folder is missing.
     * It throws when an existing folder cannot be listed, when more than one file matches, or when
     * the match is not a regular file.
     */
    private static File receivedFile(File directory, String wire)
            throws IOException {
        File[] matches = directory.listFiles((dir, name) ->
                name.startsWith(wire + "-") && rxName(name));
        // The else belongs to the inner if: a null listing throws when the folder exists and
        // returns null when it does not.
        if (matches == null)
            if (directory.exists())
                throw new IOException("Cannot read received directory");
            else return null;
        if (matches.length == 0) return null;
        if (matches.length != 1) throw new IOException("Ambiguous received photo");
        File file = LocalPhotoScope.child(directory, matches[0].getName());
        if (!file.isFile()) throw new IOException("Invalid received photo file");
        return file;
    }

    /**
     * Local keys map straight to key.jpg without an existence check. rx ids map to the single
     * received file, which is returned only if its bytes still hash to the stored-hash part of its
     * name.
     */
    private static File findPhoto(File root, String account, String thread,
            String id) throws Exception {
        File directory = LocalPhotoScope.path(root, account, thread);
        if (LocalPhotoScope.photoKey(id))
            return LocalPhotoScope.child(directory, id + ".jpg");
        if (!isReceivedId(id)) return null;
        File file = receivedFile(
                LocalPhotoScope.child(directory, RX), id.substring(3));
        return file == null || file.getName().substring(98, 162).equals(sha256(
                fileBytes(file, RELAY_MAX))) ? file : null;
    }

    /**
     * BIND_MAX caps sent binding files across all scopes. BIND_BYTES is the exact length of
     * "photoId:hash", 32 + 1 + 64 = 97, the read limit in readRef.
     */
    private static final int BIND_MAX = 1_024;
    private static final int BIND_BYTES = 32 + 1 + 64;
    private static final String TX = "sent-v1";
    private static final String RX = "received-v1";

    /**
     * Uses the same normalised key as receivedId with a "tx-" prefix; only the part after the
     * three-character prefix is used as a file name.
     */
    static String sentId(String messageID) {
        String received = receivedId(messageID);
        return received == null ? null : "tx-" + received.substring(3);
    }

    /**
     * A prepared binding is key.pending and a committed one is key.ok; keys photoKey rejects throw
     * before any path is built.
     */
    private static File refPath(File root, String wire, boolean committed)
            throws IOException {
        if (!LocalPhotoScope.photoKey(wire))
            throw new IOException("Invalid attachment binding");
        return LocalPhotoScope.child(root, wire + (committed ? ".ok" : ".pending"));
    }

    private static String readRef(File file) throws IOException {
        // fileBytes rejects files over 97 bytes and the pattern needs exactly 32 hex, a colon and
        // 64 hex, so partial or padded content throws.
        String raw = new String(fileBytes(file, BIND_BYTES), StandardCharsets.US_ASCII);
        if (!raw.matches("[0-9a-f]{32}:[0-9a-f]{64}"))
            throw new IOException("Invalid outgoing photo binding");
        return raw;
    }

    /**
     * Counts .ok and .pending files in each sent-v1 folder under root/<scope>/<identity>/. It
     * stops early once BIND_MAX is reached, since the caller only compares against it.
     */
    private static int bindingCount(File root) throws IOException {
        File[] scopes = root.listFiles();
        if (scopes == null) return 0;
        int count = 0;
        for (File scope : scopes) {
            if (!scope.getName().matches("[0-9a-f]{64}")) continue;
            File scopeFile = LocalPhotoScope.child(root, scope.getName());
            File[] identities = scopeFile.listFiles();
            if (identities == null) continue;
            for (File identity : identities) {
                if (!identity.getName().matches("[0-9a-f]{64}")) continue;
                File identityDir = LocalPhotoScope.child(scopeFile, identity.getName());
                File transfers = LocalPhotoScope.child(identityDir, TX);
                File[] refs = transfers.listFiles((dir, name) ->
                        name.matches("[0-9a-f]{32}\\.(ok|pending)"));
                if (refs == null) continue;
                count += refs.length;
                if (count >= BIND_MAX) return count;
            }
        }
        return count;
    }

    private static File canonicalPhoto(File root, String account, String thread,
            String id, boolean sent) throws Exception {
        // Received photos resolve through findPhoto on the rx id. Sent photos need a committed .ok
        // binding, and the bound photo must still hash to the recorded value, otherwise null.
        String wire = sent ? sentId(id) : receivedId(id);
        if (wire == null) return null;
        if (!sent) return findPhoto(root, account, thread, wire);
        File directory = LocalPhotoScope.path(root, account, thread);
        File ref = refPath(LocalPhotoScope.child(directory, TX), wire.substring(3), true);
        // With no .ok file yet, a sent lookup falls back to a received copy stored under the same
        // message id.
        if (!ref.exists()) return findPhoto(root, account, thread, receivedId(id));
        String value = readRef(ref);
        String photoId = value.substring(0, 32), hash = value.substring(33);
        File photo = LocalPhotoScope.child(directory, photoId + ".jpg");
        return photo.isFile() && hash.equals(sha256(fileBytes(photo, EXPORT_MAX)))
                ? photo : null;
    }

    static void prepareOutgoing(Activity activity, String account,
            String thread, String messageId, String photoId, Guard guard,
            Listener listener) {
        // First of the two send steps: records key → photoId:hash in key.pending before the send
        // and reports the tx- id. Repeating it for the same photo succeeds, and binding a
        // different photo to the same key fails.
        main();
        if (!current(activity, guard)) return;
        String wire = sentId(messageId);
        if (wire == null || !LocalPhotoScope.valid(account, thread)
                || !LocalPhotoScope.photoKey(photoId)) {
            listener.onPhoto(null, "照片无法绑定到当前会话。"); return;
        }
        IO.execute(() -> {
            String id = null, error;
            File temporary = null;
            try {
                // Returning here posts no callback to the listener.
                if (!activeFromWorker(activity, () -> current(activity, guard))) return;
                File root = root(activity);
                File directory = LocalPhotoScope.path(root, account, thread);
                File transfers = LocalPhotoScope.child(directory, TX);
                File photo = LocalPhotoScope.child(directory, photoId + ".jpg");
                // Hashes the photo's current bytes; a missing file or one above EXPORT_MAX fails
                // the whole step.
                String value = photoId + ":" + sha256(fileBytes(photo, EXPORT_MAX));
                String key = wire.substring(3);
                File pending = refPath(transfers, key, false);
                File committed = refPath(transfers, key, true);
                // When both files exist, the .ok binding is the one read and compared.
                String existing = committed.exists() || pending.exists()
                        ? readRef(committed.exists() ? committed : pending) : null;
                if (existing != null) {
                    if (!value.equals(existing))
                        throw new IOException("Outgoing photo ID already bound");
                } else {
                    // The cap is checked only for new bindings, so re-preparing an existing
                    // binding still succeeds at the limit.
                    if (bindingCount(root) >= BIND_MAX)
                        throw new PhotoError("本机发送记录已达上限，暂不能发送更多照片。");
                    if (!transfers.isDirectory() && !transfers.mkdirs())
                        throw new IOException("Unable to create send binding folder");
                    // Content goes into key.tmp, is synced, and is then renamed to .pending, so a
                    // .pending file never holds partial content. A stale temp file from an earlier
                    // failed attempt is removed first.
                    temporary = LocalPhotoScope.child(transfers, key + ".tmp");
                    if (temporary.exists() && !temporary.delete())
                        throw new IOException("Stale temp binding busy");
                    if (!temporary.createNewFile())
                        throw new IOException("Unable to create binding");
                    try (FileOutputStream out = new FileOutputStream(temporary)) {
                        out.write(value.getBytes(StandardCharsets.US_ASCII));
                        out.getFD().sync();
                    }
                    if (!activeFromWorker(activity, () -> current(activity, guard)))
                        return;
                    // The rename never replaces an existing .pending file; one that appeared
                    // meanwhile fails the step.
                    if (pending.exists() || !temporary.renameTo(pending))
                        throw new IOException("Unable to commit prepared binding");
                }
                // Syncs the sent-v1 folder, the thread folder, its parent, the root and the root's
                // parent, innermost first, so the new entries are written to storage.
                syncReceivePath(root, directory, transfers);
                id = wire;
                error = null;
            } catch (PhotoError e) { error = e.getMessage();
            } catch (Exception | OutOfMemoryError e) {
                error = "无法保存本机发送记录，未发送照片。"; }
            finally { if (temporary != null) temporary.delete(); }
            String resultId = id, message = error;
            activity.runOnUiThread(() -> { if (current(activity, guard))
                    listener.onPhoto(resultId, message); });
        });
    }

    static void confirmOutgoing(Activity activity, String account,
            String thread, String messageId, Guard guard, Listener listener) {
        // Second send step: promotes .pending to .ok after checking the photo again, then confirms
        // the lookup used for display resolves. Once .ok exists, repeating the call only
        // re-verifies it; on any failure the listener gets a null id.
        main();
        if (!current(activity, guard)) return;
        String wire = sentId(messageId);
        if (wire == null || !LocalPhotoScope.valid(account, thread)) {
            listener.onPhoto(null, "照片发送编号无效。"); return;
        }
        IO.execute(() -> {
            String id = wire, error;
            try {
                if (!activeFromWorker(activity, () -> current(activity, guard))) return;
                File root = root(activity);
                File directory = LocalPhotoScope.path(root, account, thread);
                File transfers = LocalPhotoScope.child(directory, TX);
                File pending = refPath(transfers, wire.substring(3), false);
                File committed = refPath(transfers, wire.substring(3), true);
                // With .ok already present, promotion is skipped and only the checks below run.
                if (!committed.exists()) {
                    String value = readRef(pending);
                    File photo = LocalPhotoScope.child(directory, value.substring(0, 32) + ".jpg");
                    // The photo may have changed or been deleted since prepareOutgoing, so its
                    // hash is compared again before the binding is committed.
                    if (!value.substring(33).equals(sha256(fileBytes(photo, EXPORT_MAX))))
                        throw new IOException("Outgoing photo copy no longer matches");
                    if (!activeFromWorker(activity, () -> current(activity, guard))) return;
                    if (!pending.renameTo(committed))
                        throw new IOException("Unable to promote outgoing binding");
                }
                // Checks the binding through the same canonicalPhoto path that thumbnail and
                // showAttachment use.
                if (canonicalPhoto(root, account, thread, messageId, true) == null)
                    throw new IOException("Outgoing photo not durable");
                syncReceivePath(root, directory, transfers);
                error = null;
            } catch (Exception | OutOfMemoryError e) {
                error = "服务器已确认，未能保存本机照片关联；可重试原请求。";
                id = null;
            }
            String photoId = id, message = error;
            activity.runOnUiThread(() -> { if (current(activity, guard))
                    listener.onPhoto(photoId, message); });
        });
    }

    static void thumbnail(Activity activity, String account, String thread,
            String id, boolean sent, Guard guard, ThumbListener listener) {
        // Resolves the canonical sent or received photo, decodes it strictly and scales it so its
        // longest side is at most 320. 1600×1200 gives a scale of 0.2 and 320×240; 200×100 stays
        // as it is.
        main();
        if (!current(activity, guard)) return;
        IO.execute(() -> {
            Bitmap display = null;
            try {
                if (!activeFromWorker(activity, () -> current(activity, guard))) return;
                File photo = canonicalPhoto(root(activity), account, thread, id, sent);
                if (photo != null) {
                    Bitmap source = decodeJpeg(fileBytes(photo, EXPORT_MAX), EXPORT_MAX);
                    try {
                        float scale = Math.min(1, 320f / Math.max(
                                source.getWidth(), source.getHeight()));
                        display = Bitmap.createScaledBitmap(source,
                                Math.max(1, Math.round(source.getWidth() * scale)),
                                Math.max(1, Math.round(source.getHeight() * scale)), true);
                    } finally { if (display != source) source.recycle(); }
                }
            } catch (Exception | OutOfMemoryError ignored) { }
            Bitmap result = display;
            activity.runOnUiThread(() -> {
                // The listener gets null when there is no photo or decoding failed; if the screen
                // has gone, the bitmap is recycled instead.
                if (current(activity, guard)) listener.onThumb(result);
                else if (result != null) result.recycle();
            });
        });
    }

    static void showAttachment(Activity activity, String account, String thread,
            String id, boolean sent, Guard guard) {
        // Shows the canonical photo full size; the viewer gets a null action, so attachments offer
        // no delete, unlike show.
        main();
        if (!current(activity, guard)) return;
        IO.execute(() -> {
            Bitmap photo = null;
            try {
                if (!activeFromWorker(activity, () -> current(activity, guard))) return;
                File file = canonicalPhoto(root(activity), account, thread, id, sent);
                if (file != null) photo = decodeJpeg(
                        fileBytes(file, EXPORT_MAX), EXPORT_MAX);
            } catch (Exception | OutOfMemoryError ignored) { }
            Bitmap image = photo;
            activity.runOnUiThread(() -> {
                if (!current(activity, guard)) {
                    if (image != null) image.recycle(); return;
                }
                if (image == null) Toast.makeText(activity, "这张照片的本机副本不可用。",
                        Toast.LENGTH_SHORT).show();
                else LocalPhotoViewer.show(activity, image, null);
            });
        });
    }

    private static byte[] fileBytes(File file, int limit) throws IOException {
        // Checks the length before reading and counts bytes while reading, so a file that grows
        // past the limit during the read is still rejected.
        if (!file.isFile() || file.length() <= 0 || file.length() > limit)
            throw new IOException("Missing or oversized local photo");
        try (InputStream input = new FileInputStream(file);
                ByteArrayOutputStream output = new ByteArrayOutputStream(
                        (int) file.length())) {
            byte[] buffer = new byte[8_192];
            while (true) {
                int read = input.read(buffer);
                if (read == -1) break;
                // A zero-byte read, or a chunk that would pass the limit, throws instead of
                // looping or over-reading.
                if (read == 0 || read > limit - output.size())
                    throw new IOException("Photo exceeds limit");
                output.write(buffer, 0, read);
            }
            if (output.size() == 0) throw new IOException("Empty local photo");
            return output.toByteArray();
        }
    }

    /**
     * Lowercase 64-character hex, the same form as the [0-9a-f]{64} name patterns and the hash
     * parts of binding values.
     */
    private static String sha256(byte[] bytes) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(bytes);
        StringBuilder text = new StringBuilder(64);
        String hex = "0123456789abcdef";
        for (byte value : hash) {
            // Masking with 0xff stops sign extension, so byte -1 becomes 0xff and prints "ff",
            // high nibble first.
            text.append(hex.charAt((value & 0xff) >>> 4));
            text.append(hex.charAt(value & 0x0f));
        }
        return text.toString();
    }

    private static Bitmap decodeJpeg(byte[] bytes, int maximum) throws IOException {
        // Requires the JPEG start marker FF D8 at the front and the end marker FF D9 at the back
        // before any decoding; anything under four bytes fails.
        if (bytes.length < 4 || bytes.length > maximum
                || (bytes[0] & 0xff) != 0xff || (bytes[1] & 0xff) != 0xd8
                || (bytes[bytes.length - 2] & 0xff) != 0xff
                || (bytes[bytes.length - 1] & 0xff) != 0xd9)
            throw new PhotoError("聊天照片格式或大小不受支持。");
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        // The decoder must report image/jpeg with both sides from 1 to SIDE; this rejects other
        // formats hidden behind JPEG markers as well as oversized images.
        if (!"image/jpeg".equals(bounds.outMimeType)
                || bounds.outWidth < 1 || bounds.outHeight < 1
                || bounds.outWidth > SIDE || bounds.outHeight > SIDE)
            throw new PhotoError("聊天照片尺寸不受支持。");
        BitmapFactory.Options decode = new BitmapFactory.Options();
        decode.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, decode);
        if (image == null) throw new PhotoError("聊天照片无法读取。");
        // A full decode whose size differs from the bounds pass is treated as corrupt; the bitmap
        // is recycled before throwing.
        if (image.getWidth() != bounds.outWidth
                || image.getHeight() != bounds.outHeight) {
            image.recycle();
            throw new PhotoError("聊天照片尺寸校验失败。");
        }
        return image;
    }

    private static byte[] relayEncode(Bitmap source) throws IOException {
        // Draws the source onto a private ARGB_8888 copy, so the loop can scale and recycle its
        // working bitmap without touching the caller's bitmap.
        Bitmap current = Bitmap.createBitmap(source.getWidth(), source.getHeight(),
                Bitmap.Config.ARGB_8888);
        try {
            Canvas canvas = new Canvas(current);
            canvas.drawBitmap(source, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));
            // Tries qualities 85, 75, 65 and 54 at each size, then shrinks by 0.8, for up to five
            // sizes. 1600×1200 is tried at 1280×960, 1024×768, 819×614 and 655×491; the first
            // encoding within RELAY_MAX wins.
            for (int scaleRound = 0; scaleRound < 5; scaleRound++) {
                for (int quality : new int[] { 85, 75, 65, 54 }) {
                    ByteArrayOutputStream encoded =
                            new ByteArrayOutputStream(64 * 1_024);
                    if (!current.compress(Bitmap.CompressFormat.JPEG,
                            quality, encoded))
                        throw new IOException("JPEG encode failed");
                    if (encoded.size() > 0 && encoded.size() <= RELAY_MAX)
                        return encoded.toByteArray();
                }
                Bitmap smaller = Bitmap.createScaledBitmap(current,
                        Math.max(1, Math.round(current.getWidth() * .8f)),
                        Math.max(1, Math.round(current.getHeight() * .8f)), true);
                // When rounding leaves the size unchanged, as for 1×1, createScaledBitmap returns
                // the same bitmap, so the loop stops instead of recycling it.
                if (smaller == current) break;
                current.recycle(); current = smaller;
            }
            throw new PhotoError("照片压缩后仍太大，请换一张。");
        } finally { current.recycle(); }
    }

    static void exportForRelay(Activity activity, String account, String thread,
            String photoId, Guard guard, PayloadListener listener) {
        // Re-encodes a stored local photo into a payload of at most RELAY_MAX bytes for sending;
        // nothing is written to disk.
        main();
        if (!current(activity, guard)) return;
        if (!LocalPhotoScope.valid(account, thread)
                || !LocalPhotoScope.photoKey(photoId)) {
            listener.onPayload(null, "这张照片不属于当前会话。"); return;
        }
        IO.execute(() -> {
            byte[] content = null;
            String error;
            try {
                if (!activeFromWorker(activity, () -> current(activity, guard)))
                    return;
                File file = LocalPhotoScope.child(LocalPhotoScope.path(root(activity),
                        account, thread), photoId + ".jpg");
                Bitmap source = decodeJpeg(fileBytes(file, EXPORT_MAX), EXPORT_MAX);
                try { content = relayEncode(source); }
                finally { source.recycle(); }
                error = null;
            } catch (PhotoError e) { error = e.getMessage();
            } catch (Exception | OutOfMemoryError e)
                { error = "未能准备聊天照片。"; }
            byte[] payload = content;
            String message = error;
            activity.runOnUiThread(() -> { if (current(activity, guard))
                    listener.onPayload(payload, message); });
        });
    }

    /**
     * Opens the path read-only with close-on-exec, checks that it is a directory, then fsyncs it
     * so created and renamed entries reach storage.
     */
    private static void fsyncDirectory(File directory) throws Exception {
        FileDescriptor descriptor = Os.open(directory.getPath(), OsConstants.O_RDONLY
                | OsConstants.O_CLOEXEC, 0);
        try {
            if (!OsConstants.S_ISDIR(Os.fstat(descriptor).st_mode))
                throw new IOException("Expected receive directory");
            Os.fsync(descriptor);
        } finally { Os.close(descriptor); }
    }

    /**
     * Syncs from the innermost folder outward, ending with the root's parent, the no-backup files
     * directory.
     */
    private static void syncReceivePath(File root, File directory,
            File receive) throws Exception {
        fsyncDirectory(receive); fsyncDirectory(directory);
        fsyncDirectory(directory.getParentFile()); fsyncDirectory(root);
        fsyncDirectory(root.getParentFile());
    }

    static void storeReceived(Activity activity, String account,
            String thread, String messageId, byte[] bytes, Guard guard,
            Listener listener) {
        // Accepts payloads from 4 bytes to 1 MiB under a valid message id, and copies them so
        // later changes by the caller do not reach the worker.
        main();
        if (!current(activity, guard)) return;
        String wire = receivedId(messageId);
        if (wire == null || !LocalPhotoScope.valid(account, thread)
                || bytes == null || bytes.length < 4
                || bytes.length > 1_048_576) {
            listener.onPhoto(null, "聊天照片编号或大小不受支持。"); return;
        }
        byte[] payload = bytes.clone();
        IO.execute(() -> {
            String id = null, error;
            File temporary = null;
            try {
                if (!activeFromWorker(activity, () -> current(activity, guard)))
                    return;
                String key = wire.substring(3);
                String originalHash = sha256(payload);
                File root = root(activity);
                File directory = LocalPhotoScope.path(root, account, thread);
                File receive = LocalPhotoScope.child(directory, RX);
                // Repeated delivery: an existing file for the key is accepted only if the
                // payload's hash matches the name and the stored bytes still hash to the
                // stored-hash part. It is then re-synced and reported as success without
                // rewriting.
                File existing = receivedFile(receive, key);
                if (existing != null) {
                    String name = existing.getName();
                    if (!originalHash.equals(name.substring(33, 97))
                            || !sha256(fileBytes(existing, RELAY_MAX))
                                    .equals(name.substring(98, 162)))
                        throw new PhotoError("收到的照片与本机记录不一致，未覆盖原照片。");
                    syncReceivePath(root, directory, receive);
                } else {
                    // A new payload is decoded strictly and re-encoded, so the stored bytes differ
                    // from the received ones; both hashes go into the file name.
                    Bitmap source = decodeJpeg(payload, 1_048_576);
                    byte[] compressed;
                    try { compressed = relayEncode(source); }
                    finally { source.recycle(); }
                    // Limits are checked with the re-encoded size. With 99 MB used, a 1 MB result
                    // still fits the 100 MB cap, and any 161st photo is refused.
                    long[] used = usage(root);
                    if (used[0] >= COUNT_MAX
                            || used[1] + compressed.length > TOTAL_MAX)
                        throw new PhotoError("本机照片空间不足，暂未接收。");
                    if (!activeFromWorker(activity, () -> current(activity, guard)))
                        return;
                    if (!receive.isDirectory() && !receive.mkdirs())
                        throw new IOException("Cannot create receive directory");
                    // A random 32-hex temp name matches the pattern usage cleans up if this write
                    // is interrupted.
                    temporary = LocalPhotoScope.child(receive,
                            UUID.randomUUID().toString().replace("-", "") + ".tmp");
                    if (!temporary.createNewFile())
                        throw new IOException("Duplicate temp photo ID");
                    try (FileOutputStream out = new FileOutputStream(temporary)) {
                        out.write(compressed);
                        out.getFD().sync();
                    }
                    if (!activeFromWorker(activity, () -> current(activity, guard)))
                        return;
                    // The final name has the key-originalHash-storedHash.jpg form that rxName,
                    // receivedFile and findPhoto expect.
                    File target = LocalPhotoScope.child(receive,
                            key + "-" + originalHash + "-"
                            + sha256(compressed) + ".jpg");
                    if (target.exists() || !temporary.renameTo(target))
                        throw new IOException("Cannot move received photo into place");
                    // Clearing temporary after the rename skips the cleanup delete in finally.
                    syncReceivePath(root, directory, receive); temporary = null;
                }
                id = wire;
                error = null;
            } catch (PhotoError e) { error = e.getMessage();
            } catch (Exception | OutOfMemoryError e)
                { error = "未能可靠保存聊天照片，暂未确认接收。"; }
            finally { if (temporary != null) temporary.delete(); }
            String resultId = id, message = error;
            activity.runOnUiThread(() -> { if (current(activity, guard))
                    listener.onPhoto(resultId, message); });
        });
    }

    /** Evaluates the guard on the UI thread and waits up to four seconds for it. */
    private static boolean activeFromWorker(Activity activity, Guard guard)
            throws Exception {
        // The guard runs on the UI thread, and get waits up to four seconds. A timeout throws,
        // which callers' catch blocks turn into a failure. This must be called off the main
        // thread, or get would wait on a task queued behind itself.
        FutureTask<Boolean> task = new FutureTask<>(guard::active);
        activity.runOnUiThread(task);
        return task.get(4, TimeUnit.SECONDS);
    }

    private static void save(Activity activity, String account, String thread,
            Guard guard, Listener listener, Uri uri) {
        // Runs on the worker from importUri. The guard is re-checked before reading, before
        // writing and before the rename; a false result returns without any callback.
        String id = null, error;
        File temporary = null;
        try {
            if (!activeFromWorker(activity, () -> current(activity, guard))) return;
            File root = root(activity);
            long[] used = usage(root);
            // A cheap pre-check before decoding; the exact new size is checked against the
            // remaining space once the JPEG is written.
            if (used[0] >= COUNT_MAX || used[1] >= TOTAL_MAX)
                throw new PhotoError("本机照片已达上限，请先删除一些本机副本。");
            Bitmap photo = normalized(read(activity.getContentResolver(), uri));
            try {
                if (!activeFromWorker(activity,
                        () -> current(activity, guard))) return;
                File directory = LocalPhotoScope.path(
                        root, account, thread);
                if (!directory.isDirectory() && !directory.mkdirs())
                    throw new PhotoError("无法创建本机会话照片目录。");
                // A fresh random 32-hex key is both the file name and the id reported to the
                // listener.
                id = UUID.randomUUID().toString().replace("-", "");
                temporary = LocalPhotoScope.child(directory, id + ".tmp");
                if (!temporary.createNewFile())
                    throw new IOException("Duplicate photo ID");
                try (FileOutputStream out = new FileOutputStream(temporary)) {
                    // Written at quality 86 and synced before the size checks and the rename.
                    if (!photo.compress(Bitmap.CompressFormat.JPEG, 86, out))
                        throw new PhotoError("保存照片失败，请换一张。");
                    out.getFD().sync();
                }
                // With 99 MB already stored, a new 2 MB file makes 101 MB, over the cap, so it is
                // rejected and the temp file is deleted in finally.
                if (temporary.length() <= 0
                        || temporary.length() > EXPORT_MAX
                        || used[1] + temporary.length() > TOTAL_MAX)
                    throw new PhotoError("本机照片空间不足，请先删除一些本机副本。");
                if (!activeFromWorker(activity,
                        () -> current(activity, guard))) return;
                File target = LocalPhotoScope.child(directory, id + ".jpg");
                // An existing target is never replaced; the rename only moves the fully written
                // temp file into place.
                if (target.exists() || !temporary.renameTo(target))
                    throw new PhotoError("未能保存本机照片。");
            } finally { photo.recycle(); }
            error = null;
        } catch (PhotoError e) { id = null; error = e.getMessage(); }
        catch (Exception | OutOfMemoryError e)
            { id = null; error = "未能保存本机照片，请换一张再试。"; }
        finally { if (temporary != null) temporary.delete(); }
        // Failure paths clear id, so the listener never receives an id together with an error.
        String photoID = id, message = error;
        activity.runOnUiThread(() -> { if (current(activity, guard))
                listener.onPhoto(photoID, message); });
    }
}
