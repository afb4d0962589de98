// Stand-in for the plugin bridge runtime (not the real library): one call of the web app, with its
// data, settled once by resolve or reject; the caller waits for the outcome and reads it.
package com.getcapacitor;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class PluginCall {

    private final JSObject data;
    private final CountDownLatch settled = new CountDownLatch(1);
    private JSObject result;
    private String errorMessage;

    public PluginCall(JSObject data) {
        this.data = data;
    }

    public String getString(String name) {
        return getString(name, null);
    }

    public String getString(String name, String defaultValue) {
        Object value = data.opt(name);
        return value instanceof String ? (String) value : defaultValue;
    }

    public Boolean getBoolean(String name, Boolean defaultValue) {
        Object value = data.opt(name);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public Integer getInt(String name, Integer defaultValue) {
        Object value = data.opt(name);
        return value instanceof Integer ? (Integer) value : defaultValue;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject result) {
        settle(result, null);
    }

    public void reject(String message) {
        reject(message, null);
    }

    public void reject(String message, Exception exception) {
        settle(null, message);
    }

    private synchronized void settle(JSObject result, String errorMessage) {
        if (settled.getCount() == 0) {
            return;
        }
        this.result = result;
        this.errorMessage = errorMessage;
        settled.countDown();
    }

    /** Waits up to the given time for the call to be settled; false if it was not. */
    public boolean await(long millis) throws InterruptedException {
        return settled.await(millis, TimeUnit.MILLISECONDS);
    }

    /** The resolved data, or null while unsettled or when rejected. */
    public synchronized JSObject getResult() {
        return result;
    }

    /** The rejection message, or null while unsettled or when resolved. */
    public synchronized String getErrorMessage() {
        return errorMessage;
    }
}
