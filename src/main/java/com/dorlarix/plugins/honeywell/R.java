package com.dorlarix.plugins.honeywell;

public final class R {
    private R() {
    }
}
