// Stand-in for the Fuel HTTP client's 1.x calls (com.github.kittinunf.fuel).
package com.github.kittinunf.fuel.core;

public interface Handler<T> {
    void success(Request request, Response response, T value);

    void failure(Request request, Response response, FuelError error);
}
