/*
 * Stand-in support: the in-process HTTP server (JDK com.sun.net.httpserver, loopback, a free port)
 * that the two server stand-ins in this folder share, with the request and reply helpers they use.
 * Not part of the app; compiled with the tests.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

abstract class StandIn {

    private final HttpServer mServer;

    StandIn() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (JSONException | RuntimeException e) {
                sendError(exchange, 500, e.toString());
            } finally {
                exchange.close();
            }
        });
        mServer.start();
    }

    /** Answers one request. */
    abstract void handle(HttpExchange exchange) throws IOException, JSONException;

    /** The address of this server's root, without a trailing slash. */
    public String rootUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    /** The decoded parameters of the request's query string. */
    static Map<String, String> query(HttpExchange exchange) {
        return decodeForm(exchange.getRequestURI().getRawQuery());
    }

    /** Decodes "a=1&b=x+y" into a map; a name without "=" maps to an empty value. */
    static Map<String, String> decodeForm(String encoded) {
        Map<String, String> fields = new HashMap<String, String>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                fields.put(URLDecoder.decode(name, StandardCharsets.UTF_8),
                        URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    static byte[] readBody(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        in.transferTo(body);
        return body.toByteArray();
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
    }

    static void sendJson(HttpExchange exchange, int status, JSONObject json) throws IOException {
        send(exchange, status, "application/json; charset=utf-8",
                json.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void sendError(HttpExchange exchange, int status, String message) throws IOException {
        try {
            sendJson(exchange, status,
                    new JSONObject().put("error", new JSONObject().put("message", message)));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
