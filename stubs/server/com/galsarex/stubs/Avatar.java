/*
 * Stand-in for profile pictures on app.example (/api/user-avatar): POST {image: Base64 picture}
 * stores the signed-in account's picture as a JPEG within what the app's loader takes (at most
 * 512 px a side and 75,000 bytes); GET ?user=<handle> serves it, 404 when the account has none.
 */
package com.galsarex.stubs;

import java.awt.image.BufferedImage;

import org.json.JSONObject;

final class Avatar {
    static void install() {
        Stubs.route("POST", "app.example", "/api/user-avatar", Avatar::upload);
        Stubs.route("GET", "app.example", "/api/user-avatar", r -> {
            Site.Account a = Site.accounts.get(r.query.getOrDefault("user", ""));
            if (a == null || a.avatar == null) r.reply(404, null);
            else r.reply(200, "image/jpeg", a.avatar);
        });
    }

    private static void upload(Req r) throws Exception {
        Site.Account a = Site.user(r);
        if (a == null) { r.error(401, "请重新登录。"); return; }
        BufferedImage image = FriendMedia.image(r.json().optString("image"));
        if (image == null || image.getWidth() < 8 || image.getHeight() < 8) { r.error(400, "图片无法读取。"); return; }
        byte[] out = null;
        for (int side = 512; out == null || out.length > 75_000; side /= 2) out = FriendMedia.jpeg(image, side);
        a.avatar = out;
        r.reply(200, new JSONObject().put("ok", true));
    }
}
