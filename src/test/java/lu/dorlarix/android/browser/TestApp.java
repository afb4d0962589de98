package lu.dorlarix.android.browser;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.util.Map;
import java.util.function.BooleanSupplier;

import lu.dorlarix.android.browser.updater.BuildInfo;
import lu.dorlarix.android.browser.updater.UpdateAPK;
import okhttp3.mockwebserver.MockWebServer;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/** Launches the app as Android does and makes the web app's calls through its bridge. */
final class TestApp {

    private TestApp() {
    }

    static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Calls the plugin method as the web app does and waits until the call is settled. */
    static PluginCall call(MainActivity activity, String plugin, String method, JSObject data) throws InterruptedException {
        PluginCall call = new PluginCall(data);
        activity.getBridge().callPluginMethod(plugin, method, call);
        call.await(5000);
        return call;
    }

    /** Runs the main thread's posted work until the condition holds (or five seconds pass). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Keeps the build info that the start set, with the update host pointed at the local server. Each
     * test has a new cache folder, so FileProvider's roots, kept per process, are read anew.
     */
    static void pointUpdaterAt(MockWebServer server) {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        BuildInfo started = UpdateAPK.getBuildInfo();
        UpdateAPK.setBuildInfo(new BuildInfo(started.getAppID(), started.getVersion(), started.getVersionName()) {
            @Override
            public String getDefaultHost() {
                return server.url("/").toString();
            }
        });
    }
}
