/*
 * Checks the account and thread identifiers, then maps them to a two-level folder under a root
 * directory. Each folder name is the SHA-256 hex of a prefixed value, so the raw identifiers never
 * appear in a path. child rejects any name that could leave its parent or that resolves somewhere
 * other than where it was built.
 */
package com.galsarex.toolkit;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

final class LocalPhotoScope {

    private LocalPhotoScope() {
    }

    static boolean userKey(String value) {
        // Lowercase letters, digits and underscore only, 3 to 32 characters.
        return value != null && value.matches("[a-z0-9_]{3,32}");
    }

    static boolean threadKey(String value) {
        // UUID layout of 8-4-4-4-12 hex digits, in either case.
        return value != null && value.matches(
                "[0-9a-fA-F]{8}(?:-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}");
    }

    static boolean photoKey(String value) {
        // Exactly 32 lowercase hex digits.
        return value != null && value.matches("[0-9a-f]{32}");
    }

    static boolean valid(String user, String thread) {
        return userKey(user) && threadKey(thread);
    }

    static String hash(String value) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder output = new StringBuilder(64);
            for (byte item : bytes) {
                int unsigned = item & 0xff;
                // Each byte gives two lowercase hex digits, high nibble first, so the result is
                // always 64 characters; byte 0x0A gives "0a" and byte -1 (255) gives "ff".
                output.append("0123456789abcdef".charAt(unsigned >>> 4));
                output.append("0123456789abcdef".charAt(unsigned & 15));
            }
            return output.toString();
        } catch (NoSuchAlgorithmException error) {
            // Every Java platform must provide SHA-256, so this is not expected to be reached.
            throw new IllegalStateException(error);
        }
    }

    static File path(File root, String user, String thread) throws IOException {
        if (!valid(user, thread)) {
            throw new IOException("Invalid local photo scope");
        }
        // The different prefixes give the account and the thread separate name spaces. Lowercasing
        // the thread makes upper- and lower-case forms of the same UUID share one folder.
        return child(child(root, hash("account\n" + user)),
                hash("thread\n" + thread.toLowerCase(Locale.ROOT)));
    }

    static File child(File parent, String name) throws IOException {
        if (name == null || name.isEmpty() || name.equals(".") || name.equals("..")
                || name.indexOf('/') >= 0 || name.indexOf('\\') >= 0) {
            throw new IOException("Invalid local photo path");
        }
        File parentPath = parent.getCanonicalFile();
        File output = new File(parentPath, name);
        File normalized = output.getCanonicalFile();
        // The parent is already canonical, so the two differ only when the name itself resolves
        // elsewhere, for example an existing symbolic link.
        if (!output.equals(normalized)) {
            throw new IOException("Unexpected local photo path");
        }
        return normalized;
    }
}
