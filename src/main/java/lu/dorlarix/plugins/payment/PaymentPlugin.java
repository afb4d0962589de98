/*
 * Capacitor plugin named Payment: echo passes the call's value through Payment and returns it as
 * "value", and openPayment launches a fixed external app through its launcher intent, rejecting
 * when it is not installed.
 */
package lu.dorlarix.plugins.payment;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "Payment")
public class PaymentPlugin extends Plugin {

    private final Payment implementation = new Payment();

    @PluginMethod
    public void echo(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("value", implementation.echo(call.getString("value")));
        call.resolve(ret);
    }

    @PluginMethod
    public void openPayment(PluginCall call) {
        Context context = getContext();
        final String packageName = "pl.novelpay";
        PackageManager manager = context.getPackageManager();
        Intent paymentIntent = manager.getLaunchIntentForPackage(packageName);
        if (paymentIntent != null) {
            // Clears the flags the package manager set on the launch intent before starting it.
            paymentIntent.setFlags(0);
            context.startActivity(paymentIntent);
            // Resolves as soon as the app starts; no result comes back from it.
            call.resolve();
        } else {
            call.reject("Payment app could not be opened.");
        }
    }
}
