/*
 * Exposes logError to the web layer through Capacitor. It writes the call's errorDetails string to
 * the Android error log and resolves the call. If the string is null or empty, it logs that fact
 * and rejects the call.
 */
package lu.dorlarix.android.browser.logger;

import android.util.Log;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "NativeLogger")
public class NativeLoggerPlugin extends Plugin {

    private static final String TAG = "NativeLoggerPlugin";

    @PluginMethod
    public void logError(PluginCall call) {
        String errorDetails = call.getString("errorDetails");
        if (errorDetails == null || errorDetails.isEmpty()) {
            Log.e(TAG, "No error details provided.");
            call.reject("Error details must be provided.");
        } else {
            Log.e(TAG, "Browser Error: " + errorDetails);
            call.resolve();
        }
    }
}
