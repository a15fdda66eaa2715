/*
 * Has the system camera write a photo into a private cache file that ChatPhotoCameraProvider
 * exposes under a content URI. launch creates an empty file named by a random UUID, remembers its
 * URI as pending and grants the camera read and write access. The activity must pass its result on
 * to handleActivityResult, which revokes the grant, checks the file and hands the URI plus a
 * cleanup action to the callback. Only one capture can be in flight, and captureFile is the single
 * URI-to-file mapping the provider also relies on.
 */
package com.galsarex.toolkit;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

final class ChatPhotoCamera {
    /**
     * Request code used to recognise this capture's result in onActivityResult.
     */
    static final int REQUEST = 4823;
    /**
     * Captures larger than 16 MiB are rejected by usable.
     */
    static final long MAX_BYTES = 16L * 1024 * 1024;
    private static final int GRANTS =
        Intent.FLAG_GRANT_READ_URI_PERMISSION
            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
    private final Activity activity;
    /**
     * Set by launch and cleared by handleActivityResult or cancel, so each capture file is handled
     * once.
     */
    private Uri pending;
    /**
     * Blocks a second launch until the result arrives.
     */
    private boolean awaitingResult;

    interface Callback {
        void onCaptured(Uri uri, Runnable cleanup);
    }

    ChatPhotoCamera(Activity activity) {
        this.activity = activity;
    }

    /**
     * Returns false when permission is missing, a capture is in flight, the activity is finishing,
     * or any file or intent step fails. Capture files older than a day are deleted first.
     */
    boolean launch(boolean permitted) {
        if (!permitted || awaitingResult || activity.isFinishing()) return false;
        try {
            File directory = directory(activity);
            if (!directory.isDirectory() && !directory.mkdirs()) return false;
            removeStale(directory);
            String token = UUID.randomUUID().toString();
            Uri uri = new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(authority(activity))
                .appendPath(token)
                .build();
            File file = captureFile(activity, uri);
            // The provider serves only files that exist, so the empty file must be created before
            // the camera opens the URI; false means a file with this token is already there.
            if (!file.createNewFile()) return false;
            pending = uri;
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, uri)
                .addFlags(GRANTS);
            // Putting the URI in ClipData lets the grant flags cover the EXTRA_OUTPUT URI, which
            // is not the intent's data.
            intent.setClipData(ClipData.newRawUri("chat-photo-capture", uri));
            activity.startActivityForResult(intent, REQUEST);
            // Set only after startActivityForResult returns; if it throws, the catch block deletes
            // the file and the flag stays false.
            awaitingResult = true;
            return true;
        } catch (IOException | RuntimeException ignored) {
            cancel();
            return false;
        }
    }

    /**
     * Returns false only for other request codes so the caller can route those itself. Once
     * onCaptured returns, the callback owns the file and must run cleanup when finished; if it
     * throws, the file is deleted and the exception is rethrown.
     */
    boolean handleActivityResult(int request, int result, Intent data,
            Callback callback) {
        if (request != REQUEST) return false;
        awaitingResult = false;
        Uri uri = pending;
        pending = null;
        if (uri == null) return true;
        activity.revokeUriPermission(uri, GRANTS);
        Runnable cleanup = () -> captureFile(activity, uri).delete();
        // Cancelled captures, a missing callback and unusable files all delete the file here.
        if (result != Activity.RESULT_OK || callback == null || !usable(uri)) {
            cleanup.run();
            return true;
        }
        try {
            callback.onCaptured(uri, cleanup);
            return true;
        } catch (RuntimeException thrown) {
            cleanup.run();
            throw thrown;
        }
    }

    void cancel() {
        Uri uri = pending;
        pending = null;
        if (uri == null) return;
        activity.revokeUriPermission(uri, GRANTS);
        captureFile(activity, uri).delete();
    }

    // Accepts only files of plausible size that start with a JPEG marker.
    private boolean usable(Uri uri) {
        // Checks the size on disk before opening a stream, so empty or oversized files are
        // rejected without reading them.
        long size = captureFile(activity, uri).length();
        if (size < 4 || size > MAX_BYTES) return false;
        try (InputStream input =
                activity.getContentResolver().openInputStream(uri)) {
            if (input == null) return false;
            return input.read() == 0xff && input.read() == 0xd8
                && input.read() == 0xff;
        } catch (IOException | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Deletes only lowercase UUID-named .jpg files last modified over 24 hours ago, leaving any
     * other file in the directory alone.
     */
    private static void removeStale(File directory) {
        File[] files = directory.listFiles();
        if (files == null) return;
        long threshold = System.currentTimeMillis() - 24L * 60 * 60 * 1000;
        for (File file : files) {
            if (file.getName().matches(
                    "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}\\.jpg")
                    && file.lastModified() < threshold) file.delete();
        }
    }

    /**
     * captureFile checks this same authority, so URIs naming any other provider are rejected.
     */
    static String authority(Context context) {
        return context.getPackageName() + ".chat-photo-camera";
    }

    private static File directory(Context context) {
        return new File(context.getCacheDir(), "chat-photo-camera");
    }

    static File captureFile(Context context, Uri uri) {
        if (uri == null || !ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())
                || !authority(context).equals(uri.getAuthority())
                || uri.getQuery() != null || uri.getFragment() != null
                || uri.getPathSegments().size() != 1) {
            throw new IllegalArgumentException("Unknown capture URI");
        }
        String token = uri.getLastPathSegment();
        if (!token.matches(
                "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")
                || !("/" + token).equals(uri.getEncodedPath())) {
            throw new IllegalArgumentException("Invalid capture URI");
        }
        return new File(directory(context), token + ".jpg");
    }
}
