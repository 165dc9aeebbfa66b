package app.architect.android;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Trampoline behind tappable widget rows: acts on the extras it was started
 * with, then finishes in onCreate without a layout, so the trip never paints.
 */
public class WidgetTapActivity extends Activity {
    static final String EXTRA_DO = "architectWidgetDo";
    static final String EXTRA_KIND = "architectWidgetKind";
    static final String EXTRA_URL = "architectWidgetUrl";
    static final String EXTRA_OBJECT = "architectWidgetObject";

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        Intent intent = getIntent();
        // A null intent or an unknown action just finishes.
        String action = intent == null ? null : intent.getStringExtra(EXTRA_DO);
        if ("done".equals(action)) {
            // The application context is used because the worker thread outlives this activity,
            // which finishes at once.
            done(getApplicationContext(), intent.getStringExtra(EXTRA_KIND),
                    intent.getStringExtra(EXTRA_OBJECT));
        } else if ("undo".equals(action)) {
            undo(getApplicationContext(), intent.getStringExtra(EXTRA_KIND),
                    intent.getStringExtra(EXTRA_OBJECT));
        } else if ("edit".equals(action)) {
            // Open the note editor for this widget.
            final int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
            Intent edit = new Intent(this, NoteEditActivity.class)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            edit.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(edit);
        } else if ("open".equals(action)) {
            Intent launch = new Intent(this, MainActivity.class)
                    .putExtra(ReminderStore.EXTRA_URL, intent.getStringExtra(EXTRA_URL));
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(launch);
        }
        // Finish before anything is drawn, and pass 0, 0 so no transition animation plays.
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Uncheck a row: marked locally, repainted open, and sent as an undo
     * for the web to enact (queued if it cannot be sent).
     */
    static void undo(Context context, String kind, String objectId) {
        // Taps without a kind or object id are ignored.
        if (kind == null || objectId == null || objectId.isEmpty()) return;
        WidgetStore.markUndone(context, kind, objectId);
        refreshRows(context);
        WidgetRender.renderAll(context);

        // The tap time is taken once, so the sent press and the queued one carry the same value.
        final long at = System.currentTimeMillis();
        // Sending runs off the main thread. The local mark and repaint above have already
        // happened.
        new Thread(() -> {
            if (!PressRelay.ready(context) || !PressRelay.send(context, "undo", kind, objectId, at)) {
                ReminderStore.queue(context, "undo", kind, objectId, at);
            }
            // Drain at once whether or not the press went out.
            ReminderPlugin.wake();
        }).start();
    }

    /**
     * Complete the tapped row: marked locally, repainted at once, and sent
     * to the web (queued if it cannot be sent).
     */
    static void done(Context context, String kind, String objectId) {
        // Taps without a kind or object id are ignored.
        if (kind == null || objectId == null || objectId.isEmpty()) return;
        WidgetStore.markDone(context, kind, objectId, true);
        refreshRows(context);
        // Re-paint now: the done mark dims the row whatever the document says.
        WidgetRender.renderAll(context);

        // The tap time is taken once, so the sent press and the queued one carry the same value.
        final long at = System.currentTimeMillis();
        new Thread(() -> {
            if (!PressRelay.ready(context)
                || !PressRelay.send(context, "done", kind, objectId, at)) {
                // Nothing to deliver the press through, so queue it for replay.
                ReminderStore.queue(context, "done", kind, objectId, at);
            }
            // Drain at once whether or not a press went out.
            ReminderPlugin.wake();
        }).start();
    }

    /** Tell every list/day pager to rebuild, so a marked row repaints now. */
    static void refreshRows(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // Only the R.id.w_list collection of each widget is invalidated, so its rows are rebuilt
        // from the store.
        for (int id : WidgetRender.allIds(context)) {
            manager.notifyAppWidgetViewDataChanged(id, R.id.w_list);
        }
    }
}
