package util;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * GET requests off the main thread. The answer comes back to the handler as a Message of the
 * given what: the body as the String "result" (read as ISO-8859-1, which MainActivity's
 * detectCharset undoes; empty when the request failed), or for
 * loadImage the bytes as "imgdata" (absent when it failed).
 */
public class HttpHelper {

    public static void request(final Handler handler, final String url, final int what) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] body = get(url);
                Bundle data = new Bundle();
                // ISO-8859-1 maps each byte to one char, so the exact bytes come back with
                // getBytes in that charset. A failed request yields "", the same as an empty body.
                data.putString("result", body == null ? "" : new String(body, StandardCharsets.ISO_8859_1));
                send(handler, what, data);
            }
        }).start();
    }

    public static void loadImage(final Handler handler, final String url, final int what) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle data = new Bundle();
                // A failed request stores null, which getByteArray reads back as null.
                data.putByteArray("imgdata", get(url));
                send(handler, what, data);
            }
        }).start();
    }

    private static void send(Handler handler, int what, Bundle data) {
        // The message is delivered on the handler's looper, so the result arrives on that thread,
        // not this worker.
        Message msg = handler.obtainMessage(what);
        msg.setData(data);
        handler.sendMessage(msg);
    }

    private static byte[] get(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // 10 s for connect and 10 s per read. A timeout is an IOException and ends as the
            // failure result.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // A 4xx or 5xx status makes getInputStream throw, so error bodies never come back.
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
                // The whole body is held in memory.
                return out.toByteArray();
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            Log.e("HttpHelper", "request failed: " + url, e);
            return null;
        }
    }
}
