/*
 * Empty marker posted on the event bus when a print succeeds.
 */
package com.dorlarix.plugins.zebra;

public class PrintFinishedEvent {

    public PrintFinishedEvent() {

    }
}
