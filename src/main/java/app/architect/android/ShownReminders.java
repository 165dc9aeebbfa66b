package app.architect.android;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What a locally-fired reminder has put in the notification shade, read back from the
 * device itself. The web view does not run while the app is closed, so it cannot track
 * this on its own.
 */
final class ShownReminders {
    private ShownReminders() {}

    /** The kind of work this notification reminds of. */
    static final String EXTRA_KIND = "architectKind";

    /** Which specific piece of work. */
    static final String EXTRA_OBJECT = "architectObject";

    /**
     * Every reminder notification this app currently has showing.
     * Only ones carrying an object id: anything else is not a reminder and must not be
     * mistaken for one.
     */
    static JSONArray list(Context context) {
        JSONArray out = new JSONArray();
        NotificationManager manager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return out;
        try {
            // The catch below stops the loop at the first failure; entries added before it are
            // kept.
            for (android.service.notification.StatusBarNotification posted : manager.getActiveNotifications()) {
                android.app.Notification notification = posted.getNotification();
                Bundle extras = notification == null ? null : notification.extras;
                if (extras == null) continue;
                String objectId = extras.getString(EXTRA_OBJECT);
                // Only notifications posted with the object extra are reported, so other
                // notifications of this app are never listed.
                if (objectId == null) continue;
                JSONObject entry = new JSONObject();
                entry.put("id", posted.getId());
                // The kind reads as "" when the extra is absent.
                entry.put("kind", extras.getString(EXTRA_KIND, ""));
                entry.put("objectId", objectId);
                out.put(entry);
            }
        } catch (Exception ignored) {
            // A shade we cannot read must not crash the bridge; whatever was read so far is
            // returned.
        }
        return out;
    }

    /**
     * Remove shade items the app has settled. Matching is on kind *and* object, because ids
     * of different types can collide by number.
     *
     * Matching alarms are also taken out of [ReminderStore]. Returns how many notifications
     * and alarms were removed.
     */
    static int clear(Context context, String kind, java.util.Set<String> objectIds) {
        // An empty set returns before touching either the shade or the store.
        if (objectIds.isEmpty()) return 0;
        int cleared = 0;
        NotificationManager manager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            try {
                for (android.service.notification.StatusBarNotification posted : manager.getActiveNotifications()) {
                    android.app.Notification notification = posted.getNotification();
                    Bundle extras = notification == null ? null : notification.extras;
                    if (extras == null) continue;
                    if (!kind.equals(extras.getString(EXTRA_KIND, ""))) continue;
                    // A notification without the object extra reads as "". The plugin never puts
                    // "" in the set.
                    if (!objectIds.contains(extras.getString(EXTRA_OBJECT, ""))) continue;
                    manager.cancel(posted.getId());
                    cleared += 1;
                }
            } catch (Exception ignored) {
                // Same reasoning as [list]: stop at the first failure and keep the count so far.
            }
        }
        // Ids are collected first and removed afterwards, since each remove rewrites the store.
        java.util.List<Integer> stale = new java.util.ArrayList<>();
        JSONObject alarms = ReminderStore.all(context);
        java.util.Iterator<String> keys = alarms.keys();
        while (keys.hasNext()) {
            JSONObject alarm = alarms.optJSONObject(keys.next());
            if (alarm == null) continue;
            if (!kind.equals(alarm.optString("kind"))) continue;
            if (!objectIds.contains(alarm.optString("objectId"))) continue;
            stale.add(alarm.optInt("id"));
        }
        for (int id : stale) {
            ReminderStore.remove(context, id);
            // The count adds notifications and alarms, so one reminder both shown and stored
            // counts twice.
            cleared += 1;
        }
        return cleared;
    }
}
