// Stand-in for the Honeywell AIDC SDK (a device; not the real SDK): the scan engine. Besides the SDK's
// calls it has the device side: pressTrigger and read, as the hardware would raise them.
package com.honeywell.aidc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BarcodeReader {

    public interface BarcodeListener {
        void onBarcodeEvent(BarcodeReadEvent event);

        void onFailureEvent(BarcodeFailureEvent event);
    }

    public interface TriggerListener {
        void onTriggerEvent(TriggerStateChangeEvent event);
    }

    private final List<BarcodeListener> barcodeListeners = new ArrayList<>();
    private final List<TriggerListener> triggerListeners = new ArrayList<>();
    private final Map<String, Object> properties = new HashMap<>();
    private boolean claimed;
    private boolean aiming;
    private boolean lit;
    private boolean decoding;

    public void addBarcodeListener(BarcodeListener listener) {
        barcodeListeners.add(listener);
    }

    public void removeBarcodeListener(BarcodeListener listener) {
        barcodeListeners.remove(listener);
    }

    public void addTriggerListener(TriggerListener listener) {
        triggerListeners.add(listener);
    }

    public void removeTriggerListener(TriggerListener listener) {
        triggerListeners.remove(listener);
    }

    public void setProperty(String name, String value) throws UnsupportedPropertyException {
        properties.put(name, value);
    }

    public void setProperties(Map<String, Object> values) {
        properties.putAll(values);
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public void claim() throws ScannerUnavailableException {
        claimed = true;
    }

    /** Gives the scanner up: aim, light and decode stop. */
    public void release() {
        claimed = false;
        aiming = false;
        lit = false;
        decoding = false;
    }

    public void aim(boolean on) throws ScannerNotClaimedException, ScannerUnavailableException {
        checkClaimed();
        aiming = on;
    }

    public void light(boolean on) throws ScannerNotClaimedException, ScannerUnavailableException {
        checkClaimed();
        lit = on;
    }

    public void decode(boolean on) throws ScannerNotClaimedException, ScannerUnavailableException {
        checkClaimed();
        decoding = on;
    }

    private void checkClaimed() throws ScannerNotClaimedException {
        if (!claimed) {
            throw new ScannerNotClaimedException("The scanner is not claimed");
        }
    }

    public boolean isClaimed() {
        return claimed;
    }

    public boolean isAiming() {
        return aiming;
    }

    public boolean isLit() {
        return lit;
    }

    public boolean isDecoding() {
        return decoding;
    }

    /** Device side: the hardware trigger is pressed (true) or released (false). */
    public void pressTrigger(boolean pressed) {
        for (TriggerListener listener : new ArrayList<>(triggerListeners)) {
            listener.onTriggerEvent(new TriggerStateChangeEvent(pressed));
        }
    }

    /** Device side: a barcode in front of the engine; it is decoded only while decoding is on. */
    public void read(String barcodeData) {
        if (!decoding) {
            return;
        }
        for (BarcodeListener listener : new ArrayList<>(barcodeListeners)) {
            listener.onBarcodeEvent(new BarcodeReadEvent(barcodeData));
        }
    }
}
