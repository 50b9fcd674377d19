/*
 * Stand-in for the Facebook Graph (FacebookProxy.GRAPH_BASE_URI), which can't be reached here.
 * It serves only what FacebookProxy and ShareManager call, for the users of the access tokens it
 * is started with: posting and listing links (with an ETag), the FQL query for the user's own id,
 * multipart uploads, which it keeps, and profile pictures as PNGs whose size follows the type.
 * Point the app at it with the system property facebook.graph.url = baseUrl().
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookGraphStandIn extends StandIn {

    private static final String FQL_MY_ID = "SELECT uid FROM user WHERE uid=me()";
    /** Width and height of each profile picture type. */
    private static final Map<String, int[]> PICTURE_SIZES = Map.of("small", new int[] {50, 60},
            "normal", new int[] {100, 120}, "large", new int[] {200, 240},
            "square", new int[] {50, 50});
    private static final Pattern DISPOSITION = Pattern.compile("[; ]name=\"([^\"]*)\"");

    private final Map<String, String> mUsersByToken;
    private final Map<String, List<JSONObject>> mLinks = new ConcurrentHashMap<>();
    private final Map<String, List<Map<String, byte[]>>> mUploads = new ConcurrentHashMap<>();
    private final AtomicInteger mNextId = new AtomicInteger(1);

    /** @param usersByToken access token -> the id of the user it belongs to */
    public FacebookGraphStandIn(Map<String, String> usersByToken) throws IOException {
        mUsersByToken = usersByToken;
    }

    /** The value for facebook.graph.url. */
    public String baseUrl() {
        return rootUrl() + "/";
    }

    /** The links posted for a user, each with its link, name, message and id. */
    public List<JSONObject> links(String userId) {
        return mLinks.computeIfAbsent(userId, k -> new CopyOnWriteArrayList<>());
    }

    /** The multipart uploads of a user: the form fields and files of each, by name. */
    public List<Map<String, byte[]>> uploads(String userId) {
        return mUploads.computeIfAbsent(userId, k -> new CopyOnWriteArrayList<>());
    }

    @Override
    void handle(HttpExchange exchange) throws IOException, JSONException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        String[] parts = path.substring(1).split("/");
        if (method.equals("GET") && parts.length == 2 && parts[1].equals("picture")) {
            sendPicture(exchange, parts[0], query(exchange).get("type"));
            return;
        }
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        Map<String, String> params;
        Map<String, byte[]> multipart = null;
        if (method.equals("GET")) {
            params = query(exchange);
        } else if (contentType != null && contentType.startsWith("multipart/form-data")) {
            multipart = parseMultipart(readBody(exchange),
                    contentType.substring(contentType.indexOf("boundary=") + 9));
            if (multipart == null) {
                sendError(exchange, 400, "Malformed multipart body");
                return;
            }
            params = new HashMap<>();
            for (Map.Entry<String, byte[]> part : multipart.entrySet()) {
                params.put(part.getKey(), new String(part.getValue(), StandardCharsets.UTF_8));
            }
        } else {
            params = decodeForm(new String(readBody(exchange), StandardCharsets.UTF_8));
        }
        String user = mUsersByToken.get(params.get("access_token"));
        if (user == null) {
            // The error object here holds only a message. For an invalid token, the real Graph's
            // error object also carries a type and a code.
            sendError(exchange, 400, "Invalid OAuth access token");
        } else if (multipart != null && method.equals("POST")) {
            multipart.remove("access_token");
            uploads(user).add(multipart);
            sendJson(exchange, 200, new JSONObject().put("id", newId(user)));
        } else if (path.equals("/me/links") && method.equals("POST")) {
            JSONObject link = new JSONObject().put("id", newId(user))
                    .put("link", params.get("link"));
            link.putOpt("name", params.get("name")).putOpt("message", params.get("message"));
            links(user).add(link);
            sendJson(exchange, 200, new JSONObject().put("id", link.getString("id")));
        } else if (path.equals("/me/links") && method.equals("GET")) {
            byte[] body = new JSONObject().put("data", new JSONArray(links(user))).toString()
                    .getBytes(StandardCharsets.UTF_8);
            String etag = "\"" + Integer.toHexString(Arrays.hashCode(body)) + "\"";
            exchange.getResponseHeaders().set("ETag", etag);
            if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
                exchange.sendResponseHeaders(304, -1);
            } else {
                send(exchange, 200, "application/json; charset=utf-8", body);
            }
        } else if (path.equals("/fql") && method.equals("GET")) {
            if (!FQL_MY_ID.equals(params.get("q"))) {
                sendError(exchange, 400, "Unsupported query: " + params.get("q"));
                return;
            }
            sendJson(exchange, 200, new JSONObject().put("data",
                    new JSONArray().put(new JSONObject().put("uid", user))));
        } else {
            sendError(exchange, 404, "Unknown path " + method + " " + path);
        }
    }

    private String newId(String user) {
        return user + "_" + mNextId.getAndIncrement();
    }

    private void sendPicture(HttpExchange exchange, String user, String type) throws IOException {
        int[] size = PICTURE_SIZES.get(type);
        if (!mUsersByToken.containsValue(user)) {
            sendError(exchange, 404, "Unknown user " + user);
        } else if (size == null) {
            sendError(exchange, 400, "Unknown picture type " + type);
        } else {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(size[0], size[1], BufferedImage.TYPE_INT_RGB), "png",
                    png);
            // Serves the PNG itself with status 200, whereas the real Graph picture endpoint by
            // default answers with a redirect to the image.
            send(exchange, 200, "image/png", png.toByteArray());
        }
    }

    /**
     * Splits a multipart body at its boundary lines into parts by the field name that each part's
     * Content-Disposition gives. Null when a part has no name or the closing boundary is missing.
     */
    private static Map<String, byte[]> parseMultipart(byte[] body, String boundary) {
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] close = ("\r\n--" + boundary + "--").getBytes(StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new HashMap<>();
        int start = indexOf(data, delimiter, 0);
        while (start >= 0 && indexOf(data, close, start) != start) {
            int from = start + delimiter.length + 2;
            int end = indexOf(data, delimiter, from);
            int headersEnd = end < 0 ? -1 : indexOf(data, "\r\n\r\n".getBytes(), from);
            if (headersEnd < from || headersEnd > end) {
                return null;
            }
            Matcher name = DISPOSITION.matcher(
                    new String(data, from, headersEnd - from, StandardCharsets.UTF_8));
            if (!name.find()) {
                return null;
            }
            parts.put(name.group(1), Arrays.copyOfRange(data, headersEnd + 4, end));
            start = end;
        }
        return start < 0 ? null : parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
