// Stand-in for the plugin bridge runtime (not the real library): the activity that makes the bridge
// with its web view, loads the registered plugins and hands its lifecycle on to them.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

public class BridgeActivity extends Activity {

    protected Bridge bridge;
    private final List<Class<? extends Plugin>> pluginClasses = new ArrayList<>();

    public void registerPlugin(Class<? extends Plugin> pluginClass) {
        pluginClasses.add(pluginClass);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bridge = new Bridge(this, new WebView(this));
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            try {
                bridge.addPlugin(pluginClass.getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public Bridge getBridge() {
        return bridge;
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (Plugin plugin : bridge.getPlugins()) {
            plugin.handleOnResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        for (Plugin plugin : bridge.getPlugins()) {
            plugin.handleOnPause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        for (Plugin plugin : bridge.getPlugins()) {
            plugin.handleOnDestroy();
        }
    }
}
