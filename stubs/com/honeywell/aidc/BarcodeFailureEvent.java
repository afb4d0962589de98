// Stand-in for the Honeywell AIDC SDK (a device; not the real SDK): a failed decode.
package com.honeywell.aidc;

public class BarcodeFailureEvent {
}
