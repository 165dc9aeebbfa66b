/*
 * Builds the RemoteViews for every home-screen widget kind from the per-widget JSON record held by
 * WidgetStore, then pushes them through AppWidgetManager. render is the single entry point: it
 * picks an action bar, a painted grid (schedule and weekgrid) or a ListView-backed list, and
 * renderAll runs it for each id of the known providers. Each builder resolves a Pal palette, tints
 * the background with ground, reads the launcher-reported size, and resets views to a known state
 * before filling them, because the host re-applies updates onto views it already holds. Tap
 * targets are PendingIntents whose request codes are offsets from widgetId * 1000; task rows can
 * also carry a check-off intent for WidgetTapActivity.
 */
package app.architect.android;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/** Turns a widget's stored record into RemoteViews: the size table, the row
 *  model, the tap map and the check-off taps.
 *
 *  Shared with {@link WidgetRowsService} (the ListView's rows). */
final class WidgetRender {
    /**
     * Static helpers only; the class is never instantiated.
     */
    private WidgetRender() {}

    // Row heights in dp for the inline task list.
    private static final int ROW_DP = 38, GROUP_DP = 28;

    /**
     * The action is fixed; rowTemplate makes each widget's template distinct through a per-widget
     * data URI, since filterEquals compares action and data.
     */
    static final String ACTION_TAP = "app.architect.android.WIDGET_TAP";

    /** Every per-widget provider, for full repaints. */
    private static final Class<?>[] PROVIDERS = {
            CalendarWidgetProvider.class, TaskWidgetProvider.class,
            ActionWidgetProvider.class,
            ScheduleWidgetProvider.class, WeekWidgetProvider.class,
            NoteWidgetProvider.class
    };

    /** Hex → color, falling back rather than throwing. */
    static int parse(String hex, int fallback) {
        // Any RuntimeException from parsing, including a malformed or missing value, yields the
        // fallback, so a bad color in the record can't stop a repaint.
        try { return Color.parseColor(hex); } catch (RuntimeException e) { return fallback; }
    }

    /** small −1sp, large +1.5sp, medium unchanged. */
    static float textDelta(JSONObject data) {
        // A null record and any unrecognised size both give a delta of 0.
        String size = data != null ? data.optString("textSize", "medium") : "medium";
        return "small".equals(size) ? -1f : "large".equals(size) ? 1.5f : 0f;
    }

