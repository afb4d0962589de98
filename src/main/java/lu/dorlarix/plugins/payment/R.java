package lu.dorlarix.plugins.payment;

public final class R {
    private R() { /* cannot be instantiated */ }
}
