package app.architect.android;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the projected state the home-screen widgets draw from, so a widget
 * renders offline and after a reboot without the app ever launching.
 *
 * Android stores the already-projected view documents the widget asks for
 * and draws them straight. The only widget-local logic is the transient
 * "done" mark: ticking a row dims it here before that state has been pushed
 * back.
 */
final class WidgetStore {

    /**
     * All widget state lives in this one preferences file: per-widget keys "k:", "cfg:" and "c:",
     * per-kind "d:" keys, and the "noteEdits", "done" and "undone" JSON blobs. Renaming it orphans
     * everything already stored.
     */
    private static final String PREFS = "architect_widgets";

    // How long a done mark counts: 6 hours.
    private static final long DONE_KEEP_MS = 6L * 60 * 60 * 1000;

    private WidgetStore() {}

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Today's calendar day key in the device's time zone. */
    static String today() {
        // A fresh formatter each call, because SimpleDateFormat instances are not thread-safe. The
        // format uses the default time zone, and Locale.US keeps the digits ASCII, so day keys
        // sort as strings in date order.
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        return day.format(new Date());
    }

    // --- widget assignment ---------------------------------------------

    static void setKind(Context context, int widgetId, String kind) {
        prefs(context).edit().putString("k:" + widgetId, kind).apply();
    }

    static String kind(Context context, int widgetId) {
        // An empty string means the widget has no kind assigned.
        return prefs(context).getString("k:" + widgetId, "");
    }

    /** Per-widget configuration string. */
    static void setConfig(Context context, int widgetId, String config) {
        prefs(context)
                .edit()
                .putString("cfg:" + widgetId, config == null ? "" : config)
                .apply();
    }

    static String config(Context context, int widgetId) {
        return prefs(context).getString("cfg:" + widgetId, "");
    }

    /** Stash a specific widget's projected document. */
    static void setContent(Context context, int widgetId, String content) {
        prefs(context)
                .edit()
                .putString("c:" + widgetId, content == null ? "" : content)
                .apply();
    }

    /**
     * Stash the document widgets of this kind fall back to when they have no
     * content of their own.
     */
    static void setDefault(Context context, String kind, String content) {
        prefs(context)
                .edit()
                .putString("d:" + kind, content == null ? "" : content)
                .apply();
    }

    /**
     * The document a widget should show, or null if none has been synced yet.
     * Uses this widget id's own cached projection if there is one; otherwise
     * the default for the widget's kind. Any held note edit is laid over it.
     */
    static JSONObject content(Context context, int widgetId) {
        // The widget's own projection wins. An empty or missing one falls through to its kind's
        // default.
        String json = prefs(context).getString("c:" + widgetId, "");
        if (json.isEmpty()) {
            json = prefs(context).getString("d:" + kind(context, widgetId), "");
        }
        if (json.isEmpty()) return null;
        try {
            // Unparseable stored JSON is treated the same as nothing synced.
            JSONObject doc = new JSONObject(json);
            // The overlay goes onto a freshly parsed copy, so the stored string is never altered.
            withNoteEdit(context, doc);
            return doc;
        } catch (JSONException e) {
            return null;
        }
    }

