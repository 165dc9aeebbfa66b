package app.architect.android;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches widget content straight from the server without the webview: a plain HTTPS POST whose
 * answer goes through `WidgetStore.applyContent`, followed by `WidgetPlugin.wake` so a running
 * webview hears about it. The credentials are read from the `architect_press_relay` preferences.
 */
final class WidgetFeed {

    private static final String ENDPOINT = "https://app.planner.example/api/widgets/content";
    private static final String PREFS = "architect_widget_feed";

    /** Minimum time between two fetches unless forced. */
    private static final long MIN_GAP_MS = 60_000;

    /** Supabase project URLs look like https://<ref>.supabase.co — match the ref, reject the rest. */
    private static final Pattern REF = Pattern.compile("^https://([a-z0-9]+)\\.supabase\\.co/?$");

    private WidgetFeed() {}

    /** Runs `refresh` on a background thread, then `done` if given. */
    static void refreshAsync(Context ctx, boolean force, Runnable done) {
        // The application context keeps the background thread from holding on to an activity.
        Context app = ctx.getApplicationContext();
        new Thread(() -> {
            // `done` runs even when refresh throws, so a caller waiting on it is always released.
            try { refresh(app, force); } finally { if (done != null) done.run(); }
        }, "architect-widget-feed").start();
    }

    /**
     * Fetch and store. Returns whether the store was refreshed; failures just return false.
     */
    static boolean refresh(Context ctx, boolean force) {
        int[] ids = WidgetRender.allIds(ctx);
        // With no placed widgets, nothing is fetched and the throttle stamp is left alone.
        if (ids.length == 0) return false;
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        // The stamp is written before the request, so failed fetches also count toward the gap. If
        // the clock moves back, the difference is negative and fetches stay blocked until the
        // clock passes the old stamp plus the gap.
        if (!force && now - prefs.getLong("last", 0) < MIN_GAP_MS) return false;
        prefs.edit().putLong("last", now).apply();

        SharedPreferences relay = ctx.getSharedPreferences(PressRelay.PREFS, Context.MODE_PRIVATE);
        String token = relay.getString("token", "");
        Matcher ref = REF.matcher(relay.getString("url", ""));
        // Only the project ref from the URL is sent, never the whole URL. A missing token or a URL
        // of any other shape means no request.
        if (token.isEmpty() || !ref.matches()) return false;

        HttpURLConnection con = null;
        try {
            // One entry per placed widget: its id, kind and stored config.
            JSONArray items = new JSONArray();
            for (int id : ids) {
                String kind = WidgetStore.kind(ctx, id);
                // The derived kind is only sent here, not stored.
                if (kind.isEmpty()) {
                    AppWidgetProviderInfo info = AppWidgetManager.getInstance(ctx).getAppWidgetInfo(id);
                    String cls = info == null || info.provider == null ? "" : info.provider.getClassName();
                    kind = BaseWidgetProvider.kindOf(cls);
                }
                JSONObject it = new JSONObject();
                it.put("id", id);
                it.put("kind", kind);
                it.put("config", WidgetStore.config(ctx, id));
                items.put(it);
            }
            JSONObject body = new JSONObject();
            body.put("ref", ref.group(1));
            body.put("token", token);
            body.put("day", WidgetStore.today());
            body.put("zone", TimeZone.getDefault().getID());
            body.put("widgets", items);

            byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
            // The "endpoint" setting points the feed at another server; ENDPOINT otherwise.
            con = (HttpURLConnection) new URL(prefs.getString("endpoint", ENDPOINT)).openConnection();
            con.setRequestMethod("POST");
            con.setConnectTimeout(8000);
            con.setReadTimeout(10000);
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/json");
            OutputStream os = con.getOutputStream();
            os.write(payload);
            os.close();
            // Any status other than 200 counts as a failure and leaves the store as it was.
            if (con.getResponseCode() != 200) return false;

            InputStream is = con.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            while ((n = is.read(chunk)) > 0) buf.write(chunk, 0, n);
            is.close();

            JSONObject data = new JSONObject(buf.toString("UTF-8"));
            // optJSONArray and optJSONObject give null when the key is missing or has the wrong
            // type.
            WidgetStore.applyContent(ctx, data.optJSONArray("items"), data.optJSONObject("defaults"));
            // Let a running webview know, if there is one.
            WidgetPlugin.wake(false);
            return true;
        } catch (JSONException | IOException e) {
            return false;
        } finally {
            // This runs on every path, including the early return on a non-200 status.
            if (con != null) con.disconnect();
        }
    }
}
