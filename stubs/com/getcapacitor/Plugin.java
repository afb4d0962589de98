// Stand-in for the plugin bridge runtime (not the real library): base class of a native plugin.
package com.getcapacitor;

import android.content.Context;

public class Plugin {

    protected Bridge bridge;

    public void load() {
    }

    public Bridge getBridge() {
        return bridge;
    }

    public Context getContext() {
        return bridge.getContext();
    }

    protected void handleOnResume() {
    }

    protected void handleOnPause() {
    }

    protected void handleOnDestroy() {
    }
}
