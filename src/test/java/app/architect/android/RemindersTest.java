/*
 * Calls the Reminders plugin through a launched MainActivity the way the web layer does and checks
 * the stored alarms, the AlarmManager shadow and the notifications. The static alarm helper builds
 * the reminder JSON that the other test classes reuse. The tests cover scheduling, listing and
 * cancelling, a malformed batch, listing and clearing shown reminders, opening the notification
 * settings, and storing or clearing the press relay.
 */
package app.architect.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** The Reminders plugin as the web layer calls it: jobs 2, 7, 9 and 10. */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
    private MainActivity app;
    private ShadowAlarmManager alarms;

    @Before
    public void launch() {
        app = Robolectric.buildActivity(MainActivity.class).setup().get();
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
    }

    private PluginCall call(String method, JSObject options) {
        return app.callPlugin("Reminders", method, options);
    }

    /**
     * Title and body come from the id, so id 41 gives "Reminder 41" and "Body 41", which other
     * tests assert on.
     */
    static JSONObject alarm(int id, long at, String kind, String objectId) throws Exception {
        return new JSONObject().put("id", id).put("at", at).put("title", "Reminder " + id)
                .put("body", "Body " + id).put("kind", kind).put("objectId", objectId);
    }

    @Test
    public void scheduleStoresAndArmsPendingListsCancelDisarms() throws Exception {
        long hour = System.currentTimeMillis() + 3_600_000L;
        JSObject options = new JSObject();
        // The third entry has neither id nor time; it is skipped without an error, so two alarms
        // are stored and armed.
        options.put("alarms", new JSONArray().put(alarm(11, hour, "task", "a")).put(alarm(12, hour, "task", "b"))
                .put(new JSONObject().put("title", "no id or time")));
        assertTrue(call("schedule", options).getResult() != null);

        assertEquals(2, call("pending", new JSObject()).getResult().getJSONArray("alarms").length());
        assertEquals(2, alarms.getScheduledAlarms().size());

        JSObject cancel = new JSObject();
        // The non-number "x" is ignored; only 11 is removed and disarmed, leaving 12.
        cancel.put("ids", new JSArray("[11, \"x\"]"));
        call("cancel", cancel);
        JSONArray left = call("pending", new JSObject()).getResult().getJSONArray("alarms");
        assertEquals(1, left.length());
        assertEquals(12, left.getJSONObject(0).getInt("id"));
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    @Test
    public void malformedAlarmRejectsButKeepsTheOnesBefore() throws Exception {
        JSObject options = new JSObject();
        // The second alarm's id is a string, so schedule rejects with "Bad alarm", yet alarm 21,
        // handled first, stays stored and armed.
        options.put("alarms", new JSONArray().put(alarm(21, System.currentTimeMillis() + 60_000, "task", "a"))
                .put(new JSONObject().put("id", "not a number").put("at", 1)));
        PluginCall call = call("schedule", options);
        assertEquals("Bad alarm", call.getError());
        assertEquals(1, call("pending", new JSObject()).getResult().getJSONArray("alarms").length());
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    @Test
    public void shownListsRemindersAndClearShownDropsThemWithTheirAlarms() throws Exception {
        long later = System.currentTimeMillis() + 3_600_000L;
        // 31 and 32 are posted as notifications while 33 is only stored, so shown lists two, in no
        // fixed order, which is why the first one is picked by id.
        ReminderAlarmReceiver.post(app, alarm(31, later, "task", "a"));
        ReminderAlarmReceiver.post(app, alarm(32, later, "habit", "a"));
        ReminderStore.put(app, alarm(33, later, "task", "a"));

        JSONArray shown = call("shown", new JSObject()).getResult().getJSONArray("shown");
        assertEquals(2, shown.length());
        JSONObject first = shown.getJSONObject(0).getInt("id") == 31 ? shown.getJSONObject(0) : shown.getJSONObject(1);
        assertEquals("task", first.getString("kind"));
        assertEquals("a", first.getString("objectId"));

        JSObject clear = new JSObject();
        clear.put("kind", "task");
        // Clearing task "a" removes notification 31 and stored alarm 33 (two in all), disarms 33
        // and keeps habit 32; the empty id clears nothing more.
        clear.put("ids", new JSArray("[\"a\", \"\"]"));
        // One notification and one stored alarm.
        assertEquals(2, call("clearShown", clear).getResult().getInt("cleared"));
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertEquals(1, manager.getActiveNotifications().length);
        assertEquals(32, manager.getActiveNotifications()[0].getId());
        assertNull(ReminderStore.get(app, 33));
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    @Test
    public void openSettingsStartsTheAppsNotificationSettings() {
        assertTrue(call("openSettings", new JSObject()).getError() == null);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, started.getAction());
        assertEquals(app.getPackageName(), started.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void setRelayStoresAllThreeOrClearsAll() {
        JSObject relay = new JSObject();
        // The three values go under url, key and token in architect_press_relay; calling again
        // without the token clears all three and ready turns false.
        relay.put("url", "http://127.0.0.1:1");
        relay.put("anonKey", "anon");
        relay.put("token", "tok");
        call("setRelay", relay);
        SharedPreferences prefs = app.getSharedPreferences("architect_press_relay", Context.MODE_PRIVATE);
        assertEquals("http://127.0.0.1:1", prefs.getString("url", null));
        assertEquals("anon", prefs.getString("key", null));
        assertEquals("tok", prefs.getString("token", null));
        assertTrue(PressRelay.ready(app));

        relay.remove("token");
        call("setRelay", relay);
        assertTrue(prefs.getAll().isEmpty());
        assertFalse(PressRelay.ready(app));
    }
}
