/*
 * Stand-in for the Azure Translator REST service (api.cognitive.microsofttranslator.com, a cloud service
 * that can't be had here). It answers POST /translate?api-version=3.0&from=..&to=.. (to may repeat) with
 * a body [{"Text": ".."}] in the service's shape [{"translations":[{"text":"..","to":".."}]}], translating
 * word by word with WordList (without from, the source is the list language the text uses most); an unknown language gives the service's 400 error object. It checks no key.
 * Start it and set the system property translator.url to the address start() returns.
 */
package translator;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class TranslatorServer {
    private TranslatorServer() {
    }

    /** Starts the server on a free port of 127.0.0.1; returns its address, e.g. http://127.0.0.1:41234 */
    public static String start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/translate", TranslatorServer::translate);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static void translate(HttpExchange exchange) throws IOException {
        String from = null;
        List<String> to = new ArrayList<>();
        String version = null;
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            String value = kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
            switch (kv[0]) {
                case "from": from = value; break;
                case "to": to.add(value); break;
                case "api-version": version = value; break;
                default: break;
            }
        }
        if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 405, error(405000, "The request method is not supported for the requested resource."));
            return;
        }
        if (!"3.0".equals(version)) {
            send(exchange, 400, error(400021, "The API version parameter is missing or invalid."));
            return;
        }
        if (from != null && !from.isEmpty() && !WordList.languages().contains(from)) {
            send(exchange, 400, error(400035, "The source language is not valid."));
            return;
        }
        if (to.isEmpty() || !to.stream().allMatch(WordList.languages()::contains)) {
            send(exchange, 400, error(400036, "The target language is not valid."));
            return;
        }
        JsonArray answer = new JsonArray();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (JsonElement item : JsonParser.parseString(body).getAsJsonArray()) {
            String text = item.getAsJsonObject().get("Text").getAsString();
            String source = from == null || from.isEmpty() ? WordList.detect(text, WordList.languages()) : from;
            JsonArray translations = new JsonArray();
            for (String target : to) {
                JsonObject translation = new JsonObject();
                translation.addProperty("text", WordList.translate(text, source, target));
                translation.addProperty("to", target);
                translations.add(translation);
            }
            JsonObject entry = new JsonObject();
            entry.add("translations", translations);
            answer.add(entry);
        }
        send(exchange, 200, answer.toString());
    }

    private static String error(int code, String message) {
        JsonObject detail = new JsonObject();
        detail.addProperty("code", code);
        detail.addProperty("message", message);
        JsonObject error = new JsonObject();
        error.add("error", detail);
        return error.toString();
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
