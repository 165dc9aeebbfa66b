/*
 * Turns a stored alarm into a posted notification. onReceive looks the alarm up in ReminderStore
 * by the id on the firing intent, removes it, and hands it to post, which ReminderStore.rearmAll
 * also calls for alarms missed only recently. post builds a high-priority notification, tags it
 * with kind and object id for ShownReminders, and adds at most three buttons: focus opens
 * MainActivity, while the others broadcast the whole alarm as JSON to ReminderActionReceiver.
 */
package app.architect.android;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import org.json.JSONArray;
import org.json.JSONObject;

/** Fires a stored reminder when its alarm goes off, even if the web view is asleep. */
public class ReminderAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        int id = intent.getIntExtra(ReminderStore.EXTRA_ID, 0);
        JSONObject alarm = ReminderStore.get(context, id);
        // An alarm already removed, for instance cancelled from the web view or cleared through
        // ShownReminders, has nothing to show.
        if (alarm == null) return;
        // The entry is one-shot, and remove also cancels its PendingIntent in AlarmManager.
        ReminderStore.remove(context, id);
        post(context, alarm);
    }

    /** Shared with re-arming, which posts a recently missed alarm rather than drop it. */
    static void post(Context context, JSONObject alarm) {
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        // Both callers have already dropped the stored alarm, so a reminder skipped here is not
        // retried.
        if (!manager.areNotificationsEnabled()) return;
        ReminderStore.ensureChannel(context);

        int id = alarm.optInt("id");

        // The icon is looked up by name at run time; 0 means no such drawable exists.
        int iconId = context.getResources().getIdentifier(
            "ic_stat_architect", "drawable", context.getPackageName());
        if (iconId == 0) iconId = android.R.drawable.ic_popup_reminder;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, ReminderStore.CHANNEL)
            .setSmallIcon(iconId)
            .setColor(Color.parseColor("#1F4FBF"))
            .setContentTitle(alarm.optString("title"))
            .setContentText(alarm.optString("body"))
            .setStyle(new NotificationCompat.BigTextStyle().bigText(alarm.optString("body")))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setAutoCancel(true)
            .setContentIntent(open(context, id, alarm.optString("url")));

        // Lets [ShownReminders] tell later which reminder a shown notification belongs to.
        Bundle identity = new Bundle();
        identity.putString(ShownReminders.EXTRA_KIND, alarm.optString("kind"));
        identity.putString(ShownReminders.EXTRA_OBJECT, alarm.optString("objectId"));
        builder.addExtras(identity);

        // Reminders routed to the phone are not bridged to other devices.
        boolean privacy = "phone".equals(alarm.optString("route"));
        if (privacy) builder.setLocalOnly(true);

        JSONArray actions = alarm.optJSONArray("actions");
        if (actions != null) {
            // Unknown actions still use up one of the three slots, so
            // ["x","done","snooze","tomorrow"] yields only Mark done and Snooze 1 hour.
            for (int i = 0; i < actions.length() && i < 3; i++) {
                String action = actions.optString(i);
                String label = labelOf(action);
                if (label == null) continue;
                PendingIntent intent = "focus".equals(action)
                    ? focus(context, id, alarm)
                    : press(context, id, action, alarm);
                builder.addAction(0, label, intent);
            }
        }

        try {
            // The notification id is the alarm id, which lets ReminderActionReceiver and
            // ReminderPlugin.cancel remove it by the same number.
            manager.notify(id, builder.build());
        } catch (SecurityException ignored) {
            // The notification permission was revoked between the check and the post.
        }
    }

    private static String labelOf(String action) {
        switch (action) {
            case "done": return "Mark done";
            case "snooze": return "Snooze 1 hour";
            case "tomorrow": return "Tomorrow";
            case "focus": return "Start Focus";
            default: return null;
        }
    }

    private static PendingIntent open(Context context, int id, String url) {
        Intent intent = new Intent(context, MainActivity.class);
        // Intent extras do not count when PendingIntents are compared, so a per-alarm data URI
        // keeps one alarm's FLAG_UPDATE_CURRENT from overwriting another's url.
        intent.setData(Uri.parse("architect://open/" + id));
        intent.putExtra(ReminderStore.EXTRA_URL, url);
        // SINGLE_TOP delivers the tap to a running activity as a new intent, which
        // ReminderPlugin.handleOnNewIntent reads.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(context, id, intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static PendingIntent focus(Context context, int id, JSONObject alarm) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setData(Uri.parse("architect://focus/" + id));
        // Focus carries an in-app route instead of the alarm's url; the object id is encoded so it
        // cannot break the query.
        intent.putExtra(ReminderStore.EXTRA_URL, "#today?focus=" + Uri.encode(alarm.optString("objectId")));
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(context, id, intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static PendingIntent press(Context context, int id, String action, JSONObject alarm) {
        Intent intent = new Intent(context, ReminderActionReceiver.class);
        // Every button of one alarm shares request code id, so the action in the URI is what keeps
        // "done" and "snooze" apart.
        intent.setData(Uri.parse("architect://action/" + id + "/" + action));
        intent.putExtra(ReminderActionReceiver.EXTRA_ACTION, action);
        intent.putExtra(ReminderActionReceiver.EXTRA_ALARM, alarm.toString());
        return PendingIntent.getBroadcast(context, id, intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
