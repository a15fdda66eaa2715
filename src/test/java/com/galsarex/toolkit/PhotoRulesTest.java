/*
 * The rules the chat photo jobs rest on: an encrypted photo opens only for its scope, key and bytes,
 * and its ack token matches the hash the relay keeps; local photo and capture paths stay inside
 * their scope; photo sizes are bounded on import, on receipt and on the wire.
 */
package com.galsarex.toolkit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

@RunWith(ToolkitRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoRulesTest {
    /**
     * Five fixed lower-case UUID strings, always passed in this order to sendArgs and Scope; the
     * stored row below shows S as the sender id and R as the recipient id.
     */
    static final String T = "5b0c9a9e-3f4d-4c1a-9e2b-7d8f6a5c4b3a", A = "1c2d3e4f-5a6b-4c7d-8e9f-0a1b2c3d4e5f",
        S = "aa11bb22-cc33-4d44-8e55-ff6677889900", R = "0f1e2d3c-4b5a-4968-8776-655443322110", K = "9e8d7c6b-5a49-4837-9261-504f3e2d1c0b";

    @Test public void envelopeOpensOnlyForItsScopeKeyAndBytes() throws Exception {
        // A real 60 by 40 JPEG, so each round trip can be checked byte for byte.
        byte[] jpeg = PhotoJobsTest.jpeg(60, 40);
        // A fresh recipient key pair: the public half goes into the request as an encoded SPKI
        // string, and only the private half can open the photo.
        KeyPair key = ChatPhotoCipher.newRecipientKey();
        // sendArgs seals the photo and builds the relay request; its ack_sha256 field is checked
        // against the opened token below.
        JSONObject sent = ChatPhotoRelayWire.sendArgs(T, A, S, R, K, ChatPhotoRelayWire.encode(key.getPublic().getEncoded()), jpeg);
        // Copies the request and adds the fields a stored relay row also carries, so receive sees
        // the same shape as a row the relay hands back.
        JSONObject stored = new JSONObject(sent.toString()).put("recipient_id", R).put("sender_id", S).put("protocol", ChatPhotoCipher.FORMAT);
        ChatPhotoRelayWire.Received got = ChatPhotoRelayWire.receive(stored, T, A, R, K, key);
        assertArrayEquals(jpeg, got.jpeg);
        // The ack token is URL-safe Base64, so it is decoded, hashed with SHA-256 and re-encoded
        // with the same encode sendArgs uses; the result must equal the hash sent with the photo.
        assertEquals(sent.getString("ack_sha256"), ChatPhotoRelayWire.encode(MessageDigest.getInstance("SHA-256").digest(Base64.getUrlDecoder().decode(got.ackToken))));
        // The same row opened with a different, freshly made private key must fail.
        assertThrows(Exception.class, () -> ChatPhotoRelayWire.receive(stored, T, A, R, K, ChatPhotoCipher.newRecipientKey()));
        ChatPhotoCipher.Scope scope = new ChatPhotoCipher.Scope(T, A, S, R, K);
        byte[] sealed = ChatPhotoCipher.seal(scope, key.getPublic(), jpeg);
        assertArrayEquals(jpeg, ChatPhotoCipher.open(scope, key, sealed));
        // Swapping A and K gives the same five values in other places, and opening must still
        // fail, so each id is bound to its position in the scope.
        assertThrows(Exception.class, () -> ChatPhotoCipher.open(new ChatPhotoCipher.Scope(T, K, S, R, A), key, sealed));
        // Scope rejects an upper-case spelling of the same UUID; the cipher takes only the
        // lower-case form.
        assertThrows(Exception.class, () -> new ChatPhotoCipher.Scope(T.toUpperCase(), A, S, R, K));
        // Flips the lowest bit of the last sealed byte; the lambda below captures the array, so it
        // sees the change and open must fail.
        sealed[sealed.length - 1] ^= 1;
        assertThrows(Exception.class, () -> ChatPhotoCipher.open(scope, key, sealed));
    }

    @Test public void localAndCapturePathsStayInsideTheirScope() throws Exception {
        File root = Files.createTempDirectory("photos").toFile();
        File scoped = LocalPhotoScope.path(root, "alice", T);
        // The local path treats the id case-insensitively, unlike Scope: an upper-case T resolves
        // to the same file.
        assertEquals(scoped, LocalPhotoScope.path(root, "alice", T.toUpperCase()));
        // The scoped file lies exactly two levels under the canonical root.
        assertEquals(root.getCanonicalFile(), scoped.getParentFile().getParentFile());
        // The user name is case-sensitive, so "Alice" is refused even though "alice" is accepted.
        assertThrows(Exception.class, () -> LocalPhotoScope.path(root, "Alice", T));
        assertThrows(Exception.class, () -> LocalPhotoScope.path(root, "alice", "thread"));
        // Empty, dot, dot-dot and names with either slash are all refused, so a child name can
        // never point at the root, its parent or a nested path.
        for (String name : new String[] {"", ".", "..", "a/b", "a\\b"}) assertThrows(Exception.class, () -> LocalPhotoScope.child(root, name));
        // A link inside root pointing to another temp directory; child must refuse it, because the
        // name alone looks harmless.
        Files.createSymbolicLink(new File(root, "link").toPath(), Files.createTempDirectory("elsewhere"));
        assertThrows(Exception.class, () -> LocalPhotoScope.child(root, "link"));
        Context c = Robolectric.buildActivity(Activity.class).get();
        // Capture URIs use the content scheme with the app's camera authority and the bare id as
        // the only path segment.
        String capture = "content://" + ChatPhotoCamera.authority(c) + "/";
        assertEquals(T + ".jpg", ChatPhotoCamera.captureFile(c, Uri.parse(capture + T)).getName());
        // Refused, in turn: an upper-case id, an encoded ../ before the id, an extra path segment
        // and a foreign authority.
        for (String uri : new String[] {capture + T.toUpperCase(), capture + "..%2F" + T, capture + T + "/x", "content://elsewhere/" + T})
            assertThrows(Exception.class, () -> ChatPhotoCamera.captureFile(c, Uri.parse(uri)));
    }

    @Test public void photoSizesAreBounded() throws Exception {
        // The activity is set up here, unlike the bare one above, since storing and importing
        // report back through the callbacks.
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // One-slot array so the error callbacks can record the last message for the asserts.
        String[] error = new String[1];
        // 1 << 20 is 1,048,576 bytes, so this is one byte over the receive limit; the error is
        // checked right away, so it is reported before storeReceived returns.
        ChatPhotoLocal.storeReceived(a, "alice", T, A, new byte[(1 << 20) + 1], () -> true, (id, e) -> error[0] = e);
        assertEquals("聊天照片编号或大小不受支持。", error[0]);
        // This image is within the byte limit but is refused for its size in pixels, and that
        // error arrives later, so the test waits for it.
        ChatPhotoLocal.storeReceived(a, "alice", T, A, PhotoJobsTest.jpeg(1601, 8), () -> true, (id, e) -> error[0] = e);
        Drive.until(() -> "聊天照片尺寸不受支持。".equals(error[0]));
        // 15 * 1024 * 1024 + 1 is 15,728,641 bytes, one over the import limit; the message asks
        // for a photo of at most 15 MB.
        ChatPhotoLocal.importUri(a, "alice", T, PhotoJobsTest.picked(a, new byte[15 * 1024 * 1024 + 1]), () -> true, null, (id, e) -> error[0] = e);
        Drive.until(() -> "请选择不超过 15 MB 的照片。".equals(error[0]));
        String spki = ChatPhotoRelayWire.encode(ChatPhotoCipher.newRecipientKey().getPublic().getEncoded());
        // 786,400 bytes is the largest photo sendArgs accepts on the wire, well under the 1 MiB
        // bound of requireJpeg below.
        ChatPhotoRelayWire.sendArgs(T, A, S, R, K, spki, markers(786_400));
        assertThrows(Exception.class, () -> ChatPhotoRelayWire.sendArgs(T, A, S, R, K, spki, markers(786_401)));
        // Only the markers are set, so these two cases exercise the length bound rather than the
        // image content.
        ChatPhotoV2.requireJpeg(markers(1 << 20));
        assertThrows(Exception.class, () -> ChatPhotoV2.requireJpeg(markers((1 << 20) + 1)));
    }

    /** Bytes of the given length with a JPEG's start and end markers. */
    static byte[] markers(int length) {
        byte[] b = new byte[length];
        // Sets FF D8 at the start and FF D9 at the end; under length 4 the markers overlap, and
        // under length 2 the indexing throws.
        b[0] = b[length - 2] = (byte) 0xff; b[1] = (byte) 0xd8; b[length - 1] = (byte) 0xd9;
        return b;
    }
}
