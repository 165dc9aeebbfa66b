/*
 * Robolectric tests for widget jobs 11 to 16. They cover each kind's placeholder, default and
 * locked drawing; the rows service; the config activity; tap actions; the note edit dialog; and
 * the Capacitor `Widgets` plugin bridge. Static helpers build content documents and row objects,
 * and WidgetRulesTest imports `doc` and `task` from here. Before each test the default time zone
 * is moved so local time is between 12:00 and 13:00, and after each test it is put back. Most
 * tests store content through WidgetStore, cause a draw, and read back the views Robolectric's
 * host holds or the intents an activity started.
 */
package app.architect.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.getcapacitor.JSObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The widgets: jobs 11 to 16. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final AppWidgetManager manager = AppWidgetManager.getInstance(context);
    private final ShadowAppWidgetManager widgets = shadowOf(manager);
    /**
     * The default zone saved by `middayHere` and restored by `restoreZone`.
     */
    private TimeZone zone;

    @Before
    public void middayHere() {
        // A zone where it is now between 12:00 and 13:00, so "ended" is decided the same at any hour.
        zone = TimeZone.getDefault();
        // The current UTC hour, read by a formatter whose zone is set to UTC in an anonymous
        // subclass's initializer.
        int utcHour = Integer.parseInt(new SimpleDateFormat("H", Locale.US) {{ setTimeZone(TimeZone.getTimeZone("UTC")); }}.format(new Date()));
        // The offset is 12 minus the UTC hour. At 09 UTC this gives `GMT+03:00`, and at 20 UTC
        // `GMT-08:00`, so the local hour is 12 either way. `%+03d` always writes a sign and two
        // digits, and the offset stays within -11 to +12.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.US, "GMT%+03d:00", 12 - utcHour)));
    }

    @After
    public void restoreZone() {
        // Restores the zone so other tests are not run in the shifted one.
        TimeZone.setDefault(zone);
    }

    /** A content document whose one day is today. */
    static JSONObject doc(JSONObject day) throws Exception {
        // The day is keyed by `WidgetStore.today()`, so whatever reads the document treats it as
        // today.
        return new JSONObject().put("days", new JSONObject().put(WidgetStore.today(), day));
    }

    static JSONObject task(String id, String title) throws Exception {
        return new JSONObject().put("t", "task").put("id", id).put("title", title);
    }

    /**
     * `time` is the text shown on the row. `ends` is the clock time checked to decide whether the
     * event has ended.
     */
    static JSONObject event(String title, String ends) throws Exception {
        return new JSONObject().put("t", "event").put("title", title).put("time", "until " + ends).put("ends", ends);
    }

    static JSONObject group(String label) throws Exception {
        return new JSONObject().put("t", "group").put("label", label);
    }

    /**
     * The document has a head and rows split from the body by `noteLines`, plus a `note` object
     * with id, title and raw body that the edit dialog works from.
     */
    static JSONObject note(String id, String title, String body) throws Exception {
        return doc(new JSONObject().put("head", title).put("rows", WidgetStore.noteLines(body)))
                .put("note", new JSONObject().put("id", id).put("title", title).put("body", body));
    }

    private View drawn(int id) {
        return widgets.getViewFor(id);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static boolean shows(View root, int id) {
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * An overload of `group` by argument types: this one finds a view group in a drawn widget,
     * while the other builds a group row.
     */
    private static ViewGroup group(View root, int id) {
        return (ViewGroup) root.findViewById(id);
    }

    // ── Job 11 ────────────────────────────────────────────────────────────

    @Test
    public void eachKindDrawsItsPlaceholderItsContentAndTheLockedPanel() throws Exception {
        // Parallel arrays: `names[i]` is the title the placeholder of `providers[i]` should show.
        Class<?>[] providers = {CalendarWidgetProvider.class, TaskWidgetProvider.class, ActionWidgetProvider.class,
                ScheduleWidgetProvider.class, WeekWidgetProvider.class, NoteWidgetProvider.class};
        String[] names = {"Calendar", "Tasks", "Quick actions", "Schedule", "Week grid", "Note"};
        for (int i = 0; i < providers.length; i++) {
            @SuppressWarnings("unchecked")
            int id = widgets.createWidget((Class<? extends AppWidgetProvider>) providers[i], R.layout.widget_loading);
            View placeholder = drawn(id);
            // The actions widget draws tiles, not a title and empty text, as its placeholder.
            if (providers[i] == ActionWidgetProvider.class) {
                // The default tiles, as many as 320 dp hold.
                assertEquals(4, group(placeholder, R.id.w_buttons_fill).getChildCount());
                assertEquals("Task", text(group(placeholder, R.id.w_buttons_fill).getChildAt(0), R.id.b_label));
            } else {
                assertEquals(names[i], text(placeholder, R.id.w_title));
                assertEquals("Tap to open", text(placeholder, R.id.w_empty));
            }
        }

        // A seven-day strip. Day 3 is today, and every day carries one coloured dot.
        JSONArray strip = new JSONArray();
        for (int d = 1; d <= 7; d++) {
            strip.put(new JSONObject().put("dow", "D" + d).put("num", d).put("today", d == 3)
                    .put("dots", new JSONArray().put(new JSONObject().put("color", "#E0457B"))));
        }
        // Seven columns with one 09:00 to 09:30 item each. Column 0 is today, and every column has
        // a `day:<n>` link.
        JSONArray cols = new JSONArray();
        for (int d = 0; d < 7; d++) {
            cols.put(new JSONObject().put("label", "D" + d).put("today", d == 0).put("url", "day:" + d)
                    .put("items", new JSONArray().put(new JSONObject().put("title", "Standup")
                            .put("starts", "09:00").put("ends", "09:30").put("color", "#E0457B"))));
        }
        JSONObject grid = new JSONObject().put("cols", cols);
        // Kind defaults: every widget created after this point, with no content of its own, must
        // draw its kind's default.
        WidgetStore.setDefault(context, "calendar", doc(new JSONObject().put("head", "Week 12").put("strip", strip)).toString());
        WidgetStore.setDefault(context, "tasks", doc(new JSONObject().put("head", "Today").put("rows", new JSONArray().put(task("t1", "Call")))).toString());
        WidgetStore.setDefault(context, "actions", new JSONObject().put("actions", new JSONArray()
                .put(new JSONObject().put("icon", "find").put("label", "Find").put("url", "find"))
                .put(new JSONObject().put("icon", "goal").put("label", "Goals").put("url", "goals"))).toString());
        WidgetStore.setDefault(context, "schedule", doc(new JSONObject().put("head", "Monday").put("grid",
                new JSONObject().put("cols", new JSONArray().put(cols.get(0))))).toString());
        WidgetStore.setDefault(context, "weekgrid", doc(new JSONObject().put("head", "This week").put("grid", grid)).toString());
        WidgetStore.setDefault(context, "note", note("n1", "Groceries", "milk\neggs").toString());

        View calendar = drawn(widgets.createWidget(CalendarWidgetProvider.class, R.layout.widget_loading));
        assertEquals("Week 12", text(calendar, R.id.w_title));
        // The first child of the top area is the week row, one cell per strip day.
        ViewGroup week = (ViewGroup) group(calendar, R.id.w_top).getChildAt(0);
        assertEquals(7, week.getChildCount());
        // The third cell shows number 3 and, as today, its background.
        assertEquals("3", text(week.getChildAt(2), R.id.c_num));
        assertTrue(shows(week.getChildAt(2), R.id.c_bg));

        assertEquals("Today", text(drawn(widgets.createWidget(TaskWidgetProvider.class, R.layout.widget_loading)), R.id.w_title));

        ViewGroup tiles = group(drawn(widgets.createWidget(ActionWidgetProvider.class, R.layout.widget_loading)), R.id.w_buttons_fill);
        // The two default actions replace the four built-in tiles.
        assertEquals(2, tiles.getChildCount());
        assertEquals("Goals", text(tiles.getChildAt(1), R.id.b_label));

        View schedule = drawn(widgets.createWidget(ScheduleWidgetProvider.class, R.layout.widget_loading));
        assertEquals("Monday", text(schedule, R.id.w_title));
        assertTrue(((ImageView) schedule.findViewById(R.id.w_grida)).getDrawable() instanceof BitmapDrawable);
        // One tap cell, for the one column of the schedule's grid.
        assertEquals(1, group(schedule, R.id.w_tapsa).getChildCount());

        View weekgrid = drawn(widgets.createWidget(WeekWidgetProvider.class, R.layout.widget_loading));
        assertTrue(shows(weekgrid, R.id.w_grida_box));
        // The hour gutter, then one tap cell per day.
        assertEquals(8, group(weekgrid, R.id.w_tapsa).getChildCount());
        assertEquals(R.id.t_gutter, group(weekgrid, R.id.w_tapsa).getChildAt(0).getId());

        View note = drawn(widgets.createWidget(NoteWidgetProvider.class, R.layout.widget_loading));
        assertEquals("Groceries", text(note, R.id.w_title));

        int lockedId = widgets.createWidget(TaskWidgetProvider.class, R.layout.widget_loading);
        WidgetStore.setContent(context, lockedId, "{\"locked\":true}");
        WidgetRender.renderAll(context);
        // Locked content shows only the locked panel and hides the main area.
        assertTrue(shows(drawn(lockedId), R.id.w_locked));
        assertEquals(View.GONE, drawn(lockedId).findViewById(R.id.w_main).getVisibility());
    }

    // ── Job 12 ────────────────────────────────────────────────────────────

    private View row(RemoteViewsService.RemoteViewsFactory rows, int position) {
        // `getViewAt` gives RemoteViews. Applying them against a FrameLayout parent inflates a
        // real view whose text can be read.
        return rows.getViewAt(position).apply(context, new FrameLayout(context));
    }

    private RemoteViewsService.RemoteViewsFactory rowsOf(int id) {
        // Builds the service and asks for a factory for this widget id.
        RemoteViewsService.RemoteViewsFactory rows = Robolectric.setupService(WidgetRowsService.class)
                .onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        // A host calls `onCreate` before asking for counts or rows, so the test does the same.
        rows.onCreate();
        return rows;
    }

    /**
     * Rows are a task, an event, a group or a note line, and today's events that have ended are
     * dropped.
     */
    @Test
    public void rowsServiceGivesTaskEventGroupAndNoteLineRowsWithoutTodaysEndedEvents() throws Exception {
        // With local time fixed at 12:xx, Standup (11:00) and Breakfast (08:00) have ended. That
        // leaves Morning and Earlier empty, so only Afternoon, Review and Call remain.
        JSONArray day = new JSONArray().put(group("Morning")).put(event("Standup", "11:00"))
                .put(group("Afternoon")).put(event("Review", "23:00")).put(task("t1", "Call"))
                .put(group("Earlier")).put(event("Breakfast", "08:00"));
        int tasks = widgets.createWidget(TaskWidgetProvider.class, R.layout.widget_loading);
        WidgetStore.setContent(context, tasks, doc(new JSONObject().put("rows", day)).toString());

        RemoteViewsService.RemoteViewsFactory rows = rowsOf(tasks);
        // Ended events go, and so do the group headers they leave empty.
        assertEquals(3, rows.getCount());
        assertEquals("Afternoon", text(row(rows, 0), R.id.r_label));
        assertEquals("Review", text(row(rows, 1), R.id.r_title));
        assertEquals("until 23:00", text(row(rows, 1), R.id.r_time));
        assertEquals("Call", text(row(rows, 2), R.id.r_title));
        // An open task row shows its ring.
        assertTrue(shows(row(rows, 2), R.id.r_ring));

        // Another day's rows are not measured against today's clock.
        String yesterday = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(System.currentTimeMillis() - 86_400_000L));
        // The same rows keyed by yesterday. The date is formed in the shifted default zone, like
        // the store's today.
        WidgetStore.setContent(context, tasks, new JSONObject().put("days",
                new JSONObject().put(yesterday, new JSONObject().put("rows", day))).toString());
        // Reloads the rows from the store, as a host does after a data change.
        rows.onDataSetChanged();
        // On a day other than today all seven rows stay.
        assertEquals(7, rows.getCount());

        int note = widgets.createWidget(NoteWidgetProvider.class, R.layout.widget_loading);
        WidgetStore.setContent(context, note, note("n1", "List", "milk\n\neggs\n\n").toString());
        RemoteViewsService.RemoteViewsFactory lines = rowsOf(note);
        // "milk\n\neggs\n\n" gives three lines: milk, the blank line between, and eggs. The
        // trailing blank lines add none.
        assertEquals(3, lines.getCount());
        assertEquals("eggs", text(row(lines, 2), R.id.r_line));
    }

    // ── Job 13 ────────────────────────────────────────────────────────────

    @Test
    public void configStoresTheKindDrawsAndOpensTheAppOnTheWidget() {
        // A note provider is installed and id 42 bound to it, so the config activity can learn
        // which kind the id belongs to.
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(context, NoteWidgetProvider.class);
        widgets.addInstalledProvider(info);
        widgets.bindAppWidgetId(42, info.provider);

        Activity config = Robolectric.buildActivity(WidgetConfigActivity.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 42)).create().get();
        // Creating the activity stores the kind, draws the widget and, below, reports success for
        // the id.
        assertEquals("note", WidgetStore.kind(context, 42));
        assertEquals("Note", text(drawn(42), R.id.w_title));
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        assertEquals(42, shadowOf(config).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        // It also opens the main app on the new widget's link and finishes.
        Intent opened = shadowOf(config).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("widget:42", opened.getStringExtra("architectUrl"));
        assertTrue(config.isFinishing());

        // With no widget id the activity cancels.
        Activity none = Robolectric.buildActivity(WidgetConfigActivity.class).create().get();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(none).getResultCode());
    }

    // ── Job 14 ────────────────────────────────────────────────────────────

    private Activity tap(String action, String... extras) {
        // Extras come as key, value pairs in turn, so `extras` must have an even length.
        Intent intent = new Intent(context, WidgetTapActivity.class).putExtra(WidgetTapActivity.EXTRA_DO, action);
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        return Robolectric.buildActivity(WidgetTapActivity.class, intent).create().get();
    }

    /**
     * Polls `ReminderStore.take` every 20 ms until it returns something or the timeout passes. The
     * queue may be filled after the tap returns, and on timeout an empty array comes back.
     */
    static JSONArray queued(long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        JSONArray taken = new JSONArray();
        while (taken.length() == 0 && System.currentTimeMillis() < end) {
            taken = ReminderStore.take(RuntimeEnvironment.getApplication());
            if (taken.length() == 0) Thread.sleep(20);
        }
        return taken;
    }

    /**
     * A done or undo tap redraws the widget at once, with no `renderAll` call, and queues the
     * press. An edit tap opens the note editor, and an open tap opens the app.
     */
    @Test
    public void tapsMarkAndRedrawAtOnceQueueThePressEditAndOpen() throws Exception {
        int id = widgets.createWidget(ScheduleWidgetProvider.class, R.layout.widget_loading);
        WidgetStore.setContent(context, id, doc(new JSONObject().put("rows", new JSONArray().put(task("t1", "Call")))).toString());
        WidgetRender.renderAll(context);
        View openRow = group(drawn(id), R.id.w_tasks).getChildAt(0);
        // Before any tap the task row shows an open ring.
        assertTrue(shows(openRow, R.id.r_ring));

        tap("done", WidgetTapActivity.EXTRA_KIND, "task", WidgetTapActivity.EXTRA_OBJECT, "t1");
        View doneRow = group(drawn(id), R.id.w_tasks).getChildAt(0);
        // Done shows the filled mark and strikes the title through.
        assertTrue(shows(doneRow, R.id.r_fill));
        assertTrue((((TextView) doneRow.findViewById(R.id.r_title)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        JSONArray done = queued(2000);
        assertEquals("done", done.getJSONObject(0).getString("action"));
        assertEquals("t1", done.getJSONObject(0).getString("objectId"));

        tap("undo", WidgetTapActivity.EXTRA_KIND, "task", WidgetTapActivity.EXTRA_OBJECT, "t1");
        assertTrue(shows(group(drawn(id), R.id.w_tasks).getChildAt(0), R.id.r_ring));
        assertEquals("undo", queued(2000).getJSONObject(0).getString("action"));

        // Built by hand since the widget id is an int extra, which `tap` cannot pass.
        Activity editing = Robolectric.buildActivity(WidgetTapActivity.class, new Intent()
                .putExtra(WidgetTapActivity.EXTRA_DO, "edit").putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).create().get();
        Intent editor = shadowOf(editing).getNextStartedActivity();
        assertEquals(NoteEditActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(id, editor.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));

        Intent opened = shadowOf(tap("open", WidgetTapActivity.EXTRA_URL, "task:t1")).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("task:t1", opened.getStringExtra("architectUrl"));
    }

    // ── Job 15 ────────────────────────────────────────────────────────────

    private void editNote(int id, String title, String body) {
        // `setup` runs the full lifecycle, so the dialog's fields and buttons exist.
        Activity dialog = Robolectric.buildActivity(NoteEditActivity.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        ((EditText) dialog.findViewById(0x0A7E0001)).setText(title);
        ((EditText) dialog.findViewById(0x0A7E0002)).setText(body);
        // The button row is the third child of the layout holding the body field.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) ((EditText) dialog.findViewById(0x0A7E0002)).getParent()).getChildAt(2);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            Button button = (Button) buttons.getChildAt(i);
            if ("Save".contentEquals(button.getText())) button.performClick();
        }
        // Saving finishes the dialog.
        assertTrue(dialog.isFinishing());
    }

    /**
     * A note edit is saved locally and drawn at once. It is listed to the bridge with the body it
     * started from, and dropped once the bridge reports it applied.
     */
    @Test
    public void noteEditIsSavedDrawnListedAndDroppedOnceApplied() throws Exception {
        MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A thread-safe list, since the refresh event may be sent off the test thread.
        java.util.List<JSObject> refreshed = new java.util.concurrent.CopyOnWriteArrayList<>();
        app.addListener("Widgets", "refresh", refreshed::add);
        int id = widgets.createWidget(NoteWidgetProvider.class, R.layout.widget_loading);
        WidgetStore.setContent(context, id, note("n1", "Groceries", "milk").toString());

        editNote(id, "Shopping", "milk\nbread");
        // The edited title is drawn at once.
        assertEquals("Shopping", text(drawn(id), R.id.w_title));
        // A second edit before the first is sent keeps the base the editing began from.
        editNote(id, "Shopping", "milk\nbread\njam");
        JSONArray edits = app.callPlugin("Widgets", "noteEdits", new JSObject()).getResult().getJSONArray("edits");
        // Two edits of one note give one pending edit: the newest body with the base from before
        // the first edit.
        assertEquals(1, edits.length());
        JSONObject edit = edits.getJSONObject(0);
        assertEquals("milk\nbread\njam", edit.getString("body"));
        assertEquals("milk", edit.getString("base"));
        // Waits for the bridge's refresh event, sent once an edit is pending.
        BackendTest.waitFor(() -> !refreshed.isEmpty());

        JSObject applied = new JSObject();
        // Reporting the note id with the edit's `at` time marks that edit applied, and the store
        // drops it.
        applied.put("applied", new JSONArray().put(new JSONObject().put("id", "n1").put("at", edit.getLong("at"))));
        app.callPlugin("Widgets", "setContent", applied);
        assertNull(WidgetStore.noteEdit(context, "n1"));
    }

    @Test
    public void cutNoteOpensTheAppInstead() throws Exception {
        // A note marked `cut` is not edited in the dialog.
        int id = widgets.createWidget(NoteWidgetProvider.class, R.layout.widget_loading);
        JSONObject cut = note("n2", "Long", "text");
        cut.getJSONObject("note").put("cut", true);
        WidgetStore.setContent(context, id, cut.toString());
        Activity dialog = Robolectric.buildActivity(NoteEditActivity.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).create().get();
        // The dialog finishes as soon as it is created and opens the app on the note's link
        // instead.
        assertTrue(dialog.isFinishing());
        assertEquals("note:n2", shadowOf(dialog).getNextStartedActivity().getStringExtra("architectUrl"));
    }

    // ── Job 16 ────────────────────────────────────────────────────────────

    @Test
    public void widgetsBridgeListsConfiguresFillsAndGoesHome() throws Exception {
        // The bridge is reached through MainActivity's plugin calls.
        MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
        int id = widgets.createWidget(CalendarWidgetProvider.class, R.layout.widget_loading);

        JSObject config = new JSObject();
        config.put("id", id);
        config.put("config", "{\"range\":\"week\"}");
        // `setConfig` needs an id, and without one it fails with "No id".
        assertNull(app.callPlugin("Widgets", "setConfig", config).getError());
        config.remove("id");
        assertEquals("No id", app.callPlugin("Widgets", "setConfig", config).getError());

        // `list` reports each widget's id, kind, stored config and width. With no size options
        // set, the width reads 320.
        JSONObject listed = app.callPlugin("Widgets", "list", new JSObject()).getResult().getJSONArray("widgets").getJSONObject(0);
        assertEquals(id, listed.getInt("id"));
        assertEquals("calendar", listed.getString("kind"));
        assertEquals("{\"range\":\"week\"}", listed.getString("config"));
        assertEquals(320, listed.getInt("w"));

        JSObject content = new JSObject();
        content.put("items", new JSONArray().put(new JSONObject().put("id", id)
                .put("content", doc(new JSONObject().put("head", "March")).toString())));
        // `setContent` stores the items and redraws their widgets.
        app.callPlugin("Widgets", "setContent", content);
        assertEquals("March", text(drawn(id), R.id.w_title));

        // `home` sends the app's task to the back.
        assertNull(app.callPlugin("Widgets", "home", new JSObject()).getError());
        assertTrue(shadowOf(app).isTaskMovedToBack());
    }
}
