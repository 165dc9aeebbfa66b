/*
 * Drives the app's network sends against a BackendStub HTTP server that is started fresh for each
 * test and closed after it. Each relay test saves the server's URL and keys with PressRelay.save,
 * then makes a press from a notification button, a widget tap or the note edit dialog. It then
 * polls with waitFor until the server has recorded the matching call, because those sends finish
 * on other threads. The feed test instead writes the server's content path into the feed's stored
 * endpoint and checks which project URLs are asked, what is posted, how the answer is drawn and
 * when repeat refreshes are held back.
 */
package app.architect.android;

import static app.architect.android.RemindersTest.alarm;
import static app.architect.android.WidgetsTest.note;
import static app.architect.android.WidgetsTest.queued;
import static app.architect.android.WidgetsTest.task;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.architect.backend.BackendStub;

import java.util.function.BooleanSupplier;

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
import org.robolectric.shadows.ShadowLooper;

/** The relayed halves of jobs 4, 14 and 15, and job 17, against the backend stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class BackendTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The shadow lets the tests create and bind widget ids and read back the views drawn for them.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
    private BackendStub server;

    @Before
    public void start() throws Exception {
        // Built with the same two keys the tests pass to PressRelay.save, and with "abc123", the
        // ref the feed test expects to find in its request.
        server = new BackendStub("anon", "tok", "abc123");
    }

    @After
    public void stop() {
        server.close();
    }

    /**
     * Polls every 20 ms for up to five seconds, then asserts once more, so a condition still false
     * at the deadline fails the test instead of letting it run on.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) Thread.sleep(20);
        assertTrue(done.getAsBoolean());
    }

    private void pressDone(int id) throws Exception {
        // Posts a reminder with the given id and a single done button for task "a", then fires
        // that button's PendingIntent as a tap would; idling the main looper lets the receiver run
        // before the caller checks anything.
        ReminderAlarmReceiver.post(context, alarm(id, 0, "task", "a").put("actions", new JSONArray("[\"done\"]")));
        shadowOf(context.getSystemService(NotificationManager.class)).getNotification(id).actions[0].actionIntent.send();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void reminderDonePressIsRelayedOrQueuedWhenTheServerIsGone() throws Exception {
        PressRelay.save(context, server.url(), "anon", "tok");
        pressDone(91);
        waitFor(() -> server.received("record_reminder_press").size() == 1);
        JSONObject press = server.received("record_reminder_press").get(0);
        assertEquals("done", press.getString("p_action"));
        assertEquals("task", press.getString("p_kind"));
        assertEquals("a", press.getString("p_object_id"));
        // The short pause gives a fallback write time to land, so the empty ReminderStore.take
        // result shows the relayed press was not also queued locally.
        Thread.sleep(100);
        assertEquals(0, ReminderStore.take(context).length());

        // With the server closed the relay cannot be reached, so the second press must end up in
        // the local queue, read back through WidgetsTest.queued.
        server.close();
        pressDone(92);
        assertEquals("done", queued(5000).getJSONObject(0).getString("action"));
    }

    @Test
    public void widgetDoneTapReachesTheServerWithTheRowsKindAndId() throws Exception {
        PressRelay.save(context, server.url(), "anon", "tok");
        // Creating the activity with only the three extras is enough to send the press; no view of
        // it is touched.
        Robolectric.buildActivity(WidgetTapActivity.class, new Intent().putExtra(WidgetTapActivity.EXTRA_DO, "done")
                .putExtra(WidgetTapActivity.EXTRA_KIND, "habit").putExtra(WidgetTapActivity.EXTRA_OBJECT, "h1")).create();
        waitFor(() -> server.received("record_reminder_press").size() == 1);
        JSONObject press = server.received("record_reminder_press").get(0);
        assertEquals("habit", press.getString("p_kind"));
        assertEquals("h1", press.getString("p_object_id"));
    }

    @Test
    public void savedNoteEditReachesTheServerAndIsMarkedSent() throws Exception {
        PressRelay.save(context, server.url(), "anon", "tok");
        int id = widgets.createWidget(NoteWidgetProvider.class, R.layout.widget_loading);
        // The note content is stored directly for the new widget id, so the dialog opens with body
        // "milk".
        WidgetStore.setContent(context, id, note("n1", "Groceries", "milk").toString());
        Activity dialog = Robolectric.buildActivity(NoteEditActivity.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        ((EditText) dialog.findViewById(0x0A7E0002)).setText("milk\nbread");
        // Reaches Save by walking from the text field to its parent, taking that parent's third
        // child and then its second child; the label check right after catches a changed layout.
        View save = ((android.view.ViewGroup) ((android.view.ViewGroup) dialog.findViewById(0x0A7E0002).getParent()).getChildAt(2)).getChildAt(1);
        assertEquals("Save", ((Button) save).getText().toString());
        save.performClick();

        waitFor(() -> server.received("record_note_edit").size() == 1);
        JSONObject edit = server.received("record_note_edit").get(0);
        assertEquals("n1", edit.getString("p_note_id"));
        assertEquals("Groceries", edit.getString("p_title"));
        assertEquals("milk\nbread", edit.getString("p_body"));
        // p_base is the body the dialog opened with, while p_body is the edited text.
        assertEquals("milk", edit.getString("p_base"));
        // The stored edit for n1 is flagged sent only after the request, so this second step needs
        // polling too.
        waitFor(() -> WidgetStore.noteEdit(context, "n1").optBoolean("sent"));
    }

    @Test
    public void feedPostsPlacedWidgetsStoresAndDrawsTheAnswerAndThrottles() throws Exception {
        // Writing the endpoint straight into the feed's preferences sends its requests to the
        // local server's content path.
        context.getSharedPreferences("architect_widget_feed", Context.MODE_PRIVATE)
                .edit().putString("endpoint", server.url() + BackendStub.CONTENT_PATH).commit();
        server.setDocument("tasks", new JSONObject().put("title", "Tasks")
                .put("day", new JSONObject().put("head", "From the server").put("rows", new JSONArray().put(task("t1", "Call")))));

        // A placed widget whose kind is not stored yet: the feed asks for its provider's kind.
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        // Registering the provider and binding id 7 places a widget with no stored kind, so the
        // feed must get "tasks" from TaskWidgetProvider.
        info.provider = new ComponentName(context, TaskWidgetProvider.class);
        widgets.addInstalledProvider(info);
        int id = 7;
        widgets.bindAppWidgetId(id, info.provider);

        // Only a project URL of the https://<ref>.supabase.co shape is asked.
        PressRelay.save(context, server.url(), "anon", "tok");
        // server.url() is a local http address, not a project URL, so refresh returns false and
        // the server sees no content request.
        assertFalse(WidgetFeed.refresh(context, true));
        assertEquals(0, server.received("content").size());

        PressRelay.save(context, "https://abc123.supabase.co", "anon", "tok");
        // Only the ref taken from the host is sent; the request itself still goes to the stored
        // endpoint, which is why the local server receives it.
        assertTrue(WidgetFeed.refresh(context, true));
        JSONObject asked = server.received("content").get(0);
        assertEquals("abc123", asked.getString("ref"));
        assertEquals(WidgetStore.today(), asked.getString("day"));
        JSONObject widget = asked.getJSONArray("widgets").getJSONObject(0);
        assertEquals(id, widget.getInt("id"));
        assertEquals("tasks", widget.getString("kind"));
        // The drawn title is the day's head "From the server", not the document's "title" value
        // "Tasks".
        assertEquals("From the server", ((TextView) widgets.getViewFor(id).findViewById(R.id.w_title)).getText().toString());

        // Within the minute only a forced refresh is sent: a widgets push forces one.
        assertFalse(WidgetFeed.refresh(context, false));
        // The unforced refresh just before returned false and posted nothing, so the count stays
        // at one.
        assertEquals(1, server.received("content").size());
        // A push of type widgets makes PushService force a refresh past the hold-back; the count
        // is already two when handleIntent returns.
        Robolectric.setupService(PushService.class)
                .handleIntent(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("type", "widgets"));
        assertEquals(2, server.received("content").size());
    }
}
