package app.architect.android;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The bridge the web view schedules through. JavaScript describes an alert; this class is
 * what makes it happen with the app closed.
 *
 * Deliberately thin on policy: it decides nothing about *what* to remind of. It stores, arms,
 * cancels, and relays notification taps and button presses back up to the web view.
 */
@CapacitorPlugin(name = "Reminders")
public class ReminderPlugin extends Plugin {
    // Lets receivers reach the live plugin instance, if there is one.
    private static WeakReference<ReminderPlugin> current = new WeakReference<>(null);

    @Override
    public void load() {
        // Weak, so a static field does not keep a destroyed plugin alive.
        current = new WeakReference<>(this);
        // Re-arming on every launch repairs any alarm the OS dropped while the app was off.
        ReminderStore.rearmAll(getContext());
        // A tap that launched the app arrives on the activity's intent.
        if (getActivity() != null) tapped(getActivity().getIntent());
    }

    @Override
    protected void handleOnNewIntent(Intent intent) {
        super.handleOnNewIntent(intent);
        tapped(intent);
    }

    @Override
    protected void handleOnDestroy() {
        // Clears only if still this instance, so a newer plugin loaded in the meantime stays
        // reachable.
        if (current.get() == this) current = new WeakReference<>(null);
        super.handleOnDestroy();
    }

    private void tapped(Intent intent) {
        if (intent == null) return;
        // Relaunching from recents replays the original intent; skipping it keeps an old tap from
        // being reported again.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) return;
        String url = intent.getStringExtra(ReminderStore.EXTRA_URL);
        if (url == null || url.isEmpty()) return;

        // Delivered once, so the same intent is not reported again.
        intent.removeExtra(ReminderStore.EXTRA_URL);

        JSObject data = new JSObject();
        data.put("url", url);
        // Retained until a listener consumes it, so a tap that cold-started the app still reaches
        // the web view once it registers.
        notifyListeners("tap", data, true);
    }

    /** Nudge the web view to drain its action queue. Safe to call while it is not running. */
    static void wake() {
        ReminderPlugin plugin = current.get();
        if (plugin != null) plugin.notifyListeners("actions", new JSObject(), true);
    }

    @PluginMethod
    public void schedule(PluginCall call) {
        JSArray alarms = call.getArray("alarms", new JSArray());
        try {
            for (int i = 0; i < alarms.length(); i++) {
                JSONObject alarm = alarms.getJSONObject(i);
                // Entries without id or at are skipped without error. A malformed entry rejects
                // the call, but the ones before it stay stored and armed.
                if (!alarm.has("id") || !alarm.has("at")) continue;
                ReminderStore.put(getContext(), alarm);
            }
            call.resolve();
        } catch (JSONException e) {
            call.reject("Bad alarm", e);
        }
    }

    @PluginMethod
    public void cancel(PluginCall call) {
        JSArray ids = call.getArray("ids", new JSArray());
        for (int i = 0; i < ids.length(); i++) {
            // Zero is the fallback for non-numeric entries and never a stored id, so it is
            // skipped.
            int id = ids.optInt(i, 0);
            if (id == 0) continue;
            ReminderStore.remove(getContext(), id);
            NotificationManagerCompat.from(getContext()).cancel(id);
        }
        call.resolve();
    }

    /**
     * What is still in this device's notification shade. The shade outlives the web view, so
     * it is the only place a reminder that fired while the app was closed can be found.
     */
    @PluginMethod
    public void shown(PluginCall call) {
        JSObject out = new JSObject();
        out.put("shown", ShownReminders.list(getContext()));
        call.resolve(out);
    }

    /**
     * Dismiss the shown reminders of one kind for the given object ids, and drop their
     * stored alarms.
     */
    @PluginMethod
    public void clearShown(PluginCall call) {
        String kind = call.getString("kind", "");
        JSArray ids = call.getArray("ids", new JSArray());
        // The set drops duplicates and empty ids; an empty set clears nothing.
        java.util.Set<String> objectIds = new java.util.HashSet<>();
        for (int i = 0; i < ids.length(); i++) {
            String id = ids.optString(i, "");
            if (!id.isEmpty()) objectIds.add(id);
        }
        JSObject out = new JSObject();
        out.put("cleared", ShownReminders.clear(getContext(), kind, objectIds));
        call.resolve(out);
    }

    /**
     * The phone's push token, or null when Firebase is not set up on this install.
     */
    @PluginMethod
    public void pushToken(PluginCall call) {
        JSObject out = new JSObject();
        try {
            // No Firebase app configured: there is no token to give.
            if (FirebaseApp.getApps(getContext()).isEmpty()) { out.put("token", null); call.resolve(out); return; }
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                JSObject res = new JSObject();
                if (task.isSuccessful() && task.getResult() != null) {
                    res.put("token", task.getResult());
                    // Cached so a later failed lookup can still answer with the last token.
                    getContext().getSharedPreferences(PushService.PREFS, Context.MODE_PRIVATE)
                        .edit().putString(PushService.TOKEN, task.getResult()).apply();
                } else {
                    // Falls back to the last token cached here. It is null if no lookup ever
                    // succeeded.
                    res.put("token", getContext().getSharedPreferences(PushService.PREFS, Context.MODE_PRIVATE).getString(PushService.TOKEN, null));
                }
                call.resolve(res);
            });
        } catch (Throwable t) { out.put("token", null); call.resolve(out); }
    }

    /**
     * Open this app's notification settings page, or its app details page before Android 8.
     */
    @PluginMethod
    public void openSettings(PluginCall call) {
        Intent intent;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            intent = new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
        } else {
            intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(android.net.Uri.fromParts("package", getContext().getPackageName(), null));
        }
        // Started from the plugin's context, which may not be an activity, so a new task is
        // required.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            getContext().startActivity(intent);
            call.resolve();
        } catch (Exception e) {
            call.reject("Could not open settings");
        }
    }

    @PluginMethod
    public void pending(PluginCall call) {
        JSONObject alarms = ReminderStore.all(getContext());
        JSArray out = new JSArray();
        java.util.Iterator<String> keys = alarms.keys();
        while (keys.hasNext()) {
            JSONObject alarm = alarms.optJSONObject(keys.next());
            if (alarm != null) out.put(alarm);
        }
        JSObject result = new JSObject();
        result.put("alarms", out);
        call.resolve(result);
    }

    /**
     * Where the receiver sends a button press that was tapped while Architect is closed
     * (see [PressRelay]).
     */
    @PluginMethod
    public void setRelay(PluginCall call) {
        PressRelay.save(getContext(), call.getString("url"), call.getString("anonKey"), call.getString("token"));
        call.resolve();
    }

    /** Drain every button press made since the app last looked. */
    @PluginMethod
    public void takeActions(PluginCall call) {
        // take empties the queue in the same step, so each press is returned by only one call.
        JSONArray actions = ReminderStore.take(getContext());
        JSArray out = new JSArray();
        for (int i = 0; i < actions.length(); i++) {
            JSONObject action = actions.optJSONObject(i);
            if (action != null) out.put(action);
        }
        JSObject result = new JSObject();
        result.put("actions", out);
        call.resolve(result);
    }
}
