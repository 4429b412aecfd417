// Stand-in for Capacitor's PluginCall: one call from the page with the options that it passes; the
// page waits on it until the plugin resolves or rejects it.
package com.getcapacitor;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class PluginCall {
    private final JSObject data;
    private final CountDownLatch settled = new CountDownLatch(1);
    private volatile String result;

    public PluginCall(JSObject data) {
        this.data = data;
    }

    public String getString(String name, String defaultValue) {
        Object value = data.opt(name);
        return value instanceof String ? (String) value : defaultValue;
    }

    public JSObject getObject(String name, JSObject defaultValue) {
        Object value = data.opt(name);
        return value instanceof JSObject ? (JSObject) value : defaultValue;
    }

    public void resolve() {
        result = "resolved";
        settled.countDown();
    }

    public void reject(String message) {
        reject(message, null, null);
    }

    public void reject(String message, String code) {
        reject(message, code, null);
    }

    public void reject(String message, Exception exception) {
        reject(message, null, exception);
    }

    public void reject(String message, String code, Exception exception) {
        result = "rejected " + code + ": " + message;
        settled.countDown();
    }

    public boolean await(long timeout, TimeUnit unit) throws InterruptedException {
        return settled.await(timeout, unit);
    }

    /** How the call settled: "resolved" or "rejected CODE: message"; null while it is pending. */
    public String getResult() {
        return result;
    }
}
