/*
 * Serves the files ChatPhotoCamera creates, so the camera app can write the photo and the app can
 * read it back. Every entry point resolves the URI through ChatPhotoCamera.captureFile, so only
 * UUID-named files in the capture directory are reachable. Any write through this provider has to
 * go through openFile, because insert, update and delete always throw.
 */
package com.galsarex.toolkit;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class ChatPhotoCameraProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        // There is nothing to set up; all state is in the capture files.
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        // Throws FileNotFoundException unless the file exists, so a URI works only after launch
        // creates its file and until it is deleted; malformed URIs throw IllegalArgumentException
        // from captureFile.
        File file = existing(uri);
        int flags;
        // "w" is handled like "wt", so a rewrite replaces the earlier bytes; modes such as "wa"
        // are refused.
        if ("r".equals(mode)) {
            flags = ParcelFileDescriptor.MODE_READ_ONLY;
        } else if ("w".equals(mode) || "wt".equals(mode)) {
            flags = ParcelFileDescriptor.MODE_WRITE_ONLY
                | ParcelFileDescriptor.MODE_TRUNCATE;
        } else if ("rw".equals(mode)) {
            flags = ParcelFileDescriptor.MODE_READ_WRITE;
        } else if ("rwt".equals(mode)) {
            flags = ParcelFileDescriptor.MODE_READ_WRITE
                | ParcelFileDescriptor.MODE_TRUNCATE;
        } else throw new FileNotFoundException("Unsupported capture mode");
        return ParcelFileDescriptor.open(file, flags);
    }

    @Override
    public String getType(Uri uri) {
        // Called only to validate the URI: a malformed one throws instead of getting a type.
        ChatPhotoCamera.captureFile(getContext(), uri);
        return "image/jpeg";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] args, String sortOrder) {
        File file;
        try {
            file = existing(uri);
        } catch (FileNotFoundException thrown) {
            // A URI with no file gives a null cursor instead of an exception.
            return null;
        }
        // Without a projection, returns display name and size; requested columns other than these
        // two stay null.
        String[] columns = projection != null ? projection
            : new String[]{OpenableColumns.DISPLAY_NAME,
                OpenableColumns.SIZE};
        MatrixCursor rows = new MatrixCursor(columns, 1);
        Object[] values = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) {
                // A fixed display name, so the UUID token isn't exposed as the file name.
                values[i] = "capture.jpg";
            } else if (OpenableColumns.SIZE.equals(columns[i])) {
                values[i] = file.length();
            }
        }
        rows.addRow(values);
        return rows;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }

    private File existing(Uri uri) throws FileNotFoundException {
        File file = ChatPhotoCamera.captureFile(getContext(), uri);
        if (!file.isFile()) throw new FileNotFoundException("Capture unavailable");
        return file;
    }
}
