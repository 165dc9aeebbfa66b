/*
 * Reaches the reminder receivers through the broadcasts and alarms that start them, checking the
 * results through Robolectric's AlarmManager and NotificationManager shadows. Broadcasts are
 * queued on the main looper, so every send or fired alarm is followed by idleMainLooper before
 * anything is checked. The tests cover a fired alarm posting its notification once, the snooze and
 * done buttons, a snooze id that collides with another stored alarm, and what a boot does with
 * future, recently missed and old alarms.
 */
package app.architect.android;

import static app.architect.android.RemindersTest.alarm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.getcapacitor.JSObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

/** The reminder receivers, reached by their broadcasts: jobs 3, 4 and 5. */
@RunWith(RobolectricTestRunner.class)
public class ReminderReceiversTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
    private final ShadowNotificationManager shade = shadowOf(context.getSystemService(NotificationManager.class));

    @Test
    public void firedAlarmPostsItsNotificationOnceWithUpToThreeKnownButtons() throws Exception {
        // Four actions are asked for but only "done", "dance" and "snooze" are read; "dance" is
        // unknown and dropped, giving two buttons, and "tomorrow" is never looked at.
        JSONObject reminder = alarm(41, System.currentTimeMillis() + 60_000, "task", "a")
                .put("actions", new JSONArray("[\"done\", \"dance\", \"snooze\", \"tomorrow\"]"));
        ReminderStore.put(context, reminder);

        // Firing the armed alarm runs the receiver for id 41, which posts the notification and
        // removes the alarm from the store.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        ShadowLooper.idleMainLooper();

        Notification posted = shade.getNotification(41);
        assertEquals("architect-reminders", posted.getChannelId());
        assertEquals("Reminder 41", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Body 41", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_stat_architect, posted.getSmallIcon().getResId());
        // Only the first three entries are read, and the unknown one is skipped.
        assertEquals(2, posted.actions.length);
        assertEquals("Mark done", posted.actions[0].title.toString());
        assertEquals("Snooze 1 hour", posted.actions[1].title.toString());
        assertNull(ReminderStore.get(context, 41));

        // The same alarm again: it is no longer stored, so nothing is posted.
        context.getSystemService(NotificationManager.class).cancelAll();
        // Sending the receiver id 41 directly finds nothing stored, so nothing is posted.
        context.sendBroadcast(new Intent(context, ReminderAlarmReceiver.class).putExtra(ReminderStore.EXTRA_ID, 41));
        ShadowLooper.idleMainLooper();
        assertEquals(0, shade.size());
    }

    @Test
    public void snoozeStoresACopyAnHourOnAndDoneQueuesThePressAndDropsIt() throws Exception {
        // The activity is launched so the plugin is live and can send "actions" events to the
        // listener added next.
        MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<JSObject> woken = new ArrayList<>();
        app.addListener("Reminders", "actions", woken::add);
        ReminderAlarmReceiver.post(context, alarm(51, System.currentTimeMillis(), "task", "a")
                .put("actions", new JSONArray("[\"snooze\", \"done\"]")));
        // The buttons are kept before any press, because snoozing removes notification 51 while
        // its done PendingIntent is still sent afterwards.
        Notification.Action[] buttons = shade.getNotification(51).actions;

        long before = System.currentTimeMillis();
        buttons[0].actionIntent.send();
        ShadowLooper.idleMainLooper();
        // Snooze stores a copy under a new id with key "snooze:task:a", due at least SNOOZE_MS
        // after the press, and removes notification 51.
        List<Integer> snoozed = ReminderStore.idsFor(context, "task", "a");
        assertEquals(1, snoozed.size());
        JSONObject copy = ReminderStore.get(context, snoozed.get(0));
        assertTrue(snoozed.get(0) != 51);
        assertEquals("snooze:task:a", copy.getString("key"));
        assertTrue(copy.getLong("at") >= before + ReminderStore.SNOOZE_MS);
        assertNull(shade.getNotification(51));

        buttons[1].actionIntent.send();
        ShadowLooper.idleMainLooper();
        // Done drops the snoozed copy too, leaving no stored alarm for task a.
        assertTrue(ReminderStore.idsFor(context, "task", "a").isEmpty());
        // Each press wakes the listener once: snooze then done, two events.
        assertEquals(2, woken.size());

        // takeActions returns the queued presses oldest first and empties the queue, so the second
        // call gets none.
        JSONArray taken = app.callPlugin("Reminders", "takeActions", new JSObject()).getResult().getJSONArray("actions");
        assertEquals(2, taken.length());
        assertEquals("snooze", taken.getJSONObject(0).getString("action"));
        assertEquals("done", taken.getJSONObject(1).getString("action"));
        assertEquals("a", taken.getJSONObject(1).getString("objectId"));
        assertEquals(0, app.callPlugin("Reminders", "takeActions", new JSObject()).getResult().getJSONArray("actions").length());
    }

    @Test
    public void snoozeStepsAroundAnAlarmHoldingItsIdUnderAnotherKey() throws Exception {
        // A snooze's id starts from its key's hash with the sign bit cleared; a note alarm stored
        // in that slot makes the snooze step to the next id.
        int slot = "snooze:task:b".hashCode() & 0x7fffffff;
        ReminderStore.put(context, alarm(slot, System.currentTimeMillis() + 60_000, "note", "z"));
        Intent press = new Intent(context, ReminderActionReceiver.class)
                .putExtra(ReminderActionReceiver.EXTRA_ACTION, "snooze")
                .putExtra(ReminderActionReceiver.EXTRA_ALARM, alarm(61, 0, "task", "b").toString());
        context.sendBroadcast(press);
        ShadowLooper.idleMainLooper();
        // The same press twice: the second snooze replaces the first instead of adding a second
        // alarm.
        context.sendBroadcast(press);
        ShadowLooper.idleMainLooper();

        // The other alarm keeps its id, and snoozing twice replaces the first snooze.
        assertEquals("z", ReminderStore.get(context, slot).getString("objectId"));
        assertEquals(List.of(slot + 1), ReminderStore.idsFor(context, "task", "b"));
    }

    @Test
    public void bootRearmsFutureAlarmsPostsRecentlyMissedAndDropsOlder() throws Exception {
        long now = System.currentTimeMillis();
        // Written straight into preferences so nothing is armed before the boot: one due in an
        // hour, one missed 30 minutes ago, one three hours old.
        JSONObject stored = new JSONObject()
                .put("71", alarm(71, now + 3_600_000L, "task", "future"))
                .put("72", alarm(72, now - 30 * 60_000L, "task", "missed"))
                .put("73", alarm(73, now - 3 * 3_600_000L, "task", "old"));
        context.getSharedPreferences("architect_reminders", Context.MODE_PRIVATE)
                .edit().putString("alarms", stored.toString()).commit();

        // Boot arms 71, posts 72 and forgets it, and drops 73 without posting, leaving one alarm
        // and one notification.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();

        assertEquals(1, alarms.getScheduledAlarms().size());
        assertNotNull(ReminderStore.get(context, 71));
        assertNull(ReminderStore.get(context, 72));
        assertNull(ReminderStore.get(context, 73));
        assertNotNull(shade.getNotification(72));
        assertNull(shade.getNotification(73));
        assertEquals(1, shade.size());
    }
}
