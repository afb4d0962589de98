/*
 * Wraps a barcode reader from the AIDC library. The constructor registers this object as both
 * barcode and trigger listener, applies decoder settings and claims the reader. Trigger presses
 * then drive aim, light and decode. Each decoded barcode is sent to the web layer as a "scan"
 * event on window, carrying JSON in the form {"data": text}. onResume, onPause and onDestroy claim
 * the reader, release it, and detach it while closing the manager, so the host's lifecycle must
 * call them.
 */
package com.dorlarix.plugins.honeywell;

import android.os.Build;
import android.util.Log;
import android.view.KeyEvent;

import com.getcapacitor.Plugin;
import com.honeywell.aidc.AidcManager;
import com.honeywell.aidc.BarcodeFailureEvent;
import com.honeywell.aidc.BarcodeReadEvent;
import com.honeywell.aidc.BarcodeReader;
import com.honeywell.aidc.ScannerNotClaimedException;
import com.honeywell.aidc.ScannerUnavailableException;
import com.honeywell.aidc.TriggerStateChangeEvent;
import com.honeywell.aidc.UnsupportedPropertyException;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both listener kinds, so one instance receives both the decode results and the trigger
 * state changes of the reader it was built with.
 */
public class HoneywellBarcodeScanner implements BarcodeReader.BarcodeListener, BarcodeReader.TriggerListener {


    private static final String TAG = HoneywellBarcodeScanner.class.getCanonicalName();

    /**
     * Only onDestroy uses this, to close it, and it checks for null first.
     */
    private AidcManager manager;
    private BarcodeReader barcodeReader;
    /**
     * Decoded data reaches JavaScript through this plugin's bridge in onBarcodeEvent.
     */
    private Plugin plugin;

    public HoneywellBarcodeScanner(AidcManager manager, BarcodeReader reader, Plugin plugin) {
        this.manager = manager;
        this.barcodeReader = reader;
        this.plugin = plugin;

        // Setup runs inside the constructor. When construction returns with a non-null reader, the
        // instance is already listening and has tried to claim the reader.
        setupScanner();
    }

    private void setupScanner() {
        // With a null reader nothing is registered or claimed, and the instance stays inert. The
        // lifecycle methods check for null as well.
        if(this.barcodeReader != null) {
            Log.d(TAG,"barcodeReader");
            this.barcodeReader.addBarcodeListener(this);
            try {
                // Client-control mode lets the app drive scanning from the trigger, which is why
                // onTriggerEvent calls aim, light and decode itself. If the property is
                // unsupported, the error is only logged and setup goes on.
                this.barcodeReader.setProperty("TRIG_CONTROL_MODE", "clientControl");
            } catch (UnsupportedPropertyException e) {
                Log.e(TAG, "UnsupportedPropertyException " + e.getMessage(), e);
            }
            barcodeReader.addTriggerListener(this);

            // All decoder settings are gathered into one map, so they reach the reader in the
            // single setProperties call below.
            Map<String, Object> properties = new HashMap<>();
            // Set Symbologies On/Off
            properties.put("DEC_CODE128_ENABLED", true);
            properties.put("DEC_GS1_128_ENABLED", true);
            properties.put("DEC_QR_ENABLED", true);
            properties.put("DEC_CODE39_ENABLED", true);
            properties.put("DEC_DATAMATRIX_ENABLED", true);
            properties.put("DEC_UPCA_ENABLE", true);
            properties.put("DEC_EAN13_ENABLED", true);
            properties.put("DEC_AZTEC_ENABLED", false);
            properties.put("DEC_CODABAR_ENABLED", false);
            properties.put("DEC_I25_ENABLED", false);
            properties.put("DEC_PDF417_ENABLED", false);

            // Set Max Code 39 barcode length
            properties.put("DEC_CODE39_MAX_LENGTH", 10);

            // Turn on center decoding
            properties.put("DEC_WINDOW_MODE", true);

            // Disable bad read notification
            properties.put("NTF_BAD_READ_ENABLED", false);

            // Send all data to Client
            properties.put("DEC_EAN13_CHECK_DIGIT_TRANSMIT", true);

            // Set Properties
            this.barcodeReader.setProperties(properties);

            // Release followed by claim drops any claim held before and takes it again after the
            // properties are set. If the claim fails, the error is only logged, and trigger
            // handling hits ScannerNotClaimedException until a later onResume claims the reader.
            this.barcodeReader.release();

            try {
                barcodeReader.claim();
            } catch (ScannerUnavailableException e) {
                Log.e(TAG, "ScannerUnavailableException " + e.getMessage(), e);
            }
        }

    }

