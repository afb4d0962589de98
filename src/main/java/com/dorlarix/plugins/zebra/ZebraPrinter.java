/*
 * Logs the given value under the tag Echo and returns it unchanged.
 */
package com.dorlarix.plugins.zebra;

import android.util.Log;

public class ZebraPrinter {

    public String echo(String value) {
        Log.i("Echo", value);
        return value;
    }
}
