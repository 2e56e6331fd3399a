package com.brinodex.transportica;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockWebServer;

/**
 * MockWebServer stands in for the app server, reached as the HTTP proxy as the README's launch does.
 */
public abstract class WithAppServer {
    final MockWebServer server = new MockWebServer();

    @Before
    public void useServerAsProxy() throws Exception {
        server.start();
        System.setProperty("http.proxyHost", server.getHostName());
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
    }

    @After
    public void stopServer() throws Exception {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.shutdown();
    }

    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(condition.getAsBoolean());
    }
}
