package com.bralerix.wallpaper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.FileProvider;

import com.bralerix.wallpaper.activity.OrderActivity;
import com.bralerix.wallpaper.alipay.AliPayResultActivity;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import alipay.AlipayService;

import util.PrefsUtil;

/**
 * A local HTTP server on 127.0.0.1 for the tests. The app's image host setting is pointed at it,
 * and every https URL the app asks for (WeChat's API, the search site, the avatar host) is sent
 * to it too, path and query kept, so the app keeps its own URLs.
 */
public class TestSupport {

    /** A 1x1 PNG: the picture the server hands out for downloads. */
    public static final byte[] PNG = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==", 0);

    /**
     * Keyed by request URI with its query, or by path alone. It is concurrent because the server
     * thread reads it while tests add files.
     */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /**
     * Every request URI in arrival order, 404s included. The server thread writes it and the test
     * thread reads it.
     */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    public final String host;
    private final HttpServer server;

    public TestSupport() throws IOException {
        // Port 0 lets the OS pick a free port, so servers in different tests never collide.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // An exact match on path and query wins. Otherwise the path alone is tried, so one
            // file can answer any query.
            String path = exchange.getRequestURI().toString();
            requests.add(path);
            byte[] body = files.get(path);
            if (body == null) {
                body = files.get(exchange.getRequestURI().getPath());
            }
            // A length of -1 means no body. Paths with no file get a 404, which the error tests
            // rely on.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        host = "http://127.0.0.1:" + server.getAddress().getPort();
        // The https handler reads this at every connection. That way the newest server gets the
        // redirected requests even though the handler is installed only once.
        System.setProperty("test.https.target", host);
        installHttpsRedirect();
    }

    /** Points the app's image host setting at this server. */
    public TestSupport useAsImageHost() {
        PrefsUtil.put(RuntimeEnvironment.getApplication(), "wall_data", "host", host);
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * A prefix match, so a path without its query still matches requests that carry one.
     */
    public boolean requested(String pathPrefix) {
        for (String r : requests) {
            if (r.startsWith(pathPrefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Makes the user a member the way the app does: the billing stand-in is told (by this test
     * call only) to answer paid, OrderActivity's pay button asks it, AliPayResultActivity stores it.
     */
    public static void becomePaid() {
        // Reset in finally so that an exception mid-flow can't leave later purchases answering
        // paid.
        AlipayService.setAnswer(1);
        try {
            OrderActivity order = Robolectric.buildActivity(OrderActivity.class).setup().get();
            order.findViewById(R.id.tv_pay).performClick();
            // The pay button starts AliPayResultActivity with the payment result. Running that
            // activity is what stores the membership.
            Intent result = shadowOf(order).getNextStartedActivity();
            Robolectric.buildActivity(AliPayResultActivity.class, result).setup();
        } finally {
            AlipayService.setAnswer(0);
        }
    }

    /**
     * An app on the phone that takes shared pictures, and FileProvider's static cache of an
     * earlier test's folders cleared.
     */
    public static void prepareShare() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName chat = new ComponentName("com.example.chat", "com.example.chat.Share");
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND, "image/jpeg");
        send.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(chat);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(chat, send);
        // FileProvider keeps the path roots it first builds for each authority in this private
        // static map, so they would outlive the test that made them.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** Robolectric 4.18.1's WallpaperManager shadow names an SDK 36 class and can't load on SDK 35. */
    @Implements(WallpaperManager.class)
    public static class Wallpapers {
        public static Bitmap bitmap;

        @Implementation
        protected int setBitmap(Bitmap set, Rect crop, boolean backup, int which) {
            bitmap = set;
            return 1;
        }
    }

    /** Robolectric's legacy ImageDecoder lacks the file overload that MediaStore.insertImage uses. */
    @Implements(value = ImageDecoder.class, isInAndroidSdk = false)
    public static class FileImageDecoder extends ShadowImageDecoder {
        @Implementation
        protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean animated, ImageDecoder.Source src) throws IOException {
            // Reads the descriptor as a stream. 4096 is only the size of a scratch buffer.
            return ShadowImageDecoder.nCreate(new FileInputStream(fd), new byte[4096], animated, src);
        }
    }

    /** A finger held on the view past the long-press time, then lifted, as a user long-presses. */
    public static void holdAndLift(View view) {
        long t = SystemClock.uptimeMillis();
        // Both events carry the same down time so they form a single gesture.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // One second of looper time passes the long-press timeout before the finger lifts.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background threads post to it). */
    public static void waitFor(BooleanSupplier condition) {
        // Uses wall-clock time because background threads need real time to finish. The wait gives
        // up after 10 s.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            // Runs posted work on every round so the condition can become true.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One last idle so that work posted together with the result also runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static synchronized void installHttpsRedirect() {
        // URL.setURLStreamHandlerFactory may be called only once per JVM and throws on a second
        // call. The system property remembers that it was done across instances.
        if (System.getProperty("test.https.installed") != null) {
            return;
        }
        System.setProperty("test.https.installed", "1");
        // Returning null for any other protocol leaves http to the default handler, which the
        // redirected URL below needs.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                // getFile keeps both the path and the query, so the server sees the app's own URL.
                return (HttpURLConnection) new URL(System.getProperty("test.https.target") + u.getFile()).openConnection();
            }
        });
    }
}
