/*
 * Stand-in for the update server at https://release-a.example (the first of the app's release
 * origins): /android-release/toolkit.json describes the newest release and
 * /android-release/BowenToolkit-1.0.1.apk serves its package. Until a test puts the package of the
 * newer build (CODE, NAME) in apk, the newest release is the installed build (1, "1.0") and nothing
 * newer is offered. The manifest states the package's own SHA-256 and size unless a test sets sha256.
 */
package com.galsarex.stubs;

import java.security.MessageDigest;
import java.util.HexFormat;

import org.json.JSONObject;

public final class Release {
    public static final long CODE = 2;
    public static final String NAME = "1.0.1";
    private static final String PATH = "/android-release/BowenToolkit-" + NAME + ".apk";
    /** The newer build's package, or null while none is out. */
    public static byte[] apk;
    /** The digest the manifest states instead of the package's own, or null. */
    public static String sha256;

    static void install() {
        Stubs.route("GET", "release-a.example", "/android-release/toolkit.json", r -> {
            if (apk == null) { r.reply(200, new JSONObject().put("versionCode", 1).put("versionName", "1.0")); return; }
            String sha = sha256 != null ? sha256 : HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(apk));
            r.reply(200, new JSONObject().put("versionCode", CODE).put("versionName", NAME)
                .put("url", "https://release-a.example" + PATH).put("sha256", sha).put("sizeBytes", apk.length));
        });
        Stubs.route("GET", "release-a.example", PATH, r -> {
            if (apk == null) r.reply(404, null);
            else r.reply(200, "application/vnd.android.package-archive", apk);
        });
        Site.resets.add(() -> { apk = null; sha256 = null; });
    }
}
