// Stand-in for the Firebase Storage download endpoint, for local runs only: not Firebase.
// GET /v0/b/<bucket>/o/<object> answers the bytes of <folder>/<object> when the request
// carries "Authorization: Bearer <api-key>"; otherwise 401, and 404 for an object not there.
// Start: java stubs/FirebaseStorageStub.java <port> <api-key> <folder>

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class FirebaseStorageStub {
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        String authorization = "Bearer " + args[1];
        Path folder = Path.of(args[2]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/v0/b/", exchange -> {
            String[] parts = exchange.getRequestURI().getRawPath().split("/o/", 2);
            Path object = parts.length < 2 ? null : folder.resolve(URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
            if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                send(exchange, 401, "Unauthorized".getBytes(StandardCharsets.UTF_8));
            } else if (object == null || !Files.isRegularFile(object)) {
                send(exchange, 404, "Not Found".getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 200, Files.readAllBytes(object));
            }
        });
        server.start();
        System.out.println("Storage stub on http://127.0.0.1:" + port + "/v0/b/<bucket>/o/<object>, serving " + folder);
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
