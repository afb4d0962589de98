// Stand-in for the Honeywell AIDC SDK (a device; not the real SDK).
package com.honeywell.aidc;

public class UnsupportedPropertyException extends Exception {

    public UnsupportedPropertyException(String message) {
        super(message);
    }
}
