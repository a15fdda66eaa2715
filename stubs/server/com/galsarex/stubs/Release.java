/*
 * Stand-in for the update server at https://release-a.example (the first of the app's release
 * origins): /android-release/toolkit.json describes the newest release and
 * /android-release/BowenToolkit-<name>.apk serves its package. Until a newer build is published
 * with its package's own version code and name, the newest release is the installed build
 * (1, "1.0") and nothing newer is offered. The manifest states the package's own SHA-256 and size
 * unless a test sets sha256.
 */
package com.galsarex.stubs;

import java.security.MessageDigest;
import java.util.HexFormat;

import org.json.JSONObject;

public final class Release {
    /** The newer build's package, or null while none is out; code and name are the version it carries. */
    public static byte[] apk;
    public static long code;
    public static String name;
    /** The digest the manifest states instead of the package's own, or null. */
    public static String sha256;

    /** Puts out a newer build: its package with the version code and name of its manifest. */
    public static void publish(byte[] apk, long code, String name) {
        synchronized (Site.class) { Release.apk = apk; Release.code = code; Release.name = name; }
    }

    private static String path() { return "/android-release/BowenToolkit-" + name + ".apk"; }

    static void install() {
        Stubs.route("GET", "release-a.example", "/android-release/toolkit.json", r -> {
            if (apk == null) { r.reply(200, new JSONObject().put("versionCode", 1).put("versionName", "1.0")); return; }
            String sha = sha256 != null ? sha256 : HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(apk));
            r.reply(200, new JSONObject().put("versionCode", code).put("versionName", name)
                .put("url", "https://release-a.example" + path()).put("sha256", sha).put("sizeBytes", apk.length));
        });
        Stubs.route("GET", "release-a.example", "/android-release/*", r -> {
            if (apk != null && r.path.equals(path())) r.reply(200, "application/vnd.android.package-archive", apk);
        });
        Site.resets.add(() -> { apk = null; sha256 = null; });
    }
}
