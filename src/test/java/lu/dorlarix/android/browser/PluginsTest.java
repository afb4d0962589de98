/*
 * Calls the logger, payment and Zebra printer plugins through the bridge as the web app would,
 * then checks what they log, start and answer. Each printer request goes out as a service intent
 * to PrintConnect carrying a ResultReceiver, and the call settles only when answer replies through
 * that receiver with a result code and a bundle. TestApp.call waits for a call to settle, so the
 * printer calls are started directly, which lets the test answer between the start and the
 * settling.
 */
package lu.dorlarix.android.browser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Base64;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class PluginsTest {

    /**
     * This prefix is shared by the keys of every PrintConnect extra, both request and reply.
     */
    private static final String PRINT_SERVICE = "com.zebra.printconnect.PrintService.";

    private MainActivity activity;

    @Before
    public void launch() {
        activity = TestApp.launch();
    }

    @Test
    public void logErrorLogsTheDetailsOrRejectsWithoutThem() throws Exception {
        PluginCall call = TestApp.call(activity, "NativeLogger", "logError", new JSObject().put("errorDetails", "boom"));
        assertNull(call.getErrorMessage());
        assertTrue(ShadowLog.getLogsForTag("NativeLoggerPlugin").stream()
                .anyMatch(log -> log.type == Log.ERROR && log.msg.equals("Browser Error: boom")));

        // A missing key and an empty string are rejected with the same message.
        for (JSObject data : new JSObject[] {new JSObject(), new JSObject().put("errorDetails", "")}) {
            call = TestApp.call(activity, "NativeLogger", "logError", data);
            assertEquals("Error details must be provided.", call.getErrorMessage());
        }
    }

    @Test
    public void openPaymentStartsThePaymentAppOrRejectsWhenAbsent() throws Exception {
        // No payment app is installed at this point, so the call rejects.
        PluginCall call = TestApp.call(activity, "Payment", "openPayment", new JSObject());
        assertEquals("Payment app could not be opened.", call.getErrorMessage());

        ComponentName launcher = new ComponentName("pl.novelpay", "pl.novelpay.MainActivity");
        // Registering a launcher activity for pl.novelpay makes the payment app findable, and the
        // second call then starts exactly that component.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(launcher, filter);

        call = TestApp.call(activity, "Payment", "openPayment", new JSObject());
        assertNull(call.getErrorMessage());
        assertEquals(launcher, shadowOf(activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void echoLogsAndReturnsTheValue() throws Exception {
        for (String plugin : new String[] {"ZebraPrinter", "Payment"}) {
            ShadowLog.clear();
            // echo returns the value on both plugins and logs it under the tag Echo; the log is
            // cleared first so get(0) is this call's entry.
            PluginCall call = TestApp.call(activity, plugin, "echo", new JSObject().put("value", "hello " + plugin));
            assertEquals("hello " + plugin, call.getResult().getString("value"));
            assertEquals("hello " + plugin, ShadowLog.getLogsForTag("Echo").get(0).msg);
        }
    }

    @Test
    public void isPrinterReadyResolvesTheStatusOrRejectsWithTheServiceError() throws Exception {
        // Started directly, because the call settles only after answer replies, and the started
        // intent has to be taken before that.
        PluginCall call = new PluginCall(new JSObject());
        activity.getBridge().callPluginMethod("ZebraPrinter", "isPrinterReady", call);
        Intent intent = startedService("GetPrinterStatusService");
        HashMap<String, String> status = new HashMap<>();
        status.put("ready", "true");
        Bundle result = new Bundle();
        result.putSerializable("PrinterStatusMap", status);
        // Result code 0 resolves the call, with the status map's toString as the status string.
        answer(intent, 0, result);
        assertEquals(status.toString(), call.getResult().getString("status"));

        call = new PluginCall(new JSObject());
        activity.getBridge().callPluginMethod("ZebraPrinter", "isPrinterReady", call);
        // A non-zero code rejects the call with the ERROR_MESSAGE from the reply bundle.
        answer(startedService("GetPrinterStatusService"), 1, errorBundle("Printer is offline"));
        assertEquals("Printer is offline", call.getErrorMessage());
    }

    @Test
    public void printImageWritesTheTicketAndSendsTheSettings() throws Exception {
        byte[] image = "a jpeg image".getBytes(StandardCharsets.UTF_8);
        PluginCall call = new PluginCall(new JSObject()
                .put("base64", Base64.encodeToString(image, Base64.DEFAULT))
                .put("centered", true).put("rotate", (Object) 90).put("margin_top", (Object) 12).put("scale_x", (Object) 50));
        activity.getBridge().callPluginMethod("ZebraPrinter", "printImage", call);

        // The base64 image is written to /sdcard/Documents/ticket.jpeg before the service is
        // started, and the intent then names that path.
        assertArrayEquals(image, Files.readAllBytes(new File("/sdcard/Documents/ticket.jpeg").toPath()));
        Intent intent = startedService("GraphicPrintService");
        assertEquals("/sdcard/Documents/ticket.jpeg", intent.getStringExtra(PRINT_SERVICE + "GRAPHIC_FILE_NAME"));
        assertTrue(intent.getBooleanExtra(PRINT_SERVICE + "GRAPHIC_FILE_CENTER", false));
        assertEquals(90, intent.getIntExtra(PRINT_SERVICE + "GRAPHIC_FILE_ROTATION", -1));
        assertEquals(12, intent.getIntExtra(PRINT_SERVICE + "GRAPHIC_FILE_MARGIN_TOP", -1));
        // The -1 fallback shows the extra was really set: margins that are not given default to 0,
        // and scale_y defaults to 100.
        assertEquals(0, intent.getIntExtra(PRINT_SERVICE + "GRAPHIC_FILE_MARGIN_LEFT", -1));
        assertEquals(0, intent.getIntExtra(PRINT_SERVICE + "GRAPHIC_FILE_MARGIN_BOTTOM", -1));
        assertEquals(50, intent.getIntExtra(PRINT_SERVICE + "GRAPHIC_FILE_SCALE_X", -1));
        assertEquals(100, intent.getIntExtra(PRINT_SERVICE + "GRAPHIC_FILE_SCALE_Y", -1));

        answer(intent, 0, new Bundle());
        // await(0) returning true means the call was already settled when answer returned.
        assertTrue(call.await(0));
        assertNull(call.getErrorMessage());

        // Writing the ticket fails for this input, so the call rejects and no service is started.
        call = new PluginCall(new JSObject().put("base64", "YWJjZ"));
        activity.getBridge().callPluginMethod("ZebraPrinter", "printImage", call);
        assertEquals("Could not write the ticket image", call.getErrorMessage());
        assertNull(shadowOf(activity).getNextStartedService());
    }

    @Test
    public void testPrintSendsTheTemplateAndSettlesByTheResultCode() throws Exception {
        PluginCall call = new PluginCall(new JSObject());
        activity.getBridge().callPluginMethod("ZebraPrinter", "testPrint", call);
        Intent intent = startedService("TemplatePrintWithContentService");
        // The template bytes are read as UTF-8 and have to contain the %PRODUCT_NAME% field.
        String template = new String(intent.getByteArrayExtra(PRINT_SERVICE + "TEMPLATE_DATA"), StandardCharsets.UTF_8);
        assertTrue(template.contains("^FD%PRODUCT_NAME%^FS"));
        Map<?, ?> variables = (Map<?, ?>) intent.getSerializableExtra(PRINT_SERVICE + "VARIABLE_DATA");
        // The sample values for the placeholders travel as a serializable map in VARIABLE_DATA.
        assertEquals("Apples", variables.get("%PRODUCT_NAME%"));
        assertEquals("12345678", variables.get("%UPC_CODE%"));
        answer(intent, 0, new Bundle());
        assertTrue(call.await(0));
        assertNull(call.getErrorMessage());

        call = new PluginCall(new JSObject());
        activity.getBridge().callPluginMethod("ZebraPrinter", "testPrint", call);
        // A non-zero code such as 2 also rejects, with the service's error message.
        answer(startedService("TemplatePrintWithContentService"), 2, errorBundle("Out of paper"));
        assertEquals("Out of paper", call.getErrorMessage());
    }

    private Intent startedService(String service) {
        Intent intent = shadowOf(activity).getNextStartedService();
        // getNextStartedService returns the requests in start order, and each one must target the
        // named service in the PrintConnect package.
        assertEquals(new ComponentName("com.zebra.printconnect", "com.zebra.printconnect.print." + service), intent.getComponent());
        return intent;
    }

    private static Bundle errorBundle(String message) {
        Bundle bundle = new Bundle();
        bundle.putString(PRINT_SERVICE + "ERROR_MESSAGE", message);
        return bundle;
    }

    /** Plays PrintConnect: answers through the binder of the receiver that the request carries, as the device delivers it. */
    private static void answer(Intent intent, int resultCode, Bundle resultData) {
        ResultReceiver receiver = intent.getParcelableExtra(PRINT_SERVICE + "RESULT_RECEIVER");
        // mReceiver is a private field of ResultReceiver, so it is read through ReflectionHelpers.
        Object binder = ReflectionHelpers.getField(receiver, "mReceiver");
        ReflectionHelpers.callInstanceMethod(binder, "send",
                ClassParameter.from(int.class, resultCode), ClassParameter.from(Bundle.class, resultData));
    }
}
