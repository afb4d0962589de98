// Stand-in for the Honeywell AIDC SDK (a device; not the real SDK).
package com.honeywell.aidc;

public class ScannerUnavailableException extends Exception {

    public ScannerUnavailableException(String message) {
        super(message);
    }
}
