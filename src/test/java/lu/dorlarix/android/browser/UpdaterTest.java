/*
 * Exercises the Updater plugin's updateExists and downloadUpdate calls against a MockWebServer
 * that TestApp.pointUpdaterAt makes the update host. Each test queues its responses first, calls
 * the plugin through TestApp.call, and then checks the request paths, the result or error message,
 * the cached file and the activity that was started. Whether installs from unknown sources are
 * allowed decides whether finding an update also opens the settings screen.
 */
package lu.dorlarix.android.browser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.io.File;
import java.nio.file.Files;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {

    private final MockWebServer server = new MockWebServer();
    private MainActivity activity;

    @Before
    public void launch() throws Exception {
        server.start();
        activity = TestApp.launch();
        TestApp.pointUpdaterAt(server);
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    @Test
    public void updateExistsResolvesTheNewVersionNameAfterAskingForInstalls() throws Exception {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        // Version 6 counts as newer than the running build, so the call resolves with the
        // versionName "0.2.0".
        server.enqueue(new MockResponse().setBody("{\"version\": 6, \"versionName\": \"0.2.0\"}"));
        PluginCall call = TestApp.call(activity, "Updater", "updateExists", new JSObject());

        // The version file is fetched from /android-browser/version.txt under the host.
        assertEquals("/android-browser/version.txt", server.takeRequest().getPath());
        assertEquals("0.2.0", call.getResult().getString("version"));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        // The settings screen is opened for this app's own package.
        assertEquals(Uri.parse("package:lu.dorlarix.android.browser"), settings.getData());
    }

    @Test
    public void updateExistsResolvesFalseWhenUpToDateAndRejectsOnErrors() throws Exception {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        server.enqueue(new MockResponse().setBody("{\"version\": 5, \"versionName\": \"0.1.0\"}"));
        PluginCall call = TestApp.call(activity, "Updater", "updateExists", new JSObject());
        // Version 5 does not count as newer, so the result is false, and with installs allowed no
        // settings screen opens.
        assertFalse(call.getResult().getBoolean("version"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        server.enqueue(new MockResponse().setResponseCode(500));
        assertEquals("Version Check failed", TestApp.call(activity, "Updater", "updateExists", new JSObject()).getErrorMessage());

        // A body without a version field and an empty body both fail with the same message as the
        // HTTP 500.
        for (String body : new String[] {"{\"versionName\": \"0.2.0\"}", ""}) {
            server.enqueue(new MockResponse().setBody(body));
            assertEquals("Version Check failed", TestApp.call(activity, "Updater", "updateExists", new JSObject()).getErrorMessage());
        }

        // With the server shut down the request cannot connect, and the call still rejects with
        // that same message.
        server.shutdown();
        assertEquals("Version Check failed", TestApp.call(activity, "Updater", "updateExists", new JSObject()).getErrorMessage());
    }

    @Test
    public void downloadUpdateSavesTheApkAndStartsTheInstaller() throws Exception {
        // These bytes are compared one by one with the saved file below.
        byte[] apk = {0x50, 0x4b, 3, 4, 42};
        server.enqueue(new MockResponse().setBody(new okio.Buffer().write(apk)));
        PluginCall call = TestApp.call(activity, "Updater", "downloadUpdate", new JSObject());

        // The APK is fetched from /android-browser/android-browser-release.apk and saved under the
        // same name in the cache directory.
        assertEquals("/android-browser/android-browser-release.apk", server.takeRequest().getPath());
        assertNull(call.getErrorMessage());
        assertArrayEquals(apk, Files.readAllBytes(new File(activity.getCacheDir(), "android-browser-release.apk").toPath()));
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer gets a content URI from the app's FileProvider instead of a file path, and
        // the flags grant it read access and start it in a new task.
        assertEquals("content://lu.dorlarix.android.browser.fileprovider/cache/android-browser-release.apk", install.getData().toString());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION, install.getFlags());
    }

    @Test
    public void downloadUpdateRejectsOnAnHttpError() throws Exception {
        // A 404 response rejects the download with its own message.
        server.enqueue(new MockResponse().setResponseCode(404));
        PluginCall call = TestApp.call(activity, "Updater", "downloadUpdate", new JSObject());
        assertEquals("Could not download the new version", call.getErrorMessage());
    }
}
