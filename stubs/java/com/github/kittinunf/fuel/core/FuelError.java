// Stand-in for the Fuel HTTP client's 1.x calls (com.github.kittinunf.fuel).
package com.github.kittinunf.fuel.core;

public class FuelError extends Exception {
    public FuelError(Exception exception) {
        super(exception);
    }

    public Exception getException() {
        return (Exception) getCause();
    }
}
