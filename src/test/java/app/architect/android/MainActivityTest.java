package app.architect.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Job 1 (the app starts with both plugins) and job 6 (a tapped notification reaches the web layer once). */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The README's start command runs this test: it launches MainActivity. */
    @Test
    public void startLoadsBothPluginsAndRearmsStoredAlarms() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // An alarm the OS dropped while the app was off: stored, not armed.
        JSONObject stored = new JSONObject().put("1", new JSONObject()
                .put("id", 1).put("at", System.currentTimeMillis() + 3_600_000L).put("title", "Call"));
        context.getSharedPreferences("architect_reminders", Context.MODE_PRIVATE)
                .edit().putString("alarms", stored.toString()).commit();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(1, shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms().size());
        PluginCall pending = activity.callPlugin("Reminders", "pending", new JSObject());
        assertEquals("Call", pending.getResult().getJSONArray("alarms").getJSONObject(0).getString("title"));
        PluginCall widgets = activity.callPlugin("Widgets", "list", new JSObject());
        assertEquals(0, widgets.getResult().getJSONArray("widgets").length());
    }

    @Test
    public void tapUrlReachesTheWebLayerOncePerIntent() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(context, MainActivity.class).putExtra("architectUrl", "#today");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        MainActivity activity = controller.get();

        // The listener registers after the launch: the retained tap still reaches it.
        List<String> taps = new ArrayList<>();
        activity.addListener("Reminders", "tap", data -> taps.add(data.optString("url")));
        assertEquals(List.of("#today"), taps);

        controller.newIntent(new Intent(context, MainActivity.class).putExtra("architectUrl", "note:7"));
        assertEquals(List.of("#today", "note:7"), taps);

        // A relaunch from recents replays the old intent and is not reported again.
        controller.newIntent(new Intent(context, MainActivity.class).putExtra("architectUrl", "note:7")
                .addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY));
        List<String> late = new ArrayList<>();
        activity.addListener("Reminders", "tap", data -> late.add(data.optString("url")));
        assertEquals(2, taps.size());
        assertTrue(late.isEmpty());
    }
}
