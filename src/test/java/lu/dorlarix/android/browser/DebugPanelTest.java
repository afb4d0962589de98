/*
 * Drives the debug panel with real key events on a launched MainActivity and checks the content
 * view's children, the toasts, the colours in the log text and the panel's buttons. Each test
 * starts a MockWebServer before launch, and TestApp.pointUpdaterAt makes it the update host, so
 * every click of the update button is answered by the next queued response. The panel counts as
 * open when android.R.id.content holds two children and as closed when it holds one.
 */
package lu.dorlarix.android.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DebugPanelTest {

    /**
     * The opening sequence uses only the volume keys: up, up, down, down, and then the same four
     * again.
     */
    private static final int UP = KeyEvent.KEYCODE_VOLUME_UP;
    private static final int DOWN = KeyEvent.KEYCODE_VOLUME_DOWN;

    private final MockWebServer server = new MockWebServer();
    private MainActivity activity;
    private FrameLayout content;

    @Before
    public void launch() throws Exception {
        server.start();
        activity = TestApp.launch();
        TestApp.pointUpdaterAt(server);
        content = activity.findViewById(android.R.id.content);
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    @Test
    public void theKeySequenceOpensThePanel() {
        // Every key of the sequence has to report as consumed, including the presses that come
        // before the panel opens.
        for (int key : new int[] {UP, UP, DOWN, DOWN, UP, UP, DOWN, DOWN}) {
            assertTrue(press(key));
        }
        // Two children means the panel has been added next to the main layout.
        assertEquals(2, content.getChildCount());
        assertEquals("Debug Mode Activated!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aWrongKeyOrAPauseResetsTheSequence() {
        press(UP);
        press(UP);
        // KEYCODE_A is not consumed and restarts the count, so the six keys after it form only
        // part of a sequence and the panel stays closed.
        assertFalse(press(KeyEvent.KEYCODE_A));
        for (int key : new int[] {DOWN, DOWN, UP, UP, DOWN, DOWN}) {
            press(key);
        }
        assertEquals(1, content.getChildCount());

        press(UP);
        press(UP);
        // Advancing the main looper by 1.6 s in the middle of the sequence makes the next DOWN
        // unconsumed, which shows that the pause restarted the sequence.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertFalse(press(DOWN));
        assertEquals(1, content.getChildCount());
    }

    @Test
    public void thePanelShowsTheDeviceLogColouredByLevel() {
        Log.e("PanelTest", "the printer is gone");
        Log.w("PanelTest", "paper is low");
        openPanel();

        // The first TextView found depth first is the one taken as the log view.
        CharSequence log = find(content, TextView.class, "").getText();
        // Each entry is matched as " <level> <tag>: <message>", and its colour is the one set by
        // the last span covering it.
        assertColour(log, " E PanelTest: the printer is gone", Color.RED);
        assertColour(log, " W PanelTest: paper is low", Color.YELLOW);
    }

    @Test
    public void theUpdateButtonChecksInstallsAndReportsUpToDate() throws Exception {
        // With installs from unknown sources refused, finding an update is expected to open the
        // settings screen for them.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        openPanel();
        Button update = button("Check For Updates");

        // Both an HTTP 500 and a body without a "version" field end in the same failure toast.
        server.enqueue(new MockResponse().setResponseCode(500));
        update.performClick();
        TestApp.waitFor(() -> "Version check failed...".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Version check failed...", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        server.enqueue(new MockResponse().setBody("{\"versionName\": \"0.2.0\"}"));
        update.performClick();
        TestApp.waitFor(() -> "Version check failed...".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Version check failed...", ShadowToast.getTextOfLatestToast());

        // Version 6 counts as newer here, just as in UpdaterTest, so the button turns into the
        // install step.
        server.enqueue(new MockResponse().setBody("{\"version\": 6, \"versionName\": \"0.2.0\"}"));
        update.performClick();
        TestApp.waitFor(() -> update.getText().toString().equals("Install Update"));
        assertEquals("Install Update", update.getText().toString());
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).getNextStartedActivity().getAction());

        // The body "apk" is saved as the downloaded file, and the install intent points at it
        // through the FileProvider URI.
        server.enqueue(new MockResponse().setBody("apk"));
        update.performClick();
        TestApp.waitFor(() -> update.getText().toString().equals("Up to Date"));
        assertEquals("Up to Date", update.getText().toString());
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals("content://lu.dorlarix.android.browser.fileprovider/cache/android-browser-release.apk", install.getData().toString());
        assertTrue(new File(activity.getCacheDir(), "android-browser-release.apk").exists());

        // This is asserted without waitFor, so once the app is up to date a click answers at once
        // and no response is queued for it.
        update.performClick();
        assertEquals("Already up to date!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exitLeavesTheWebAppAndXCloses() {
        openPanel();
        button("Exit App").performClick();
        // Exit points the web view at the local address with ?disabled and also closes the panel.
        assertEquals("window.location.href = 'https://localhost/?disabled';",
                shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript());
        assertEquals(1, content.getChildCount());

        openPanel();
        // The X button closes the panel as well, leaving only the main layout.
        button("X").performClick();
        assertEquals(1, content.getChildCount());
    }

    private boolean press(int keyCode) {
        // Only ACTION_DOWN events are sent, and the returned value tells whether the activity
        // consumed the key.
        return activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    private void openPanel() {
        for (int key : new int[] {UP, UP, DOWN, DOWN, UP, UP, DOWN, DOWN}) {
            press(key);
        }
        assertEquals(2, content.getChildCount());
    }

    private Button button(String text) {
        Button button = find(content, Button.class, text);
        assertNotNull(text, button);
        return button;
    }

    /** The first view of the type whose text starts with the given text, depth first. */
    private static <T extends TextView> T find(View view, Class<T> type, String text) {
        // The type is checked before the cast, so views that are not of the type are skipped and
        // only searched when they are groups.
        if (type.isInstance(view) && ((TextView) view).getText().toString().startsWith(text)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        // Returns null when nothing in this subtree matches; button() turns that into a failed
        // assertion that names the text.
        return null;
    }

    private static void assertColour(CharSequence log, String line, int colour) {
        Spanned spanned = (Spanned) log;
        // The assertion below prints the whole log when the line is missing.
        int at = log.toString().indexOf(line);
        assertTrue(line + " in " + log, at >= 0);
        ForegroundColorSpan[] spans = spanned.getSpans(at, at + line.length(), ForegroundColorSpan.class);
        // The last span returned over the line's range is the one compared.
        assertEquals(colour, spans[spans.length - 1].getForegroundColor());
    }
}
