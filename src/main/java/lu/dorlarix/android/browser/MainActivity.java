/*
 * Starts the app's web view with its native plugins and a debug layout around it. onCreate
 * registers the plugins and stores the build info before calling super.onCreate, because the base
 * activity builds the bridge and loads the registered plugins there. Afterwards it wraps the
 * bridge's web view in a frame and lets DebugLoggerManager build the content view around that
 * frame. Key presses go to the debug manager first and reach the base activity only when the
 * manager does not consume them.
 */
package lu.dorlarix.android.browser;

import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import com.dorlarix.plugins.honeywell.HoneywellScannerPlugin;
import com.dorlarix.plugins.zebra.ZebraPrinterPlugin;
import com.getcapacitor.BridgeActivity;

import lu.dorlarix.android.browser.logger.NativeLoggerPlugin;
import lu.dorlarix.android.browser.updater.BuildInfo;
import lu.dorlarix.android.browser.updater.UpdateAPK;
import lu.dorlarix.android.browser.updater.UpdaterPlugin;
import lu.dorlarix.plugins.payment.PaymentPlugin;

public class MainActivity extends BridgeActivity {

    private DebugLoggerManager debugLoggerManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registration has to come before super.onCreate, because BridgeActivity.onCreate
        // instantiates only the classes registered by then.
        registerPlugin(NativeLoggerPlugin.class);
        registerPlugin(UpdaterPlugin.class);
        registerPlugin(ZebraPrinterPlugin.class);
        registerPlugin(PaymentPlugin.class);
        registerPlugin(HoneywellScannerPlugin.class);
        // The three values come from the generated BuildConfig, and StartTest checks that
        // UpdateAPK hands them back unchanged.
        UpdateAPK.setBuildInfo(new BuildInfo(BuildConfig.APPLICATION_ID, BuildConfig.VERSION_CODE, BuildConfig.VERSION_NAME));
        super.onCreate(savedInstanceState);

        FrameLayout webViewLayout = new FrameLayout(this);
        // bridge is assigned only inside super.onCreate, so its web view can be reached from this
        // line on.
        webViewLayout.addView(bridge.getWebView());
        // debugLoggerManager is set only here, so onKeyDown depends on onCreate having run first.
        debugLoggerManager = new DebugLoggerManager(this, bridge);
        setContentView(debugLoggerManager.createLayout(webViewLayout));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Short-circuit: when handleKeyPress returns true the key counts as consumed and
        // super.onKeyDown is never called.
        return debugLoggerManager.handleKeyPress(keyCode) || super.onKeyDown(keyCode, event);
    }
}
