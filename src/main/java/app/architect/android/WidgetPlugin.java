package app.architect.android;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * The bridge the web layer uses to talk to the widgets: it lists placed widgets, stores their
 * config and content, and hands out pending note edits.
 */
@CapacitorPlugin(name = "Widgets")
public class WidgetPlugin extends Plugin {

    /** The live instance, kept weakly so a destroyed plugin is not held on to. */
    private static WeakReference<WidgetPlugin> current = new WeakReference<>(null);

    @Override
    public void load() { current = new WeakReference<>(this); }

    @Override
    protected void handleOnDestroy() {
        // The reference is cleared only if it still points at this instance, so a newer plugin
        // loaded before this destroy keeps its place.
        if (current.get() == this) current = new WeakReference<>(null);
        super.handleOnDestroy();
    }

    /**
     * Tell a running webview that the widget store changed. Does nothing when no plugin instance
     * is live.
     */
    static void wake(boolean fresh) {
        WidgetPlugin plugin = current.get();
        if (plugin == null) return;
        JSObject data = new JSObject();
        data.put("fresh", fresh);
        // Passing true makes Capacitor hold the event until a listener attaches, so a wake that
        // comes before the web registers is not lost.
        plugin.notifyListeners("refresh", data, true);
    }

    /** Every placed widget with its kind, stored config and size. */
    @PluginMethod
    public void list(PluginCall call) {
        JSArray widgets = new JSArray();
        for (int id : WidgetRender.allIds(getContext())) {
            JSObject w = new JSObject();
            w.put("id", id);
            String kind = WidgetStore.kind(getContext(), id);
            if (kind.isEmpty()) {
                AppWidgetProviderInfo info = AppWidgetManager.getInstance(getContext()).getAppWidgetInfo(id);
                String cls = info == null || info.provider == null ? "" : info.provider.getClassName();
                kind = BaseWidgetProvider.kindOf(cls);
                // Unlike in WidgetFeed, the derived kind is stored here, so later lookups skip the
                // provider query.
                WidgetStore.setKind(getContext(), id, kind);
            }
            w.put("kind", kind);
            w.put("config", WidgetStore.config(getContext(), id));
            int[] size = WidgetRender.size(AppWidgetManager.getInstance(getContext()), id);
            w.put("w", size[0]);
            w.put("h", size[1]);
            widgets.put(w);
        }
        JSObject result = new JSObject();
        result.put("widgets", widgets);
        call.resolve(result);
    }

    /** Stores the config the web layer saved for a widget. */
    @PluginMethod
    public void setConfig(PluginCall call) {
        Integer id = call.getInt("id");
        // getInt gives null when the id is missing or is not a number.
        if (id == null) {
            call.reject("No id");
            return;
        }
        // A missing config is stored as an empty string.
        WidgetStore.setConfig(getContext(), id, call.getString("config", ""));
        call.resolve();
    }

    /**
     * Cache what the web fetched. Note edits listed in `applied` are dropped from the queue first,
     * then `items` and `defaults` are applied.
     */
    @PluginMethod
    public void setContent(PluginCall call) {
        // Acknowledged edits are dropped before the new content is applied, in the order the
        // bridge promises.
        JSArray applied = call.getArray("applied", new JSArray());
        for (int i = 0; i < applied.length(); i++) {
            JSONObject a = applied.optJSONObject(i);
            // Entries that are not objects are skipped. A missing id or time arrives as "" or 0.
            if (a != null) WidgetStore.dropNoteEdit(getContext(), a.optString("id"), a.optLong("at"));
        }
        WidgetStore.applyContent(getContext(), call.getArray("items", new JSArray()), call.getObject("defaults", new JSObject()));
        call.resolve();
    }

    /** The note edits made on the widgets that are still pending. */
    @PluginMethod
    public void noteEdits(PluginCall call) {
        JSObject result = new JSObject();
        result.put("edits", WidgetStore.pendingNoteEdits(getContext()));
        call.resolve(result);
    }

    /** Moves the app's task to the back, returning to the launcher without ending the process. */
    @PluginMethod
    public void home(PluginCall call) {
        if (getActivity() != null) {
            // moveTaskToBack has to run on the UI thread. The call resolves without waiting for
            // it.
            getActivity().runOnUiThread(() -> getActivity().moveTaskToBack(true));
        }
        call.resolve();
    }
}
