// Stand-in for the app server behind NetworkService.BASE_SERVER_URL, which can't be reached here.
// Run from the project's folder: java stubs/app-server/AppServer.java PORT FOLDER, where FOLDER holds
// one folder of the app's files per version (versions/ beside this file). It speaks HTTPS with the
// stand-in certificate app-server.p12 beside this file, made for the URL's host names. The app
// reaches it as its HTTPS proxy (-Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=PORT, and trusts the
// certificate with -Djavax.net.ssl.trustStore), so its URL stays as it is.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AppServer {
    static Path root;
    static final Map<String, String> pushTokens = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        root = Paths.get(args[1]);
        char[] password = "app-server".toCharArray();
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(KeyStore.getInstance(new File("stubs/app-server/app-server.p12"), password), password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/getVersionDiff", AppServer::getVersionDiff);
        server.createContext("/getFile", AppServer::getFile);
        server.createContext("/registerPushToken", AppServer::registerPushToken);
        server.start();
        ServerSocket proxy = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        System.out.println("App server on port " + args[0] + ", serving " + root);
        while (true) {
            tunnel(proxy.accept(), server.getAddress());
        }
    }

    // Answers the app's CONNECT, then passes the bytes both ways between the app and the server.
    static void tunnel(Socket app, InetSocketAddress server) throws IOException {
        InputStream fromApp = app.getInputStream();
        String head = "";
        for (int b; !head.endsWith("\r\n\r\n") && (b = fromApp.read()) >= 0; ) {
            head += (char) b;
        }
        Socket upstream = new Socket(server.getAddress(), server.getPort());
        app.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        pipe(fromApp, upstream);
        pipe(upstream.getInputStream(), app);
    }

    static void pipe(InputStream from, Socket to) {
        new Thread(() -> {
            try {
                from.transferTo(to.getOutputStream());
                to.shutdownOutput();
            } catch (IOException closed) {
                // One side has closed.
            }
        }).start();
    }

    // The paths of the newest version's files that are new or changed against the given version.
    static void getVersionDiff(HttpExchange exchange) throws IOException {
        String version = form(exchange).getOrDefault("version", "");
        Path newest = newest();
        Path old = versions().contains(version) ? root.resolve(version) : null;
        StringBuilder diff = new StringBuilder();
        try (Stream<Path> files = Files.walk(newest)) {
            for (Path file : files.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
                String name = newest.relativize(file).toString().replace('\\', '/');
                Path oldFile = old == null ? null : old.resolve(name);
                if (oldFile == null || !Files.isRegularFile(oldFile)
                        || !Arrays.equals(Files.readAllBytes(file), Files.readAllBytes(oldFile))) {
                    diff.append('/').append(name).append('\n');
                }
            }
        }
        send(exchange, 200, diff.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void getFile(HttpExchange exchange) throws IOException {
        Path newest = newest();
        Path file = newest.resolve(form(exchange).getOrDefault("filename", "").replaceFirst("^/+", "")).normalize();
        if (!file.startsWith(newest) || !Files.isRegularFile(file)) {
            send(exchange, 404, new byte[0]);
        } else {
            send(exchange, 200, Files.readAllBytes(file));
        }
    }

    static void registerPushToken(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(exchange);
        pushTokens.put(form.getOrDefault("clientId", ""), form.getOrDefault("pushToken", ""));
        System.out.println("Push token of client " + form.get("clientId") + ": " + form.get("pushToken"));
        send(exchange, 200, new byte[0]);
    }

    static Path newest() throws IOException {
        List<String> versions = versions();
        return root.resolve(versions.get(versions.size() - 1)).normalize();
    }

    // Version folder names, oldest first: "1.10" comes after "1.9".
    static List<String> versions() throws IOException {
        try (Stream<Path> folders = Files.list(root)) {
            return folders.filter(Files::isDirectory).map(path -> path.getFileName().toString())
                    .sorted(Comparator.comparing((String name) -> Arrays.stream(name.split("\\D+"))
                            .filter(part -> !part.isEmpty()).mapToInt(Integer::parseInt).toArray(), Arrays::compare))
                    .collect(Collectors.toList());
        }
    }

    static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
