package com.dorlarix.plugins.zebra;

public final class R {
    private R() {
    }
}