    /** {minWidthDp, maxHeightDp} from the widget's real size, with a
     *  default for when the launcher reports none. */
    static int[] size(AppWidgetManager mgr, int widgetId) {
        // Pairs the smallest reported width with the largest reported height. A missing options
        // bundle or a zero value falls back per axis, so a launcher reporting width 0 and height
        // 200 gives {320, 200}.
        android.os.Bundle o = mgr.getAppWidgetOptions(widgetId);
        int w = o == null ? 0 : o.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0);
        int h = o == null ? 0 : o.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0);
        return new int[]{w > 0 ? w : 320, h > 0 ? h : 280};
    }

    /** Open Architect at a route. Per-widget request code so PendingIntents
     *  never overwrite each other. */
    static PendingIntent open(Context c, String url, int requestCode) {
        // Every tap opens MainActivity; only the action, the request code and the URL extra differ
        // between taps.
        Intent i = new Intent(c, MainActivity.class);
        // Unique action per request code — Intent.filterEquals ignores extras,
        // so no two taps may share one Intent identity.
        i.setAction("app.architect.android.WIDGET_OPEN." + requestCode);
        // A null or empty route becomes "today", so no tap opens the activity without a
        // destination.
        i.putExtra(ReminderStore.EXTRA_URL, url == null || url.isEmpty() ? "today" : url);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so a
        // repaint with a new route updates the tap instead of keeping the old one.
        return PendingIntent.getActivity(
                c, requestCode, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Row-tap template for a widget's ListView. Each row supplies its own
     *  fill-in, handled by {@link WidgetTapActivity}. */
    static PendingIntent rowTemplate(Context c, int widgetId) {
        // The ListView needs one template that each row's fill-in intent is merged into at tap
        // time.
        Intent i = new Intent(c, WidgetTapActivity.class);
        // One stable template per widget; the template must be mutable on
        // API 31+ so the rows' fill-ins can be merged into it.
        i.setAction(ACTION_TAP);
        // The widget id in the data URI keeps one widget's template from matching another's under
        // filterEquals.
        i.setData(android.net.Uri.parse("architect-widget://rows/" + widgetId));
        // The request code is the widget id offset by 900_000.
        return PendingIntent.getActivity(
                c, widgetId + 900_000, i,
                PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        ? PendingIntent.FLAG_MUTABLE : 0));
    }

    // ── Repaint triggers ──────────────────────────────────────────────────

    // every widget id of every provider in PROVIDERS
    static int[] allIds(Context c) {
        // Collects ids from every provider class, so a widget placed through any of them is
        // included; the result is empty when no widgets are placed.
        AppWidgetManager mgr = AppWidgetManager.getInstance(c);
        ArrayList<Integer> ids = new ArrayList<>();
        for (Class<?> p : PROVIDERS)
            for (int id : mgr.getAppWidgetIds(new ComponentName(c, p))) ids.add(id);
        // Unboxes into the int[] that AppWidgetManager APIs and callers expect.
        int[] out = new int[ids.size()];
        for (int i = 0; i < out.length; i++) out[i] = ids.get(i);
        return out;
    }

    /** Repaint every Architect widget. */
    static void renderAll(Context c) {
        // Each render reads that widget's stored kind and content on its own, so one widget's
        // record never affects another's views.
        AppWidgetManager mgr = AppWidgetManager.getInstance(c);
        for (int id : allIds(c)) {
            render(c, mgr, id);
        }
    }

    /** One widget → RemoteViews, chosen by its kind. */
    static void render(Context c, AppWidgetManager mgr, int widgetId) {
        // kind may be null and content may be null; the builders treat a null record as the "open
        // the app" state.
        String kind = WidgetStore.kind(c, widgetId);
        JSONObject data = WidgetStore.content(c, widgetId);
        RemoteViews views;
        // "actions" gets the tile bar, "schedule" and "weekgrid" the painted grid, and anything
        // else, including a null kind, the list layout.
        if ("actions".equals(kind)) views = actionBar(c, mgr, widgetId, data);
        else if ("schedule".equals(kind) || "weekgrid".equals(kind)) views = gridWidget(c, mgr, widgetId, kind, data);
        else views = listWidget(c, mgr, widgetId, kind, data);
        // Pushes the full view set. For list kinds the ListView's rows come from WidgetRowsService
        // and are refreshed separately by the data-changed call that follows.
        mgr.updateAppWidget(widgetId, views);
        // the rows changed too — tell the ListView its data is stale
        if (!"actions".equals(kind) && !"schedule".equals(kind) && !"weekgrid".equals(kind)) mgr.notifyAppWidgetViewDataChanged(widgetId, R.id.w_list);
    }

    /** Drawable for an action tile's icon name. */
    static int iconRes(String icon) {
        // A null name is mapped to "" because switching on a null String throws; unknown names get
        // the generic list icon.
        if (icon == null) icon = "";
        switch (icon) {
            case "calendar": return R.drawable.ic_w_calendar;
            case "task": return R.drawable.ic_w_task;
            case "tasks": return R.drawable.ic_w_tasks;
            case "today": return R.drawable.ic_w_today;
            case "plan": return R.drawable.ic_w_plan;
            case "inbox": return R.drawable.ic_w_inbox;
            case "view": return R.drawable.ic_w_view;
            case "note": return R.drawable.ic_w_note;
            case "notes": return R.drawable.ic_w_notes;
            case "notebook": return R.drawable.ic_w_notebook;
            case "habit": return R.drawable.ic_w_habit;
            case "event": return R.drawable.ic_w_event;
            case "goal": return R.drawable.ic_w_goal;
            case "pillars": return R.drawable.ic_w_pillars;
            case "sketch": return R.drawable.ic_w_sketch;
            case "vision": return R.drawable.ic_w_vision;
            case "tag": return R.drawable.ic_w_tag;
            case "find": return R.drawable.ic_w_find;
            case "week": return R.drawable.ic_w_week;
            default: return R.drawable.ic_w_list;
        }
    }

    /** Fill our PNG panel with the theme's background at the chosen opacity. */
    private static void ground(RemoteViews v, Pal pal, JSONObject data) {
        // Opacity is a 0–100 percentage mapped to image alpha 0–255: 92 gives 92 * 2.55 = 234.6,
        // rounded to 235. Values outside the range are clamped first, so 150 gives 255 and -5
        // gives 0.
        int opacity = data != null ? data.optInt("opacity", 92) : 92;
        // The panel image is tinted to the theme background by a color filter rather than swapped
        // per theme.
        v.setInt(R.id.w_bg, "setColorFilter", pal.bg);
        v.setInt(R.id.w_bg, "setImageAlpha", Math.round(Math.max(0, Math.min(100, opacity)) * 2.55f));
    }

    /**
     * String resource for a widget's title when no record exists yet; null or unknown kinds get
     * the tasks name.
     */
    static int nameOf(String kind) {
        if (kind == null) kind = "";
        switch (kind) {
            case "calendar": return R.string.widget_calendar_name;
            case "actions": return R.string.widget_actions_name;
            case "schedule": return R.string.widget_schedule_name;
            case "weekgrid": return R.string.widget_week_name;
            case "note": return R.string.widget_note_name;
            default: return R.string.widget_tasks_name;
        }
    }

    /** A list widget: header, optional week strip or month, and the
     *  ListView of rows. */
    private static RemoteViews listWidget(Context c, AppWidgetManager mgr, int widgetId,
                                          String kind, JSONObject data) {
        RemoteViews v = new RemoteViews(c.getPackageName(), R.layout.widget_list);
        Pal pal = Pal.of(c, data);
        ground(v, pal, data);
        int[] sz = size(mgr, widgetId);
        // Below 220 dp of width the widget is compact: a smaller title, the "headShort" heading
        // and no week strip or month.
        boolean compact = sz[0] < 220;
        float delta = textDelta(data);
        // Request-code base for this widget: offsets 1–6 are header and add taps, 100+ week-strip
        // cells and 200+ month cells.
        int base = widgetId * 1_000;

        // Header icons and text are tinted from the palette on every render, so a theme change
        // repaints without a layout swap.
        v.setInt(R.id.w_logo, "setColorFilter", pal.accent);
        v.setInt(R.id.w_add_bg, "setColorFilter", pal.accent);
        v.setInt(R.id.w_add_icon, "setColorFilter", pal.onAccent);
        v.setInt(R.id.w_chevron, "setColorFilter", pal.ink3);
        v.setTextColor(R.id.w_title, pal.ink);
        v.setTextViewTextSize(R.id.w_title, TypedValue.COMPLEX_UNIT_SP, (compact ? 15.0f : 16.5f) + delta);
        v.setTextColor(R.id.w_empty, pal.ink4);
        // The host re-applies an update onto the views it holds, so each state starts from the
        // layout's own: no lock panel, no whole-surface tap, the header on and no week strip.
        v.setViewVisibility(R.id.w_main, View.VISIBLE);
        v.setViewVisibility(R.id.w_locked, View.GONE);
        v.setOnClickPendingIntent(R.id.w_root, null);
        v.setViewVisibility(R.id.w_head, View.VISIBLE);
        v.removeAllViews(R.id.w_top);
        v.setViewVisibility(R.id.w_top, View.GONE);

        // No record yet: the title and the whole surface open "widget:<id>" with the same request
        // code, and "+" opens a composer chosen by kind ("new:task", "new:note", otherwise
        // "new:event").
        if (data == null) {
            v.setTextViewText(R.id.w_title, c.getString(nameOf(kind)));
            v.setOnClickPendingIntent(R.id.w_title_tap, open(c, "widget:" + widgetId, base + 1));
            v.setViewVisibility(R.id.w_chevron, View.GONE);
            v.setViewVisibility(R.id.w_list, View.GONE);
            v.setViewVisibility(R.id.w_empty, View.VISIBLE);
            v.setTextViewText(R.id.w_empty, c.getString(R.string.widget_open));
            v.setOnClickPendingIntent(R.id.w_root, open(c, "widget:" + widgetId, base + 1));
            v.setOnClickPendingIntent(R.id.w_add, open(c,
                    "tasks".equals(kind) ? "new:task" : "note".equals(kind) ? "new:note" : "new:event",
                    base + 2));
            return v;
        }
        // A locked record hides the main panel and shows the lock panel, whose tap opens the
        // record's titleUrl, or "settings?q=billing" when none is set.
        if (data.optBoolean("locked", false)) {
            v.setViewVisibility(R.id.w_main, View.GONE);
            v.setViewVisibility(R.id.w_locked, View.VISIBLE);
            v.setInt(R.id.w_lock_icon, "setColorFilter", pal.accent);
            v.setTextColor(R.id.w_lock_title, pal.ink);
            v.setInt(R.id.w_lock_btn_bg, "setColorFilter", pal.accent);
            v.setTextColor(R.id.w_lock_btn_text, pal.onAccent);
            v.setOnClickPendingIntent(R.id.w_locked,
                    open(c, data.optString("titleUrl", "settings?q=billing"), base + 3));
            return v;
        }

        // The heading comes from the current day's "head" or "headShort" and falls back to the
        // record's "title" when that is missing or empty.
        JSONObject day = WidgetStore.day(data);
        String title = day == null ? "" : day.optString(compact ? "headShort" : "head", "");
        if (title.isEmpty()) title = data.optString("title", "");
        v.setTextViewText(R.id.w_title, title);
        String titleUrl = data.optString("titleUrl", "today");
        // Any "widget:" route is rewritten to this widget's own id, whatever id it held, and only
        // such routes show the chevron.
        if (titleUrl.startsWith("widget:")) titleUrl = "widget:" + widgetId;
        v.setViewVisibility(R.id.w_chevron, titleUrl.startsWith("widget:") ? View.VISIBLE : View.GONE);
        v.setOnClickPendingIntent(R.id.w_title_tap, open(c, titleUrl, base + 4));
        v.setOnClickPendingIntent(R.id.w_logo, open(c, "widget:" + widgetId, base + 5));
        v.setOnClickPendingIntent(R.id.w_add, open(c, data.optString("addUrl", "new:task"), base + 6));
        // The header is shown unless the record sets "header" to false.
        v.setViewVisibility(R.id.w_head, data.optBoolean("header", true) ? View.VISIBLE : View.GONE);
        // For a note widget the "+" shows the edit icon; without a stored note it keeps the
        // record's addUrl tap.
        if ("note".equals(kind)) {
            v.setImageViewResource(R.id.w_add_icon, R.drawable.ic_w_edit);
            v.setContentDescription(R.id.w_add, c.getString(R.string.widget_edit));
            // a note's "+" EDITS the note: the dedicated edit screen opens
            // instead of the task composer
            if (data.optJSONObject("note") != null)
                v.setOnClickPendingIntent(R.id.w_add, NoteEditActivity.intent(c, widgetId));
        }

        // The week strip is preferred over the month. The strip needs at least 170 dp of height
        // and the month 250 dp, so at 200 dp with only a month present neither is shown.
        if (day != null && !compact) {
            JSONArray week = day.optJSONArray("strip");
            JSONArray month = day.optJSONArray("month");
            if (week != null && sz[1] >= 170) {
                v.setViewVisibility(R.id.w_top, View.VISIBLE);
                v.addView(R.id.w_top, weekRow(c, pal, week, 0, true, false, base + 100));
            } else if (month != null && sz[1] >= 250) {
                v.setViewVisibility(R.id.w_top, View.VISIBLE);
                // One row per seven entries, rounding up: 35 entries give five rows and 37 give
                // six, the last holding two cells. Only the first row shows weekday labels, and
                // since weekRow adds the cell's offset, month entry k gets request code base + 200
                // + k.
                for (int weekIndex = 0; weekIndex * 7 < month.length(); weekIndex++) {
                    v.addView(R.id.w_top, weekRow(c, pal, month, weekIndex * 7,
                            weekIndex == 0, true, base + 200 + weekIndex * 7));
                }
            }
        }

        // The service intent carries the widget id so WidgetRowsService can serve this widget's
        // rows.
        Intent svc = new Intent(c, WidgetRowsService.class);
        svc.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // Putting the intent's own URI in its data makes intents for different widget ids differ
        // under filterEquals, which ignores extras; without it, widgets could share one row
        // factory.
        svc.setData(android.net.Uri.parse(svc.toUri(Intent.URI_INTENT_SCHEME)));
        v.setRemoteAdapter(R.id.w_list, svc);
        // When the adapter has no rows the ListView shows w_empty, whose text is the no-note
        // message for a note widget without a note and the generic "nothing" message otherwise.
        v.setEmptyView(R.id.w_list, R.id.w_empty);
        boolean noNote = "note".equals(kind) && data.optJSONObject("note") == null;
        v.setTextViewText(R.id.w_empty,
                c.getString(noNote ? R.string.widget_no_note : R.string.widget_nothing));
        // Rows supply fill-ins that merge into this per-widget template, handled by
        // WidgetTapActivity.
        v.setPendingIntentTemplate(R.id.w_list, rowTemplate(c, widgetId));
        return v;
    }

    /**
     * A schedule or week-grid widget: a bitmap painted by GridPainter with one tap cell per grid
     * column, optional inline task rows, and a rows-only fallback when the grid would be too
     * small.
     */
    private static RemoteViews gridWidget(Context c, AppWidgetManager mgr, int widgetId,
                                          String kind, JSONObject data) {
        RemoteViews v = new RemoteViews(c.getPackageName(), R.layout.widget_grid);
        Pal pal = Pal.of(c, data);
        ground(v, pal, data);
        int[] sz = size(mgr, widgetId);
        int widthDp = sz[0];
        int heightDp = sz[1];
        boolean compact = widthDp < 220;
        // weekgrid is passed to the painter as multi and adds a tap gutter before the column
        // cells.
        boolean multi = "weekgrid".equals(kind);
        float delta = textDelta(data);
        int base = widgetId * 1_000;

        v.setInt(R.id.w_logo, "setColorFilter", pal.accent);
        v.setInt(R.id.w_add_bg, "setColorFilter", pal.accent);
        v.setInt(R.id.w_add_icon, "setColorFilter", pal.onAccent);
        v.setInt(R.id.w_chevron, "setColorFilter", pal.ink3);
        v.setTextColor(R.id.w_title, pal.ink);
        v.setTextViewTextSize(R.id.w_title, TypedValue.COMPLEX_UNIT_SP, (compact ? 15.0f : 16.5f) + delta);
        v.setTextColor(R.id.w_empty, pal.ink4);
        // The grid widget never shows the chevron, and its logo always opens "widget:<id>".
        v.setViewVisibility(R.id.w_chevron, View.GONE);
        v.setOnClickPendingIntent(R.id.w_logo, open(c, "widget:" + widgetId, base + 5));
        // As in listWidget: each state starts from the layout's own, with no grid and no rows.
        v.setViewVisibility(R.id.w_main, View.VISIBLE);
        v.setViewVisibility(R.id.w_locked, View.GONE);
        v.setOnClickPendingIntent(R.id.w_root, null);
        v.setViewVisibility(R.id.w_grida_box, View.GONE);
        v.setViewVisibility(R.id.w_gridb_box, View.GONE);
        v.setViewVisibility(R.id.w_tasks, View.GONE);

        // No record yet: as in listWidget, except that "+" always opens the event composer.
        if (data == null) {
            v.setTextViewText(R.id.w_title, c.getString(nameOf(kind)));
            v.setOnClickPendingIntent(R.id.w_title_tap, open(c, "widget:" + widgetId, base + 1));
            v.setViewVisibility(R.id.w_empty, View.VISIBLE);
            v.setTextViewText(R.id.w_empty, c.getString(R.string.widget_open));
            v.setOnClickPendingIntent(R.id.w_root, open(c, "widget:" + widgetId, base + 1));
            v.setOnClickPendingIntent(R.id.w_add, open(c, "new:event", base + 2));
            return v;
        }
        if (data.optBoolean("locked", false)) {
            v.setViewVisibility(R.id.w_main, View.GONE);
            v.setViewVisibility(R.id.w_locked, View.VISIBLE);
            v.setInt(R.id.w_lock_icon, "setColorFilter", pal.accent);
            v.setTextColor(R.id.w_lock_title, pal.ink);
            v.setInt(R.id.w_lock_btn_bg, "setColorFilter", pal.accent);
            v.setTextColor(R.id.w_lock_btn_text, pal.onAccent);
            v.setOnClickPendingIntent(R.id.w_locked,
                    open(c, data.optString("titleUrl", "settings?q=billing"), base + 3));
            return v;
        }

        JSONObject day = WidgetStore.day(data);
        String title = day != null ? day.optString(compact ? "headShort" : "head", "") : "";
        v.setTextViewText(R.id.w_title, title);
        v.setOnClickPendingIntent(R.id.w_title_tap, open(c, data.optString("titleUrl", "calendar"), base + 4));
        v.setOnClickPendingIntent(R.id.w_add, open(c, data.optString("addUrl", "new:event"), base + 6));

        // taskPlace is "top" by default, "bottom" or "mix". With rows present and the place not
        // "bottom", the grid uses the b box, image and tap set; otherwise it uses the a set. "mix"
        // turns off the separate rows entirely.
        String place = data.optString("taskPlace", "top");
        boolean mix = "mix".equals(place);
        JSONArray rows = day == null ? null : day.optJSONArray("rows");
        boolean hasRows = !mix && rows != null && rows.length() > 0;
        boolean taskBelow = hasRows && !"bottom".equals(place);
        int gridBox = taskBelow ? R.id.w_gridb_box : R.id.w_grida_box;
        int gridImage = taskBelow ? R.id.w_gridb : R.id.w_grida;
        int gridTaps = taskBelow ? R.id.w_tapsb : R.id.w_tapsa;
        v.setViewVisibility(R.id.w_grida_box, taskBelow ? View.GONE : View.VISIBLE);
        v.setViewVisibility(R.id.w_gridb_box, taskBelow ? View.VISIBLE : View.GONE);
        v.setViewVisibility(R.id.w_empty, View.GONE);

        // Content height is the widget height less 48 dp, floored at 60: 280 gives 232, and 100
        // gives 60.
        int contentH = Math.max(60, heightDp - 48);
        int taskH = 0;
        boolean checkDone = data.optBoolean("checkDone", true);
        JSONObject grid = day == null ? null : day.optJSONObject("grid");
        // Inline rows get at most half the content height (232 gives 116) and only when not
        // compact and at least 200 dp tall.
        if (hasRows && !compact && heightDp >= 200)
            taskH = addTaskRows(c, v, pal, rows, Math.round(contentH * 0.5f),
                    compact, delta, checkDone, grid, base);
        // The grid takes what is left, less 10 dp: with 232 content and 108 used by rows it gets
        // 114.
        int gridH = contentH - taskH - 10;
        JSONArray compactRows = day == null ? null : day.optJSONArray("compact");
        // With a "compact" list available, a compact, short (under 200 dp) or squeezed (grid under
        // 70 dp) widget shows rows only; at 180 dp of height the grid is skipped.
        if (compactRows != null && (compact || heightDp < 200 || gridH < 70)) {
            // When the record's "days" object has today's key, the compact list is passed through
            // withoutEnded before it is shown.
            JSONArray shown = data.optJSONObject("days") != null
                    && data.optJSONObject("days").has(WidgetStore.today())
                    ? WidgetRowsService.Rows.withoutEnded(compactRows) : compactRows;
            v.setViewVisibility(R.id.w_grida_box, View.GONE);
            v.setViewVisibility(R.id.w_gridb_box, View.GONE);
            // Rows-only mode may use nearly the whole content height; when nothing fits,
            // addTaskRows returns 0 and the empty text is shown instead.
            int rowsH = addTaskRows(c, v, pal, shown, contentH - 8,
                    compact, delta, checkDone, grid, base);
            v.setViewVisibility(R.id.w_tasks, rowsH > 0 ? View.VISIBLE : View.GONE);
            if (rowsH == 0) {
                v.setViewVisibility(R.id.w_empty, View.VISIBLE);
                v.setTextViewText(R.id.w_empty, c.getString(R.string.widget_nothing));
            }
            return v;
        }

        // The task box is shown only when inline rows were placed above.
        v.setViewVisibility(R.id.w_tasks, taskH > 0 ? View.VISIBLE : View.GONE);
        // The bitmap is painted at the widget width less 16 dp, floored at 60, and at the
        // remaining grid height.
        Bitmap image = GridPainter.paint(c, pal, grid, Math.max(60, widthDp - 16), gridH, delta, multi);
        v.setImageViewBitmap(gridImage, image);
        // Tap cells are cleared first because the host keeps views added in earlier updates.
        v.removeAllViews(gridTaps);
        if (multi)
            v.addView(gridTaps, new RemoteViews(c.getPackageName(), R.layout.widget_tap_gutter));
        JSONArray cols = grid == null ? null : grid.optJSONArray("cols");
        // At least one tap cell is added even without columns; a missing column falls back to the
        // "calendar" route, and column i gets request code base + 300 + i.
        int colCount = cols == null ? 1 : Math.max(1, cols.length());
        for (int i = 0; i < colCount; i++) {
            JSONObject col = cols == null ? null : cols.optJSONObject(i);
            RemoteViews cell = new RemoteViews(c.getPackageName(), R.layout.widget_tap_cell);
            cell.setOnClickPendingIntent(R.id.t_cell,
                    open(c, col == null ? "calendar" : col.optString("url", "calendar"), base + 300 + i));
            v.addView(gridTaps, cell);
        }
        return v;
    }

    /**
     * Fills w_tasks with group headers, event rows and task rows until maxH is reached, then adds
     * a "+N more" row for the rest. Returns the height used, or 0 when no row or header was added,
     * which callers use to hide the box. The first event or task row is placed even if it exceeds
     * maxH, since the room check breaks only once something is added.
     */
    private static int addTaskRows(Context c, RemoteViews v, Pal pal, JSONArray rows,
            int maxH, boolean compact, float delta, boolean checkDone, JSONObject gridData,
            int base) {
        // Cleared first so a repaint never appends to rows from an earlier update.
        v.removeAllViews(R.id.w_tasks);
        // Null entries and group headers are not counted.
        int total = 0;
        for (int i = 0; i < rows.length(); i++) {
            JSONObject o = rows.optJSONObject(i);
            if (o != null && !"group".equals(o.optString("t"))) total++;
        }
        // used starts at 4 dp of padding. total counts event and task rows but not group headers,
        // and it is the total the "+N more" label is measured against.
        int used = 4, shown = 0, added = 0;
        for (int i = 0; i < rows.length(); i++) {
            JSONObject o = rows.optJSONObject(i);
            // Null entries are skipped and don't take an index of their own in the space budget,
            // though their index still shifts later request codes.
            if (o == null) continue;
            boolean group = "group".equals(o.optString("t"));
            int next = used + (group ? GROUP_DP : ROW_DP);
            int shownAfter = shown + (group ? 0 : 1);
            // room reserves one GROUP_DP for the "+N more" row, unless this row would bring shown
            // up to total. Example with maxH 100 and three tasks: row one needs 42 + 28 = 70 and
            // fits. Row two needs 80 + 28 = 108, so the loop stops, leaving "+2 more" and a total
            // of 42 + 28 = 70.
            int room = next + (shownAfter == total ? 0 : GROUP_DP);
            // leave room for the "+N more" row unless this row is the last one
            if (room > maxH && added > 0) break;
            RemoteViews row;
            if (group) {
                // A group header is placed only if one 38 dp row still fits under it, along with the
                // "+N more" row unless that row is the last, so no header is left alone at the bottom.
                if (used + GROUP_DP + ROW_DP + (shown + 1 == total ? 0 : GROUP_DP) > maxH) break;
                row = new RemoteViews(c.getPackageName(), R.layout.widget_row_group);
                row.setTextViewText(R.id.r_label, o.optString("label"));
                row.setTextColor(R.id.r_label, pal.ink4);
                // A header counts toward added but not toward shown.
                v.addView(R.id.w_tasks, row);
            } else {
                if ("event".equals(o.optString("t"))) {
                    // Request codes step by two per entry because taskRow uses request for the row
                    // tap and request + 1 for the checkbox.
                    row = eventRow(c, pal, o, compact, delta, base + 400 + i * 2);
                    shown++;
                } else {
                    row = taskRow(c, pal, o, compact, delta, checkDone, base + 400 + i * 2);
                    shown++;
                }
                v.addView(R.id.w_tasks, row);
            }
            added++;
            used = next;
        }
        // The "+N more" row opens the route of the grid column flagged "today" (the last one if
        // several are flagged), or "calendar" without one, and its height is added to the total
        // returned.
        if (shown < total) {
            RemoteViews more = new RemoteViews(c.getPackageName(), R.layout.widget_row_more);
            more.setTextViewText(R.id.r_label, "+" + (total - shown) + " more");
            more.setTextColor(R.id.r_label, pal.accent);
            JSONArray cols = gridData == null ? null : gridData.optJSONArray("cols");
            String moreUrl = "calendar";
            if (cols != null) {
                for (int i = 0; i < cols.length(); i++) {
                    JSONObject col = cols.optJSONObject(i);
                    if (col != null && col.optBoolean("today")) moreUrl = col.optString("url", moreUrl);
                }
            }
            more.setOnClickPendingIntent(R.id.r_label, open(c, moreUrl, base + 399));
            v.addView(R.id.w_tasks, more);
            used += GROUP_DP;
        }
        // A zero return tells the caller to hide the task box, even though used started at 4.
        return added == 0 ? 0 : used;
    }

    /**
     * An event row: a dot for timed events, a bar for all-day ones, both tinted in the event's own
     * color, and a compact variant that swaps to the r_text2 block's title and time views.
     */
    private static RemoteViews eventRow(Context c, Pal pal, JSONObject row, boolean compact,
            float delta, int request) {
        RemoteViews v = new RemoteViews(c.getPackageName(), R.layout.widget_row_event);
        // Calendar color — NOT the theme tint — so events stay legible in any
        // theme
        int color = parse(row.optString(pal.dark() ? "colorDark" : "color"), pal.accent);
        boolean allDay = row.optBoolean("allDay", false);
        v.setViewVisibility(R.id.r_dot, allDay ? View.GONE : View.VISIBLE);
        v.setViewVisibility(R.id.r_bar, allDay ? View.VISIBLE : View.GONE);
        v.setInt(R.id.r_dot, "setColorFilter", color);
        v.setInt(R.id.r_bar, "setColorFilter", color);
        // Both text blocks are set explicitly on every render, because the host keeps visibility
        // from earlier updates.
        v.setViewVisibility(R.id.r_text, compact ? View.GONE : View.VISIBLE);
        v.setViewVisibility(R.id.r_text2, compact ? View.VISIBLE : View.GONE);
        int titleId = compact ? R.id.r_title2 : R.id.r_title;
        int timeId = compact ? R.id.r_time2 : R.id.r_time;
        v.setTextViewText(titleId, row.optString("title"));
        v.setTextViewText(timeId, row.optString("time"));
        v.setTextColor(titleId, pal.ink);
        v.setTextColor(timeId, pal.ink4);
        v.setTextViewTextSize(titleId, TypedValue.COMPLEX_UNIT_SP, (compact ? 13.5f : 14.5f) + delta);
        v.setOnClickPendingIntent(R.id.r_root, open(c, row.optString("url", "calendar"), request));
        return v;
    }

    /**
     * A task row with a checkbox. The drawn done state comes from WidgetStore.drawnDone, and it
     * drives the strike-through, the muted color, the ring, fill and tick, and hides the pin.
     */
    private static RemoteViews taskRow(Context c, Pal pal, JSONObject row, boolean compact,
            float delta, boolean checkDone, int request) {
        RemoteViews v = new RemoteViews(c.getPackageName(), R.layout.widget_row_task);
        String kind = row.optString("kind", "task"), id = row.optString("id");
        boolean done = WidgetStore.drawnDone(c, row);
        v.setTextViewText(R.id.r_title, row.optString("title"));
        v.setTextViewTextSize(R.id.r_title, TypedValue.COMPLEX_UNIT_SP, (compact ? 13.5f : 14.5f) + delta);
        v.setTextColor(R.id.r_title, done ? pal.ink4 : pal.ink);
        // setPaintFlags replaces all flags, so anti-aliasing is kept explicitly and the
        // strike-through is cleared again when the task isn't done.
        v.setInt(R.id.r_title, "setPaintFlags", done
                ? Paint.ANTI_ALIAS_FLAG | Paint.STRIKE_THRU_TEXT_FLAG : Paint.ANTI_ALIAS_FLAG);
        String meta = row.optString("meta", "");
        v.setTextViewText(R.id.r_meta, meta);
        // Meta text is hidden in compact rows or when empty, and turns the palette's bad color
        // when metaTone is "bad".
        v.setViewVisibility(R.id.r_meta, compact || meta.isEmpty() ? View.GONE : View.VISIBLE);
        v.setTextColor(R.id.r_meta, "bad".equals(row.optString("metaTone"))
                ? pal.bad : pal.ink4);
        v.setViewVisibility(R.id.r_pin, row.optBoolean("pinned", false) && !done
                ? View.VISIBLE : View.GONE);
        v.setInt(R.id.r_pin, "setColorFilter", pal.accent);
        v.setViewVisibility(R.id.r_ring, done ? View.GONE : View.VISIBLE);
        v.setViewVisibility(R.id.r_fill, done ? View.VISIBLE : View.GONE);
        v.setViewVisibility(R.id.r_tick, done ? View.VISIBLE : View.GONE);
        v.setInt(R.id.r_ring, "setColorFilter", pal.box);
        v.setInt(R.id.r_fill, "setColorFilter", pal.check);
        v.setInt(R.id.r_tick, "setColorFilter", 0xFFFFFFFF);

        // The row body always opens the task's route, "today" when the row has none.
        PendingIntent tap = open(c, row.optString("url", "today"), request);
        v.setOnClickPendingIntent(R.id.r_root, tap);
        // With check-off disabled, the checkbox opens the same route as the row.
        if (!checkDone) {
            v.setOnClickPendingIntent(R.id.r_check, tap);
            return v;
        }
        // The tap toggles: a done row sends "undo" and an open row sends "done".
        String act = done ? "undo" : "done";
        Intent i = new Intent(c, WidgetTapActivity.class);
        // Locale.US keeps "done" uppercasing to "DONE" in every locale, and the request code in
        // the action keeps each row's check intent distinct.
        i.setAction("app.architect.android.WIDGET_" + act.toUpperCase(java.util.Locale.US) + "." + request);
        // The data URI carries action, kind and id, so checks for different tasks also differ
        // under filterEquals; the same values go in as extras for WidgetTapActivity.
        i.setData(android.net.Uri.parse(
                "architect-widget://" + act + "/" + kind + "/" + id));
        i.putExtra(WidgetTapActivity.EXTRA_DO, act);
        i.putExtra(WidgetTapActivity.EXTRA_KIND, kind);
        i.putExtra(WidgetTapActivity.EXTRA_OBJECT, id);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The checkbox uses request + 1, the code reserved by the stride of two in addTaskRows.
        v.setOnClickPendingIntent(R.id.r_check, PendingIntent.getActivity(
                c, request + 1, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return v;
    }

    private static RemoteViews weekRow(Context c, Pal pal, JSONArray days, int start,
            boolean showWeekday, boolean compact, int base) {
        // Adds up to seven day cells starting at start. A null entry is skipped, leaving the row
        // one cell shorter, and each cell's request code is base plus its offset within the row.
        RemoteViews row = new RemoteViews(c.getPackageName(), R.layout.widget_week_row);
        for (int i = start; i < Math.min(start + 7, days.length()); i++) {
            JSONObject d = days.optJSONObject(i);
            if (d == null) continue;
            RemoteViews v = new RemoteViews(c.getPackageName(), R.layout.widget_cell);
            boolean today = d.optBoolean("today", false);
            boolean out = d.optBoolean("out", false);
            v.setTextViewText(R.id.c_dow, d.optString("dow", ""));
            v.setViewVisibility(R.id.c_dow, showWeekday ? View.VISIBLE : View.GONE);
            v.setTextViewText(R.id.c_num, String.valueOf(d.optInt("num", 0)));
            if (compact)
                v.setTextViewTextSize(R.id.c_num, TypedValue.COMPLEX_UNIT_SP, 12.5f);
            // Today's number is drawn in the on-accent color over the accent disc, days flagged
            // "out" are muted, and other days use ink.
            int number = today ? pal.onAccent : out ? pal.ink4 : pal.ink;
            v.setTextColor(R.id.c_num, number);
            // The weekday label takes the on-accent color only for today outside compact rows;
            // otherwise it is muted.
            v.setTextColor(R.id.c_dow, today && !compact ? pal.onAccent : pal.ink4);
            // INVISIBLE rather than GONE keeps the disc's layout space, so every cell keeps the
            // same size.
            v.setViewVisibility(R.id.c_bg, today ? View.VISIBLE : View.INVISIBLE);
            v.setInt(R.id.c_bg, "setColorFilter", pal.accent);
            JSONArray dots = d.optJSONArray("dots");
            int[] ids = {R.id.c_dot1, R.id.c_dot2, R.id.c_dot3};
            for (int dot = 0; dot < 3; dot++) {
                JSONObject item = dots == null ? null : dots.optJSONObject(dot);
                // Up to three dots in fixed slots; today's cell shows none.
                if (item == null || today) {
                    v.setViewVisibility(ids[dot], View.GONE);
                } else {
                    v.setViewVisibility(ids[dot], View.VISIBLE);
                    v.setInt(ids[dot], "setColorFilter",
                            parse(item.optString(pal.dark() ? "colorDark" : "color"), pal.ink4));
                }
            }
            v.setOnClickPendingIntent(R.id.c_root,
                    open(c, d.optString("url", "calendar"), base + i - start));
            row.addView(R.id.wk_row, v);
        }
        return row;
    }

    /** The quick-action bar: a row of tiles, or a quick-add line followed by
     *  tiles. */
    private static RemoteViews actionBar(Context c, AppWidgetManager mgr, int widgetId, JSONObject data) {
        // The tile bar. A null record gets the five default actions with labels; the "line" layout
        // adds a quick-add line and turns labels off.
        RemoteViews v = new RemoteViews(c.getPackageName(), R.layout.widget_actions);
        Pal pal = Pal.of(c, data);
        ground(v, pal, data);
        int[] sz = size(mgr, widgetId);
        int width = sz[0];
        int base = widgetId * 1000;
        float delta = textDelta(data);
        // A record without an "actions" array gets no tiles instead of the defaults.
        JSONArray actions = data == null ? defaultActions() : data.optJSONArray("actions");
        if (actions == null) actions = new JSONArray();
        boolean line = data != null && "line".equals(data.optString("layout"));
        boolean labels = data == null || data.optBoolean("labels", true);
        if (line) labels = false;
        // Clear both containers; only the one for this layout is filled.
        v.removeAllViews(R.id.w_buttons_fill);
        v.removeAllViews(R.id.w_buttons_end);
        v.setViewVisibility(R.id.w_line, line ? View.VISIBLE : View.GONE);
        v.setViewVisibility(R.id.w_buttons_fill, line ? View.GONE : View.VISIBLE);
        v.setViewVisibility(R.id.w_buttons_end, line ? View.VISIBLE : View.GONE);
        int container = line ? R.id.w_buttons_end : R.id.w_buttons_fill;
        // The line layout leaves tiles the width beyond 166 dp; the fill layout uses the full
        // width less 16 dp.
        int contentWidth = line ? Math.max(0, width - 166) : width - 16;
        int slot = labels ? 64 : 58;
        // With 320 dp and labels, (320 - 16) / 64 = 4 tiles fit, so four of five are shown, each
        // (320 - 16) / 4 = 76 dp wide. In line layout 154 / 58 gives 2 tiles at 58 dp. The fill
        // layout shows at least one tile when actions exist; the line layout may show none.
        int shown = Math.min(Math.max(line ? 0 : 1, contentWidth / slot), actions.length());
        int cell = line || shown <= 0 ? slot : Math.max(slot, (width - 16) / shown);
        if (line) {
            v.setInt(R.id.w_line_bg, "setColorFilter", pal.field);
            v.setInt(R.id.w_line_dot, "setColorFilter", pal.accent);
            v.setInt(R.id.w_line_plus, "setColorFilter", pal.onAccent);
            v.setTextColor(R.id.w_line_text, pal.ink3);
            v.setTextViewTextSize(R.id.w_line_text, TypedValue.COMPLEX_UNIT_SP, 15f + delta);
            // data is non-null here, because line is only true when a record exists.
            v.setOnClickPendingIntent(R.id.w_line, open(c, data.optString("addUrl", "new:task"), base + 1));
        }
        int count = 0;
        // Skipped entries don't count toward shown. In line layout "new:task" tiles are skipped,
        // since the quick-add line opens that route. Request codes use the array index, so skipped
        // entries leave gaps.
        for (int i = 0; i < actions.length() && count < shown; i++) {
            JSONObject a = actions.optJSONObject(i);
            if (a == null || line && "new:task".equals(a.optString("url"))) continue;
            RemoteViews b = new RemoteViews(c.getPackageName(), R.layout.widget_action_button);
            b.setImageViewResource(R.id.b_icon, iconRes(a.optString("icon")));
            b.setInt(R.id.b_icon, "setColorFilter", pal.accent);
            b.setInt(R.id.b_tile, "setColorFilter", pal.tint);
            String label = a.optString("label", "");
            b.setTextViewText(R.id.b_label, label);
            b.setTextColor(R.id.b_label, pal.ink3);
            b.setTextViewTextSize(R.id.b_label, TypedValue.COMPLEX_UNIT_SP, 11.5f + 0.5f * delta);
            b.setViewVisibility(R.id.b_label, labels ? View.VISIBLE : View.GONE);
            b.setContentDescription(R.id.b_root, label);
            // setViewLayoutWidth and setViewLayoutHeight exist only from API 31, so older devices
            // keep the layout's own sizes.
            if (!labels && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                b.setViewLayoutWidth(R.id.b_tile_box, 52f, TypedValue.COMPLEX_UNIT_DIP);
                b.setViewLayoutHeight(R.id.b_tile_box, 52f, TypedValue.COMPLEX_UNIT_DIP);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                b.setViewLayoutWidth(R.id.b_root, line ? 58f : cell, TypedValue.COMPLEX_UNIT_DIP);
            b.setOnClickPendingIntent(R.id.b_root, open(c, a.optString("url", "today"), base + 10 + i));
            v.addView(container, b);
            count++;
        }
        return v;
    }

    /** The five default actions, used when nothing is configured yet. */
    private static JSONArray defaultActions() {
        // put declares JSONException; an entry that fails is skipped instead of failing the whole
        // list.
        JSONArray out = new JSONArray();
        String[][] d = {{"task", "Task", "new:task"}, {"note", "Note", "new:note"},
                {"event", "Event", "new:event"}, {"plan", "Plan today", "dailyplan"},
                {"today", "Today", "today"}};
        for (String[] it : d) {
            try {
                out.put(new JSONObject().put("icon", it[0]).put("label", it[1]).put("url", it[2]));
            } catch (org.json.JSONException ignored) {}
        }
        return out;
    }

    /** The resolved palette a widget paints with; "match" follows the system. */
    static final class Pal {
        /**
         * Set together by set() from one theme row; ink3 and ink4 are the secondary text shades
         * used for labels and muted text.
         */
        int bg, ink, ink3, ink4, accent, onAccent, bad, warn, tint, field, done, onDone, box;

        /**
         * A null record follows the system theme. A night theme applies only when "night" is
         * non-empty and both switch times are present. Times are minutes since midnight: with
         * dayFrom 420 and nightFrom 1140, 20:00 (minute 1200) is night. When dayFrom is later than
         * nightFrom the day span wraps midnight, so with 1320 and 300, minute 60 counts as day.
         */
        static Pal of(Context c, JSONObject data) {
            if (data == null)
                return of(c, "match");
            String theme = data.optString("theme", "match"), night = data.optString("night", "");
            if (!night.isEmpty() && data.has("dayFrom") && data.has("nightFrom")) {
                Calendar now = Calendar.getInstance();
                int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
                int dayFrom = data.optInt("dayFrom", 420), nightFrom = data.optInt("nightFrom", 1140);
                boolean day = dayFrom <= nightFrom
                        ? minute >= dayFrom && minute < nightFrom
                        : minute >= dayFrom || minute < nightFrom;
                theme = day ? theme : night;
            }
            return of(c, theme);
        }

        /**
         * "match" resolves through the system night-mode flag to "dark" or "light", and two names
         * are aliased to existing rows. Any unmatched id, "light" included, gets the default row.
         */
        static Pal of(Context c, String theme) {
            String id = theme == null ? "match" : theme;
            if ("match".equals(id)) {
                int mode = c.getResources().getConfiguration().uiMode
                        & android.content.res.Configuration.UI_MODE_NIGHT_MASK;
                id = mode == android.content.res.Configuration.UI_MODE_NIGHT_YES ? "dark" : "light";
            }
            if ("blueprint".equals(id)) id = "slate";
            if ("true_black".equals(id)) id = "mono";

            Pal p = new Pal();
            switch (id) {
                case "dark":
                    p.set(0xFF0D1116, 0xFFF2F6FB, 0xFFA5B1C2, 0xFF8D9AAD, 0xFF7FD0FF, 0xFF06080B, 0xFFFF9A88, 0xFFF0C36A, 0xFF0F2536, 0xFF1C232C, 0xFF5D6878, 0xFF0D1116, 0xFF55627A);
                    break;
                case "executive":
                    p.set(0xFFFBFBF9, 0xFF1A232C, 0xFF4B5763, 0xFF5A6671, 0xFF835536, 0xFFFFFFFF, 0xFFAB3229, 0xFF85580E, 0xFFF2E7DD, 0xFFF2F3F1, 0xFF8A949E, 0xFFFFFFFF, 0xFFC6CAC8);
                    break;
                case "executive_dark":
                    p.set(0xFF252D36, 0xFFF8F6F1, 0xFFB9BCBC, 0xFFA2A8AD, 0xFFD8A67C, 0xFF1B2229, 0xFFFF9A88, 0xFFF0C36A, 0xFF3B3329, 0xFF29323B, 0xFF6A737D, 0xFF252D36, 0xFF5A6571);
                    break;
                case "mono":
                    p.set(0xFF000000, 0xFFFAFAFA, 0xFFA3A3AA, 0xFF8D8D95, 0xFFE8E8EC, 0xFF000000, 0xFFF87171, 0xFFFBBF24, 0xFF1D1D21, 0xFF18181B, 0xFF5C5C64, 0xFF000000, 0xFFD4D4D8);
                    break;
                case "slate":
                    p.set(0xFF18212C, 0xFFF3F7FC, 0xFFABB9CA, 0xFF95A5B8, 0xFF9FCDF5, 0xFF0B1220, 0xFFFF9A88, 0xFFF0C36A, 0xFF213246, 0xFF1D2733, 0xFF5F6F84, 0xFF18212C, 0xFF4A5B70);
                    break;
                case "frost":
                    p.set(0xFFFFFFFF, 0xFF0B0D1A, 0xFF474B63, 0xFF5A5E77, 0xFF4F46E5, 0xFFFFFFFF, 0xFFB3362D, 0xFF8F5F10, 0xFFEEF0FF, 0xFFF7F8FC, 0xFF8A8EA3, 0xFFFFFFFF, 0xFFD3D7E6);
                    break;
                case "paper":
                    p.set(0xFFFBF8F1, 0xFF1C1712, 0xFF574C3F, 0xFF675B4C, 0xFF1F4A86, 0xFFFFFAF2, 0xFFA12A22, 0xFF8A5A10, 0xFFE2E8F1, 0xFFF5F0E5, 0xFF9A8F80, 0xFFFBF8F1, 0xFFD3C8B2);
                    break;
                default:
                    p.set(0xFFFFFFFF, 0xFF0F1B2D, 0xFF4D5B70, 0xFF5F6C80, 0xFF3369E0, 0xFFFFFFFF, 0xFFB23F36, 0xFF946517, 0xFFE7EEFB, 0xFFEEF2F7, 0xFF8792A3, 0xFFFFFFFF, 0xFFC6D0DE);
                    break;
            }
            return p;
        }

        /** The argument order must match the thirteen values in each theme row. */
        private void set(int bg, int ink, int ink3, int ink4, int accent,
                         int onAccent, int bad, int warn, int tint, int field, int done,
                         int onDone, int box) {
            this.bg = bg;
            this.ink = ink;
            this.ink3 = ink3;
            this.ink4 = ink4;
            this.accent = accent;
            this.onAccent = onAccent;
            this.bad = bad;
            this.warn = warn;
            this.tint = tint;
            this.field = field;
            this.done = done;
            this.onDone = onDone;
            this.box = box;
        }

        /**
         * Dark when the average RGB channel is under 128, so channels 20, 20, 20 (sum 60) count as
         * dark; alpha is ignored. Event and dot colors pick their "colorDark" variant from this.
         */
        boolean dark() {
            return (Color.red(bg) + Color.green(bg) + Color.blue(bg)) < 384;
        }

        // checkbox fill, the same in every theme
        final int check = 0xFF3B82F6;
    }
}
