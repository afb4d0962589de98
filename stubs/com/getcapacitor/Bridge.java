// Stand-in for the plugin bridge runtime (not the real library): joins the web view and the plugins;
// the web app's calls arrive by plugin name and method name, events go to the page as JavaScript.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

public class Bridge {

    private final Activity activity;
    private final WebView webView;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();

    public Bridge(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    void addPlugin(Plugin plugin) {
        plugin.bridge = this;
        plugins.put(plugin.getClass().getAnnotation(CapacitorPlugin.class).name(), plugin);
        plugin.load();
    }

    Iterable<Plugin> getPlugins() {
        return plugins.values();
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    /** Runs the plugin's @PluginMethod of that name with the call, as a call from the web app does. */
    public void callPluginMethod(String pluginName, String methodName, PluginCall call) {
        Plugin plugin = plugins.get(pluginName);
        if (plugin == null) {
            call.reject("Plugin " + pluginName + " is not registered");
            return;
        }
        for (Method method : plugin.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.isAnnotationPresent(PluginMethod.class)) {
                try {
                    method.invoke(plugin, call);
                } catch (InvocationTargetException e) {
                    throw new RuntimeException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
                return;
            }
        }
        call.reject("Method " + methodName + " is not implemented by " + pluginName);
    }

    /** Dispatches an event named eventName on the page's target (e.g. window), carrying data's fields. */
    public void triggerJSEvent(String eventName, String target, String data) {
        webView.evaluateJavascript(target + ".dispatchEvent(Object.assign(new Event('" + eventName + "'), " + data + "));", null);
    }

    public Activity getActivity() {
        return activity;
    }

    public Context getContext() {
        return activity;
    }

    public WebView getWebView() {
        return webView;
    }
}
