package app.architect.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationManagerCompat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reminder notification buttons. They never open the app.
 *
 * "done" and "tomorrow" are sent straight through [PressRelay] when it is ready; every other
 * press, and any press the relay could not deliver, is queued for the web view to drain.
 */
public class ReminderActionReceiver extends BroadcastReceiver {
    static final String EXTRA_ALARM = "architectAlarm";
    static final String EXTRA_ACTION = "architectAction";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getStringExtra(EXTRA_ACTION);
        String alarmJson = intent.getStringExtra(EXTRA_ALARM);
        // Both extras are set together by the button's intent; a press lacking either has nothing
        // to act on and is dropped without queuing.
        if (action == null || alarmJson == null) return;

        JSONObject alarm;
        // An unreadable alarm is dropped the same way: no notification is cancelled and nothing is
        // queued.
        try { alarm = new JSONObject(alarmJson); } catch (JSONException ex) { return; }

        int notificationId = alarm.optInt("id");
        String kind = alarm.optString("kind");
        String objectId = alarm.optString("objectId");

        // Action buttons do not auto-cancel their notification, so every press dismisses it here,
        // whatever the action.
        NotificationManagerCompat.from(context).cancel(notificationId);

        if ("snooze".equals(action)) {
            snooze(context, alarm, kind, objectId);
        } else {
            // Any button but snooze settles the reminder, so every snoozed copy for the same kind
            // and object is dropped and its notification cleared.
            for (int id : ReminderStore.idsFor(context, kind, objectId)) {
                ReminderStore.remove(context, id);
                NotificationManagerCompat.from(context).cancel(id);
            }
        }

        // Taken here so the relay reports when the button was pressed, not when the thread got to
        // run.
        long pressedAt = System.currentTimeMillis();

        if (("done".equals(action) || "tomorrow".equals(action)) && PressRelay.ready(context)) {
            Context app = context.getApplicationContext();
            // goAsync keeps the broadcast alive while the thread works; finish must run on every
            // path, hence the finally.
            PendingResult pending = goAsync();
            new Thread(() -> {
                try {
                    // A failed write must not lose the tap: the queue still carries it to
                    // the next launch.
                    if (!PressRelay.send(app, action, kind, objectId, pressedAt)) {
                        ReminderStore.queue(app, action, kind, objectId, pressedAt);
                    }
                    // Let an already-open interface pick up the change right away.
                    ReminderPlugin.wake();
                } finally {
                    pending.finish();
                }
            }).start();
            return;
        }
        ReminderStore.queue(context, action, kind, objectId);
        ReminderPlugin.wake();
    }

    private static void snooze(Context context, JSONObject source, String kind, String objectId) {
        try {
            // Works on a copy, so the alarm parsed above keeps its own id and fields.
            JSONObject alarm = new JSONObject(source.toString());
            String slot = "snooze:" + kind + ":" + objectId;
            // The mask keeps the id non-negative. Zero is moved to 1 because the alarm receiver
            // reads 0 as "no id".
            int id = slot.hashCode() & 0x7fffffff;
            if (id == 0) id = 1;
            // Snoozing again must replace the earlier snooze, not stack on top of it, so a
            // collision with a differently-keyed alarm is stepped around rather than reused.
            for (JSONObject other = ReminderStore.get(context, id);
                 other != null && !slot.equals(other.optString("key"));
                 other = ReminderStore.get(context, id)) {
                // Wraps from the top of the range to 1, so the id never turns negative or zero.
                id = (id == Integer.MAX_VALUE) ? 1 : id + 1;
            }
            alarm.put("id", id);
            alarm.put("key", slot);
            alarm.put("at", System.currentTimeMillis() + ReminderStore.SNOOZE_MS);
            alarm.put("snoozed", true);
            alarm.put("body", "Snoozed");
            ReminderStore.put(context, alarm);
        } catch (JSONException ignored) {
            // The alarm was malformed; there is nothing safe to re-fire.
        }
    }
}
