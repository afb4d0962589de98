/*
 * Logs the given value at info level and returns it unchanged.
 */
package lu.dorlarix.plugins.payment;

import android.util.Log;

public class Payment {

    public String echo(String value) {
        Log.i("Echo", value);
        return value;
    }
}
