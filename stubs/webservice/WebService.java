/*
 * Stand-in for the app's web service (Constant.API_ENDPOINT_*): a small HTTP server on loopback.
 * It is told which bearer tokens belong to which account and which accounts are verified members;
 * the sign-in service itself is not rebuilt. The app reaches it when the system property
 * lar.api_host is set to url().
 *
 * On its own: mvn -q compile exec:java -Dexec.mainClass=webservice.WebService
 *     -Dexec.classpathScope=compile -Dexec.args="PORT TOKEN=ACCOUNT... MEMBER..."
 */
package webservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class WebService implements HttpHandler {
    public static final String REGISTRATION = "/_ah/api/lar/v1/registration";
    public static final String PASSCODES = "/_ah/api/lar/v1/passcodes";

    /** Bearer token to account. */
    public final Map<String, String> accounts = new ConcurrentHashMap<>();
    /** Accounts that are verified members. */
    public final Set<String> members = ConcurrentHashMap.newKeySet();
    /** Registration id to the registration body, with its account added. */
    public final Map<String, JSONObject> registrations = new ConcurrentHashMap<>();
    /** Passcodes submitted so far. */
    public final Set<String> passcodes = ConcurrentHashMap.newKeySet();

    private final HttpServer mServer;

    public WebService(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this);
        mServer.start();
    }

    public static void main(String[] args) throws IOException {
        WebService service = new WebService(Integer.parseInt(args[0]));
        for (int i = 1; i < args.length; i++) {
            String[] pair = args[i].split("=", 2);
            if (pair.length == 2) {
                service.accounts.put(pair[0], pair[1]);
            } else {
                service.members.add(pair[0]);
            }
        }
        System.out.println("lar.api_host=" + service.url());
    }

    public int port() {
        return mServer.getAddress().getPort();
    }

    public String url() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + port();
    }

    public void stop() {
        mServer.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String account = auth != null && auth.startsWith("Bearer ") ? accounts.get(auth.substring(7)) : null;
        JSONObject body;
        try {
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
        } catch (JSONException e) {
            body = null;
        }

        try {
            if (body == null) {
                reply(exchange, 400, "Malformed JSON");
            } else if (account == null) {
                reply(exchange, 401, "Invalid credentials");
            } else if ("PUT".equals(method) && REGISTRATION.equals(path)) {
                if (!members.contains(account)) {
                    reply(exchange, 403, account + " is not a verified member");
                } else {
                    registrations.put(body.getString("id"), body.put("account", account));
                    reply(exchange, 200, null);
                }
            } else if ("DELETE".equals(method) && path.startsWith(REGISTRATION + "/")) {
                String id = path.substring(REGISTRATION.length() + 1);
                reply(exchange, registrations.remove(id) == null ? 404 : 200, "Unknown registration " + id);
            } else if ("PUT".equals(method) && PASSCODES.equals(path)) {
                String passcode = body.getString("passcode");
                if (!members.contains(account)) {
                    reply(exchange, 403, account + " is not a verified member");
                } else {
                    reply(exchange, passcodes.add(passcode) ? 200 : 409, "Passcode already submitted");
                }
            } else {
                reply(exchange, 404, "No such resource");
            }
        } catch (JSONException e) {
            reply(exchange, 400, e.getMessage());
        }
    }

    /** A 200 answers an empty JSON object; any other status {"error": {"message": message}}. */
    private static void reply(HttpExchange exchange, int status, String message) throws IOException {
        JSONObject json = new JSONObject();
        try {
            if (status != 200) {
                json.put("error", new JSONObject().put("code", status).put("message", message));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
