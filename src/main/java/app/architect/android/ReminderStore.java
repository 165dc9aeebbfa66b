package app.architect.android;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Local reminders, native end to end. Alarms are stored here, not in the web view, so they
 * can fire while the app is asleep.
 */
final class ReminderStore {
    private ReminderStore() {}

    static final String CHANNEL = "architect-reminders";
    static final String EXTRA_ID = "architectAlarmId";
    static final String EXTRA_URL = "architectUrl";

    private static final String PREFS = "architect_reminders";
    private static final String ALARMS = "alarms";
    private static final String ACTIONS = "actions";

    /** A reminder fires once; anything later than this has missed its moment and is dropped. */
    private static final long LATE_MS = 2 * 60 * 60 * 1000L;

    /** How far a snooze pushes a reminder back. */
    static final long SNOOZE_MS = 60 * 60 * 1000L;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * All alarms on this device. Keyed by numeric id so receivers can find one from the
     * notification it fired, without scanning a list.
     */
    static synchronized JSONObject all(Context context) {
        try {
            // Parsed fresh on every call. An unreadable stored value reads as empty, and the next
            // save overwrites it.
            return new JSONObject(prefs(context).getString(ALARMS, "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /**
     * Not synchronized itself; every caller already holds the class lock. apply updates the
     * in-memory copy at once, so the next read sees the change.
     */
    private static void saveAll(Context context, JSONObject alarms) {
        prefs(context).edit().putString(ALARMS, alarms.toString()).apply();
    }

    static synchronized JSONObject get(Context context, int id) {
        return all(context).optJSONObject(String.valueOf(id));
    }

    static synchronized void put(Context context, JSONObject alarm) throws JSONException {
        JSONObject alarms = all(context);
        // getInt throws when id is missing or not numeric. The same id replaces the earlier alarm,
        // and arming it again replaces its pending firing.
        alarms.put(String.valueOf(alarm.getInt("id")), alarm);
        saveAll(context, alarms);
        arm(context, alarm);
    }

    static synchronized void remove(Context context, int id) {
        JSONObject alarms = all(context);
        alarms.remove(String.valueOf(id));
        saveAll(context, alarms);
        // Disarmed even when nothing was stored, so a firing left behind is still cancelled.
        disarm(context, id);
    }

    /** Ids of every snoozed alarm stored for one kind and object. */
    static synchronized java.util.List<Integer> idsFor(Context context, String kind, String objectId) {
        java.util.List<Integer> ids = new java.util.ArrayList<>();
        JSONObject alarms = all(context);
        java.util.Iterator<String> keys = alarms.keys();
        while (keys.hasNext()) {
            JSONObject alarm = alarms.optJSONObject(keys.next());
            if (alarm == null) continue;
            if (!kind.equals(alarm.optString("kind")) || !objectId.equals(alarm.optString("objectId"))) continue;
            // Only snoozed copies are matched.
            if (!alarm.optBoolean("snoozed", false)) continue;
            ids.add(alarm.optInt("id"));
        }
        return ids;
    }

    /**
     * Re-arm every future alarm, drop the past ones, and post those missed only recently.
     */
    static synchronized void rearmAll(Context context) {
        JSONObject alarms = all(context);
        long now = System.currentTimeMillis();
        java.util.List<String> stale = new java.util.ArrayList<>();
        java.util.List<JSONObject> missed = new java.util.ArrayList<>();
        java.util.Iterator<String> keys = alarms.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject alarm = alarms.optJSONObject(key);
            if (alarm == null) { stale.add(key); continue; }
            // A missing time reads as 0, which counts as past and far beyond LATE_MS, so the alarm
            // is dropped without posting.
            long at = alarm.optLong("at", 0);
            if (at <= now) {
                stale.add(key);
                // Came due while the alarm was not armed, but recently enough that it still matters.
                if (now - at <= LATE_MS) missed.add(alarm);
                continue;
            }
            arm(context, alarm);
        }
        // Removed after the loop, not while its keys are being iterated.
        for (String key : stale) alarms.remove(key);
        saveAll(context, alarms);
        // Posted only after the store is saved without them, so posting cannot lead to the same
        // alarm being found again.
        for (JSONObject alarm : missed) ReminderAlarmReceiver.post(context, alarm);
    }

    // --- AlarmManager ----------------------------------------------------------

    private static PendingIntent firing(Context context, int id) {
        Intent intent = new Intent(context, ReminderAlarmReceiver.class);
        // The data URI and request code both carry the id, so the same id always yields the same
        // PendingIntent. Arming again replaces it, and disarm can cancel it.
        intent.setData(android.net.Uri.parse("architect://alarm/" + id));
        intent.putExtra(EXTRA_ID, id);
        return PendingIntent.getBroadcast(context, id, intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Arm one alarm: exactly when exact alarms are allowed, otherwise as an inexact alarm the
     * system may defer. If the chosen call is refused, the inexact alarm is tried once more.
     */
    private static void arm(Context context, JSONObject alarm) {
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarms == null) return;
        long at = alarm.optLong("at", 0);
        PendingIntent pending = firing(context, alarm.optInt("id"));

        // Exact alarms need permission from API 31. canScheduleExactAlarms only exists from that
        // level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarms.canScheduleExactAlarms()) {
            try {
                alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending);
                return;
            } catch (SecurityException ignored) {
            }
        } else {
            try {
                alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending);
                return;
            } catch (SecurityException ignored) {
            }
        }
        // Reached only after a SecurityException above. This call is not guarded.
        alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending);
    }

    private static void disarm(Context context, int id) {
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarms != null) alarms.cancel(firing(context, id));
    }

    // --- Actions pressed while the web view is closed --------------------------------

    static synchronized void queue(Context context, String action, String kind, String objectId) {
        queue(context, action, kind, objectId, System.currentTimeMillis());
    }

    /** Queue an action with the given instant for the web view to drain later. */
    static synchronized void queue(Context context, String action, String kind, String objectId, long at) {
        try {
            JSONArray actions = new JSONArray(prefs(context).getString(ACTIONS, "[]"));
            JSONObject entry = new JSONObject();
            entry.put("action", action);
            entry.put("kind", kind);
            entry.put("objectId", objectId);
            entry.put("at", at);
            actions.put(entry);
            prefs(context).edit().putString(ACTIONS, actions.toString()).apply();
        } catch (JSONException ignored) {}
    }

    static synchronized JSONArray take(Context context) {
        JSONArray actions;
        try { actions = new JSONArray(prefs(context).getString(ACTIONS, "[]")); }
        catch (JSONException e) { actions = new JSONArray(); }
        // Cleared under the same lock as the read, so a press queued meanwhile cannot be lost
        // between them.
        prefs(context).edit().putString(ACTIONS, "[]").apply();
        return actions;
    }

    // --- Channel ---------------------------------------------------------------

    /** A single channel the owner can mute in system settings without losing anything else. */
    static void ensureChannel(Context context) {
        // Channels only exist from Android 8.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Created only once. After that, importance or sound the owner changes in settings is
        // kept.
        if (manager == null || manager.getNotificationChannel(CHANNEL) != null) return;
        NotificationChannel channel = new NotificationChannel(CHANNEL, "Reminders",
            NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("Things you asked Architect to tell you about, at the time you picked.");
        manager.createNotificationChannel(channel);
    }
}
