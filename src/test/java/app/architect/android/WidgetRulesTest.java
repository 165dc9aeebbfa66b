/*
 * Robolectric tests for the rules behind the widget jobs: what the grid painter puts into pixels,
 * how a widget swaps its locked panel for content, which stored day a document shows, how local
 * done marks give way to later syncs, and how a narrowed or deleted widget is handled. Each test
 * builds JSON with the `doc` and `task` helpers from WidgetsTest and stores it through
 * WidgetStore. It then triggers a draw with `WidgetRender.renderAll`, an options change or a
 * broadcast. Last, it reads back pixels, host views, stored strings or started activities.
 */
package app.architect.android;

import static app.architect.android.WidgetsTest.doc;
import static app.architect.android.WidgetsTest.task;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

/** The rules the widget jobs rest on: the painted grid, the day shown, done marks, size and removal. */
@RunWith(RobolectricTestRunner.class)
public class WidgetRulesTest {
    /**
     * The application context, through which every WidgetStore and WidgetRender call here reads
     * and writes widget state.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final AppWidgetManager manager = AppWidgetManager.getInstance(context);
    /**
     * Robolectric's shadow of the manager: it creates widget ids bound to a provider and returns
     * the views a host would show for each id.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(manager);

    /**
     * Native graphics mode makes the painter draw real pixels, so `getPixel` can check colours.
     * Sizes passed to `paint` are in dp, and the bitmap comes back in pixels, as the width check
     * on the empty grid shows.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void gridIsPaintedWithTodayInTheAccentAndItemsByTimeInTheThemesColour() throws Exception {
        // The item has a light and a dark colour. The light palette should paint the first (red)
        // and the dark palette the second (green).
        JSONObject item = new JSONObject().put("title", "Focus").put("starts", "10:00").put("ends", "12:00")
                .put("color", "#FF0000").put("colorDark", "#00FF00");
        // Two columns: Mon is marked today and holds Focus from 10:00 to 12:00. Tue holds Late at
        // 20:00 with no end.
        JSONObject grid = new JSONObject().put("cols", new JSONArray()
                .put(new JSONObject().put("label", "Mon").put("today", true).put("items", new JSONArray().put(item)))
                .put(new JSONObject().put("label", "Tue").put("items", new JSONArray()
                        .put(new JSONObject().put("title", "Late").put("starts", "20:00").put("color", "#0000FF")))));
        WidgetRender.Pal light = WidgetRender.Pal.of(context, "light");
        // 8:00 to 21:00, as the late item with no end takes half an hour, under an 18 dp head:
        // 10:00 to 12:00 is y 46 to 74 of 200, and the late item is painted at its foot.
        Bitmap painted = GridPainter.paint(context, light, grid, 228, 200, 0f, true);
        // Probe points are given in dp and scaled by density. x = 80 dp lies in the first column,
        // and y = 60 dp falls inside Focus's 46 to 74 band.
        float density = context.getResources().getDisplayMetrics().density;
        int x = Math.round(80 * density), below = Math.round(150 * density);
        // Inside the Focus block of the light grid the pixel is the item's own opaque red.
        assertEquals(0xFFFF0000, painted.getPixel(x, Math.round(60 * density)));
        // Under Focus, still in today's column, the cell is filled with the palette's tint.
        assertEquals(light.tint, painted.getPixel(x, below));
        // The same height in Tue's column (x = 170 dp) is fully transparent, so only the today
        // column gets the accent fill.
        assertEquals(0, painted.getPixel(Math.round(170 * density), below));
        // Near the foot (y = 195 of 200 dp) the open-ended Late item shows in its blue.
        assertEquals(0xFF0000FF, painted.getPixel(Math.round(170 * density), Math.round(195 * density)));

        // The same grid under the dark palette takes `colorDark` for the Focus block.
        Bitmap dark = GridPainter.paint(context, WidgetRender.Pal.of(context, "dark"), grid, 228, 200, 0f, true);
        assertEquals(0xFF00FF00, dark.getPixel(x, Math.round(60 * density)));

        // A null grid still gives a bitmap of the asked size: 100 dp wide in pixels.
        Bitmap empty = GridPainter.paint(context, light, null, 100, 80, 0f, false);
        assertEquals(Math.round(100 * density), empty.getWidth());
    }

    /**
     * A widget that is locked and later gets content must show that content, and must stop acting
     * as the placeholder that opens the app.
     */
    @Test
    public void aWidgetLockedThenGivenContentShowsItsContentAndNoLockPanel() throws Exception {
        int id = widgets.createWidget(TaskWidgetProvider.class, R.layout.widget_loading);
        View root = widgets.getViewFor(id);
        // The loading placeholder opens the app with a `widget:<id>` link on tap.
        root.performClick();
        assertEquals("widget:" + id, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("architectUrl"));

        // First draw the locked panel, then real content, so the test covers the switch from
        // locked to unlocked.
        WidgetStore.setContent(context, id, "{\"locked\":true}");
        WidgetRender.renderAll(context);
        WidgetStore.setContent(context, id, doc(new JSONObject().put("head", "Today")).toString());
        WidgetRender.renderAll(context);
        // Robolectric's host re-applies each update onto the views it already holds.
        assertSame(root, widgets.getViewFor(id));
        assertEquals("Today", ((TextView) root.findViewById(R.id.w_title)).getText().toString());
        assertEquals(View.VISIBLE, root.findViewById(R.id.w_main).getVisibility());
        // The locked panel is hidden again once content arrives.
        assertEquals(View.GONE, root.findViewById(R.id.w_locked).getVisibility());
        // The first started activity was taken at the earlier click. No new one shows that the
        // root's open-the-app click is gone once content is drawn.
        root.performClick();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void dayShownIsTodayElseTheNearestEarlierElseTheEarliest() throws Exception {
        // Same key format as the day keys in a document. Locale.US keeps the digits ASCII.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // One day is 86,400,000 ms. The keys below sit 5 and 2 days back and 1 and 3 days ahead of
        // now.
        long now = System.currentTimeMillis(), day = 86_400_000L;
        String before = format.format(new Date(now - 2 * day)), longBefore = format.format(new Date(now - 5 * day));
        String after = format.format(new Date(now + day)), later = format.format(new Date(now + 3 * day));
        JSONObject days = new JSONObject().put(longBefore, new JSONObject().put("head", "long before"))
                .put(before, new JSONObject().put("head", "before")).put(after, new JSONObject().put("head", "after"));
        JSONObject home = new JSONObject().put("days", days);
        // With no today key, the nearest earlier day (2 days back) wins over 5 days back and over
        // the future day.
        assertEquals("before", WidgetStore.day(home).getString("head"));
        // A today key wins over every other day.
        days.put(WidgetStore.today(), new JSONObject().put("head", "today"));
        assertEquals("today", WidgetStore.day(home).getString("head"));
        // With only future days, the earliest (+1) is shown over +3. `later` is put first, so key
        // order does not decide.
        home.put("days", new JSONObject().put(later, new JSONObject().put("head", "later"))
                .put(after, new JSONObject().put("head", "after")));
        assertEquals("after", WidgetStore.day(home).getString("head"));
    }

    @Test
    public void localMarksHoldUntilTheProjectionCatchesUp() throws Exception {
        // The same task row twice, open and done, to stand for what a sync sends before and after
        // the done mark reaches it.
        JSONObject open = task("t1", "Call").put("kind", "task");
        JSONObject closed = task("t1", "Call").put("kind", "task").put("done", true);
        // Sync items in the shape `applyContent` takes: widget id 1 with its content document as a
        // string.
        JSONArray openNow = new JSONArray().put(new JSONObject().put("id", 1)
                .put("content", doc(new JSONObject().put("rows", new JSONArray().put(open))).toString()));
        JSONArray doneNow = new JSONArray().put(new JSONObject().put("id", 1)
                .put("content", doc(new JSONObject().put("rows", new JSONArray().put(closed))).toString()));

        // A local done mark, made before any sync has seen it.
        WidgetStore.markDone(context, "task", "t1", true);
        // A sync still showing the row open does not drop the mark, so the row is still drawn
        // done.
        WidgetStore.applyContent(context, openNow, null);
        assertTrue(WidgetStore.drawnDone(context, open));
        // Once a sync shows the row done, the local mark is dropped.
        WidgetStore.applyContent(context, doneNow, null);
        assertFalse(WidgetStore.isDone(context, "task", "t1"));

        // A local undo makes a row drawn as not done even though the row itself says done.
        WidgetStore.markUndone(context, "task", "t1");
        assertFalse(WidgetStore.drawnDone(context, closed));
        // A sync still saying done keeps the undo in force.
        WidgetStore.applyContent(context, doneNow, null);
        assertFalse(WidgetStore.drawnDone(context, closed));
        // Once a sync shows the row open, the undo mark is gone, and the done row is again drawn
        // by its own flag.
        WidgetStore.applyContent(context, openNow, null);
        assertTrue(WidgetStore.drawnDone(context, closed));

        // A row on a kind's default document holds its mark the same way, over a later sync too.
        WidgetStore.markDone(context, "task", "t1", true);
        // No per-widget items, only a default for the tasks kind, whose content holds the open
        // row.
        WidgetStore.applyContent(context, new JSONArray(), new JSONObject().put("tasks", openNow.getJSONObject(0).getString("content")));
        // A later sync with no items and no defaults must not drop the mark.
        WidgetStore.applyContent(context, new JSONArray(), null);
        assertTrue(WidgetStore.drawnDone(context, open));
    }

    @Test
    public void resizedNarrowScheduleShowsItsCompactRowsAndARemovedWidgetIsForgotten() throws Exception {
        // A schedule widget with empty config, whose today holds an empty grid and two compact
        // rows.
        int id = widgets.createWidget(ScheduleWidgetProvider.class, R.layout.widget_loading);
        WidgetStore.setConfig(context, id, "{}");
        WidgetStore.setContent(context, id, doc(new JSONObject().put("grid", new JSONObject())
                .put("compact", new JSONArray().put(task("t1", "Call")).put(task("t2", "Write")))).toString());
        WidgetRender.renderAll(context);
        View wide = widgets.getViewFor(id);
        // At its default width the widget shows the grid box.
        assertEquals(View.VISIBLE, wide.findViewById(R.id.w_grida_box).getVisibility());

        // Dropping the minimum width to 180 dp is an options change, and the views read next must
        // already be redrawn for it.
        Bundle narrow = new Bundle();
        narrow.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 180);
        manager.updateAppWidgetOptions(id, narrow);
        View compact = widgets.getViewFor(id);
        // When narrow, the grid is hidden and the compact rows fill the task list in order: two
        // rows, the second titled Write.
        assertEquals(View.GONE, compact.findViewById(R.id.w_grida_box).getVisibility());
        ViewGroup rows = compact.findViewById(R.id.w_tasks);
        assertEquals(2, rows.getChildCount());
        assertEquals("Write", ((TextView) rows.getChildAt(1).findViewById(R.id.r_title)).getText().toString());

        // The deleted broadcast is aimed at the provider by component, with the widget id, as the
        // framework sends it.
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .setComponent(new ComponentName(context, ScheduleWidgetProvider.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        // Runs the main looper so the broadcast is delivered before the store is read.
        ShadowLooper.idleMainLooper();
        // A forgotten widget reads back as empty kind and config and null content.
        assertEquals("", WidgetStore.kind(context, id));
        assertEquals("", WidgetStore.config(context, id));
        assertEquals(null, WidgetStore.content(context, id));
    }
}