    /**
     * Takes the claim again after onPause released it. An unavailable scanner is logged, not
     * rethrown.
     */
    public void onResume() {
        Log.d(TAG,"onResume");
        if (barcodeReader != null) {
            try {
                barcodeReader.claim();
            } catch (ScannerUnavailableException e) {
                Log.e(TAG, "ScannerUnavailableException " + e.getMessage(), e);
            }
        }
    }

    /**
     * Releases the claim but keeps both listeners registered, so a later onResume only has to
     * claim again.
     */
    public void onPause() {
        Log.d(TAG,"onPause");
        if (barcodeReader != null) {
            barcodeReader.release();
        }
    }

    /**
     * Both listeners are detached before the manager is closed. After this, no further read or
     * trigger events reach this instance.
     */
    public void onDestroy() {
        Log.d(TAG,"onDestroy");
        if (barcodeReader != null) {
            barcodeReader.removeBarcodeListener(this);
            barcodeReader.removeTriggerListener(this);
        }
        if (manager != null) {
            manager.close();
        }
    }

    /**
     * Wraps the decoded text and fires it as a "scan" event on window. For example, reading 12345
     * sends {"data":"12345"}. A JSONException is rethrown unchecked.
     */
    @Override
    public void onBarcodeEvent(BarcodeReadEvent barcodeReadEvent) {
        Log.d(TAG,"BarcodeReadEvent " + barcodeReadEvent.getBarcodeData());
        JSONObject obj = new JSONObject();
        try {
            obj.put("data", barcodeReadEvent.getBarcodeData());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        plugin.getBridge().triggerJSEvent("scan", "window", obj.toString());
    }

    /**
     * Failed reads are only logged, and no event reaches JavaScript.
     */
    @Override
    public void onFailureEvent(BarcodeFailureEvent barcodeFailureEvent) {
        Log.d(TAG,"BarcodeFailureEvent");
    }

    /**
     * True only when the model string contains EDA50 or EDA51; for example, a model named EDA51-1
     * matches. The plugin skips all scanner setup otherwise.
     */
    public static boolean isHoneywellScanner() {
       return Build.MODEL != null && (Build.MODEL.contains("EDA50") || Build.MODEL.contains("EDA51"));
    }

    public void activate(boolean isActive) {
    }

    public void setTimeOut(int timeOut) {
    }

    public void canBeEnabled(boolean canBeEnabled) {
    }

    public boolean isActive() {
        return false;
    }

    public boolean isKeyCodePressed(int keyCode) {
        return false;
    }

    /**
     * The same boolean trigger state goes to aim, light and decode, so one state change switches
     * all three on or off together. Either exception is logged, for example when the trigger fires
     * while the claim is not held.
     */
    @Override
    public void onTriggerEvent(TriggerStateChangeEvent triggerStateChangeEvent) {
        Log.d(TAG,"TriggerStateChangeEvent");

        try {
            barcodeReader.aim(triggerStateChangeEvent.getState());
            barcodeReader.light(triggerStateChangeEvent.getState());
            barcodeReader.decode(triggerStateChangeEvent.getState());
        } catch (ScannerNotClaimedException e) {
            Log.e(TAG, "ScannerNotClaimedException " + e.getMessage(), e);
        } catch (ScannerUnavailableException e) {
            Log.e(TAG, "ScannerUnavailableException " + e.getMessage(), e);
        }
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        return false;
    }
}
