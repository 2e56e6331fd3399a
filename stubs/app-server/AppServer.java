// Stand-in for the app server behind NetworkService.BASE_SERVER_URL, which can't be reached here.
// Run: java stubs/app-server/AppServer.java PORT FOLDER, where FOLDER holds one folder of the app's
// files per version (versions/ beside this file). The app reaches it as its HTTP proxy
// (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), so its URL stays as it is.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class AppServer {
    static Path root;
    static final Map<String, String> pushTokens = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        root = Paths.get(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/getVersionDiff", AppServer::getVersionDiff);
        server.createContext("/getFile", AppServer::getFile);
        server.createContext("/registerPushToken", AppServer::registerPushToken);
        server.start();
        System.out.println("App server on port " + args[0] + ", serving " + root);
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
