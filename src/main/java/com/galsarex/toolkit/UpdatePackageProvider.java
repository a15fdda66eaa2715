package com.galsarex.toolkit;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class UpdatePackageProvider extends ContentProvider {
    static final String AUTHORITY = "com.galsarex.toolkit.updates";
    static final String CACHE = "tongchat-updates";
    static final String TYPE = "application/vnd.android.package-archive";

    static Uri uri(File file) {
        if (!validName(file.getName())) {
            throw new IllegalArgumentException("unrecognized update");
        }
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(AUTHORITY)
                .appendPath("verified")
                .appendPath(file.getName())
                .build();
    }

    /**
     * The name must be "candidate-", then 36 lowercase hex digits or hyphens, the length of a UUID
     * string, then ".apk", so slashes and ".." can never appear.
     */
    static boolean validName(String name) {
        return name != null && name.matches("candidate-[0-9a-f-]{36}\\.apk");
    }

    private File fileFor(Uri uri) throws IOException {
        List<String> segments = uri.getPathSegments();
        // URIs with a query or fragment are refused, so each file has exactly one accepted URI.
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())
                || !AUTHORITY.equals(uri.getAuthority())
                || uri.getEncodedQuery() != null || uri.getEncodedFragment() != null
                || segments.size() != 2 || !"verified".equals(segments.get(0))
                || !validName(segments.get(1))) {
            throw new FileNotFoundException("Update unavailable");
        }
        // Canonical paths resolve symbolic links; the check below then requires the resolved file
        // to sit directly in root under the same name, so a link leading elsewhere, or a
        // directory, is refused.
        File root = new File(getContext().getCacheDir(), CACHE).getCanonicalFile();
        File file = new File(root, segments.get(1)).getCanonicalFile();
        if (!root.equals(file.getParentFile()) || !segments.get(1).equals(file.getName())
                || !file.isFile()) {
            throw new FileNotFoundException("Update unavailable");
        }
        return file;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        try {
            fileFor(uri);
            return TYPE;
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        // Only the exact mode "r" is served; any mode that could write is refused.
        if (!"r".equals(mode)) {
            throw new FileNotFoundException("Read only");
        }
        try {
            return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (IOException e) {
            // IOException from canonicalizing paths is reported as FileNotFoundException, the only
            // checked exception openFile may throw.
            throw new FileNotFoundException("Update unavailable");
        }
    }

    @Override
    public Cursor query(Uri uri, String[] requested, String selection,
                        String[] arguments, String order) {
        try {
            File file = fileFor(uri);
            // A null projection defaults to display name and size.
            String[] projection = requested != null ? requested
                    : new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
            ArrayList<String> columns = new ArrayList<>();
            ArrayList<Object> values = new ArrayList<>();
            // Unknown columns are skipped, so the cursor may have no columns yet still one row.
            // The display name is a fixed string, not the stored candidate name.
            for (String column : projection) {
                if (OpenableColumns.DISPLAY_NAME.equals(column)) {
                    columns.add(column);
                    values.add("TongChat-update.apk");
                } else if (OpenableColumns.SIZE.equals(column)) {
                    columns.add(column);
                    values.add(file.length());
                }
            }
            MatrixCursor cursor = new MatrixCursor(columns.toArray(new String[0]), 1);
            cursor.addRow(values);
            return cursor;
        } catch (IOException e) {
            // An unresolvable URI yields null, not an exception.
            return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The provider is read-only; insert, update and delete always throw.
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] arguments) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] arguments) {
        throw new UnsupportedOperationException();
    }
}
