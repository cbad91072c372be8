// Stand-in for the cloud services (GPC, CDE linkshell, media host), serving <uu>/<vu>/<definition>/<file>.
package cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;

public class CloudServer {
    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]));
    }

    public static HttpServer start(int port, File root) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                handle(exchange, root);
            }
        });
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange, File root) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8));
        }
        if (path.equals("/gpc")) {
            String uu = query.get("uu"), vu = query.get("vu");
            File[] definitions = new File(root, uu + "/" + vu).listFiles(File::isDirectory);
            if (definitions == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            Arrays.sort(definitions);
            String host = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/" + encode(uu) + "/" + encode(vu) + "/";
            StringJoiner list = new StringJoiner(",", "{\"video_list\":[", "]}");
            for (File definition : definitions) {
                String[] files = definition.list();
                Arrays.sort(files);
                if (files.length > 0) {
                    list.add(String.format("{\"video_name\":%s,\"definition\":%s,\"play_url\":{\"main_url\":%s}}", quote(files[0]),
                            quote(definition.getName()), quote(host + encode(definition.getName()) + "/" + encode(files[0]))));
                }
            }
            send(exchange, list.toString());
        } else if (path.equals("/linkshell")) {
            String url = query.getOrDefault("url", "").replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
            send(exchange, "<linkshell><location>" + url + "</location></linkshell>");
        } else {
            File file = new File(root, path);
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            String range = exchange.getRequestHeaders().getFirst("Range");
            long from = range == null ? 0 : Long.parseLong(range.replaceAll("\\D", ""));
            exchange.sendResponseHeaders(range == null ? 200 : 206, file.length() == from ? -1 : file.length() - from);
            try (InputStream in = new FileInputStream(file)) {
                in.skip(from);
                in.transferTo(exchange.getResponseBody());
            }
        }
    }

    private static String encode(String segment) {
        return URLEncoder.encode(segment, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
