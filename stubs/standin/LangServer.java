package standin;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.file.YamlConfiguration;

import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the language server (lang-server.example/plugin_connect.php), on 127.0.0.1 and a free
 * port. It answers from a folder laid out like the plug-in's languages/ folder (LANG/game.yml,
 * LANG/console.yml, each with its version): action=check (TRUE or FALSE), checkversion (the file's
 * version), list (its words but version, comma-separated), gettranslate (the word's text); ERR
 * for anything missing.
 */
public class LangServer {

    private final HttpServer http;

    public LangServer(File folder) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/plugin_connect.php", exchange -> {
            byte[] body = answer(folder, query(exchange.getRequestURI())).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private static String answer(File folder, Map<String, String> query) {
        String action = query.get("action");
        String lang = query.get("lang");
        String type = query.get("type");
        if (lang == null) {
            return "ERR";
        }
        File file = new File(folder, lang + "/" + type + ".yml");
        if ("check".equals(action)) {
            return (type == null ? new File(folder, lang).isDirectory() : file.isFile()) ? "TRUE" : "FALSE";
        }
        YamlConfiguration words = YamlConfiguration.loadConfiguration(file);
        if ("checkversion".equals(action) && words.contains("version")) {
            return words.getString("version");
        }
        if ("list".equals(action) && file.isFile()) {
            Set<String> keys = words.getKeys(false);
            keys.remove("version");
            return String.join(",", keys);
        }
        String word = query.get("word");
        if ("gettranslate".equals(action) && word != null && words.contains(word)) {
            return words.getString(word);
        }
        return "ERR";
    }

    private static Map<String, String> query(URI uri) {
        Map<String, String> query = new HashMap<>();
        if (uri.getRawQuery() != null) {
            for (String pair : uri.getRawQuery().split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }
}
