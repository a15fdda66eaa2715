/*
 * Stand-in for the friend circle's media on app.example (/api/friend-media): a post with one to
 * three Base64 JPEG photos (stored re-encoded, at most 1500 px a side, with a 400 px thumbnail),
 * the photos and thumbnails as JPEG bytes to whoever sees their post, one post by id, and a
 * person's posts newest first with the created_at/id cursor; one's own list includes the posts
 * that are not public, with their status. Posts go into Friends' store.
 */
package com.galsarex.stubs;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FriendMedia {
    /** Photo id -> {full JPEG, thumbnail JPEG}. */
    public static final Map<String, byte[][]> photos = new HashMap<>();

    static void install() {
        Stubs.action("POST", "app.example", "/api/friend-media", "post", FriendMedia::post);
        Stubs.route("GET", "app.example", "/api/friend-media", FriendMedia::get);
        Site.resets.add(photos::clear);
    }

    /** The picture in a Base64 text, or null when it is not one. */
    static BufferedImage image(String base64) {
        try { return ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(base64))); } catch (Exception e) { return null; }
    }

    /** The picture as a JPEG whose longer side is at most max pixels. */
    static byte[] jpeg(BufferedImage image, int max) throws Exception {
        double scale = Math.min(1, (double) max / Math.max(image.getWidth(), image.getHeight()));
        int w = Math.max(1, (int) Math.round(image.getWidth() * scale)), h = Math.max(1, (int) Math.round(image.getHeight() * scale));
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, 0, 0, w, h, null);
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(out, "jpg", bytes);
        return bytes.toByteArray();
    }

    private static void post(Req r) throws Exception {
        Site.Account a = Site.user(r);
        if (a == null) { r.error(401, "请重新登录。"); return; }
        JSONArray in = r.json().optJSONArray("photos");
        if (in == null || in.length() == 0 || in.length() > 3) { r.error(400, "请选择 1 至 3 张照片。"); return; }
        List<byte[][]> images = new ArrayList<>();
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < in.length(); i++) {
            BufferedImage image = image(in.optString(i));
            if (image == null) { r.error(400, "照片无法读取。"); return; }
            images.add(new byte[][] {jpeg(image, 1500), jpeg(image, 400)});
            ids.add(Site.uuid());
        }
        Friends.Post p = Friends.create(r, a, "", ids);
        if (p == null) return;
        for (int i = 0; i < ids.size(); i++) photos.put(ids.get(i), images.get(i));
        r.reply(200, Friends.json(p, a.handle));
    }

    private static void get(Req r) throws Exception {
        Site.Account a = Site.user(r);
        String photo = r.query.getOrDefault("photo", "").toLowerCase(Locale.ROOT);
        if (!photo.isEmpty()) {
            Friends.Post owner = null;
            for (Friends.Post p : Friends.posts) if (p.photos.contains(photo)) owner = p;
            if (a == null || owner == null || !Friends.sees(a.handle, owner)) r.reply(404, null);
            else r.reply(200, "image/jpeg", photos.get(photo)["1".equals(r.query.get("thumb")) ? 1 : 0]);
            return;
        }
        if (a == null) { r.error(401, "请重新登录。"); return; }
        if (r.query.containsKey("post")) {
            Friends.Post p = Friends.find(r.query.get("post"));
            if (p == null || !Friends.sees(a.handle, p)) r.error(404, Friends.GONE);
            else r.reply(200, new JSONObject().put("signed_in", true).put("item", Friends.json(p, a.handle)));
            return;
        }
        String who = r.query.getOrDefault("user", ""), limit = r.query.getOrDefault("limit", "12");
        int size = limit.matches("\\d{1,2}") ? Math.max(1, Integer.parseInt(limit)) : 12;
        r.reply(200, Friends.page(r, p -> p.author.equals(who) && p.parent.isEmpty() && Friends.sees(a.handle, p), size, a.handle));
    }
}
