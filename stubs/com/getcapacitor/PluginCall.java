// Stand-in for Capacitor's Android runtime, which no registry serves as a library that builds here.
package com.getcapacitor;

/** One call from the web page: its options, and what the plugin resolved or rejected. */
public class PluginCall {

    private final JSObject options;
    private JSObject data;
    private String errorMessage;
    private String errorCode;

    PluginCall(JSObject options) {
        this.options = options;
    }

    public String getString(String key, String defaultValue) {
        return options.optString(key, defaultValue);
    }

    public Boolean getBoolean(String key, Boolean defaultValue) {
        return options.has(key) ? options.optBoolean(key) : defaultValue;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject data) {
        this.data = data;
    }

    public void reject(String message, String code) {
        errorMessage = message;
        errorCode = code;
    }

    /** What was resolved; null until then. */
    public JSObject getData() {
        // Capacitor's getData returns the call's options, while this stub returns the resolved
        // data instead.
        return data;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
