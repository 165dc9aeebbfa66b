package app.architect.android;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.os.Bundle;

/**
 * The provider behind every widget kind: it stores the kind of a widget that has none, draws it,
 * and fetches fresh content in the background.
 */
public abstract class BaseWidgetProvider extends AppWidgetProvider {

    /** The kind this provider's widgets draw as. */
    abstract String kind();

    /** The kind of the provider with that class name, or "" when it names no widget provider. */
    static String kindOf(String providerClassName) {
        try {
            return ((BaseWidgetProvider) Class.forName(providerClassName)
                    .getDeclaredConstructor().newInstance()).kind();
        } catch (ReflectiveOperationException | ClassCastException e) {
            return "";
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] appWidgetIds) {
        for (int id : appWidgetIds) {
            if (WidgetStore.kind(context, id).isEmpty()) WidgetStore.setKind(context, id, kind());
            WidgetRender.render(context, manager, id);
        }
        // Keeps the broadcast alive until the fetch is done; null when called outside onReceive.
        PendingResult pending = goAsync();
        WidgetFeed.refreshAsync(context, false, pending == null ? null : pending::finish);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager, int appWidgetId,
                                          Bundle newOptions) {
        // The size changed: the layout depends on it.
        WidgetRender.render(context, manager, appWidgetId);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        for (int id : appWidgetIds) WidgetStore.forget(context, id);
    }
}
