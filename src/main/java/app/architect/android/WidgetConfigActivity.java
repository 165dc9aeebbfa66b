package app.architect.android;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

/**
 * Configure step for a newly placed widget. It records the widget's kind, draws it once and
 * confirms the placement. On Android 12+ it also opens the app on the widget's own route so the
 * web layer can show its editor.
 */
public class WidgetConfigActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        int appWidgetId = intent == null
            ? AppWidgetManager.INVALID_APPWIDGET_ID
            : intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        // Without a widget id there is nothing to configure. RESULT_CANCELED tells the host to
        // drop the placement.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        AppWidgetManager manager = AppWidgetManager.getInstance(this);
        // Store the kind from the provider class if it is not known yet.
        if (WidgetStore.kind(this, appWidgetId).isEmpty()) {
            AppWidgetProviderInfo info = manager.getAppWidgetInfo(appWidgetId);
            String cls = info == null || info.provider == null ? "" : info.provider.getClassName();
            WidgetStore.setKind(this, appWidgetId, BaseWidgetProvider.kindOf(cls));
        }
        // Draw the widget right away so it shows its default look once placed.
        WidgetRender.render(this, manager, appWidgetId);

        Intent done = new Intent();
        done.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // The result must carry the same widget id. It is set before the editor starts, so
        // finish() hands the host a confirmed placement on every path below.
        setResult(RESULT_OK, done);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Open the app on this widget's route so the web layer can show its editor.
            Intent editor = new Intent(this, MainActivity.class);
            editor.putExtra(ReminderStore.EXTRA_URL, "widget:" + appWidgetId);
            // This is started outside the host's task, so the app opens in its own task.
            editor.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(editor);
        }
        finish();
    }
}
