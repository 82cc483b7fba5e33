/*
 * Stand-in for the tracking server that GSNTracker reports to, which can't be had here:
 * TrackClickInstall/log_directclient.php (INSTALL, ACTIVE, SOURCE, LOGIN) and
 * TrackClickInstall/log_direct_debug.php (the debug logs). It checks each request's signature,
 * prints the event on one line and answers {"Result":1} when the signature matches,
 * {"Result":0} when it does not or a field is missing. JDK only.
 * Run: java stubs/TrackingServer.java <port>
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class TrackingServer {
    public static final String CLIENT = "client";
    public static final String DEBUG = "debug";

    /** One request as it arrived: the path's kind, whether its signature matched, its decoded fields */
    public static class Event {
        public final String kind;
        public final boolean signed;
        public final Map<String, String> fields;

        Event(String kind, boolean signed, Map<String, String> fields) {
            this.kind = kind;
            this.signed = signed;
            this.fields = fields;
        }
    }

    private final HttpServer server;
    private final List<Event> events = new CopyOnWriteArrayList<>();

    public TrackingServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/TrackClickInstall/log_directclient.php", exchange -> handle(exchange, CLIENT));
        server.createContext("/TrackClickInstall/log_direct_debug.php", exchange -> handle(exchange, DEBUG));
        server.start();
    }

    public static void main(String[] args) throws IOException {
        TrackingServer trackingServer = new TrackingServer(Integer.parseInt(args[0]));
        System.out.println("TrackingServer listening on " + trackingServer.server.getAddress());
    }

    public List<Event> events() {
        return events;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange, String kind) throws IOException {
        Map<String, String> fields = new LinkedHashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : (query == null ? "" : query).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String sig = fields.remove("sig");
        boolean signed = sig != null && sig.equals(signature(kind, fields));
        events.add(new Event(kind, signed, fields));
        System.out.println("TrackingServer " + kind + " " + fields.get("actiontype")
                + " signature " + (signed ? "matched" : "did not match") + " " + fields);

        byte[] body = ("{\"Result\":" + (signed ? 1 : 0) + "}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** MD5 hex of [partnerid +] appname + uniqueid + the last six digits of actiontime + actiontype */
    private static String signature(String kind, Map<String, String> fields) {
        String partner = CLIENT.equals(kind) ? fields.get("partnerid") : "";
        String time = fields.get("actiontime");
        if (partner == null || time == null || fields.get("appname") == null
                || fields.get("uniqueid") == null || fields.get("actiontype") == null) {
            return null;
        }
        time = time.substring(Math.max(0, time.length() - 6));
        String text = partner + fields.get("appname") + fields.get("uniqueid") + time + fields.get("actiontype");
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
