/*
 * Sends the game's HTTP requests off the calling thread. postBody turns a map into a URL-encoded
 * form and getBody sends no form; both hand over to request, which opens the connection on a new
 * thread, writes the form only when there is one, and reads the reply through read. On that worker
 * thread the callback gets onBody with the body and status, or fail when an IOException is thrown.
 * postBody can also call fail itself, on the caller's thread, if encoding throws.
 */
package com.dorroria.ui.NetworkConfig;

import com.dorroria.ui.IPAEvent.NetworkCallback;
import com.dorroria.ui.twutils.ShenyuUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Requests to the game's server. Each request runs on its own background thread and reports there:
 * onBody with the reply and its HTTP status, or fail when no reply could be had. Callers post their
 * UI work themselves.
 */
public class HttpRequestSettings {

    /**
     * POSTs the params as an application/x-www-form-urlencoded UTF-8 form.
     */
    public static void postBody(String url, Map<String, String> params, NetworkCallback callback) {
        // Builds key=value pairs joined by '&' in the map's iteration order; e.g. {user="a b",
        // psw="x1"} gives "user=a+b&psw=x1", since URLEncoder writes a space as '+'.
        StringBuilder form = new StringBuilder();
        try {
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (form.length() > 0) {
                    form.append('&');
                }
                // A null value is sent as an empty one, e.g. "key=", rather than the text "null".
                String value = param.getValue() == null ? "" : param.getValue();
                form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
            }
        } catch (IOException e) {
            // This fail runs on the caller's thread and no thread is started, unlike the failures
            // inside request.
            callback.fail();
            return;
        }
        request(url, form.toString(), callback);
    }

    public static void getBody(String url, NetworkCallback callback) {
        // A null form makes request skip the POST setup, so the connection keeps
        // HttpURLConnection's default method, GET.
        request(url, null, callback);
    }

    private static void request(final String url, final String form, final NetworkCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String body;
                int status;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(15000);
                    // Only a form switches the request to POST; the body must be written before
                    // getResponseCode sends the request.
                    if (form != null) {
                        connection.setRequestMethod("POST");
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                        OutputStream out = connection.getOutputStream();
                        out.write(form.getBytes(StandardCharsets.UTF_8));
                        out.close();
                    }
                    status = connection.getResponseCode();
                    // For a status of 400 or more getInputStream throws, so the error stream is
                    // read instead; it can be null, which read turns into "".
                    body = read(status < 400 ? connection.getInputStream() : connection.getErrorStream());
                    connection.disconnect();
                } catch (IOException e) {
                    ShenyuUtils.LogUIUtils.w("request failed: " + url + " " + e);
                    // Runs on the worker thread; both connection and read errors end here, so
                    // onBody is not called for them.
                    callback.fail();
                    return;
                }
                // Called after the try, so onBody runs only once the whole body has been read and
                // the connection closed.
                callback.onBody(body, status);
            }
        }).start();
    }

    private static String read(InputStream in) throws IOException {
        // A null stream, as from a missing error body, gives an empty body rather than an
        // exception.
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Copies the stream in chunks of up to 4096 bytes until read returns -1 at end of stream.
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
