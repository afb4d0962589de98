/*
 * Holds the error text of a failed print result, for posting on the event bus.
 */
package com.dorlarix.plugins.zebra;

public class PrintErrorEvent {

    private String errorMessage;

    public PrintErrorEvent(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
