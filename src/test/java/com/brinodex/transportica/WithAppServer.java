package com.brinodex.transportica;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.Protocol;
import okhttp3.mockwebserver.MockWebServer;

/**
 * MockWebServer stands in for the app server, over TLS with the stand-in server's certificate (which
 * the pom has the tests trust), reached through a CONNECT tunnel as the JVM's HTTPS proxy, as the
 * README's launch reaches the stand-in server.
 */
public abstract class WithAppServer {
    final MockWebServer server = new MockWebServer();
    private ServerSocket proxy;

    @Before
    public void useServerAsProxy() throws Exception {
        char[] password = "app-server".toCharArray();
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(KeyStore.getInstance(new File("stubs/app-server/app-server.p12"), password), password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server.useHttps(tls.getSocketFactory(), false);
        // HTTP/1.1 alone, as the stand-in server speaks it.
        server.setProtocols(Collections.singletonList(Protocol.HTTP_1_1));
        server.start();
        proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        new Thread(this::tunnel).start();
        System.setProperty("https.proxyHost", proxy.getInetAddress().getHostAddress());
        System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
    }

    // Answers each CONNECT and then passes the bytes both ways between the app and the server.
    private void tunnel() {
        try {
            while (true) {
                Socket app = proxy.accept();
                InputStream fromApp = app.getInputStream();
                String head = "";
                for (int b; !head.endsWith("\r\n\r\n") && (b = fromApp.read()) >= 0; ) {
                    head += (char) b;
                }
                Socket upstream = new Socket(server.getHostName(), server.getPort());
                app.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
                pipe(fromApp, upstream);
                pipe(upstream.getInputStream(), app);
            }
        } catch (IOException closed) {
            // The proxy socket is closed after the test.
        }
    }

    private static void pipe(InputStream from, Socket to) {
        new Thread(() -> {
            try {
                from.transferTo(to.getOutputStream());
                to.shutdownOutput();
            } catch (IOException ignored) {
                // One side has closed.
            }
        }).start();
    }

    @After
    public void stopServer() throws Exception {
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        proxy.close();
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
