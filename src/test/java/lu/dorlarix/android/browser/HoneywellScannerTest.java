/*
 * Checks the Honeywell scanner plugin against the scanner SDK classes on a launched activity,
 * reading the plugin's private barcodeReader and manager fields by reflection. The device model
 * set through ShadowBuild decides whether the plugin creates a scanner at all. The tests follow a
 * trigger press through aiming, light and decoding to a scan event on the page, and follow the
 * activity lifecycle through claiming, releasing and closing the reader.
 */
package lu.dorlarix.android.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.dorlarix.plugins.honeywell.HoneywellBarcodeScanner;
import com.honeywell.aidc.AidcManager;
import com.honeywell.aidc.BarcodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HoneywellScannerTest {

    @Test
    public void triggerAndBarcodeReachThePage() {
        // The model has to be set before launch, because the plugin is loaded during onCreate.
        ShadowBuild.setModel("EDA51K");
        MainActivity activity = TestApp.launch();
        BarcodeReader reader = field(scanner(activity), "barcodeReader");

        assertTrue(reader.isClaimed());
        // The reader is expected in client trigger control, with Code 128 decoding on and PDF417
        // decoding off.
        assertEquals("clientControl", reader.getProperties().get("TRIG_CONTROL_MODE"));
        assertEquals(true, reader.getProperties().get("DEC_CODE128_ENABLED"));
        assertEquals(false, reader.getProperties().get("DEC_PDF417_ENABLED"));

        reader.pressTrigger(true);
        assertTrue(reader.isAiming() && reader.isLit() && reader.isDecoding());
        reader.read("4006381333931");
        String script = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
        // The read reaches the page as an event named 'scan' dispatched on window and carrying the
        // data field.
        assertTrue(script, script.startsWith("window.") && script.contains("'scan'") && script.contains("{\"data\":\"4006381333931\"}"));

        reader.pressTrigger(false);
        assertFalse(reader.isAiming() || reader.isLit() || reader.isDecoding());
    }

    @Test
    public void pauseReleasesResumeClaimsAndDestroyDetaches() throws Exception {
        ShadowBuild.setModel("EDA50");
        // setup() runs create, start and resume, and the controller is kept so that pause, resume
        // and destroy can be driven one step at a time.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        HoneywellBarcodeScanner scanner = scanner(controller.get());
        BarcodeReader reader = field(scanner, "barcodeReader");

        controller.pause();
        assertFalse(reader.isClaimed());
        reader.pressTrigger(true);
        // While the reader is released, a trigger press decodes nothing and a
        // ScannerNotClaimedException is logged.
        assertFalse(reader.isDecoding());
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.startsWith("ScannerNotClaimedException")));

        controller.resume();
        assertTrue(reader.isClaimed());

        controller.pause().stop().destroy();
        assertTrue(((AidcManager) field(scanner, "manager")).isClosed());
        // After destroy the manager is closed, so even a fresh claim does not let the trigger
        // start aiming.
        reader.claim();
        reader.pressTrigger(true);
        assertFalse(reader.isAiming());
    }

    @Test
    public void onlyHoneywellModelsGetTheScanner() {
        ShadowBuild.setModel("EDA51K");
        assertTrue(HoneywellBarcodeScanner.isHoneywellScanner());

        ShadowBuild.setModel("Pixel 8");
        assertFalse(HoneywellBarcodeScanner.isHoneywellScanner());
        // On a model that is not a Honeywell, the plugin's implementation field stays null.
        assertNull(scanner(TestApp.launch()));
    }

    private static HoneywellBarcodeScanner scanner(MainActivity activity) {
        // The plugin is looked up under its registered name, and the scanner object is its
        // implementation field.
        return field(activity.getBridge().getPlugin("HoneywellScanner"), "implementation");
    }

    private static <T> T field(Object owner, String name) {
        return ReflectionHelpers.getField(owner, name);
    }
}
