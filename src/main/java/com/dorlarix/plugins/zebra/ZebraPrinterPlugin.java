/*
 * Exposes Capacitor methods that send print and status requests to an external print app by
 * starting its services with explicit Intents. Each request carries a ResultReceiver. The app
 * answers with a result code, where 0 is treated as success; otherwise a Bundle holds an error
 * message, and the receiver then resolves or rejects the waiting PluginCall. printImage first
 * writes a decoded Base64 image to a file that the service reads by path. testPrint sends a fixed
 * label template along with a map of values, and echo only passes a string back.
 */
package com.dorlarix.plugins.zebra;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.ResultReceiver;
import android.util.Base64;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;

@CapacitorPlugin(name = "ZebraPrinter")
public class ZebraPrinterPlugin extends Plugin {

    private final ZebraPrinter implementation = new ZebraPrinter();

    /**
     * Resolves with {value: ...} holding the input string passed back through ZebraPrinter.echo.
     */
    @PluginMethod
    public void echo(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("value", implementation.echo(call.getString("value")));
        call.resolve(ret);
    }

    // Round-trips the receiver through a Parcel so that only a plain ResultReceiver is handed to the other process
    private ResultReceiver buildIPCSafeReceiver(ResultReceiver realReceiver) {
        Parcel parcel = Parcel.obtain();
        realReceiver.writeToParcel(parcel, 0);
        // Writing leaves the parcel position at the end, so it is rewound to 0 before the receiver
        // is read back.
        parcel.setDataPosition(0);
        // The copy delivers results back into realReceiver's onReceiveResult in this process.
        ResultReceiver receiver = ResultReceiver.CREATOR.createFromParcel(parcel);
        // The parcel goes back to the pool only after the copy has been built from it.
        parcel.recycle();
        return receiver;
    }

