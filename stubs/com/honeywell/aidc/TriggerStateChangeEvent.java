// Stand-in for the Honeywell AIDC SDK (a device; not the real SDK): the trigger pressed (true) or released.
package com.honeywell.aidc;

public class TriggerStateChangeEvent {

    private final boolean state;

    public TriggerStateChangeEvent(boolean state) {
        this.state = state;
    }

    public boolean getState() {
        return state;
    }
}
