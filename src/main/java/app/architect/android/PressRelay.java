package app.architect.android;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Native relay to the server's RPCs: POSTs a reminder press to record_reminder_press and a note
 * edit to record_note_edit, using the url, key and token stored in prefs.
 */
final class PressRelay {
  static final String PREFS = "architect_press_relay";

  private PressRelay() {}

  private static SharedPreferences prefs(Context c) {
    return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  /** Persist the creds the next native press needs; clears them if any is missing or empty. */
  static void save(Context c, String url, String anonKey, String token) {
    // Any null or empty value wipes all stored entries, so a partial set is never kept.
    if (url == null || anonKey == null || token == null || url.isEmpty() || anonKey.isEmpty() || token.isEmpty()) {
      prefs(c).edit().clear().apply();
      return;
    }
    prefs(c).edit().putString("url", url).putString("key", anonKey).putString("token", token).apply();
  }

  /** False until a token and url have been stored. */
  static boolean ready(Context c) {
    SharedPreferences p = prefs(c);
    // Only token and url are checked. send() also needs the key, so it can still return false when
    // this is true.
    return !p.getString("token", "").isEmpty() && !p.getString("url", "").isEmpty();
  }

  /**
   * Record one press. Returns true ONLY when the RPC answered with a 2xx status.
   * Blocking: call it off the main thread.
   */
  static boolean send(Context c, String action, String kind, String objectId, long pressedAt) {
    SharedPreferences p = prefs(c);
    String base = p.getString("url", "");
    String anon = p.getString("key", "");
    String token = p.getString("token", "");
    // Missing credentials fail fast without touching the network.
    if (base.isEmpty() || anon.isEmpty() || token.isEmpty()) return false;

    HttpURLConnection con = null;
    try {
      JSONObject body = new JSONObject();
      body.put("p_token", token);
      body.put("p_action", action);
      body.put("p_kind", kind);
      body.put("p_object_id", objectId);
      body.put("p_pressed_at", pressedAt);
      byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);

      con = (HttpURLConnection) new URL(base + "/rest/v1/rpc/record_reminder_press").openConnection();
      con.setRequestMethod("POST");
      // Each phase is capped at 8 seconds, so a dead server blocks the caller for up to about 16
      // seconds.
      con.setConnectTimeout(8000);
      con.setReadTimeout(8000);
      con.setDoOutput(true);
      con.setRequestProperty("apikey", anon);
      con.setRequestProperty("Content-Type", "application/json");
      OutputStream os = con.getOutputStream();
      os.write(data);
      os.close();
      // The response body is never read. Only the status decides the result.
      int code = con.getResponseCode();
      return code >= 200 && code < 300;
    } catch (JSONException | IOException e) {
      return false;
    } finally {
      // The connection is released on every path, success or failure.
      if (con != null) con.disconnect();
    }
  }

  /** Push one note edit to the record_note_edit RPC. Blocking, same contract as send() above -
   *  call it off the main thread. */
  static boolean sendNoteEdit(Context c, String noteId, String title, String noteBody, String baseUpdatedAt, long editedAt) {
    SharedPreferences p = prefs(c);
    String base = p.getString("url", "");
    String anon = p.getString("key", "");
    String token = p.getString("token", "");
    if (base.isEmpty() || anon.isEmpty() || token.isEmpty()) return false;

    HttpURLConnection con = null;
    try {
      JSONObject body = new JSONObject();
      body.put("p_token", token);
      body.put("p_note_id", noteId);
      body.put("p_title", title);
      body.put("p_body", noteBody);
      // p_base carries whatever base string the caller passed.
      body.put("p_base", baseUpdatedAt);
      // The time the edit was saved locally.
      body.put("p_edited_at", editedAt);
      byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);

      con = (HttpURLConnection) new URL(base + "/rest/v1/rpc/record_note_edit").openConnection();
      con.setRequestMethod("POST");
      con.setConnectTimeout(8000);
      con.setReadTimeout(8000);
      con.setDoOutput(true);
      con.setRequestProperty("apikey", anon);
      con.setRequestProperty("Content-Type", "application/json");
      OutputStream os = con.getOutputStream();
      os.write(data);
      os.close();
      int code = con.getResponseCode();
      return code >= 200 && code < 300;
    } catch (JSONException | IOException e) {
      return false;
    } finally {
      if (con != null) con.disconnect();
    }
  }
}
