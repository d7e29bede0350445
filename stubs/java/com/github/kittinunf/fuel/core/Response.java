// Stand-in for the Fuel HTTP client's 1.x calls (com.github.kittinunf.fuel).
package com.github.kittinunf.fuel.core;

public class Response {
    public final int httpStatusCode;
    public final byte[] data;

    public Response(int httpStatusCode, byte[] data) {
        this.httpStatusCode = httpStatusCode;
        this.data = data;
    }
}
