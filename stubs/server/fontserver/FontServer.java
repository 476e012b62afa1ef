// Stand-in for the font server behind MainActivity's DOMAIN, which can't be had here. It keeps the
// fonts it is sent as files named by the SHA-1 hex of their bytes in a store folder, and answers the
// app's two calls from what that folder holds. Start: java stubs/server/fontserver/FontServer.java PORT STORE_DIR
package fontserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FontServer {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Font server stand-in listening on 127.0.0.1:" + server.getAddress().getPort());
    }

    /** Serves on 127.0.0.1:port (0 picks a free port) from the store folder, which it creates. */
    public static HttpServer start(int port, File store) throws IOException {
        store.mkdirs();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);

        // Body: a JSON array of hashes. Answer: whether the store holds each of them.
        server.createContext("/fonts/checkhashes", exchange -> {
            List<String> entries = new ArrayList<>();
            Matcher hash = Pattern.compile("\"([^\"]*)\"").matcher(body(exchange));
            while (hash.find()) {
                entries.add("\"" + hash.group(1) + "\":" + new File(store, hash.group(1)).isFile());
            }
            answer(exchange, "{\"success\":true,\"data\":{" + String.join(",", entries) + "}}");
        });

        // Body: one font's bytes in Base64, with line breaks. Answer: the SHA-1 hex of the bytes stored.
        server.createContext("/fonts/upload", exchange -> {
            byte[] font;
            try {
                font = Base64.getDecoder().decode(body(exchange).replaceAll("\\s", ""));
            } catch (IllegalArgumentException e) {
                answer(exchange, "{\"success\":false}");
                return;
            }
            String checksum = sha1(font);
            Files.write(new File(store, checksum).toPath(), font);
            answer(exchange, "{\"success\":true,\"checksum\":\"" + checksum + "\"}");
        });

        server.start();
        return server;
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.US_ASCII);
    }

    private static void answer(HttpExchange exchange, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.US_ASCII);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String sha1(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
