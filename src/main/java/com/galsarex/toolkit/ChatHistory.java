/*
 * Keeps chat messages per owner and channel in a local SQLite table, storing each server timestamp
 * both as its original text and as epoch milliseconds for ordering. Incoming JSON rows go through
 * ingest, which validates them, drops duplicates by primary key and marks each row pending
 * (delivery 0) or settled (delivery 1). page and newest read rows back oldest-first using keyset
 * paging, while nextUpload and markSent drain pending rows oldest-first. migrate moves JSON kept
 * in SharedPreferences into the table once, and a shared 30-day window bounds pruning and upload
 * selection.
 */
package com.galsarex.toolkit;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ChatHistory extends SQLiteOpenHelper {
    /**
     * 30 days in milliseconds, 2,592,000,000, which is beyond int range, so the first factor is a
     * long literal.
     */
    static final long WINDOW = 30L * 24 * 60 * 60 * 1000;
    /**
     * row() reads columns by position, so id, body, mine and stamp must stay first and in this
     * order; page splits this string into its projection.
     */
    static final String SELECT = "id,body,mine,stamp,delivery";
    private static final String TABLE = "conversation_message";
    /**
     * Preferences holding JSON arrays written before the table existed; only migrate reads and
     * removes them.
     */
    private final SharedPreferences legacy;

    ChatHistory(Context context, SharedPreferences legacy) {
        // Only version 1 exists, so any version change reaches onUpgrade, which throws instead of
        // altering the table.
        super(context.getApplicationContext(), "bowen-chat.db", null, 1);
        this.legacy = legacy;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The (owner,channel,id) primary key is what lets ingest drop duplicates with
        // CONFLICT_IGNORE; delivery 0 means waiting for upload and 1 means settled.
        db.execSQL("CREATE TABLE conversation_message(" +
            "owner TEXT NOT NULL, channel TEXT NOT NULL, id TEXT NOT NULL, " +
            "body TEXT NOT NULL, mine INTEGER NOT NULL, stamp TEXT NOT NULL, " +
            "millis INTEGER NOT NULL, delivery INTEGER NOT NULL DEFAULT 1, " +
            "PRIMARY KEY(owner,channel,id))");
        // Matches page's sort of millis DESC, id DESC within one owner and channel.
        db.execSQL("CREATE INDEX message_order ON conversation_message" +
            "(owner,channel,millis DESC,id DESC)");
        // Serves nextUpload, which filters on owner and delivery=0 and sorts by millis, then id.
        db.execSQL("CREATE INDEX message_outbox ON conversation_message" +
            "(owner,delivery,millis,id)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        throw new IllegalStateException("Unsupported chat database update");
    }

    /**
     * Accepts the 8-4-4-4-12 hex form in either case and rejects null; ingest lowercases the id
     * before storing, so mixed-case copies of one id collide.
     */
    static boolean id(String id) {
        return id != null && id.matches(
            "[0-9a-fA-F]{8}(?:-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}");
    }

    /**
     * The old key joins three parts with colons: user "u1", key "chat" and run "r7" read
     * "u1:chat:r7". Rows are ingested without pruning and as non-local, so every old row is stored
     * as delivered and is never uploaded. The preference is removed only after ingest returns, so
     * malformed JSON leaves it in place for the next call.
     */
    void migrate(String userId, String key, String run, String channel) {
        if (userId.isEmpty() || run.isEmpty()) return;
        String oldKey = userId + ':' + key + ':' + run;
        if (!legacy.contains(oldKey)) return;
        try {
            ingest(userId, channel, new JSONArray(
                legacy.getString(oldKey, "[]")), false, false);
            legacy.edit().remove(oldKey).apply();
        } catch (JSONException ignored) {
        }
    }

    /**
     * Existing rows are never overwritten. With prune, rows older than the window are skipped.
     * With likelyLocal, new rows become pending unless the body is over 12000 code points; longer
     * bodies are stored as delivered and so are never picked by nextUpload.
     */
    void ingest(String user, String channel, JSONArray rows,
            boolean prune, boolean likelyLocal) {
        if (user.isEmpty() || channel.isEmpty() || rows == null
                || rows.length() == 0) return;
        SQLiteDatabase db = getWritableDatabase();
        long horizon = System.currentTimeMillis() - WINDOW;
        // One transaction commits the whole batch at once; an exception inside the loop skips
        // setTransactionSuccessful, so endTransaction rolls everything back.
        db.beginTransaction();
        try {
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.optJSONObject(i);
                if (row == null) continue;
                String id = row.optString("id");
                String body = row.optString("body");
                String stamp = row.optString("created_at");
                // An unparseable stamp gives 0, which the millis < 1 test below rejects.
                long millis = millis(stamp);
                if (!id(id) || body.isEmpty() || millis < 1
                        || prune && millis < horizon) continue;
                String fixedId = id.toLowerCase(Locale.ROOT);
                ContentValues values = new ContentValues();
                values.put("owner", user);
                values.put("channel", channel);
                values.put("id", fixedId);
                values.put("body", body);
                values.put("mine", row.optBoolean("mine") ? 1 : 0);
                values.put("stamp", stamp);
                values.put("millis", millis);
                // Counts code points rather than UTF-16 units, so an emoji stored as a surrogate
                // pair counts as one.
                boolean canSend = likelyLocal && body.codePointCount(0,
                    body.length()) <= 12000;
                values.put("delivery", canSend ? 0 : 1);
                // Returns -1 when the (owner,channel,id) row already exists.
                long inserted = db.insertWithOnConflict(TABLE, null,
                    values, SQLiteDatabase.CONFLICT_IGNORE);
                // A server copy of an already stored row marks a pending upload as delivered.
                if (inserted < 0 && !likelyLocal && prune) {
                    // Only rows still at 0 change, and only when the batch came from a pruned,
                    // non-local fetch.
                    ContentValues accepted = new ContentValues();
                    accepted.put("delivery", 1);
                    db.update(TABLE, accepted,
                        "owner=? AND channel=? AND id=? AND delivery=0",
                        new String[]{user, channel, fixedId});
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * With a cursor, returns up to limit rows strictly older than it: at cursor millis 1000 and id
     * "b", rows (999,"z") and (1000,"a") qualify and (1000,"b") does not. Without a cursor,
     * returns the latest limit rows. SQL yields newest-first and the list is reversed into
     * oldest-first.
     */
    JSONArray page(String user, String channel, JSONObject cursor, int limit) {
        ArrayList<JSONObject> reversed = new ArrayList<>();
        boolean before = cursor != null;
        // The same time fills both millis placeholders; an unparseable cursor stamp gives "0",
        // which no stored row falls below, so validCursor is the check that avoids this.
        String time = before ? Long.toString(millis(cursor.optString("created_at"))) : "";
        String[] where = before
            ? new String[]{user, channel, time, time, cursor.optString("id").toLowerCase(Locale.ROOT)}
            : new String[]{user, channel};
        String sql = "owner=? AND channel=?"
            + (before ? " AND (millis < ? OR (millis = ? AND id < ?))" : "");
        // The id tiebreak compares lowercase UUID text, the form ingest stores.
        try (Cursor rows = getReadableDatabase().query(TABLE, SELECT.split(","),
                sql, where, null, null, "millis DESC,id DESC",
                Integer.toString(limit))) {
            while (rows.moveToNext()) reversed.add(row(rows));
        }
        JSONArray out = new JSONArray();
        for (int i = reversed.size() - 1; i >= 0; i--) out.put(reversed.get(i));
        return out;
    }

    JSONObject newest(String user, String channel) {
        // Null when the channel has no rows, because optJSONObject(0) on an empty array returns
        // null.
        JSONArray one = page(user, channel, null, 1);
        return one.optJSONObject(0);
    }

    /**
     * Picks the single oldest pending row for the owner across all channels within the window;
     * pending rows older than the window stay at 0 and are never returned. The extra channel
     * column at index 5 lets the caller pass it to markSent.
     */
    JSONObject nextUpload(String user) {
        long horizon = System.currentTimeMillis() - WINDOW;
        try (Cursor rows = getReadableDatabase().query(TABLE,
                new String[]{"id", "body", "mine", "stamp", "delivery", "channel"},
                "owner=? AND delivery=0 AND millis>=?",
                new String[]{user, Long.toString(horizon)}, null, null,
                "millis ASC,id ASC", "1")) {
            if (!rows.moveToFirst()) return null;
            JSONObject value = row(rows);
            try {
                // If put fails, the row is returned without channel.
                value.put("channel", rows.getString(5));
            } catch (Exception ignored) {
            }
            return value;
        }
    }

    /**
     * Sets delivery to 1 whatever its current value; an unknown id updates nothing.
     */
    void markSent(String user, String channel, String id) {
        ContentValues values = new ContentValues();
        values.put("delivery", 1);
        getWritableDatabase().update(TABLE, values,
            "owner=? AND channel=? AND id=?",
            new String[]{user, channel, id});
    }

    /**
     * The stamp column is returned under "created_at", the key ingest reads, so rows from page can
     * be fed back into ingest unchanged.
     */
    private static JSONObject row(Cursor rows) {
        JSONObject out = new JSONObject();
        try {
            out.put("id", rows.getString(0)).put("body", rows.getString(1))
                .put("mine", rows.getInt(2) != 0)
                .put("created_at", rows.getString(3));
        } catch (JSONException ignored) {
        }
        return out;
    }

    /**
     * Scans from the end and returns the last element with a valid id and a parseable timestamp,
     * or null if there is none or rows is null.
     */
    static JSONObject oldestServer(JSONArray rows) {
        if (rows == null) return null;
        for (int i = rows.length() - 1; i >= 0; i--) {
            JSONObject row = rows.optJSONObject(i);
            if (row != null && id(row.optString("id"))
                    && millis(row.optString("created_at")) > 0) return row;
        }
        return null;
    }

    /**
     * A null message or an unparseable stamp (millis 0) is outside the window.
     */
    static boolean inWindow(JSONObject message) {
        return message != null && millis(message.optString("created_at"))
            >= System.currentTimeMillis() - WINDOW;
    }

    /**
     * Same checks oldestServer applies per row; page needs both fields for its keyset condition.
     */
    static boolean validCursor(JSONObject message) {
        return message != null && id(message.optString("id"))
            && millis(message.optString("created_at")) > 0;
    }

    /**
     * Returns 0 for null, anything longer than 45 characters, or text that isn't date, T, time, an
     * optional 1–9 digit fraction and then Z or a ±hh:mm / ±hhmm offset.
     */
    static long millis(String value) {
        if (value == null || value.length() > 45
                || !value.matches(
                    "\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}"
                        + "(?:\\.\\d{1,9})?(?:Z|[+-]\\d{2}:?\\d{2})")) {
            return 0;
        }
        try {
            int dot = value.indexOf('.');
            if (dot >= 0) {
                // Pad or cut the fraction to exactly three digits.
                int end = dot + 1;
                // ".5" becomes ".500" and ".123456" becomes ".123", because the SSS pattern
                // expects exactly three digits.
                while (end < value.length()
                        && Character.isDigit(value.charAt(end))) end++;
                String milliseconds = (value.substring(dot + 1, end)
                    + "000").substring(0, 3);
                value = value.substring(0, dot + 1) + milliseconds
                    + value.substring(end);
            }
            // The XXX pattern needs a colon in numeric offsets, so "+0530" is rewritten as
            // "+05:30"; a trailing Z is already accepted by XXX.
            if (value.matches(".*[+-]\\d{4}")) {
                value = value.substring(0, value.length() - 2) + ":"
                    + value.substring(value.length() - 2);
            }
            // A new formatter is made on each call because SimpleDateFormat instances are not
            // thread-safe.
            SimpleDateFormat parser = new SimpleDateFormat(dot >= 0
                ? "yyyy-MM-dd'T'HH:mm:ss.SSSXXX"
                : "yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
            // Strict parsing rejects out-of-range fields such as month 13 instead of rolling them
            // over.
            parser.setLenient(false);
            Date parsed = parser.parse(value);
            return parsed == null ? 0 : parsed.getTime();
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Formats in UTC with three fraction digits and a Z suffix, a form that millis parses back to
     * the same value.
     */
    static String stamp(long millis) {
        SimpleDateFormat formatter = new SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.format(new Date(millis));
    }
}
