/*
 * Stand-in for the SDK backend's attachment download (GET
 * /visitor/v2/{visitor}/conversations/{conversation}/download?url=&file_size=&file_name=): it sends the
 * attachment named by "url" from stubs/backend/files, the files shared in the stand-in's chats.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

public final class Downloads {
    public static final Path FILES = Paths.get("stubs", "backend", "files");

    private Downloads() {
    }

    public static void send(HttpExchange exchange, Map<String, String> params) throws IOException {
        String url = params.get("url");
        Path file = url == null ? null : FILES.resolve(url).normalize();
        if (file == null || !file.startsWith(FILES) || !Files.isRegularFile(file)) {
            BackendServer.sendJson(exchange, 404, BackendServer.error(404, "No such attachment", "url"));
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, Files.size(file));
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file, out);
        }
    }
}
