/*
 * Describes one release package and downloads it into a local file. The constructor rejects any
 * release whose code, version, URL, digest or size breaks fixed rules, and newer compares release
 * codes. fetch streams the package into a target file with fetchChunk, trying a second time from
 * where the first stopped, then verify re-reads the file to check its length and SHA-256 digest.
 * Every loop step passes a byte count to the caller's Progress, and a false return aborts with
 * Cancelled. Any failure in fetch deletes the target, so no partial or unverified file is left
 * behind after it throws.
 */
package com.galsarex.toolkit;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.URI;
import java.security.MessageDigest;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

final class UpdateAsset {
    static final int MAX_METADATA = 16 * 1024;
    static final String[] ORIGINS = {"https://release-a.example", "https://release-b.example"};
    /**
     * Upper bound of 256 MiB (268435456 bytes) on the size the constructor accepts.
     */
    private static final long MAX_APK = 256L * 1024 * 1024;

    final long code;
    final String version;
    final String url;
    final String sha;
    final long size;

    UpdateAsset(long code, String version, String url, String sha, long size)
            throws IOException {
        // Every check must pass; for example a size of 0, or a digest written in uppercase hex, is
        // rejected, because only 64 lowercase hex characters match, the same form hex() produces.
        if (code <= 0 || !allowed(version, url)
                || !sha.matches("[0-9a-f]{64}") || size <= 0
                || size > MAX_APK) {
            throw new IOException("invalid release");
        }
        this.code = code;
        this.version = version;
        this.url = url;
        this.sha = sha;
        this.size = size;
    }

    /**
     * Accepts only a three-part numeric version with one to four digits per part, such as
     * "2.10.3", and only a URL exactly equal to one of ORIGINS plus the fixed release path built
     * from that version, so an extra query, a trailing slash or another host fails.
     */
    static boolean allowed(String version, String url) {
        if (version == null
                || !version.matches("[0-9]{1,4}\\.[0-9]{1,4}\\.[0-9]{1,4}")) {
            return false;
        }
        for (String origin : ORIGINS) {
            if ((origin + "/android-release/BowenToolkit-" + version + ".apk")
                    .equals(url)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Redirects are not followed, so a redirect reaches callers as a plain status code; the cast
     * throws ClassCastException for a URL that is not HTTPS.
     */
    static HttpsURLConnection connection(String url, String accept) throws IOException {
        URI uri = URI.create(url);
        HttpsURLConnection connection = (HttpsURLConnection) uri.toURL().openConnection();
        connection.setConnectTimeout(12_000);
        connection.setReadTimeout(18_000);
        connection.setUseCaches(false);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Accept", accept);
        connection.setRequestProperty("Cache-Control", "no-cache");
        connection.setRequestProperty("Accept-Encoding", "identity");
        return connection;
    }

    /**
     * Strictly greater, so a release with the same code does not count as newer.
     */
    boolean newer(long code) {
        return this.code > code;
    }

    void fetch(File target, Progress progress) throws Exception {
        try {
            // Removing an old file makes the first attempt start from zero bytes.
            if (target.exists() && !target.delete()) {
                throw new IOException("cache cleanup");
            }
            // At most two attempts, the second resuming from the bytes already written.
            for (int attempt = 0; ; ++attempt) {
                // On the second pass this is the number of bytes the first attempt wrote, which
                // becomes the start of the Range request.
                long existing = target.length();
                if (!progress.report(existing)) {
                    throw new Cancelled();
                }
                // When the first attempt already wrote all size bytes, the second pass stops here
                // without another request.
                if (existing == size) {
                    break;
                }
                try {
                    fetchChunk(target, existing, progress);
                } catch (Cancelled cancelled) {
                    throw cancelled;
                } catch (IOException e) {
                    // An I/O error on the first attempt is swallowed so the loop tries again; on
                    // the second attempt it propagates.
                    if (attempt == 1) {
                        throw e;
                    }
                }
                if (attempt == 1) {
                    break;
                }
            }
            if (target.length() != size) {
                throw new IOException("APK incomplete");
            }
            verify(target, progress);
        } catch (Throwable failure) {
            target.delete();
            throw failure;
        }
    }

    /**
     * Being an IOException subtype, it has to be caught before the general IOException handler in
     * fetch.
     */
    private static final class Cancelled extends InterruptedIOException {
        private static final long serialVersionUID = 1L;
    }

    private void fetchChunk(File target, long existing, Progress progress)
            throws Exception {
        HttpsURLConnection connection = connection(url,
                "application/vnd.android.package-archive, application/octet-stream");
        try {
            if (existing > 0) {
                connection.setRequestProperty("Range", "bytes=" + existing + "-");
            }
            int status = connection.getResponseCode();
            long offset = existing;
            // A 200 means the whole file is being sent, so offset resets to 0 and the file is
            // overwritten instead of appended to. A 206 counts only for a resume whose
            // Content-Range matches exactly, e.g. existing 1000 and size 5000 require "bytes
            // 1000-4999/5000".
            if (status == HttpsURLConnection.HTTP_OK) {
                offset = 0;
            } else if (status == HttpsURLConnection.HTTP_PARTIAL && existing > 0) {
                String expected = "bytes " + existing + "-" + (size - 1) + "/" + size;
                if (!expected.equals(connection.getHeaderField("Content-Range"))) {
                    throw new IOException("unexpected range");
                }
            } else {
                throw new IOException("APK status");
            }
            String contentEncoding = connection.getContentEncoding();
            if (contentEncoding != null && !"identity".equalsIgnoreCase(contentEncoding)) {
                throw new IOException("APK encoding");
            }
            long expectedBytes = connection.getContentLengthLong();
            // An unknown length (-1) passes; otherwise it must equal the remaining bytes, 4000 in
            // the example above.
            if (expectedBytes >= 0 && expectedBytes != size - offset) {
                throw new IOException("APK length");
            }
            try (InputStream input = connection.getInputStream();
                    FileOutputStream output = new FileOutputStream(target, offset > 0)) {
                byte[] buffer = new byte[65536];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // The count is updated before writing, so an overflowing block or a cancel
                    // stops before those bytes reach the file.
                    offset += read;
                    if (offset > size) {
                        throw new IOException("APK too large");
                    }
                    if (!progress.report(offset)) {
                        throw new Cancelled();
                    }
                    output.write(buffer, 0, read);
                }
            }
            if (offset != size) {
                throw new IOException("APK truncated");
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Reads the file in 64 KiB blocks into a SHA-256 digest; the running count catches a file that
     * grows while it is read. Progress always reports size, so the caller sees a complete count
     * while hashing but can still cancel.
     */
    void verify(File target, Progress progress)
            throws Exception {
        if (target.length() != size) {
            throw new IOException("APK length");
        }
        long checked = 0;
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(target)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = input.read(buffer)) != -1) {
                checked += read;
                if (checked > size) {
                    throw new IOException("APK length");
                }
                if (!progress.report(size)) {
                    throw new Cancelled();
                }
                digest.update(buffer, 0, read);
            }
        }
        if (checked != size || !sha.equals(hex(digest.digest()))) {
            throw new IOException("APK SHA256");
        }
    }

    /**
     * Two lowercase hex digits per byte; masking with 0xff turns a negative byte such as -1 into
     * "ff" instead of a sign-extended value.
     */
    static String hex(byte[] bytes) {
        StringBuilder result = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            result.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        return result.toString();
    }

    /**
     * Receives the number of bytes so far; returning false cancels the download or check.
     */
    interface Progress {
        boolean report(long bytes);
    }
}
