// Stand-in for the app's own server, which can't be had here: one small program that serves both of
// its services, "api" (device registration) and "alert" (incidents), on a loopback port.
//   java stubs/server/standin/AppServer.java PORT [--contacts Ann=+15550100,Bob=+15550101]
//        [--ladder sms=0,call=60000]
// It records devices and issues credentials, stores incidents, notifies each contact (a line on
// its output) and schedules each rung of the escalation ladder (a line when it fires).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AppServer {
    private static final Pattern INCIDENT = Pattern.compile("^/v1/incidents/([^/]+)(/panic)?$");
    private static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    private final HttpServer server;
    private final List<String[]> contacts;
    private final List<String[]> ladder;
    private final PrintStream out;
    private final ScheduledExecutorService rungs = Executors.newSingleThreadScheduledExecutor();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> keys = new HashMap<>(); // deviceId -> public key
    private final Map<String, String> devices = new HashMap<>(); // credential -> deviceId
    private final Map<String, String> incidents = new HashMap<>(); // incident id -> stored JSON
    private final Map<String, String> receipts = new HashMap<>(); // incident id -> first answer

    public AppServer(int port, String contacts, String ladder, PrintStream out) throws IOException {
        this.contacts = pairs(contacts);
        this.ladder = pairs(ladder);
        this.out = out;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        rungs.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        String contacts = "", ladder = "";
        for (int i = 1; i + 1 < args.length; i += 2) {
            if (args[i].equals("--contacts")) contacts = args[i + 1];
            if (args[i].equals("--ladder")) ladder = args[i + 1];
        }
        AppServer server = new AppServer(Integer.parseInt(args[0]), contacts, ladder, System.out);
        System.out.println("app server on 127.0.0.1:" + server.port());
    }

    /** "a=1,b=2" as [a, 1], [b, 2]. */
    private static List<String[]> pairs(String spec) {
        List<String[]> out = new ArrayList<>();
        for (String item : spec.split(",")) {
            if (!item.isBlank()) out.add(item.trim().split("=", 2));
        }
        return out;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Matcher incident = INCIDENT.matcher(path);
        if (method.equals("POST") && path.equals("/v1/device")) {
            register(exchange, body);
        } else if (incident.matches() && (incident.group(2) != null ? method.equals("POST") : method.equals("GET"))) {
            String device = devices.get(bearer(exchange));
            if (device == null) {
                reply(exchange, 401, "{\"reason\":\"unknown_credential\"}");
            } else if (incident.group(2) != null) {
                panic(exchange, incident.group(1), device, body);
            } else {
                String stored = incidents.get(incident.group(1));
                reply(exchange, stored == null ? 404 : 200, stored == null ? "{\"reason\":\"no_incident\"}" : stored);
            }
        } else {
            reply(exchange, 404, "{\"reason\":\"no_route\"}");
        }
    }

    private void register(HttpExchange exchange, String body) throws IOException {
        Map<String, String> fields = new HashMap<>();
        for (Matcher m = FIELD.matcher(body); m.find(); ) fields.put(m.group(1), m.group(2));
        String deviceId = fields.get("deviceId"), publicKey = fields.get("publicKey");
        if (deviceId == null || deviceId.isEmpty() || publicKey == null || publicKey.isEmpty()) {
            reply(exchange, 400, "{\"reason\":\"deviceId and publicKey are required\"}");
            return;
        }
        String known = keys.put(deviceId, publicKey);
        // One credential a device: a new one replaces any it had.
        devices.values().removeIf(deviceId::equals);
        byte[] secret = new byte[24];
        random.nextBytes(secret);
        String credential = Base64.getUrlEncoder().withoutPadding().encodeToString(secret);
        devices.put(credential, deviceId);
        String reason = known == null ? "" : known.equals(publicKey) ? "known_device" : "key_changed";
        out.println("server: device " + deviceId + (known == null ? " registered" : " re-registered: " + reason));
        reply(exchange, 200, "{\"credential\":\"" + credential + "\",\"reregistered\":" + (known != null)
                + ",\"reason\":\"" + reason + "\"}");
    }

    private void panic(HttpExchange exchange, String id, String device, String body) throws IOException {
        String receipt = receipts.get(id);
        if (receipt == null) {
            long receivedAtMs = System.currentTimeMillis();
            incidents.put(id, "{\"incidentId\":\"" + id + "\",\"deviceId\":\"" + device + "\",\"receivedAtMs\":"
                    + receivedAtMs + ",\"body\":" + (body.isBlank() ? "null" : body) + "}");
            for (String[] contact : contacts) {
                out.println("server: notify " + contact[0] + " " + contact[1] + " incident=" + id);
            }
            for (String[] rung : ladder) {
                long delay = rung.length > 1 ? Long.parseLong(rung[1]) : 0;
                rungs.schedule(() -> out.println("server: rung " + rung[0] + " incident=" + id), delay, TimeUnit.MILLISECONDS);
            }
            receipt = "{\"receivedAtMs\":" + receivedAtMs + ",\"recipients\":" + contacts.size()
                    + ",\"rungsScheduled\":" + ladder.size() + "}";
            receipts.put(id, receipt);
        }
        reply(exchange, 200, receipt);
    }

    private static String bearer(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("authorization");
        return header != null && header.startsWith("Bearer ") ? header.substring(7) : "";
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("content-type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
