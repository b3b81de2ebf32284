// Stand-in for the Capacitor Android runtime (stubs/): one call from the web layer, with its data
// and what the plugin settles it with.
package com.getcapacitor;

public class PluginCall {

    private final JSObject data;
    private JSObject result;
    private String error;

    public PluginCall(JSObject data) {
        this.data = data;
    }

    public String getString(String key, String defaultValue) {
        Object value = data.opt(key);
        return value instanceof String ? (String) value : defaultValue;
    }

    public int getInt(String key, int defaultValue) {
        Object value = data.opt(key);
        return value instanceof Integer ? (Integer) value : defaultValue;
    }

    public void resolve(JSObject result) {
        // resolve and reject only store their value, whereas Capacitor's PluginCall sends both
        // back to the web layer.
        this.result = result;
    }

    public void reject(String message) {
        this.error = message;
    }

    /** What the call was resolved with, or null while it is not. */
    public JSObject getResult() {
        return result;
    }

    /** The rejection message, or null while the call is not rejected. */
    public String getError() {
        return error;
    }
}
