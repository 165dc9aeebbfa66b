// Stand-in for Capacitor's Plugin base class: the plugin's activity and context, its lifecycle
// hooks, and the events it sends to listeners in the web layer.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class Plugin {
    /** Set by the bridge before load(). */
    BridgeActivity activity;

    private final Map<String, List<Consumer<JSObject>>> listeners = new HashMap<>();
    /** Events sent with retainUntilConsumed while nobody listened, by event name. */
    private final Map<String, List<JSObject>> retained = new HashMap<>();

    public void load() {}

    protected void handleOnNewIntent(Intent intent) {}

    protected void handleOnDestroy() {}

    public Context getContext() {
        return activity;
    }

    public Activity getActivity() {
        return activity;
    }

    protected void notifyListeners(String eventName, JSObject data, boolean retainUntilConsumed) {
        List<Consumer<JSObject>> targets;
        synchronized (this) {
            targets = listeners.get(eventName);
            if (targets == null || targets.isEmpty()) {
                if (retainUntilConsumed) retained.computeIfAbsent(eventName, k -> new ArrayList<>()).add(data);
                return;
            }
            targets = new ArrayList<>(targets);
        }
        for (Consumer<JSObject> listener : targets) listener.accept(data);
    }

    /** A listener from the web layer; events retained for its name are delivered to it now. */
    public void addListener(String eventName, Consumer<JSObject> listener) {
        List<JSObject> held;
        synchronized (this) {
            listeners.computeIfAbsent(eventName, k -> new ArrayList<>()).add(listener);
            held = retained.remove(eventName);
        }
        if (held != null) for (JSObject data : held) listener.accept(data);
    }
}