    /**
     * Attaches a receiver that posts PrintFinishedEvent on code 0 and PrintErrorEvent with the
     * service's message otherwise. It reports through the event bus rather than completing a
     * PluginCall.
     */
    private void addReceiver(Intent intent) {
        // A ResultReceiver built with a null Handler runs onReceiveResult on whichever thread
        // delivers the result.
        intent.putExtra("com.zebra.printconnect.PrintService.RESULT_RECEIVER", buildIPCSafeReceiver(new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                if (resultCode == 0) {
                    EventBus.getDefault().post(new PrintFinishedEvent());
                } else {
                    String errorMessage = resultData.getString("com.zebra.printconnect.PrintService.ERROR_MESSAGE");
                    EventBus.getDefault().post(new PrintErrorEvent(errorMessage));
                }
            }
        }));
    }

    /**
     * Returns as soon as the status service is started. The call stays pending until the receiver
     * resolves it with {status: text} or rejects it.
     */
    @PluginMethod()
    public void isPrinterReady(PluginCall call) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.zebra.printconnect", "com.zebra.printconnect.print.GetPrinterStatusService"));
        intent.putExtra("com.zebra.printconnect.PrintService.RESULT_RECEIVER", buildIPCSafeReceiver(new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                if (resultCode == 0) {
                    String statusKey = "PrinterStatusMap";
                    // The status arrives as one Serializable under PrinterStatusMap and goes to
                    // JavaScript as its toString() text, not as separate fields.
                    Serializable value = resultData.getSerializable(statusKey);
                    String status = value.toString();

                    JSObject res = new JSObject();
                    res.put("status", status);

                    call.resolve(res);
                } else {
                    // Any nonzero code rejects the call with the service's error message.
                    String errorMessage = resultData.getString("com.zebra.printconnect.PrintService.ERROR_MESSAGE");
                    call.reject(errorMessage);
                }
            }
        }));
        this.bridge.getActivity().startService(intent);
    }

    /**
     * Reads image and layout options with defaults: no rotation, zero margins, not centered, and
     * 100 for both scale values. For example, a call giving only base64 prints with exactly those
     * settings.
     */
    @PluginMethod()
    public void printImage(PluginCall call) {
        String base64 = call.getString("base64", "");
        boolean center = call.getBoolean("centered", false);
        int rotate = call.getInt("rotate", 0);
        int marginTop = call.getInt("margin_top", 0);
        int marginBottom = call.getInt("margin_bottom", 0);
        int marginLeft = call.getInt("margin_left", 0);
        int scaleX = call.getInt("scale_x", 100);
        int scaleY = call.getInt("scale_y", 100);

        File dir = this.bridge.getContext().getCacheDir();
        File ticket;
        try {
            ticket = File.createTempFile("ticket", ".jpeg", dir );

            // The decoded image is written to the fixed path /sdcard/Documents/ticket.jpeg, which
            // the Intent below passes as GRAPHIC_FILE_NAME, so the two paths must stay equal. The
            // result of mkdirs is not checked, so a missing folder shows up as an IOException when
            // the stream opens.
            String fileDir = File.separator + "sdcard" + File.separator + "Documents";
            File documentsDir = new File(fileDir);
            documentsDir.mkdirs();

            // The fixed name means each call overwrites the image left by the previous one.
            File ticketFile = new File(fileDir, "ticket.jpeg");

            // An empty string decodes to zero bytes and writes an empty file, while malformed input
            // throws IllegalArgumentException.
            byte[] decodedBytes = Base64.decode(base64, Base64.DEFAULT);

            // try-with-resources closes the stream even when write throws, and that IOException
            // then reaches the catch below.
            try (FileOutputStream fos = new FileOutputStream(ticketFile)) {
                fos.write(decodedBytes);
            }

        } catch (IOException | IllegalArgumentException e) {
            // The call is rejected, and no print request is sent.
            call.reject("Could not write the ticket image", e);
            return;
        }

        // Layout options travel as Intent extras, and the file name is rebuilt from the same
        // pieces as fileDir and ticket.jpeg above.
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.zebra.printconnect", "com.zebra.printconnect.print.GraphicPrintService"));
        Log.d("PRINT TEST", "<PRINT PATH> - TO STRING:" + ticket.toString());
        Log.d("PRINT TEST", "<PRINT PATH> - ABS PATH:" + ticket.getAbsolutePath());
        Log.d("PRINT TEST", "<PRINT PATH> - ABS FILE:" + ticket.getAbsoluteFile());
        intent.putExtra("com.zebra.printconnect.PrintService.GRAPHIC_FILE_NAME", File.separator + "sdcard" + File.separator + "Documents" + File.separator + "ticket.jpeg");
        intent.putExtra("com.zebra.printconnect.PrintService.GRAPHIC_FILE_ROTATION", rotate);
        intent.putExtra("com.zebra.printconnect.PrintService.GRAPHIC_FILE_MARGIN_TOP", marginTop);
        intent.putExtra("com.zebra.printconnect.PrintService.GRAPHIC_FILE_MARGIN_LEFT", marginLeft);
        intent.putExtra("com.zebra.printconnect.PrintService.GRAPHIC_FILE_MARGIN_BOTTOM", marginBottom);
        intent.putExtra("com.zebra.printconnect.PrintService.GRAPHIC_FILE_CENTER", center);
        intent.putExtra("com.zebra.printconnect.PrintService.GRAPHIC_FILE_SCALE_X", scaleX);
        intent.putExtra("com.zebra.printconnect.PrintService.GRAPHIC_FILE_SCALE_Y", scaleY);
        // Code 0 resolves the call with no data; any other code rejects it with the service's
        // error message.
        intent.putExtra("com.zebra.printconnect.PrintService.RESULT_RECEIVER", buildIPCSafeReceiver(new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                if (resultCode == 0) {
                    call.resolve();
                } else {
                    String errorMessage = resultData.getString("com.zebra.printconnect.PrintService.ERROR_MESSAGE");
                    call.reject(errorMessage);
                }
            }
        }));
        this.bridge.getActivity().startService(intent);
    }

    /**
     * Reads no call options. It sends a fixed label template as UTF-8 bytes, plus a map whose keys
     * match the %...% placeholders in the template; for example, %PRODUCT_NAME% maps to Apples and
     * %FINAL% to $0.50.
     */
    @PluginMethod()
    public void testPrint(PluginCall call) {
        String printDataStr = "\u0010CT~~CD,~CC^~CT~\n^XA~TA000~JSN^LT0^MNW^MTD^PON^PMN^LH0,0^JMA^PR4,4~SD10^JUS^LRN^CI0^XZ\n^XA\n^MMT\n^PW591\n^LL0203\n^LS0\n^FT171,82^A0N,27,26^FH\\^FD%PRODUCT_NAME%^FS\n^FT222,107^A0N,17,16^FH\\^FD%MSRP%^FS\n^FT424,163^A0N,23,24^FB82,1,0,R^FH\\^FD%PCT%^FS\n^FT314,167^A0N,28,28^FH\\^FD%FINAL%^FS\n^FT367,107^A0N,17,16^FH\\^FD%UPC_CODE%^FS\n^FT471,138^A0N,14,14^FH\\^FDYou saved:^FS\n^FO451,119^GB103,54,2^FS\n^FT171,20^A0N,17,16^FH\\^FDPrintConnect Template Print Example^FS\n^FT171,167^A0N,28,28^FH\\^FDFinal Price:^FS\n^FT171,51^A0N,17,16^FH\\^FDProduct:^FS\n^FT171,107^A0N,17,16^FH\\^FDMSRP:^FS\n^FT508,163^A0N,23,24^FH\\^FD%^FS\n^FT328,107^A0N,17,16^FH\\^FDUPC:^FS\n^FO171,119^GB259,0,2^FS\n^PQ1,0,1,Y^XZ\n";
        byte[] printData = printDataStr.getBytes(StandardCharsets.UTF_8);
        HashMap<String, String> variables = new HashMap<>();
        variables.put("%PRODUCT_NAME%", "Apples");
        variables.put("%MSRP%", "$1.00");
        variables.put("%PCT%", "50");
        variables.put("%FINAL%", "$0.50");
        variables.put("%UPC_CODE%", "12345678");
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.zebra.printconnect", "com.zebra.printconnect.print.TemplatePrintWithContentService"));
        intent.putExtra("com.zebra.printconnect.PrintService.TEMPLATE_DATA", printData);
        // HashMap is Serializable, so putExtra stores the map as a Serializable extra.
        intent.putExtra("com.zebra.printconnect.PrintService.VARIABLE_DATA", variables);
        intent.putExtra("com.zebra.printconnect.PrintService.RESULT_RECEIVER", buildIPCSafeReceiver(new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                if (resultCode == 0) {
                    call.resolve();
                } else {
                    String errorMessage = resultData.getString("com.zebra.printconnect.PrintService.ERROR_MESSAGE");
                    call.reject(errorMessage);
                }
            }
        }));
        // As with the other requests, the call stays pending until the receiver above runs.
        this.bridge.getActivity().startService(intent);
    }
}
