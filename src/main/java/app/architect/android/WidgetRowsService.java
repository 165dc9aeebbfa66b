/*
 * Builds the rows of a widget's scrolling list from the content stored for one widget id. The
 * service gives each bound intent a Rows factory. The host calls onCreate and onDataSetChanged,
 * and both reload the palette, text size delta, check setting, width class and the day's rows from
 * WidgetStore. getCount and getViewAt then read that cached array, and getViewAt turns each row's
 * "t" field into one of four row layouts whose fill-in intents carry WidgetTapActivity extras.
 * When the content holds today, events that have ended and headers left empty are filtered out at
 * load time.
 */
package app.architect.android;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Supplies the rows of the scrolling widget lists (tasks, timeline).
 */
public class WidgetRowsService extends RemoteViewsService {

    /**
     * The widget id comes from the intent that bound the list; when the extra is absent,
     * INVALID_APPWIDGET_ID is passed on unchanged.
     */
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new Rows(
            getApplicationContext(),
            intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        );
    }

    /**
     * The fields below are written only by load and read by the row builders, so getViewAt relies
     * on a load having run first.
     */
    static final class Rows implements RemoteViewsFactory {

        private final Context context;
        private final int appWidgetId;
        private WidgetRender.Pal pal;
        /**
         * Added to every sp text size below, e.g. a delta of 1 makes a wide title 15.5sp.
         */
        private float delta;
        /**
         * True when the widget is narrower than 220; a width of 200 hides task meta and switches
         * events to the second text pair.
         */
        private boolean small;
        /** Whether tapping a task's circle marks it done; taken from the stored content. */
        private boolean checkDone = true;
        /**
         * Starts empty so getCount reports 0 until the first load.
         */
        private JSONArray rows = new JSONArray();

        Rows(Context context, int appWidgetId) {
            this.context = context;
            this.appWidgetId = appWidgetId;
        }

        @Override
        public void onCreate() {
            load();
        }

        @Override
        public void onDataSetChanged() {
            load();
        }

        private void load() {
            JSONObject content = WidgetStore.content(context, appWidgetId);
            pal = WidgetRender.Pal.of(context, content);
            delta = WidgetRender.textDelta(content);
            // A null content, or one without the key, leaves checking on.
            checkDone = content == null || content.optBoolean("checkDone", true);
            int[] size = WidgetRender.size(AppWidgetManager.getInstance(context), appWidgetId);
            small = size[0] < 220;
            JSONObject day = WidgetStore.day(content);
            // An absent day, or a day without a rows array, gives an empty list rather than null.
            rows = day == null || day.optJSONArray("rows") == null ? new JSONArray() : day.optJSONArray("rows");
            // When the content holds today's rows, drop the events that have already ended.
            JSONObject days = content == null ? null : content.optJSONObject("days");
            // Filtering against the clock only makes sense for today's rows, so it runs only when
            // the days map has today's key.
            if (days != null && days.has(WidgetStore.today())) rows = withoutEnded(rows);
        }

        /**
         * Removes events whose end time has passed, then group headers left with no rows under
         * them. Rows that are not events are always kept.
         */
        static JSONArray withoutEnded(JSONArray day) {
            // Both sides are zero-padded HH:mm, so string order is time order.
            String now = new SimpleDateFormat("HH:mm", Locale.US).format(new Date());
            JSONArray kept = new JSONArray();
            for (int i = 0; i < day.length(); i++) {
                JSONObject row = day.optJSONObject(i);
                if (row == null) continue;
                String ends = row.optString("ends", "");
                // An end of "00:00" is never spent, so an event ending at midnight stays all day.
                // With now at "14:05", ends of "14:00" and "14:05" are both spent.
                boolean spent = !ends.isEmpty() && ends.compareTo(now) <= 0 && !"00:00".equals(ends);
                // Non-event rows are kept as they are; an event is kept when it has no end time or
                // its end has not passed.
                if (!"event".equals(row.optString("t")) || ends.isEmpty() || !spent) kept.put(row);
            }
            // A group header followed by another header or by nothing goes too.
            JSONArray out = new JSONArray();
            // Each row's next neighbour is read from the already filtered list. For example,
            // [group A, ended event, group B, task] becomes [group A, group B, task] after the
            // first pass, then [group B, task]. A header followed by a line or task is kept.
            for (int i = 0; i < kept.length(); i++) {
                JSONObject row = kept.optJSONObject(i);
                boolean group = "group".equals(row.optString("t"));
                JSONObject next = i + 1 < kept.length() ? kept.optJSONObject(i + 1) : null;
                if (group && (next == null || "group".equals(next.optString("t")))) continue;
                out.put(row);
            }
            return out;
        }

        @Override
        public void onDestroy() {
            rows = new JSONArray();
        }

        @Override
        public int getCount() {
            return rows.length();
        }

        @Override
        public RemoteViews getViewAt(int position) {
            // A position with no object behind it shows the loading layout instead of failing.
            JSONObject row = rows.optJSONObject(position);
            if (row == null) return getLoadingView();
            String type = row.optString("t");
            if ("group".equals(type)) return group(row);
            if ("event".equals(type)) return event(row);
            if ("line".equals(type)) return line(row);
            // Rows with a missing or unknown "t" are drawn as tasks.
            return task(row);
        }

        /** A line of note text; tapping it asks to edit the widget. */
        private RemoteViews line(JSONObject row) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_row_line);
            String text = row.optString("text", "");
            // Empty note text is set as a single space, not an empty string.
            views.setTextViewText(R.id.r_line, text.isEmpty() ? " " : text);
            views.setTextColor(R.id.r_line, pal.ink);
            views.setTextViewTextSize(R.id.r_line, TypedValue.COMPLEX_UNIT_SP, (small ? 13.5f : 14.5f) + delta);
            Intent intent = new Intent();
            intent.putExtra(WidgetTapActivity.EXTRA_DO, "edit");
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            views.setOnClickFillInIntent(R.id.r_line, intent);
            return views;
        }

        private RemoteViews group(JSONObject row) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_row_group);
            views.setTextViewText(R.id.r_label, row.optString("label"));
            // Only a "bad" tone switches the label to the warning colour; any other tone uses the
            // faint ink.
            views.setTextColor(R.id.r_label, "bad".equals(row.optString("tone")) ? pal.bad : pal.ink4);
            return views;
        }

        private RemoteViews task(JSONObject row) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_row_task);
            String kind = row.optString("kind", "task");
            String objectId = row.optString("id");
            // The done state comes from WidgetStore.drawnDone, which gets the whole row, so it can
            // differ from a field on the row itself.
            boolean done = WidgetStore.drawnDone(context, row);

            views.setTextViewText(R.id.r_title, row.optString("title"));
            views.setTextViewTextSize(R.id.r_title, TypedValue.COMPLEX_UNIT_SP, (small ? 13.5f : 14.5f) + delta);
            views.setTextColor(R.id.r_title, done ? pal.ink4 : pal.ink);
            // setPaintFlags replaces the whole flag set, so anti-aliasing is ORed in again each
            // time and only strike-through depends on done.
            views.setInt(R.id.r_title, "setPaintFlags",
                (done ? Paint.STRIKE_THRU_TEXT_FLAG : 0) | Paint.ANTI_ALIAS_FLAG);

            String meta = row.optString("meta", "");
            views.setTextViewText(R.id.r_meta, meta);
            views.setViewVisibility(R.id.r_meta, small || meta.isEmpty() ? View.GONE : View.VISIBLE);
            views.setTextColor(R.id.r_meta, "bad".equals(row.optString("metaTone")) ? pal.bad : pal.ink4);

            // The pin shows only for pinned tasks that are not done.
            views.setViewVisibility(R.id.r_pin, row.optBoolean("pinned", false) && !done ? View.VISIBLE : View.GONE);
            views.setInt(R.id.r_pin, "setColorFilter", pal.accent);

            // An open task shows the ring, and a done one shows the filled circle with the white
            // tick.
            views.setViewVisibility(R.id.r_ring, done ? View.GONE : View.VISIBLE);
            views.setViewVisibility(R.id.r_fill, done ? View.VISIBLE : View.GONE);
            views.setViewVisibility(R.id.r_tick, done ? View.VISIBLE : View.GONE);
            views.setInt(R.id.r_ring, "setColorFilter", pal.box);
            views.setInt(R.id.r_fill, "setColorFilter", pal.check);
            views.setInt(R.id.r_tick, "setColorFilter", 0xFFFFFFFF);

            // With the check turned off the circle does what a tap on the row does.
            Intent tap = new Intent();
            tap.putExtra(WidgetTapActivity.EXTRA_DO, "open");
            // A row without a url opens "today".
            tap.putExtra(WidgetTapActivity.EXTRA_URL, row.optString("url", "today"));
            views.setOnClickFillInIntent(R.id.r_root, tap);
            if (checkDone) {
                Intent check = new Intent();
                // The action flips the current state, so a done task sends "undo" and an open one
                // sends "done", along with the kind (default "task") and the object id.
                check.putExtra(WidgetTapActivity.EXTRA_DO, done ? "undo" : "done");
                check.putExtra(WidgetTapActivity.EXTRA_KIND, kind);
                check.putExtra(WidgetTapActivity.EXTRA_OBJECT, objectId);
                views.setOnClickFillInIntent(R.id.r_check, check);
            } else views.setOnClickFillInIntent(R.id.r_check, tap);
            return views;
        }

        private RemoteViews event(JSONObject row) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_row_event);
            // In a dark palette the dark colour field is read, and pal.accent is passed to parse
            // as the fallback.
            int color = WidgetRender.parse(
                row.optString(pal.dark() ? "colorDark" : "color"), pal.accent);
            boolean allDay = row.optBoolean("allDay", false);

            views.setViewVisibility(R.id.r_dot, allDay ? View.GONE : View.VISIBLE);
            views.setViewVisibility(R.id.r_bar, allDay ? View.VISIBLE : View.GONE);
            views.setInt(R.id.r_dot, "setColorFilter", color);
            views.setInt(R.id.r_bar, "setColorFilter", color);

            views.setViewVisibility(R.id.r_text, small ? View.GONE : View.VISIBLE);
            views.setViewVisibility(R.id.r_text2, small ? View.VISIBLE : View.GONE);
            // Narrow widgets write title and time into the second view pair, which is the one made
            // visible above.
            int titleViewId = small ? R.id.r_title2 : R.id.r_title;
            int timeViewId = small ? R.id.r_time2 : R.id.r_time;
            views.setTextViewText(titleViewId, row.optString("title"));
            views.setTextViewText(timeViewId, row.optString("time"));
            views.setTextColor(titleViewId, pal.ink);
            views.setTextColor(timeViewId, pal.ink4);
            views.setTextViewTextSize(titleViewId, TypedValue.COMPLEX_UNIT_SP, (small ? 13.5f : 14.5f) + delta);

            Intent intent = new Intent();
            intent.putExtra(WidgetTapActivity.EXTRA_DO, "open");
            // An event without a url opens "calendar".
            intent.putExtra(WidgetTapActivity.EXTRA_URL, row.optString("url", "calendar"));
            views.setOnClickFillInIntent(R.id.r_root, intent);
            return views;
        }

        @Override
        public RemoteViews getLoadingView() {
            return new RemoteViews(context.getPackageName(), R.layout.widget_loading);
        }

        @Override
        public int getViewTypeCount() {
            // The four row layouts plus the loading layout.
            return 5;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean hasStableIds() {
            // Ids are plain positions, and each reload can reorder or filter the rows, so they are
            // not reported as stable.
            return false;
        }
    }
}
