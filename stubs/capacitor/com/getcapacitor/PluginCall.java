// Stand-in for Capacitor's PluginCall: the options of one call from the web layer, and the answer
// that resolve or reject gives back to it.
package com.getcapacitor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginCall {
    private final JSObject data;
    private boolean done;
    private JSObject result;
    private String error;

    public PluginCall(JSObject data) {
        this.data = data == null ? new JSObject() : data;
    }

    public String getString(String name) {
        return getString(name, null);
    }

    public String getString(String name, String defaultValue) {
        Object value = data.opt(name);
        return value instanceof String ? (String) value : defaultValue;
    }

    /** Null when the option is missing or not a number. */
    public Integer getInt(String name) {
        Object value = data.opt(name);
        return value instanceof Number ? ((Number) value).intValue() : null;
    }

    public JSArray getArray(String name, JSArray defaultValue) {
        Object value = data.opt(name);
        if (!(value instanceof JSONArray)) return defaultValue;
        try {
            return new JSArray(value.toString());
        } catch (JSONException e) {
            return defaultValue;
        }
    }

    public JSObject getObject(String name, JSObject defaultValue) {
        Object value = data.opt(name);
        if (!(value instanceof JSONObject)) return defaultValue;
        try {
            return new JSObject(value.toString());
        } catch (JSONException e) {
            return defaultValue;
        }
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public synchronized void resolve(JSObject answer) {
        finish(answer, null);
    }

    public void reject(String message) {
        reject(message, null);
    }

    public synchronized void reject(String message, Exception cause) {
        finish(null, message);
    }

    private void finish(JSObject answer, String message) {
        if (done) return;
        done = true;
        result = answer;
        error = message;
        notifyAll();
    }

    /**
     * Waits up to timeoutMs for the answer; true once resolve or reject ran.
     */
    public synchronized boolean await(long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done && System.currentTimeMillis() < end) wait(Math.max(1, end - System.currentTimeMillis()));
        return done;
    }

    /** What resolve gave, or null when the call was rejected or is still open. */
    public synchronized JSObject getResult() {
        return result;
    }

    /** The message reject gave, or null. */
    public synchronized String getError() {
        return error;
    }
}
