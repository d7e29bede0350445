// Stand-in for the Fuel HTTP client's 1.x calls (com.github.kittinunf.fuel): the GET runs on a thread of its
// own and the handler is called on the main thread.
package com.github.kittinunf.fuel.core;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class Request {
    private final String url;

    public Request(String url) {
        this.url = url;
    }

    public void responseString(final com.github.kittinunf.fuel.core.Handler<String> handler) {
        final Handler main = new Handler(Looper.getMainLooper());
        // A new thread is started for every call, unlike Fuel, which runs its requests on the
        // shared executor that its FuelManager holds.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Response response = new Response(-1, new byte[0]);
                Exception error;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    int status = connection.getResponseCode();
                    InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                    response = new Response(status, in == null ? new byte[0] : readAll(in));
                    connection.disconnect();
                    error = status / 100 == 2 ? null : new IOException("HTTP " + status);
                } catch (IOException e) {
                    error = e;
                }
                final Response result = response;
                final FuelError fuelError = error == null ? null : new FuelError(error);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (fuelError == null) {
                            handler.success(Request.this, result, new String(result.data, StandardCharsets.UTF_8));
                        } else {
                            handler.failure(Request.this, result, fuelError);
                        }
                    }
                });
            }
        }).start();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) > 0) {
            out.write(buffer, 0, count);
        }
        in.close();
        return out.toByteArray();
    }
}
