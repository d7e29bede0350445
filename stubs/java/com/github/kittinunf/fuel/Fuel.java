// Stand-in for the Fuel HTTP client's 1.x calls (com.github.kittinunf.fuel): a plain GET over HttpURLConnection.
package com.github.kittinunf.fuel;

import com.github.kittinunf.fuel.core.Request;

public class Fuel {
    public static Request get(String url) {
        return new Request(url);
    }
}