    /** Notes edited from a widget, keyed by note id. */
    private static JSONObject noteEdits(Context context) {
        try {
            // A corrupt blob reads as empty, and the next write replaces it.
            return new JSONObject(prefs(context).getString("noteEdits", "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /**
     * Hold an edited note until it is delivered. Keeps the oldest unsent base,
     * so the edit still diffs against what the note was when editing began.
     * Returns the edit's timestamp, or 0 on failure.
     */
    static synchronized long putNoteEdit(
            Context context, String id, String title, String body, String base) {
        JSONObject edits = noteEdits(context);
        try {
            JSONObject prev = edits.optJSONObject(id);
            JSONObject edit = new JSONObject();
            edit.put("id", id);
            edit.put("title", title);
            edit.put("body", body);
            // Example: edit 1 stores base B0 and stays unsent. Edit 2 arrives with B1 but keeps
            // B0. Once edit 1 is marked sent, the next edit takes its own base.
            edit.put(
                    "base",
                    prev != null && !prev.optBoolean("sent", false)
                            ? prev.optString("base", base)
                            : base);
            // This timestamp acts as the edit's version. Callers pass it back to markNoteEditSent
            // and dropNoteEdit so they only act on that edit.
            edit.put("at", System.currentTimeMillis());
            edit.put("sent", false);
            edits.put(id, edit);
        } catch (JSONException ignored) {
            return 0;
        }
        // apply() writes to disk later, but the in-memory prefs update at once, so the next read
        // in this process sees the edit.
        prefs(context).edit().putString("noteEdits", edits.toString()).apply();
        return edits.optJSONObject(id).optLong("at");
    }

    /** Mark an edit as delivered, unless a newer edit has replaced it. */
    static synchronized void markNoteEditSent(Context context, String id, long at) {
        JSONObject edits = noteEdits(context);
        JSONObject edit = edits.optJSONObject(id);
        // Requires an exact match, so a newer edit saved since the send stays unsent.
        if (edit == null || edit.optLong("at") != at) return;
        try {
            edit.put("sent", true);
        } catch (JSONException ignored) {
            return;
        }
        prefs(context).edit().putString("noteEdits", edits.toString()).apply();
    }

    /** The held edit for a note, or null. */
    static synchronized JSONObject noteEdit(Context context, String id) {
        return noteEdits(context).optJSONObject(id);
    }

    /** Every held edit, sent or not. */
    static synchronized JSONArray pendingNoteEdits(Context context) {
        JSONObject edits = noteEdits(context);
        JSONArray out = new JSONArray();
        JSONArray names = edits.names();
        // names() is null for an empty object.
        if (names == null) return out;
        for (int i = 0; i < names.length(); i++) {
            out.put(edits.optJSONObject(names.optString(i)));
        }
        return out;
    }

    /** Discard an edit, unless a newer edit has replaced it. */
    static synchronized void dropNoteEdit(Context context, String id, long at) {
        JSONObject edits = noteEdits(context);
        JSONObject edit = edits.optJSONObject(id);
        // Removes only when the stored edit is not newer than the one delivered.
        if (edit == null || edit.optLong("at") > at) return;
        edits.remove(id);
        prefs(context).edit().putString("noteEdits", edits.toString()).apply();
    }

    /**
     * Show a held edit over whatever the web last sent, so the cached
     * document never hides what was typed.
     */
    private static void withNoteEdit(Context context, JSONObject doc)
            throws JSONException {
        JSONObject note = doc.optJSONObject("note");
        if (note == null) return;
        // A note without an id looks up "" and normally finds no edit.
        JSONObject edit = noteEdits(context).optJSONObject(note.optString("id"));
        if (edit == null) return;
        String title = edit.optString("title", "");
        String body = edit.optString("body", "");
        note.put("title", title);
        note.put("body", body);
        // A blank or whitespace-only title shows as "Note".
        String heading = title.trim().isEmpty() ? "Note" : title.trim();
        doc.put("title", heading);
        // One rows array is built once and the same instance is put into every day.
        JSONArray rows = noteLines(body);
        JSONObject days = doc.optJSONObject("days");
        JSONArray names = days == null ? null : days.names();
        if (names == null) return;
        for (int i = 0; i < names.length(); i++) {
            JSONObject one = days.optJSONObject(names.optString(i));
            if (one == null) continue;
            one.put("head", heading);
            one.put("headShort", heading);
            one.put("rows", rows);
        }
    }

    /**
     * The body as text-row items, one per line and at most 300, so a note
     * keeps its real line breaks.
     */
    static JSONArray noteLines(String text) {
        // The -1 limit keeps trailing empty strings, and stripping "\r" handles CRLF. Example:
        // "a\n\nb\n\n" gives ["a","","b","",""]. The trailing blanks are trimmed, leaving 3 rows.
        String[] lines = text.replace("\r", "").split("\n", -1);
        int keep = lines.length;
        // Trailing blank lines are dropped.
        while (keep > 0 && lines[keep - 1].trim().isEmpty()) keep--;
        JSONArray rows = new JSONArray();
        // No more than 300 rows are kept, however long the body.
        for (int i = 0; i < Math.min(keep, 300); i++) {
            JSONObject row = new JSONObject();
            try {
                row.put("t", "line");
                row.put("text", lines[i]);
            } catch (JSONException ignored) {
                continue;
            }
            rows.put(row);
        }
        return rows;
    }

    /**
     * One day out of a home document's days map: today's key, else the
     * nearest day before today. When there is no earlier day either, falls
     * back to the earliest day in the map.
     */
    static JSONObject day(JSONObject home) {
        if (home == null) return null;
        JSONObject days = home.optJSONObject("days");
        if (days == null) return null;
        String today = today();
        // An exact match for today skips the scan.
        if (days.has(today)) return days.optJSONObject(today);
        String best = null;
        String earliest = null;
        Iterator<String> keys = days.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (earliest == null || key.compareTo(earliest) < 0) earliest = key;
            // Tracks the latest key before today. Example: keys for days 3, 5 and 9 with today 7
            // pick day 5. If every key is after today, the earliest one is used.
            if (key.compareTo(today) < 0
                    && (best == null || key.compareTo(best) > 0)) best = key;
        }
        if (best == null) best = earliest;
        return best == null ? null : days.optJSONObject(best);
    }


    static void forget(Context context, int widgetId) {
        // Per-kind defaults stay, since other widgets of the same kind share them.
        prefs(context)
                .edit()
                .remove("k:" + widgetId)
                .remove("cfg:" + widgetId)
                .remove("c:" + widgetId)
                .apply();
    }

    // --- done marks ----------------------------------------------------

    private static JSONObject doneMap(Context context) {
        try {
            return new JSONObject(prefs(context).getString("done", "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    static synchronized void markDone(Context context, String kind, String id, boolean done) {
        JSONObject map = doneMap(context);
        try {
            // Key is "kind:id", value is the tick time in ms. Unticking just removes the key.
            if (done) map.put(kind + ":" + id, System.currentTimeMillis());
            else map.remove(kind + ":" + id);
        } catch (JSONException ignored) {
            return;
        }
        // One editor, so the done write and the undone clear land in a single apply.
        SharedPreferences.Editor editor = prefs(context).edit().putString("done", map.toString());
        if (done) {
            // Ticking a row clears any undone mark for it.
            JSONObject undone = undoneMap(context);
            if (undone.has(kind + ":" + id)) {
                undone.remove(kind + ":" + id);
                editor.putString("undone", undone.toString());
            }
        }
        editor.apply();
    }

    // Habit marks only count on the calendar day they were made; other kinds
    // skip this and expire purely on age.
    private static boolean sameDayIfHabit(String kind, long stamp) {
        if (!"habit".equals(kind)) return true;
        String day = new SimpleDateFormat(
                "yyyy-MM-dd", Locale.US).format(new Date(stamp));
        return day.equals(today());
    }

    // A done mark counts for DONE_KEEP_MS after it was made.
    static synchronized boolean isDone(Context context, String kind, String id) {
        // 0 means never marked.
        long at = doneMap(context).optLong(kind + ":" + id, 0);
        // Example: a habit ticked at 23:00 is no longer done at 01:00, although only 2 hours have
        // passed.
        return at > 0
                && System.currentTimeMillis() - at < DONE_KEEP_MS
                && sameDayIfHabit(kind, at);
    }

    // Undone marks: ticking a done row back open, so the row does not snap
    // back to done before the web's projection catches up.
    private static JSONObject undoneMap(Context context) {
        try {
            return new JSONObject(prefs(context).getString("undone", "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    static synchronized void markUndone(Context context, String kind, String id) {
        // Undoing also clears any done mark for the row.
        markDone(context, kind, id, false);
        JSONObject map = undoneMap(context);
        try {
            map.put(kind + ":" + id, System.currentTimeMillis());
        } catch (JSONException e) {
            return;
        }
        prefs(context).edit().putString("undone", map.toString()).apply();
    }

    // Short-lived: an undone mark counts for 30 minutes.
    static synchronized boolean isUndone(Context context, String kind, String id) {
        // The window here is 30 × 60 × 1000 = 1,800,000 ms.
        long at = undoneMap(context).optLong(kind + ":" + id, 0);
        return at > 0
                && System.currentTimeMillis() - at < 30L * 60 * 1000
                && sameDayIfHabit(kind, at);
    }

    // Whether a row should be drawn checked: done in the document and not
    // undone locally, or marked done locally.
    static boolean drawnDone(Context context, JSONObject row) {
        String kind = row.optString("kind", "task");
        String id = row.optString("id");
        // A local done mark checks the row whatever the document says. An undone mark only cancels
        // the document's own done flag.
        return (row.optBoolean("done", false) && !isUndone(context, kind, id))
                || isDone(context, kind, id);
    }

    /** Collect "kind:id" of every task row whose done flag equals the given one. */
    private static void collectTasks(String json, JSONArray ids, boolean done) {
        try {
            JSONObject days = new JSONObject(json).optJSONObject("days");
            if (days == null) return;
            JSONArray dayKeys = days.names();
            if (dayKeys == null) return;
            for (int d = 0; d < dayKeys.length(); d++) {
                JSONObject day = days.optJSONObject(dayKeys.optString(d));
                JSONArray rows = day == null ? null : day.optJSONArray("rows");
                if (rows == null) continue;
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.optJSONObject(i);
                    // Only rows with t == "task" count. The kind defaults to "task", matching the
                    // key drawnDone builds.
                    if (row == null
                            || !"task".equals(row.optString("t"))
                            || row.optBoolean("done") != done) continue;
                    ids.put(row.optString("kind", "task") + ":" + row.optString("id"));
                }
            }
        } catch (JSONException ignored) {
            // Malformed JSON leaves whatever was collected before the error.
            return;
        }
    }

    /**
     * Drop done marks the latest projection no longer shows open, and any
     * older than 30 minutes.
     */
    static synchronized void settleDone(Context context, JSONArray openIds) {
        // The map is rebuilt from scratch, so marks for rows the projection no longer lists are
        // dropped too.
        JSONObject done = doneMap(context);
        JSONObject kept = new JSONObject();
        long now = System.currentTimeMillis();
        Iterator<String> keys = done.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            long at = done.optLong(key, 0);
            boolean stillOpen = false;
            for (int i = 0; i < openIds.length(); i++) {
                if (key.equals(openIds.optString(i))) {
                    stillOpen = true;
                }
            }
            // Kept only while the web still shows the row open and the mark is under 30 minutes
            // old. isDone alone would honour it for up to DONE_KEEP_MS.
            if (stillOpen && now - at < 30L * 60 * 1000) {
                try {
                    kept.put(key, at);
                } catch (JSONException ignored) {
                }
            }
        }
        prefs(context).edit().putString("done", kept.toString()).apply();
    }

    /**
     * Drop undone marks the latest projection no longer shows done, and any
     * older than 30 minutes.
     */
    static synchronized void settleUndone(Context context, JSONArray doneIds) {
        JSONObject undone = undoneMap(context);
        JSONObject kept = new JSONObject();
        long now = System.currentTimeMillis();
        // Short-lived on purpose: if the web never echoes the un-tick, the
        // mark elapses rather than holding the row.
        long ttl = 30L * 60 * 1000;
        Iterator<String> keys = undone.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            long at = undone.optLong(key, 0);
            boolean stillDone = false;
            for (int i = 0; i < doneIds.length(); i++) {
                if (key.equals(doneIds.optString(i))) stillDone = true;
            }
            if (stillDone && now - at < ttl) {
                try {
                    kept.put(key, at);
                } catch (JSONException ignored) {
                }
            }
        }
        prefs(context).edit().putString("undone", kept.toString()).apply();
    }

    // --- displayable document ------------------------------------------

    /**
     * Stash every widget's projected document, then repaint. byId carries
     * each widget's own content; defaults carries the per-kind document that
     * widgets without their own content fall back to.
     */
    static void applyContent(Context context, JSONArray byId, JSONObject defaults) {
        JSONArray openIds = new JSONArray(); // rows the web shows open
        JSONArray doneIds = new JSONArray(); // rows the web shows done
        if (byId != null) {
            for (int i = 0; i < byId.length(); i++) {
                JSONObject entry = byId.optJSONObject(i);
                if (entry == null || !entry.has("id")) continue;
                String json = entry.optString("content", "");
                // A missing content field stores "", which sends the widget back to its kind's
                // default.
                setContent(context, entry.optInt("id"), json);
                // Both passes run on the same document: open rows feed the done settle, done rows
                // feed the undone settle.
                collectTasks(json, openIds, false);
                collectTasks(json, doneIds, true);
            }
        }
        // Only these kinds take a default. An empty entry, or no defaults at all, leaves the
        // previously stored default in place. Whichever default stays is scanned like byId, as
        // widgets without their own content show it.
        for (String kind :
                new String[] {
                    "calendar", "tasks", "actions", "schedule", "weekgrid", "note"
                }) {
            String json = defaults == null ? "" : defaults.optString(kind, "");
            if (!json.isEmpty()) setDefault(context, kind, json);
            String shown = prefs(context).getString("d:" + kind, "");
            collectTasks(shown, openIds, false);
            collectTasks(shown, doneIds, true);
        }
        // Marks the projection has caught up with are dropped.
        settleDone(context, openIds);
        settleUndone(context, doneIds);
        WidgetRender.renderAll(context);
    }
}
