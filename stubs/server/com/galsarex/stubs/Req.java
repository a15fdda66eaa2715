/*
 * One request to the stand-in server and its answer: method, host, path, query, body (raw and as
 * JSON), request headers, cookies and the Bearer token, then a status with a JSON or byte body and
 * extra response headers such as Set-Cookie.
 */
package com.galsarex.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public final class Req {
    public final String method;
    /** The Host header without a port, lower case. */
    public final String host;
    public final String path;
    public final Map<String, String> query = new HashMap<>();
    public final byte[] body;
    private final HttpExchange x;
    private JSONObject json;
    boolean replied;
    private int status;
    private String type;
    private byte[] data;

    Req(HttpExchange x) throws Exception {
        this.x = x;
        method = x.getRequestMethod();
        String h = x.getRequestHeaders().getFirst("Host");
        host = h == null ? "" : h.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
        path = x.getRequestURI().getRawPath();
        String q = x.getRequestURI().getRawQuery();
        if (q != null) for (String pair : q.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            query.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        body = x.getRequestBody().readAllBytes();
    }

    /** The body as a JSON object; an empty body reads as {}. */
    public JSONObject json() throws Exception {
        if (json == null) json = body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8));
        return json;
    }

    /** The body's "action" string, or "" when the body is not a JSON object with one. */
    String action() {
        try { return json().optString("action"); } catch (Exception e) { return ""; }
    }

    public String header(String name) { return x.getRequestHeaders().getFirst(name); }

    public String cookie(String name) {
        String all = header("Cookie");
        if (all != null) for (String part : all.split(";")) {
            part = part.trim();
            if (part.startsWith(name + "=")) return part.substring(name.length() + 1);
        }
        return null;
    }

    /** The token of an "Authorization: Bearer <token>" header, or null. */
    public String bearer() {
        String a = header("Authorization");
        return a != null && a.startsWith("Bearer ") ? a.substring(7) : null;
    }

    /** Adds a response header; call before reply. */
    public void addHeader(String name, String value) { x.getResponseHeaders().add(name, value); }

    /** Answers with a JSON body, or with no body when body is null. */
    public void reply(int status, JSONObject body) throws Exception {
        reply(status, "application/json; charset=utf-8", body == null ? null : body.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Keeps the answer; Stubs sends it once the handler has left the site's lock. */
    public void reply(int status, String type, byte[] data) throws Exception {
        replied = true;
        this.status = status;
        this.type = type;
        this.data = data;
    }

    /** Writes the kept answer to the client, which may read it slowly or not at all. */
    void send() throws Exception {
        if (data == null) { x.sendResponseHeaders(status, -1); return; }
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = x.getResponseBody()) { out.write(data); }
    }

    /** Answers {"error": text}, the form the app shows to the user. */
    public void error(int status, String text) throws Exception { reply(status, new JSONObject().put("error", text)); }
}
