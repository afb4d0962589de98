// Stand-in for the Honeywell AIDC SDK (a device; not the real SDK).
package com.honeywell.aidc;

public class ScannerNotClaimedException extends Exception {

    public ScannerNotClaimedException(String message) {
        super(message);
    }
}
