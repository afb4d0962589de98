/*
 * Registers the Capacitor plugin "HoneywellScanner". On load, on supported models, it creates the
 * AIDC manager and reader and wraps them in a HoneywellBarcodeScanner. It then forwards the host's
 * resume, pause and destroy to that scanner. Each forward is skipped while the scanner does not
 * exist.
 */
package com.dorlarix.plugins.honeywell;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.honeywell.aidc.AidcManager;
import com.honeywell.aidc.BarcodeReader;

@CapacitorPlugin(name = "HoneywellScanner")
public class HoneywellScannerPlugin extends Plugin {

    /**
     * Null on unsupported models and until the manager callback has run.
     */
    private HoneywellBarcodeScanner implementation;

    @Override
    public void load() {
        super.load();
        // On other models load returns early, so implementation stays null and every lifecycle
        // handler does nothing.
        if (!HoneywellBarcodeScanner.isHoneywellScanner()) {
            return;
        }
        // create the Honeywell AIDC manager and barcode reader
        // Manager creation is asynchronous. The reader and its listeners exist only after
        // onCreated runs, and until then implementation stays null.
        AidcManager.create(this.bridge.getActivity().getApplicationContext(), new AidcManager.CreatedCallback() {
            @Override
            public void onCreated(AidcManager aidcManager) {
                BarcodeReader reader = aidcManager.createBarcodeReader();

                implementation = new HoneywellBarcodeScanner(aidcManager, reader, HoneywellScannerPlugin.this);
            }
        });
    }

    @Override
    protected void handleOnResume() {
        if (implementation != null) {
            implementation.onResume();
        }
    }

    @Override
    protected void handleOnPause() {
        if (implementation != null) {
            implementation.onPause();
        }
    }

    @Override
    protected void handleOnDestroy() {
        if (implementation != null) {
            implementation.onDestroy();
        }
    }
}
