package app.architect.android;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles FCM data messages.
 *
 * type=widgets — refresh the widget feed.
 * type=notify — post the server-rendered notification through ReminderAlarmReceiver.post.
 * type=clear — retire the listed ids of one kind from the shown reminders.
 */
public class PushService extends FirebaseMessagingService {
  static final String PREFS = "architect_push";
  static final String TOKEN = "token";
  // Notification id used for a type=notify push that carries no nid.
  static final int CHECKIN_ID = 8129220;

  @Override
  public void onMessageReceived(RemoteMessage message) {
    Map<String, String> data = message.getData();
    // Any type other than widgets, notify or clear is ignored further down.
    if ("widgets".equals(data.get("type"))) {
      WidgetFeed.refresh(getApplicationContext(), true);
      return;
    }
    if ("notify".equals(data.get("type"))) {
      try {
        JSONObject payload = new JSONObject();
        String nid = data.get("nid");
        // A push with a nid gets an id in the 4096-wide block starting at 8129280.
        payload.put("id", nid != null ? Math.floorMod(nid.hashCode(), 4096) + 8129280 : CHECKIN_ID);
        // Each missing field falls back to a fixed default.
        payload.put("title", data.get("title") != null ? data.get("title") : "Assistant");
        payload.put("body", data.get("body") != null ? data.get("body") : "");
        payload.put("url", data.get("url") != null ? data.get("url") : "#chat");
        payload.put("kind", data.get("kind") != null ? data.get("kind") : "checkin");
        payload.put("objectId", data.get("objectId") != null ? data.get("objectId") : "checkin");
        payload.put("route", data.get("route") != null ? data.get("route") : "both");
        ReminderAlarmReceiver.post(getApplicationContext(), payload);
      } catch (JSONException e) { /* a malformed push is dropped, not crashed on */ }
      return;
    }
    if (!"clear".equals(data.get("type"))) return;
    String kind = data.get("kind");
    String ids = data.get("ids");
    // Both kind and ids are required, or the push does nothing.
    if (kind == null || ids == null) return;
    Set<String> cleared = new HashSet<>();
    // Blank entries are dropped and duplicates collapse, so "a, ,b,a" clears {a, b}. An ids of
    // only commas still calls clear with an empty set.
    for (String raw : ids.split(",")) {
      String id = raw.trim();
      if (!id.isEmpty()) cleared.add(id);
    }
    ShownReminders.clear(getApplicationContext(), kind, cleared);
  }

  @Override
  public void onNewToken(String token) {
    // Each new token replaces the previous one under the same key.
    getApplicationContext().getSharedPreferences(PREFS, MODE_PRIVATE)
        .edit().putString(TOKEN, token).apply();
  }
}
