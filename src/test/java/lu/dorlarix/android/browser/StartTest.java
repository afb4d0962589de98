/*
 * Launches MainActivity once and checks how start-up wires things together. Each of the five
 * plugins is registered under its name and tied to the activity's bridge, and UpdateAPK holds the
 * three BuildConfig values. The web view sits in its frame, which sits in a LinearLayout placed
 * directly in android.R.id.content.
 */
package lu.dorlarix.android.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.getcapacitor.Bridge;

import lu.dorlarix.android.browser.updater.BuildInfo;
import lu.dorlarix.android.browser.updater.UpdateAPK;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launchLoadsThePluginsAndShowsTheWebViewInTheDebugLayout() {
        MainActivity activity = TestApp.launch();
        Bridge bridge = activity.getBridge();

        for (String name : new String[] {"NativeLogger", "Updater", "ZebraPrinter", "Payment", "HoneywellScanner"}) {
            assertNotNull(name, bridge.getPlugin(name));
            assertSame(bridge, bridge.getPlugin(name).getBridge());
        }

        BuildInfo buildInfo = UpdateAPK.getBuildInfo();
        assertEquals(BuildConfig.APPLICATION_ID, buildInfo.getAppID());
        assertEquals(BuildConfig.VERSION_CODE, buildInfo.getVersion());
        assertEquals(BuildConfig.VERSION_NAME, buildInfo.getVersionName());

        WebView webView = bridge.getWebView();
        // Two steps up from the web view: first the FrameLayout made in onCreate, then the layout
        // returned by DebugLoggerManager.createLayout.
        ViewGroup layout = (ViewGroup) webView.getParent().getParent();
        assertTrue(layout instanceof LinearLayout);
        assertSame(activity.findViewById(android.R.id.content), layout.getParent());
    }
}
