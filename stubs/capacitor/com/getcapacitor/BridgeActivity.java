// Stand-in for Capacitor's BridgeActivity, the host that loads the app's plugins. It creates each
// registered plugin for this activity and calls load(), passes new intents and destruction on to
// the plugins, runs a web layer call on a plugin's @PluginMethod by plugin and method name, and
// takes the web layer's event listeners. There is no web view: callers use callPlugin and
// addListener in its place.
package com.getcapacitor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class BridgeActivity extends Activity {
    private final List<Class<? extends Plugin>> initialPlugins = new ArrayList<>();
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();

    /** Called before super.onCreate, as a Capacitor app's MainActivity does. */
    public void registerPlugin(Class<? extends Plugin> plugin) {
        initialPlugins.add(plugin);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (Class<? extends Plugin> type : initialPlugins) {
            Plugin plugin;
            try {
                plugin = type.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create plugin " + type.getName(), e);
            }
            plugin.activity = this;
            plugins.put(type.getAnnotation(CapacitorPlugin.class).name(), plugin);
            plugin.load();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        for (Plugin plugin : plugins.values()) plugin.handleOnNewIntent(intent);
    }

    @Override
    protected void onDestroy() {
        for (Plugin plugin : plugins.values()) plugin.handleOnDestroy();
        super.onDestroy();
    }

    /** The loaded plugin of that name, or null. */
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    /**
     * One call from the web layer. The returned call holds what resolve or reject gave once the
     * method has answered; an unknown plugin or method is rejected.
     */
    public PluginCall callPlugin(String pluginName, String methodName, JSObject options) {
        PluginCall call = new PluginCall(options);
        Plugin plugin = plugins.get(pluginName);
        Method method = null;
        if (plugin != null) {
            for (Method candidate : plugin.getClass().getMethods()) {
                if (candidate.getName().equals(methodName) && candidate.isAnnotationPresent(PluginMethod.class)) method = candidate;
            }
        }
        if (method == null) {
            call.reject(pluginName + "." + methodName + " is not implemented");
            return call;
        }
        try {
            method.invoke(plugin, call);
        } catch (InvocationTargetException e) {
            call.reject(String.valueOf(e.getCause()));
        } catch (IllegalAccessException e) {
            call.reject(e.toString());
        }
        return call;
    }

    /** A web layer listener for one plugin's event. */
    public void addListener(String pluginName, String eventName, Consumer<JSObject> listener) {
        plugins.get(pluginName).addListener(eventName, listener);
    }
}
