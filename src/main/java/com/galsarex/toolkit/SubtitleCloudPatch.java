/*
 * Connects the subtitle page shown in a WebView to a SubtitleCloudBridge over a WebMessage
 * channel. bind acts only when the WebView shows the exact entry URL: it closes any earlier
 * connection for that view, keeps one port and posts the other to the page. Page messages go to
 * bridge.accept, and bridge results are posted back as strings. SESSIONS, keyed by WebView
 * identity, holds the current connection; both directions check it and the URL, so traffic after
 * close or navigation is dropped.
 */
package com.galsarex.toolkit;

import android.net.Uri;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebView;

import java.util.IdentityHashMap;
import java.util.Map;

final class SubtitleCloudPatch {
    private static final String ORIGIN = "https://toolkit-assets.bowen.invalid";
    private static final String ENTRY = ORIGIN + "/video-subtitles.html";
    /**
     * Keyed by reference, so each WebView instance has at most one live connection.
     */
    private static final Map<WebView, Connection> SESSIONS = new IdentityHashMap<>();

    private SubtitleCloudPatch() {
    }

    static void bind(MainActivity activity, WebView web) {
        if (activity == null || web == null || !ENTRY.equals(web.getUrl())
                || activity.isDestroyed()) {
            return;
        }
        // Rebinding the same view first releases the earlier bridge and port.
        close(web);
        WebMessagePort[] ports = web.createWebMessageChannel();
        WebMessagePort page = ports[0];
        SubtitleCloudBridge bridge = new SubtitleCloudBridge(activity, value -> {
            // Replies go out only while the page is still on ENTRY and this WebView still has a
            // connection; a port closed in the meantime throws IllegalStateException, which is
            // ignored.
            if (ENTRY.equals(web.getUrl()) && SESSIONS.containsKey(web)) {
                try {
                    page.postMessage(new WebMessage(value.toString()));
                } catch (IllegalStateException ignored) {
                }
            }
        });
        Connection connection = new Connection(bridge, page);
        SESSIONS.put(web, connection);
        page.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
            @Override
            public void onMessage(WebMessagePort port, WebMessage message) {
                // Compares this exact connection, so messages arriving on an older port after a
                // rebind are ignored.
                if (SESSIONS.get(web) == connection && ENTRY.equals(web.getUrl())) {
                    bridge.accept(message.getData());
                }
            }
        });
        // The target origin limits delivery to a page at ORIGIN; if posting fails, the newly
        // stored connection is torn down again.
        try {
            // Hand the other end of the channel to the page.
            web.postWebMessage(new WebMessage("toolkit-subtitle-cloud-v1", new WebMessagePort[]{ports[1]}),
                    Uri.parse(ORIGIN));
        } catch (RuntimeException ignored) {
            close(web);
        }
    }

    static void close(WebView web) {
        // Removed before closing, so callbacks still in flight find no session and stop
        // forwarding.
        Connection connection = SESSIONS.remove(web);
        if (connection == null) {
            return;
        }
        connection.bridge.close();
        try {
            connection.port.close();
        } catch (IllegalStateException ignored) {
        }
    }

    private static final class Connection {
        final SubtitleCloudBridge bridge;
        final WebMessagePort port;

        Connection(SubtitleCloudBridge bridge, WebMessagePort port) {
            this.bridge = bridge;
            this.port = port;
        }
    }
}
