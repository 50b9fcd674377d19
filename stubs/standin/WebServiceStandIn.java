/*
 * Stand-in for the back end's web service (ServerMethod.BASE_URL), which can't be reached here.
 * It serves only what backend/webservice calls: app availability and info, answered from the
 * catalogue of package name -> app name it is started with, and recording a share, which it
 * keeps. Point the app at it with the system property appshare.backend.url = baseUrl().
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class WebServiceStandIn extends StandIn {

    private static final String ROOT = "/v1";
    private static final int STATUS_OK = 0;
    private static final int STATUS_UNKNOWN_APP = 1;
    private static final int STATUS_MISSING_PARAMETER = 2;

    private final Map<String, String> mCatalogue;
    /** The form fields of each recorded share, in the order received. */
    public final List<Map<String, String>> records = new CopyOnWriteArrayList<Map<String, String>>();

    public WebServiceStandIn(Map<String, String> catalogue) throws IOException {
        mCatalogue = catalogue;
    }

    /** The value for appshare.backend.url. */
    public String baseUrl() {
        return rootUrl() + ROOT;
    }

    @Override
    void handle(HttpExchange exchange) throws IOException, JSONException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        String[] parts = path.startsWith(ROOT + "/") ? path.substring(ROOT.length() + 1).split("/")
                : new String[0];
        if (method.equals("GET") && parts.length == 4 && parts[0].equals("apps")
                && parts[1].equals("google") && parts[3].equals("availability")) {
            Map<String, String> params = query(exchange);
            if (missing(exchange, params, "locale", "operatorCode", "androidVersion", "phoneName")) {
                return;
            }
            sendJson(exchange, 200, status(STATUS_OK)
                    .put("available", mCatalogue.containsKey(parts[2])));
        } else if (method.equals("GET") && parts.length == 4 && parts[0].equals("apps")
                && parts[1].equals("google") && parts[3].equals("info")) {
            Map<String, String> params = query(exchange);
            if (missing(exchange, params, "locale", "operatorCode")) {
                return;
            }
            String name = mCatalogue.get(parts[2]);
            if (name == null) {
                sendJson(exchange, 200, status(STATUS_UNKNOWN_APP)
                        .put("message", "No app with package " + parts[2]));
            } else {
                sendJson(exchange, 200, status(STATUS_OK)
                        .put("appInfo", new JSONObject().put("name", name)));
            }
        } else if (method.equals("POST") && path.equals(ROOT + "/recommendations/preferences/record")) {
            Map<String, String> form = decodeForm(
                    new String(readBody(exchange), StandardCharsets.UTF_8));
            if (missing(exchange, form, "pkgName", "locale", "operatorCode", "androidVersion",
                    "density", "phoneName")) {
                return;
            }
            records.add(form);
            sendJson(exchange, 200, status(STATUS_OK));
        } else {
            sendError(exchange, 404, "No such method: " + method + " " + path);
        }
    }

    private static JSONObject status(int statusCode) throws JSONException {
        return new JSONObject().put("statusCode", statusCode);
    }

    /** Answers a non-zero statusCode naming the first absent parameter, if any is absent. */
    private static boolean missing(HttpExchange exchange, Map<String, String> params,
            String... names) throws IOException, JSONException {
        for (String name : names) {
            if (!params.containsKey(name)) {
                sendJson(exchange, 200, status(STATUS_MISSING_PARAMETER)
                        .put("message", "Missing parameter " + name));
                return true;
            }
        }
        return false;
    }
}
