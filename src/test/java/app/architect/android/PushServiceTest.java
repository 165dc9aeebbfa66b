/*
 * Hands PushService intents shaped like Firebase deliveries and checks what they leave in the
 * notification shade. deliver builds a RECEIVE intent from alternating key and value strings and
 * calls handleIntent directly, so each message is handled before the next line runs. The tests
 * cover a notify message with and without fields, clear messages filtered by kind and id alongside
 * an unknown type, and a new token being stored while the pushToken plugin call still answers
 * null.
 */
package app.architect.android;

import static app.architect.android.RemindersTest.alarm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** Job 8: push messages as Firebase hands them to PushService, and the push token. */
@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager shade = shadowOf(context.getSystemService(NotificationManager.class));
    private final PushService service = Robolectric.setupService(PushService.class);

    /** A data message the way Firebase delivers it to the service. */
    private void deliver(String... data) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        // Strings are taken two at a time as key then value, so the caller must pass an even
        // count.
        for (int i = 0; i < data.length; i += 2) intent.putExtra(data[i], data[i + 1]);
        service.handleIntent(intent);
    }

    @Test
    public void notifyPostsTheGivenFieldsWithDefaultsForTheMissingOnes() {
        deliver("type", "notify", "nid", "n-1", "title", "Check in", "body", "How is it going?");
        // The id for nid "n-1" is the string's hash folded into 0..4095 with floorMod, which stays
        // non-negative for a negative hash, plus a fixed offset; the test derives it the same way.
        Notification given = shade.getNotification(Math.floorMod("n-1".hashCode(), 4096) + 8129280);
        assertEquals("Check in", given.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("How is it going?", given.extras.getString(Notification.EXTRA_TEXT));

        // With no nid the fixed CHECKIN_ID is used, and the title and kind fall back to
        // "Assistant" and "checkin".
        deliver("type", "notify");
        Notification bare = shade.getNotification(PushService.CHECKIN_ID);
        assertEquals("Assistant", bare.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("checkin", bare.extras.getString(ShownReminders.EXTRA_KIND));
    }

    @Test
    public void clearRetiresTheListedIdsOfOneKindAndUnknownTypesDoNothing() throws Exception {
        ReminderAlarmReceiver.post(context, alarm(81, 0, "task", "a"));
        ReminderAlarmReceiver.post(context, alarm(82, 0, "task", "b"));
        ReminderAlarmReceiver.post(context, alarm(83, 0, "task", "c"));
        ReminderAlarmReceiver.post(context, alarm(84, 0, "habit", "a"));

        // An unknown type does nothing, and a clear with no ids does nothing either, so all four
        // notifications stay.
        deliver("type", "bogus", "kind", "task", "ids", "a");
        assertEquals(4, shade.size());
        deliver("type", "clear", "kind", "task");
        assertEquals(4, shade.size());

        // From "a, ,b,a" only tasks a and b go (81 and 82); the blank entry and the repeated a do
        // no harm, task c stays, and habit a stays because the kind must match.
        deliver("type", "clear", "kind", "task", "ids", "a, ,b,a");
        assertNull(shade.getNotification(81));
        assertNull(shade.getNotification(82));
        assertNotNull(shade.getNotification(83));
        assertNotNull(shade.getNotification(84));
    }

    @Test
    public void newTokenIsStoredAndPushTokenIsNullWithoutFirebase() throws Exception {
        service.handleIntent(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "t-2"));
        assertEquals("t-2", context.getSharedPreferences(PushService.PREFS, Context.MODE_PRIVATE)
                .getString(PushService.TOKEN, null));

        MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
        // pushToken answers asynchronously, hence the await; even with a token stored it reports
        // null here, where Firebase is not set up.
        PluginCall call = app.callPlugin("Reminders", "pushToken", new JSObject());
        assertTrue(call.await(1000));
        assertTrue(call.getResult().isNull("token"));
    }
}
